/*
 * Bridges the web layer to the background run-tracking service through Capacitor. JavaScript calls
 * to start, pause, resume and stop become intents sent to RunTrackingService, and the JSON state
 * snapshots that the service broadcasts come back to JavaScript as "update" events. load registers
 * the broadcast receiver and handleOnDestroy removes it. A run cannot start without location
 * permission. getStatus reads the state the service last saved, so it answers even when no service
 * is running.
 */
package au.com.solvevia.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each alias groups Android permissions: location covers both fine and coarse, and
 * requestAllPermissions asks for every alias at once.
 */
@CapacitorPlugin(
  name = "RunTracker",
  permissions = {
    @Permission(alias = "location", strings = {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
    }),
    @Permission(alias = "activity", strings = {
      Manifest.permission.ACTIVITY_RECOGNITION
    }),
    @Permission(alias = "notifications", strings = {
      Manifest.permission.POST_NOTIFICATIONS
    })
  }
)
public class RunTrackerPlugin extends Plugin {
  // Created in load and unregistered in handleOnDestroy.
  private BroadcastReceiver receiver;

  @Override
  public void load() {
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        final String rawState = intent.getStringExtra(RunTrackingService.EXTRA_STATE);
        if (rawState == null) return;
        try {
          // Parses the service's JSON snapshot and emits it as an update event. Passing true asks
          // Capacitor to keep the event for listeners that attach later.
          notifyListeners("update", toJSObject(new JSONObject(rawState)), true);
        } catch (JSONException ignored) {
          // A malformed snapshot is dropped.
        }
      }
    };
    // Not exported, so only broadcasts from inside the app reach it, which matches the service
    // aiming its broadcasts at its own package.
    ContextCompat.registerReceiver(
      getContext(),
      receiver,
      new IntentFilter(RunTrackingService.ACTION_UPDATE),
      ContextCompat.RECEIVER_NOT_EXPORTED
    );
  }

  @PluginMethod
  public void getCapabilities(PluginCall call) {
    // Only the step counter is probed. backgroundTracking is reported as true on every device.
    final SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
    final boolean stepCounter = sensorManager != null
      && sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
    final JSObject result = new JSObject();
    result.put("native", true);
    result.put("stepCounter", stepCounter);
    result.put("backgroundTracking", true);
    call.resolve(result);
  }

  @Override
  @PluginMethod
  public void requestPermissions(PluginCall call) {
    // Skips the prompt when location is granted and activity recognition is either granted or not
    // a runtime permission (before Android 10).
    if (getPermissionState("location") == PermissionState.GRANTED
      && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
      || getPermissionState("activity") == PermissionState.GRANTED)) {
      call.resolve(permissionResult());
      return;
    }
    requestAllPermissions(call, "permissionsCallback");
  }

  @PermissionCallback
  private void permissionsCallback(PluginCall call) {
    if (call == null) return;
    // Only location is mandatory. Denied activity or notification permissions still resolve, and
    // their states appear in the result.
    if (getPermissionState("location") != PermissionState.GRANTED) {
      call.reject("Precise location permission is required to record a run.");
      return;
    }
    call.resolve(permissionResult());
  }

  private JSObject permissionResult() {
    final JSObject result = new JSObject();
    result.put("location", getPermissionState("location").toString().toLowerCase());
    result.put("activity", getPermissionState("activity").toString().toLowerCase());
    result.put("notifications", getPermissionState("notifications").toString().toLowerCase());
    return result;
  }

  @PluginMethod
  public void start(PluginCall call) {
    // Checks the location alias as a whole. The service itself registers GPS only when fine
    // location is granted.
    if (getPermissionState("location") != PermissionState.GRANTED) {
      call.reject("Location permission has not been granted.");
      return;
    }
    SafetyShareClient.startRun(getContext());
    dispatch(RunTrackingService.ACTION_START);
    final JSObject initial = new JSObject();
    initial.put("running", true);
    initial.put("paused", false);
    // This snapshot is built here so the call can resolve at once. Its startedAt is read
    // separately from the clock reading the service takes.
    initial.put("startedAt", System.currentTimeMillis());
    initial.put("durationMs", 0);
    initial.put("distanceM", 0);
    initial.put("steps", 0);
    // Repeats the service's permission check so the reported stepSource matches what
    // registerSensors will decide.
    final boolean canReadActivity = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
      || getPermissionState("activity") == PermissionState.GRANTED;
    initial.put("stepSource", hasStepCounter() && canReadActivity ? "hardware" : "estimated");
    initial.put("safetyShare", SafetyShareClient.statusJson(getContext()));
    initial.put("points", new JSONArray());
    call.resolve(initial);
  }

  @PluginMethod
  public void pause(PluginCall call) {
    dispatch(RunTrackingService.ACTION_PAUSE);
    call.resolve();
  }

  @PluginMethod
  public void resume(PluginCall call) {
    dispatch(RunTrackingService.ACTION_RESUME);
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    dispatch(RunTrackingService.ACTION_STOP);
    call.resolve();
  }

  @PluginMethod
  public void getStatus(PluginCall call) {
    // Returns the last persisted state, or an idle default, even when no run has been recorded.
    call.resolve(toJSObject(RunTrackingService.savedState(getContext())));
  }

  private void dispatch(String action) {
    final Intent intent = new Intent(getContext(), RunTrackingService.class);
    intent.setAction(action);
    // START must go through startForegroundService because startTracking is where the service
    // calls startForeground.
    if (RunTrackingService.ACTION_START.equals(action)) {
      ContextCompat.startForegroundService(getContext(), intent);
    } else {
      getContext().startService(intent);
    }
  }

  private boolean hasStepCounter() {
    final SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
    return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
  }

  // Copies only the top-level keys, and nested objects and arrays are put as they are. A key whose
  // get throws is skipped.
  private static JSObject toJSObject(JSONObject source) {
    final JSObject result = new JSObject();
    final Iterator<String> keys = source.keys();
    while (keys.hasNext()) {
      final String key = keys.next();
      try { result.put(key, source.get(key)); } catch (JSONException ignored) {}
    }
    return result;
  }

  @Override
  protected void handleOnDestroy() {
    if (receiver != null) {
      try {
        getContext().unregisterReceiver(receiver);
      } catch (IllegalArgumentException ignored) {
        // The receiver was never registered or was already removed.
      }
    }
    super.handleOnDestroy();
  }
}
