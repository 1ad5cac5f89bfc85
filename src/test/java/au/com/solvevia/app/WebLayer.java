/*
 * Drives a set-up MainActivity from the web side. send posts JSON plugin calls into the Bridge's
 * androidBridge message handler. until runs the main looper one task at a time and collects each
 * evaluated script starting with window.Capacitor.fromNative as a message. await takes one
 * callback's message out of that list, and resolve and reject assert its success flag.
 * answerPermissions completes a permission request the activity has started.
 */
package au.com.solvevia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The web layer's side of a started MainActivity: sends plugin calls to the Bridge as Capacitor's
 * JavaScript does and reads each answer and event that the Bridge evaluates in the WebView.
 */
final class WebLayer {
    /**
     * Answers arrive as this call with one JSON message as its argument, followed by a closing
     * parenthesis.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /**
     * Keys under which Android's permission request intent and its result carry the names and
     * grant results.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final ShadowWebView webView;
    private final MessageHandler messageHandler;
    /**
     * Messages collected by until and not yet taken by await; answers to other callbacks wait
     * here.
     */
    private final List<JSONObject> received = new ArrayList<>();
    /**
     * Compared by reference, so one evaluation is recorded once, not again on each round that
     * still sees it.
     */
    private String lastScript;
    private int callbackIds;

    WebLayer() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        // Set before the activity is built, so WebView package lookups during its setup find a
        // package.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = shadowOf(activity.getBridge().getWebView());
        // The object registered under androidBridge; its postMessage is what the page's JavaScript
        // calls.
        messageHandler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
    }

    /** Sends a plugin call and returns its callback id. */
    String send(String pluginId, String methodName, JSONObject options) throws JSONException {
        // Pre-increment, so ids run 1, 2, 3 and are unique within this WebLayer.
        String callbackId = String.valueOf(++callbackIds);
        JSONObject message = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options);
        messageHandler.postMessage(message.toString());
        return callbackId;
    }

    /** The next message for the callback: success, data or error, as the JavaScript gets it. */
    JSONObject await(String callbackId) throws Exception {
        // A one-element array, since the lambda can't assign a local.
        JSONObject[] answer = new JSONObject[1];
        until(() -> {
            for (JSONObject message : received) {
                if (callbackId.equals(message.optString("callbackId"))) {
                    // Removing inside the loop works only because the lambda returns straight
                    // after.
                    received.remove(message);
                    answer[0] = message;
                    return true;
                }
            }
            return false;
        });
        return answer[0];
    }

    /** Runs the main looper's due tasks, as the plugins' threads post them, until the condition holds. */
    void until(BooleanSupplier condition) throws Exception {
        // At most 4000 rounds; with 5 ms sleeps on idle rounds that is about 20 s before it fails.
        for (int wait = 0; wait < 4000; wait++) {
            if (condition.getAsBoolean()) return;
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // Sleeping on idle gives plugin threads time to post work; otherwise exactly one task
            // runs before the script is checked again.
            if (looper.isIdle()) Thread.sleep(5);
            else looper.runOneTask();
            String script = webView.getLastEvaluatedJavascript();
            if (script != lastScript && script != null && script.startsWith(FROM_NATIVE)) {
                // Strips the prefix and final parenthesis: window.Capacitor.fromNative({...})
                // becomes the object {...}.
                received.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            }
            lastScript = script;
        }
        throw new AssertionError("Timed out waiting for the app");
    }

    /** Answers the activity's next permission request as a person would: all granted or all denied. */
    void answerPermissions(Activity asking, boolean grant) throws Exception {
        ShadowActivity shadow = shadowOf(asking);
        // The plugins ask from their own thread; Android marks the request open once it is sent.
        until(() -> shadow.peekNextStartedActivityForResult() != null
                && ReflectionHelpers.<Boolean>getField(asking, "mHasCurrentPermissionsRequest"));
        // getNext removes the request, so a later answerPermissions waits for a new one.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PERMISSION_NAMES);
        // Zeros mean PERMISSION_GRANTED, so the granting path leaves the array as is.
        int[] results = new int[names.length];
        // Granting in the application as well makes later permission checks pass, not only this
        // result.
        if (grant) shadowOf(asking.getApplication()).grantPermissions(names);
        else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // Delivered as the request's result, with names and results under the keys Android reads.
        shadow.receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results));
    }

    /**
     * No assertion on success; resolve and reject add it.
     */
    JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return await(send(pluginId, methodName, options));
    }

    /** Calls a method that must resolve, and returns what it resolved. */
    JSONObject resolve(String pluginId, String methodName, JSONObject options) throws Exception {
        JSONObject answer = call(pluginId, methodName, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        // Missing or non-object data gives an empty object, never null.
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
    }

    /** Calls a method that must reject, and returns its message. */
    String reject(String pluginId, String methodName, JSONObject options) throws Exception {
        JSONObject answer = call(pluginId, methodName, options);
        assertTrue(answer.toString(), !answer.getBoolean("success"));
        // A rejection carries its text in error.message.
        return answer.getJSONObject("error").getString("message");
    }
}
