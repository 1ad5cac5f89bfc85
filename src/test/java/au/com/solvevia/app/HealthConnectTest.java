/*
 * Runs the Health Connect connect flow under Robolectric: the plugin starts
 * HealthPermissionActivity, which starts the platform's permission request, and the connect helper
 * answers it and returns the activity's result to the main activity. Two tests check the
 * permission map for an all-granted and an all-denied answer; the third checks which intents reach
 * PermissionsRationaleActivity and what it shows.
 */
package au.com.solvevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HealthConnectTest {

    /** Connects through the Bridge; Health Connect's screen is answered as a person would. */
    private JSONObject connect(boolean grant) throws Exception {
        WebLayer web = new WebLayer();
        String callbackId = web.send("HealthConnect", "connect", new JSONObject());
        ShadowActivity main = shadowOf(web.activity);
        // The start is recorded only after the Bridge handles the call, so the test waits for it.
        web.until(() -> main.peekNextStartedActivityForResult() != null);
        Intent started = main.getNextStartedActivityForResult().intent;

        // Built from the intent the plugin started, as Android would deliver it.
        Activity asking = Robolectric.buildActivity(HealthPermissionActivity.class, started).setup().get();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(asking).peekNextStartedActivityForResult().intent.getAction());
        web.answerPermissions(asking, grant);
        assertTrue(asking.isFinishing());

        // Handing the result back is what makes the plugin's connectResult answer the call.
        main.receiveResult(started, shadowOf(asking).getResultCode(), shadowOf(asking).getResultIntent());
        JSONObject answer = web.await(callbackId);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        JSONObject permissions = answer.getJSONObject("data").getJSONObject("permissions");
        // Exactly one entry per requested permission, none missing or extra.
        assertEquals(HealthConnectPermissions.INSTANCE.getRequested().size(), permissions.length());
        return permissions;
    }

    @Test
    public void connectReportsEveryPermissionGranted() throws Exception {
        JSONObject permissions = connect(true);
        for (String permission : HealthConnectPermissions.INSTANCE.getRequested()) {
            assertTrue(permission, permissions.getBoolean(permission));
        }
    }

    @Test
    public void connectReportsNothingHeldWhenNoneGranted() throws Exception {
        JSONObject permissions = connect(false);
        for (String permission : HealthConnectPermissions.INSTANCE.getRequested()) {
            // getBoolean throws on a missing key, so this also proves each permission is present
            // as false.
            assertTrue(permission, !permissions.getBoolean(permission));
        }
    }

    @Test
    public void healthConnectOpensThePrivacyScreen() {
        String rationale = PermissionsRationaleActivity.class.getName();
        Intent shown = new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Intent usage = new Intent("android.intent.action.VIEW_PERMISSION_USAGE")
                .addCategory("android.intent.category.HEALTH_PERMISSIONS")
                .setPackage(shown.getPackage());
        // Both intents, limited to this package, must reach PermissionsRationaleActivity; the
        // usage intent resolves through an alias, so targetActivity names it.
        assertEquals(rationale, RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(shown, 0).activityInfo.name);
        assertEquals(rationale, RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(usage, 0).activityInfo.targetActivity);

        Activity screen = Robolectric.buildActivity(PermissionsRationaleActivity.class, shown).setup().get();
        // The text sits two ViewGroups below the content view; the inner one's first two children
        // are the heading and the explanation.
        ViewGroup column = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        column = (ViewGroup) column.getChildAt(0);
        assertTrue(((TextView) column.getChildAt(0)).getText().toString().endsWith("connection"));
        assertTrue(((TextView) column.getChildAt(1)).getText().toString().startsWith("When you connect Health Connect"));
        assertEquals("SolveVia health privacy", screen.getTitle());
    }
}
