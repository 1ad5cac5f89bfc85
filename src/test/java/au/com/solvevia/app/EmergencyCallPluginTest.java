/*
 * Checks the EmergencyCall plugin through WebLayer with Robolectric's package manager and telecom
 * shadows: status, the call permission request, placing a video call, and the numbers and devices
 * it refuses. Calls that wait for a permission answer are started with send, answered with
 * answerPermissions and read with await; the rest use resolve or reject. The telecom shadow
 * records every outgoing call, so the tests check both what was placed and that nothing was.
 */
package au.com.solvevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
public class EmergencyCallPluginTest {
    private WebLayer web;

    @Before
    public void startApp() {
        // Every test starts with the telephony feature present; one turns it off later.
        telephony(true);
        web = new WebLayer();
    }

    private void telephony(boolean present) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, present);
    }

    private ShadowTelecomManager telecom() {
        return shadowOf((TelecomManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELECOM_SERVICE));
    }

    /**
     * Builds the options object with the phoneNumber key the plugin reads.
     */
    private JSONObject number(String phoneNumber) throws Exception {
        return new JSONObject().put("phoneNumber", phoneNumber);
    }

    @Test
    public void getStatusReportsTelephonyAndPermission() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        JSONObject status = web.resolve("EmergencyCall", "getStatus", new JSONObject());
        assertTrue(status.getBoolean("available"));
        assertEquals("granted", status.getString("permission"));
    }

    @Test
    public void requestCallPermissionAsksAndReportsTheAnswer() throws Exception {
        // send returns a callback id at once, so the permission dialog can be answered before
        // await reads the reply.
        String granted = web.send("EmergencyCall", "requestCallPermission", new JSONObject());
        web.answerPermissions(web.activity, true);
        assertEquals("granted", web.await(granted).getJSONObject("data").getString("permission"));

        // Denied before the second request, so that request ends with the permission error.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        String denied = web.send("EmergencyCall", "requestCallPermission", new JSONObject());
        web.answerPermissions(web.activity, false);
        assertEquals("Phone permission is needed for automatic SOS calls.",
                web.await(denied).getJSONObject("error").getString("message"));
    }

    @Test
    public void placeVideoCallAsksThenCallsTheNormalisedNumberOnSpeaker() throws Exception {
        // Spaces, brackets and the hyphen are expected to be dropped, leaving only the plus and
        // digits; no call is recorded until permission is answered.
        String placed = web.send("EmergencyCall", "placeVideoCall", number(" +61 (4) 1234-5678"));
        assertTrue(telecom().getAllOutgoingCalls().isEmpty());
        web.answerPermissions(web.activity, true);
        JSONObject answer = web.await(placed).getJSONObject("data");
        assertTrue(answer.getBoolean("placed"));
        assertTrue(answer.getBoolean("requestedVideo"));

        ShadowTelecomManager.OutgoingCallRecord call = telecom().getOnlyOutgoingCall();
        assertEquals("+61412345678", call.address.getSchemeSpecificPart());
        // The extras ask for two-way video and the speakerphone.
        assertEquals(VideoProfile.STATE_BIDIRECTIONAL,
                call.extras.getInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE));
        assertTrue(call.extras.getBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE));
    }

    @Test
    public void placeVideoCallRefusesEmergencyAndInvalidNumbersAndPhonesWithoutTelephony() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Refused before any call, with or without a leading plus.
        for (String emergency : new String[] {"000", "112", "+911"}) {
            assertEquals("Use Android's Emergency Call screen for emergency services.",
                    web.reject("EmergencyCall", "placeVideoCall", number(emergency)));
        }
        // Two digits, nineteen digits and a non-number are all refused as invalid.
        for (String invalid : new String[] {"12", "1234567890123456789", "call me"}) {
            assertEquals("Add a valid trusted contact number in Settings.",
                    web.reject("EmergencyCall", "placeVideoCall", number(invalid)));
        }
        // Without telephony, getStatus reports unavailable and placing a call rejects even with
        // permission granted, recording no call.
        telephony(false);
        assertFalse(web.resolve("EmergencyCall", "getStatus", new JSONObject()).getBoolean("available"));
        assertEquals("This device cannot place mobile calls.",
                web.reject("EmergencyCall", "placeVideoCall", number("0412345678")));
        assertTrue(telecom().getAllOutgoingCalls().isEmpty());
    }
}
