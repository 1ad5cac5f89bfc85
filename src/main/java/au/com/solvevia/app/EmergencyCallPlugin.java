/*
 * Places a phone call to a number passed from JavaScript, asking for a bidirectional video state
 * and speakerphone. placeVideoCall first checks for telephony, normalises the number, refuses 000,
 * 112 and 911, and asks for CALL_PHONE if it is not granted. Both placeVideoCall and
 * requestCallPermission send permission requests to permissionCallback. That callback places the
 * call when the saved call holds a phoneNumber and otherwise returns status. place tries
 * TelecomManager and falls back to an ACTION_CALL intent.
 */
package au.com.solvevia.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "EmergencyCall",
    permissions = {
        @Permission(
            alias = "callPhone",
            strings = { Manifest.permission.CALL_PHONE }
        )
    }
)
public class EmergencyCallPlugin extends Plugin {

    // Must equal the alias in the @Permission annotation, or permission state lookups and requests
    // will not find it.
    private static final String CALL_PHONE_PERMISSION = "callPhone";

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(status());
    }

    @PluginMethod
    public void requestCallPermission(PluginCall call) {
        if (getPermissionState(CALL_PHONE_PERMISSION) == PermissionState.GRANTED) {
            call.resolve(status());
            return;
        }

        // Capacitor saves the call and later passes it to the method named here once the user
        // answers.
        requestAllPermissions(call, "permissionCallback");
    }

    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        // Returns early when Capacitor hands over no saved call.
        if (call == null) return;

        if (getPermissionState(CALL_PHONE_PERMISSION) == PermissionState.GRANTED) {
            // One callback serves both entry points, so it decides between placing a call and
            // reporting status by whether phoneNumber is present.
            if (call.getString("phoneNumber") != null) {
                place(call);
            } else {
                call.resolve(status());
            }
        } else {
            call.reject("Phone permission is needed for automatic SOS calls.");
        }
    }

    @PluginMethod
    public void placeVideoCall(PluginCall call) {
        if (!hasTelephony()) {
            call.reject("This device cannot place mobile calls.");
            return;
        }

        String number = normalisePhoneNumber(call.getString("phoneNumber", ""));
        if (number.isEmpty()) {
            call.reject("Add a valid trusted contact number in Settings.");
            return;
        }

        if (isEmergencyNumber(number)) {
            call.reject("Use Android's Emergency Call screen for emergency services.");
            return;
        }

        if (getPermissionState(CALL_PHONE_PERMISSION) != PermissionState.GRANTED) {
            requestAllPermissions(call, "permissionCallback");
            return;
        }

        place(call);
    }

    private void place(PluginCall call) {
        // The number is normalised again because the callback path reaches here with the raw
        // argument.
        String number = normalisePhoneNumber(call.getString("phoneNumber", ""));
        Uri uri = Uri.fromParts("tel", number, null);

        Bundle extras = new Bundle();
        extras.putInt(
                TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE,
                VideoProfile.STATE_BIDIRECTIONAL);
        extras.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, true);

        try {
            TelecomManager telecom =
                    (TelecomManager) getContext().getSystemService(Context.TELECOM_SERVICE);
            // placeCall passes the video and speakerphone extras to the telecom service, and the
            // intent fallback carries the same extras.
            if (telecom != null) {
                telecom.placeCall(uri, extras);
            } else {
                Intent intent = new Intent(Intent.ACTION_CALL, uri);
                intent.putExtras(extras);
                getActivity().startActivity(intent);
            }

            JSObject data = new JSObject();
            data.put("placed", true);
            data.put("requestedVideo", true);
            call.resolve(data);
        } catch (SecurityException error) {
            call.reject("Android blocked the SOS call permission.", error);
        } catch (Exception error) {
            call.reject("The phone could not start the SOS call.", error);
        }
    }

    private JSObject status() {
        JSObject data = new JSObject();
        data.put("native", true);
        data.put("available", hasTelephony());
        // Gives the permission state in lowercase, such as "granted" or "denied".
        data.put("permission", getPermissionState(CALL_PHONE_PERMISSION).toString().toLowerCase());
        return data;
    }

    private boolean hasTelephony() {
        return getContext()
                .getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    // Keeps digits and only a leading plus; " +61 (4) 1234-5678" becomes "+61412345678", and a
    // plus after any digit is dropped. Results with fewer than 3 or more than 18 digits return
    // empty.
    private String normalisePhoneNumber(String value) {
        String source = value == null ? "" : value.trim();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < source.length(); i++) {
            char character = source.charAt(i);
            if (Character.isDigit(character)) {
                result.append(character);
            } else if (character == '+' && result.length() == 0) {
                result.append(character);
            }
        }

        String normalised = result.toString();
        int digitCount = normalised.replaceAll("\\D", "").length();
        return digitCount >= 3 && digitCount <= 18 ? normalised : "";
    }

    private boolean isEmergencyNumber(String number) {
        // Compares digits only, so "+911" matches as well as "911".
        String digits = number.replaceAll("\\D", "");
        return digits.equals("000")
                || digits.equals("112")
                || digits.equals("911");
    }
}
