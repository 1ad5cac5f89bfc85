package au.com.solvevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startedAppAnswersEachPluginThroughTheBridge() throws Exception {
        WebLayer web = new WebLayer();

        assertTrue(web.resolve("RunTracker", "getCapabilities", new JSONObject()).getBoolean("native"));
        assertTrue(web.resolve("EmergencyCall", "getStatus", new JSONObject()).getBoolean("native"));
        assertEquals("Update check was unavailable.",
                web.reject("AppUpdater", "checkForUpdate", new JSONObject()));
        web.resolve("Preferences", "set", new JSONObject().put("key", "k").put("value", "v"));
        assertEquals("v", web.resolve("Preferences", "get", new JSONObject().put("key", "k")).getString("value"));
    }
}
