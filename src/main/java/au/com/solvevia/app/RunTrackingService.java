/*
 * Runs as a foreground service that records a run. GPS fixes build the distance and a point track,
 * the hardware step counter or a distance-based estimate supplies steps, and a one-second ticker
 * keeps the elapsed time current. Intents from the plugin drive start, pause, resume and stop, and
 * each is guarded so a repeated or out-of-order action is ignored. After changes the state is
 * serialised to JSON and broadcast inside the app package. It is also saved to private preferences
 * at every transition and otherwise at most every five seconds. SafetyShareClient is sent the
 * latest point with summary fields on fixes and at each transition.
 */
package au.com.solvevia.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RunTrackingService extends Service implements LocationListener, SensorEventListener {
  public static final String ACTION_START = "au.com.solvevia.action.START";
  public static final String ACTION_PAUSE = "au.com.solvevia.action.PAUSE";
  public static final String ACTION_RESUME = "au.com.solvevia.action.RESUME";
  public static final String ACTION_STOP = "au.com.solvevia.action.STOP";
  public static final String ACTION_UPDATE = "au.com.solvevia.action.UPDATE";
  public static final String EXTRA_STATE = "state";

  private static final String CHANNEL_ID = "solvevia-run-tracking";
  private static final String PREFS_NAME = "solvevia-private-run-state";
  private static final String PREFS_STATE = "active-state";
  private static final int NOTIFICATION_ID = 7301;
  /**
   * Fixes reporting worse accuracy than this are discarded, leaving the distance, the track and
   * the reference fix untouched.
   */
  private static final float MAX_ACCURACY_METRES = 50f;
  /**
   * A segment implying a higher speed is not added to the distance, but that fix still becomes the
   * new reference point.
   */
  private static final double MAX_RUNNING_SPEED_MPS = 12.0; // 43.2 km/h.

  /**
   * Guards the run fields across transitions and the location and step callbacks. stateJson and
   * safetySharePayload also read under it.
   */
  private final Object stateLock = new Object();
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Track of accepted fixes, cleared on start. It is sent whole only in the persisted state and in
   * the start and stop broadcasts.
   */
  private final JSONArray points = new JSONArray();

  private LocationManager locationManager;
  private SensorManager sensorManager;
  private Sensor stepCounter;

  private boolean running;
  private boolean paused;
  private long startedAt;
  private long pausedAt;
  private long pausedMs;
  private long durationMs;
  private double distanceM;
  private long steps;
  /**
   * Last cumulative counter value. -1 means there is no baseline yet, so the first event only sets
   * it.
   */
  private float lastStepReading = -1f;
  private Location previousLocation;
  /**
   * -1 means no accuracy has been reported, which stateJson turns into a JSON null.
   */
  private float accuracy = -1f;
  private long lastPersistedAt;
  private long lastNotificationAt;
  private JSONObject latestPoint;

  /**
   * Re-posts itself every second on the main looper. Once stopTracking clears running, the next
   * run returns without re-posting.
   */
  private final Runnable ticker = new Runnable() {
    @Override public void run() {
      if (!running) return;
      updateDuration();
      persistIfDue();
      broadcastState(false);
      updateNotificationIfDue();
      handler.postDelayed(this, 1_000L);
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    stepCounter = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    createNotificationChannel();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    final String action = intent == null ? null : intent.getAction();
    if (ACTION_START.equals(action)) startTracking();
    else if (ACTION_PAUSE.equals(action)) pauseTracking();
    else if (ACTION_RESUME.equals(action)) resumeTracking();
    else if (ACTION_STOP.equals(action)) stopTracking();
    // The system does not recreate this service after killing it, so tracking restarts only with a
    // new START intent.
    return START_NOT_STICKY;
  }

  private void startTracking() {
    synchronized (stateLock) {
      // A second START during a run is ignored, so the current run's data is kept.
      if (running) return;
      running = true;
      paused = false;
      startedAt = System.currentTimeMillis();
      pausedAt = 0;
      pausedMs = 0;
      durationMs = 0;
      distanceM = 0;
      steps = 0;
      lastStepReading = -1f;
      accuracy = -1f;
      previousLocation = null;
      latestPoint = null;
      while (points.length() > 0) points.remove(points.length() - 1);
    }
    // The notification built here shows 0.00 km because the fields were just reset.
    startForeground(NOTIFICATION_ID, buildNotification());
    SafetyShareClient.startRun(this);
    registerSensors();
    // Removing first leaves a single ticker chain even if an earlier post is still queued.
    handler.removeCallbacks(ticker);
    handler.post(ticker);
    persistState();
    // Start and stop broadcasts carry the full points array. Ticker and fix broadcasts carry only
    // latestPoint.
    broadcastState(true);
  }

  private void pauseTracking() {
    synchronized (stateLock) {
      if (!running || paused) return;
      // Freezes durationMs at the moment of pausing, before the paused flag changes the formula.
      updateDuration();
      paused = true;
      pausedAt = System.currentTimeMillis();
      // Clearing the reference fix makes the first fix after resuming start a new segment, so
      // ground covered while paused never adds distance.
      previousLocation = null;
    }
    persistState();
    broadcastState(false);
    updateNotification();
    // Push the paused state to the safety share right away.
    SafetyShareClient.uploadIfDue(this, safetySharePayload(), true);
  }

  private void resumeTracking() {
    synchronized (stateLock) {
      if (!running || !paused) return;
      // Adds this pause to the total. For example, pausing at wall time 60000 and resuming at
      // 90000 adds 30000 ms.
      pausedMs += Math.max(0, System.currentTimeMillis() - pausedAt);
      pausedAt = 0;
      paused = false;
      previousLocation = null;
    }
    persistState();
    broadcastState(false);
    updateNotification();
    SafetyShareClient.uploadIfDue(this, safetySharePayload(), true);
  }

  private void stopTracking() {
    synchronized (stateLock) {
      if (!running) return;
      // Computed before paused is cleared, so stopping during a pause leaves out that pause's
      // time.
      updateDuration();
      running = false;
      paused = false;
    }
    handler.removeCallbacks(ticker);
    unregisterSensors();
    // Taken before the final writes. It is null if the run never stored a fix.
    final JSONObject finalSharePayload = safetySharePayload();
    persistState();
    broadcastState(true);
    SafetyShareClient.finishRun(this, finalSharePayload);
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  private void registerSensors() {
    // Only fine location enables GPS. With coarse location alone, no fixes are recorded.
    final boolean canReadLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
      == PackageManager.PERMISSION_GRANTED;
    if (canReadLocation && locationManager != null) {
      try {
        // Requests fixes at most once a second with no minimum distance, delivered on the main
        // looper.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, this, Looper.getMainLooper());
      } catch (SecurityException ignored) {
        // Permission was revoked after the check.
      }
    }
    // Activity recognition became a runtime permission in Android 10, so earlier releases read the
    // counter without it.
    final boolean canReadActivity = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
      || ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
    if (canReadActivity && sensorManager != null && stepCounter != null) {
      sensorManager.registerListener(this, stepCounter, SensorManager.SENSOR_DELAY_NORMAL);
    } else {
      // No step events will arrive, so steps fall back to the distance estimate.
      stepCounter = null;
    }
  }

  private void unregisterSensors() {
    try {
      if (locationManager != null) locationManager.removeUpdates(this);
    } catch (SecurityException ignored) {
    }
    if (sensorManager != null) sensorManager.unregisterListener(this);
  }

  @Override
  public void onLocationChanged(@NonNull Location location) {
    synchronized (stateLock) {
      if (!running || paused) return;
      // Recorded before the accuracy check, so the reported accuracy reflects even a rejected fix.
      accuracy = location.hasAccuracy() ? location.getAccuracy() : -1f;
      if (accuracy > MAX_ACCURACY_METRES) return;
      if (previousLocation != null) {
        final float segment = previousLocation.distanceTo(location);
        // The interval is floored at 1 ms so identical timestamps cannot divide by zero.
        final long intervalMs = Math.max(1L, location.getTime() - previousLocation.getTime());
        final double speed = segment / (intervalMs / 1_000.0);
        // For example, 10 m in 1000 ms is 10 m/s and is added, while 30 m in 2000 ms is 15 m/s and
        // is skipped. Any segment under 1.5 m is skipped too.
        if (segment >= 1.5f && speed <= MAX_RUNNING_SPEED_MPS) distanceM += segment;
      }
      previousLocation = new Location(location);
      latestPoint = new JSONObject();
      try {
        latestPoint.put("lat", location.getLatitude());
        latestPoint.put("lon", location.getLongitude());
        latestPoint.put("accuracy", accuracy);
        // Falls back to the wall clock when the fix carries no time.
        latestPoint.put("timestamp", location.getTime() > 0 ? location.getTime() : System.currentTimeMillis());
        points.put(latestPoint);
      } catch (JSONException ignored) {}
      updateDuration();
    }
    persistIfDue();
    broadcastState(false);
    updateNotificationIfDue();
    // Sent for every fix that passed the accuracy check, with false rather than the true used at
    // pause and resume.
    SafetyShareClient.uploadIfDue(this, safetySharePayload(), false);
  }

  @Override
  public void onSensorChanged(@NonNull SensorEvent event) {
    if (event.sensor.getType() != Sensor.TYPE_STEP_COUNTER || event.values.length == 0) return;
    synchronized (stateLock) {
      final float cumulative = event.values[0];
      // Adds the difference from the previous cumulative reading, so a baseline of 1200 followed
      // by 1215 adds 15. Readings while paused move the baseline without adding, so those steps
      // are never counted. Negative differences add nothing.
      if (lastStepReading >= 0 && running && !paused) steps += Math.max(0, Math.round(cumulative - lastStepReading));
      lastStepReading = cumulative;
    }
    persistIfDue();
    broadcastState(false);
  }

  @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
  @Override public void onProviderEnabled(@NonNull String provider) {}
  @Override public void onProviderDisabled(@NonNull String provider) {}
  @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

  private void updateDuration() {
    final long now = System.currentTimeMillis();
    // For example, 600000 ms since the start, 60000 ms of earlier pauses and a current pause of
    // 30000 ms give 510000 ms.
    final long activePause = paused ? Math.max(0, now - pausedAt) : 0;
    durationMs = Math.max(0, now - startedAt - pausedMs - activePause);
  }

  private JSONObject stateJson(boolean includePoints) {
    synchronized (stateLock) {
      final JSONObject result = new JSONObject();
      try {
        result.put("running", running);
        result.put("paused", paused);
        result.put("startedAt", startedAt);
        result.put("durationMs", durationMs);
        result.put("distanceM", distanceM);
        result.put("steps", currentStepCount());
        // Reflects whether the counter survived registerSensors, not only whether the device has
        // one.
        result.put("stepSource", stepCounter == null ? "estimated" : "hardware");
        result.put("accuracy", accuracy >= 0 ? accuracy : JSONObject.NULL);
        // Pace appears only from 20 m. For example, 300000 ms over 1000 m gives 300 s/km.
        result.put("paceSecPerKm", distanceM >= 20 ? durationMs / 1000.0 / (distanceM / 1000.0) : JSONObject.NULL);
        result.put("safetyShare", SafetyShareClient.statusJson(this));
        // Copied through toString so the returned JSON shares no objects with the live track.
        if (includePoints) result.put("points", new JSONArray(points.toString()));
        else if (latestPoint != null) result.put("latestPoint", new JSONObject(latestPoint.toString()));
      } catch (JSONException ignored) {}
      return result;
    }
  }

  private void persistIfDue() {
    // Limits disk writes to one per five seconds. Transitions call persistState directly.
    if (System.currentTimeMillis() - lastPersistedAt >= 5_000L) persistState();
  }

  private void persistState() {
    lastPersistedAt = System.currentTimeMillis();
    // Always saves the full track so that getStatus can return it. apply writes asynchronously.
    getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
      .edit()
      .putString(PREFS_STATE, stateJson(true).toString())
      .apply();
  }

  private void broadcastState(boolean includePoints) {
    final Intent update = new Intent(ACTION_UPDATE);
    // Limiting the broadcast to this package keeps it inside the app.
    update.setPackage(getPackageName());
    update.putExtra(EXTRA_STATE, stateJson(includePoints).toString());
    sendBroadcast(update);
  }

  public static JSONObject savedState(Context context) {
    final String raw = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(PREFS_STATE, "");
    // Missing or unparseable saved state falls back to an idle default whose stepSource is
    // unavailable.
    if (!raw.isEmpty()) {
      try { return new JSONObject(raw); } catch (JSONException ignored) {}
    }
    final JSONObject empty = new JSONObject();
    try {
      empty.put("running", false);
      empty.put("paused", false);
      empty.put("startedAt", 0);
      empty.put("durationMs", 0);
      empty.put("distanceM", 0);
      empty.put("steps", 0);
      empty.put("stepSource", "unavailable");
      empty.put("accuracy", JSONObject.NULL);
      empty.put("paceSecPerKm", JSONObject.NULL);
      empty.put("points", new JSONArray());
    } catch (JSONException ignored) {}
    return empty;
  }

  private void createNotificationChannel() {
    final NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "Active run",
      NotificationManager.IMPORTANCE_LOW
    );
    channel.setDescription("Keeps GPS and steps recording while a SolveVia run is active.");
    channel.setShowBadge(false);
    final NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(channel);
  }

  private Notification buildNotification() {
    final Intent openApp = new Intent(this, MainActivity.class);
    // FLAG_IMMUTABLE is required for PendingIntents from Android 12. FLAG_UPDATE_CURRENT reuses an
    // existing matching intent and refreshes its extras.
    final PendingIntent contentIntent = PendingIntent.getActivity(
      this,
      0,
      openApp,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    final String distance = String.format(Locale.getDefault(), "%.2f km", distanceM / 1000.0);
    // For example, 1234 m with 1580 steps reads "1.23 km · 1580 steps", or "Paused · 1.23 km"
    // while paused.
    String content = paused ? "Paused · " + distance : distance + " · " + currentStepCount() + " steps";
    if (SafetyShareClient.statusJson(this).optBoolean("active", false)) {
      content += " · sharing live";
    }
    return new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_foot)
      .setContentTitle(paused ? "SolveVia run paused" : "SolveVia is recording")
      .setContentText(content)
      .setContentIntent(contentIntent)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(NotificationCompat.CATEGORY_WORKOUT)
      .build();
  }

  private void updateNotificationIfDue() {
    // Called from the ticker and from fixes. Pause and resume call updateNotification directly.
    if (System.currentTimeMillis() - lastNotificationAt >= 5_000L) updateNotification();
  }

  private void updateNotification() {
    lastNotificationAt = System.currentTimeMillis();
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
  }

  private long currentStepCount() {
    // Without a working counter, steps are estimated at 0.78 m each, so 1560 m gives 2000 steps.
    return stepCounter == null ? Math.max(0, Math.round(distanceM / 0.78)) : steps;
  }

  private JSONObject safetySharePayload() {
    synchronized (stateLock) {
      // Null until a fix has been stored. Otherwise it returns a copy of the latest point with
      // summary fields added.
      if (latestPoint == null) return null;
      try {
        final JSONObject payload = new JSONObject(latestPoint.toString());
        payload.put("displayName", SafetyShareClient.displayName(this));
        payload.put("durationMs", durationMs);
        payload.put("distanceM", distanceM);
        payload.put("paused", paused);
        return payload;
      } catch (JSONException ignored) {
        return null;
      }
    }
  }

  @Nullable @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onDestroy() {
    // Also releases the ticker and sensors when the service is destroyed without a stop action.
    handler.removeCallbacks(ticker);
    unregisterSensors();
    super.onDestroy();
  }
}
