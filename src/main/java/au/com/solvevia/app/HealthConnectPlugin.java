/*
 * Lets the web layer connect Health Connect: connect opens HealthPermissionActivity for a result,
 * and when it returns, connectResult resolves the saved call with a permissions map from each
 * entry of HealthConnectPermissions' requested list to whether the app holds it now.
 */
package au.com.solvevia.app;

import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Connects Health Connect: HealthPermissionActivity asks for the write permissions, then this
 * reports which of them the app now holds.
 */
@CapacitorPlugin(name = "HealthConnect")
public class HealthConnectPlugin extends Plugin {

    @PluginMethod
    public void connect(PluginCall call) {
        // The name "connectResult" must match the @ActivityCallback method below, which receives
        // the activity result together with this call.
        startActivityForResult(
                call, new Intent(getContext(), HealthPermissionActivity.class), "connectResult");
    }

    // HealthPermissionActivity reports OK whatever was granted, so each permission is checked.
    @ActivityCallback
    private void connectResult(PluginCall call, ActivityResult result) {
        if (call == null) return;

        JSObject permissions = new JSObject();
        // Every requested permission gets a key, so one not granted shows as false rather than
        // missing.
        for (String permission : HealthConnectPermissions.INSTANCE.getRequested()) {
            permissions.put(
                    permission,
                    ContextCompat.checkSelfPermission(getContext(), permission)
                            == PackageManager.PERMISSION_GRANTED);
        }
        JSObject data = new JSObject();
        data.put("permissions", permissions);
        call.resolve(data);
    }
}
