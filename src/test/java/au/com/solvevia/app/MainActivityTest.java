/*
 * Starts the whole app once and calls each plugin the web layer uses, checking that every
 * registered plugin and Capacitor's Preferences answer through the Bridge.
 */
package au.com.solvevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        // Answered by the plugin whether or not the update host's stand-in is running.
        JSONObject update = web.call("AppUpdater", "checkForUpdate", new JSONObject());
        // The message is the whole answer, so a failure shows what the plugin returned.
        assertTrue(update.toString(), update.getBoolean("success")
                || update.getJSONObject("error").getString("message").equals("Update check was unavailable."));
        web.resolve("Preferences", "set", new JSONObject().put("key", "k").put("value", "v"));
        // Reading back the value just set shows Preferences storing it.
        assertEquals("v", web.resolve("Preferences", "get", new JSONObject().put("key", "k")).getString("value"));
        web.send("HealthConnect", "connect", new JSONObject());
        // connect answers only after HealthPermissionActivity returns, so the test checks that it
        // was started rather than waiting for a reply.
        web.until(() -> shadowOf(web.activity).peekNextStartedActivityForResult() != null);
        assertEquals(HealthPermissionActivity.class.getName(),
                shadowOf(web.activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
