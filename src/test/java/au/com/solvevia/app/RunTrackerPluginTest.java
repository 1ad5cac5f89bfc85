/*
 * Records runs through RunTracker and RunTrackingService under Robolectric, feeding location fixes
 * and step counter events into shadows and reading the update events the web layer's listener
 * receives. Robolectric records started services without running them, so send follows each plugin
 * call with deliverServiceIntents, which builds the service once and passes each intent to
 * onStartCommand in order. update discards events until one matches, and the last two tests check
 * what SafetyShareClient posts to a StandInServer.
 */
package au.com.solvevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import au.com.solvevia.stubs.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class RunTrackerPluginTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Added to the sensor shadow in startApp, so the plugin finds a step counter and steps can
     * send it events.
     */
    private final Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    private WebLayer web;
    private ServiceController<RunTrackingService> service;
    /**
     * Grows with each delivered intent, giving every onStartCommand a new start id as Android
     * does.
     */
    private int startId;

    @Before
    public void startApp() {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(stepCounter);
        web = new WebLayer();
    }

    /** Hands RunTrackingService each intent that the plugin started it with, as Android does. */
    void deliverServiceIntents() {
        for (Intent intent; (intent = shadowOf(web.activity.getApplication()).getNextStartedService()) != null; ) {
            // Only the first intent builds the service; later ones go to the same instance, which
            // keeps the run's state.
            if (service == null) service = Robolectric.buildService(RunTrackingService.class, intent).create();
            // Called directly: the controller would run the looper past events that the test reads.
            service.get().onStartCommand(intent, 0, ++startId);
        }
    }

    JSONObject send(String method) throws Exception {
        JSONObject answer = web.resolve("RunTracker", method, new JSONObject());
        deliverServiceIntents();
        return answer;
    }

    /** Reads update events until one matches. */
    JSONObject update(String listener, Predicate<JSONObject> wanted) throws Exception {
        // Has no limit of its own: events that do not match are discarded and it awaits the next.
        while (true) {
            JSONObject snapshot = web.await(listener).getJSONObject("data");
            if (wanted.test(snapshot)) return snapshot;
        }
    }

    void fix(double latitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        // Only latitude varies, so the distance between fixes comes from latitude alone.
        location.setLongitude(151.2);
        location.setAccuracy(5f);
        location.setTime(time);
        // Elapsed realtime matches the wall time, e.g. 1_000_000 ms becomes 1e12 ns, so fixes 4000
        // ms apart are 4 s apart on both clocks.
        location.setElapsedRealtimeNanos(time * 1_000_000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /**
     * The value is the counter's running total, as TYPE_STEP_COUNTER reports, not the steps in
     * this one event.
     */
    void steps(float counter) {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepCounter, new float[] {counter}).build());
    }

    String notificationText() {
        // The service must already exist, so this works only after deliverServiceIntents has run.
        return shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void getCapabilitiesReportsTheStepCounter() throws Exception {
        JSONObject capabilities = web.resolve("RunTracker", "getCapabilities", new JSONObject());
        assertTrue(capabilities.getBoolean("native"));
        assertTrue(capabilities.getBoolean("stepCounter"));
        assertTrue(capabilities.getBoolean("backgroundTracking"));
    }

    @Test
    public void requestPermissionsAsksAndNeedsLocation() throws Exception {
        String denied = web.send("RunTracker", "requestPermissions", new JSONObject());
        web.answerPermissions(web.activity, false);
        assertEquals("Precise location permission is required to record a run.",
                web.await(denied).getJSONObject("error").getString("message"));

        String granted = web.send("RunTracker", "requestPermissions", new JSONObject());
        web.answerPermissions(web.activity, true);
        JSONObject states = web.await(granted).getJSONObject("data");
        assertEquals("granted", states.getString("location"));
        assertEquals("granted", states.getString("activity"));
        assertEquals("granted", states.getString("notifications"));
    }

    @Test
    public void runIsRecordedInTheForegroundServiceAndReachesTheWebLayer() throws Exception {
        // Start rejects while location permission is missing.
        assertEquals("Location permission has not been granted.", web.reject("RunTracker", "start", new JSONObject()));
        shadowOf(web.activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION);
        // The returned callback id keeps receiving events, each read by one await inside update.
        String listener = web.send("RunTracker", "addListener", new JSONObject().put("eventName", "update"));

        JSONObject first = send("start");
        assertTrue(first.getBoolean("running"));
        assertEquals("hardware", first.getString("stepSource"));
        // Distance in km with two decimals, then the step count.
        assertEquals("0.00 km · 0 steps", notificationText());

        fix(-33.8600, 1_000_000L);
        fix(-33.8601, 1_004_000L);
        steps(1200);
        steps(1235);
        JSONObject moved = update(listener, snapshot -> snapshot.optLong("steps") == 35 && snapshot.optDouble("distanceM") > 0);
        // 0.0001 degrees of latitude is about 11.1 m, since a degree is about 111 km; the counter
        // going from 1200 to 1235 gives 35 steps, the first reading being the base.
        assertEquals(11.1, moved.getDouble("distanceM"), 0.2);
        assertEquals(-33.8601, moved.getJSONObject("latestPoint").getDouble("lat"), 1e-9);

        send("pause");
        // A paused run still reports running true.
        assertTrue(update(listener, snapshot -> snapshot.optBoolean("paused")).getBoolean("running"));
        steps(1300); // walked while paused: not counted
        send("resume");
        update(listener, snapshot -> !snapshot.optBoolean("paused"));
        steps(1310);
        send("stop");
        JSONObject last = update(listener, snapshot -> !snapshot.optBoolean("running"));
        // Both fixes are kept as points.
        assertEquals(2, last.getJSONArray("points").length());
        // 45 steps: 35 before the pause plus 10 from 1300 to 1310 after resuming; the 65 from 1235
        // to 1300 were taken while paused.
        assertEquals(45, last.getLong("steps"));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // Stopping ends the foreground state and the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void getStatusAnswersThePersistedSnapshot() throws Exception {
        JSONObject idle = web.resolve("RunTracker", "getStatus", new JSONObject());
        assertFalse(idle.getBoolean("running"));
        // With no run, getStatus still answers, with running false and no step source.
        assertEquals("unavailable", idle.getString("stepSource"));

        shadowOf(web.activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The step counter is present, but without activity permission both estimate steps.
        assertEquals("estimated", send("start").getString("stepSource"));
        JSONObject running = web.resolve("RunTracker", "getStatus", new JSONObject());
        assertTrue(running.getBoolean("running"));
        assertEquals("estimated", running.getString("stepSource"));
        // No fix has arrived, so the run has no points yet.
        assertEquals(0, running.getJSONArray("points").length());
    }

    private StandInServer shareServer() throws Exception {
        // Each server gets its own temp directory and records the bodies posted to each path.
        return new StandInServer(Files.createTempDirectory("share"), Path.of(System.getProperty("javax.net.ssl.trustStore")));
    }

    @Test
    public void runIsSharedLiveWithTheRunnersContacts() throws Exception {
        StandInServer share = shareServer();
        try {
            // Written through the Preferences plugin, whose storage SafetyShareClient reads at
            // start.
            web.resolve("Preferences", "set", new JSONObject().put("key", "safetyShare.enabled").put("value", "true"));
            web.resolve("Preferences", "set", new JSONObject().put("key", "safetyShare.url").put("value", "https://share.example/shares/run-1"));
            web.resolve("Preferences", "set", new JSONObject().put("key", "safetyShare.displayName").put("value", "Sam"));
            shadowOf(web.activity.getApplication()).grantPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

            assertTrue(send("start").getJSONObject("safetyShare").getBoolean("active"));
            // The notification text ends with a note that the run is being shared.
            assertTrue(notificationText().endsWith(" · sharing live"));
            fix(-33.8600, 1_000_000L);
            // Posts happen on SafetyShareClient's worker thread, so the test waits for each: the
            // first fix, the forced send on pause, then the finished payload on stop.
            web.until(() -> share.payloads("/shares/run-1").size() == 1);
            send("pause");
            web.until(() -> share.payloads("/shares/run-1").size() == 2);
            send("stop");
            web.until(() -> share.payloads("/shares/run-1").size() == 3);

            List<String> seen = share.payloads("/shares/run-1");
            JSONObject position = new JSONObject(seen.get(0));
            assertEquals(-33.86, position.getDouble("lat"), 1e-9);
            // The display name setting is expected inside each live payload.
            assertEquals("Sam", position.getString("displayName"));
            assertFalse(position.getBoolean("paused"));
            assertTrue(new JSONObject(seen.get(1)).getBoolean("paused"));
            assertTrue(new JSONObject(seen.get(2)).getBoolean("finished"));
            // After stop, finishRun has left the share inactive.
            assertFalse(SafetyShareClient.statusJson(app).getBoolean("active"));
        } finally {
            share.stop();
        }
    }

    @Test
    public void safetyShareSendsNothingUnlessEnabledAndThrottlesUnforcedSends() throws Exception {
        StandInServer share = shareServer();
        try {
            // The same group and keys the Preferences plugin uses, written directly and committed
            // before startRun reads them.
            SharedPreferences settings = app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
            settings.edit().putString("safetyShare.url", "https://share.example/shares/run-2").commit();
            SafetyShareClient.startRun(app);
            // An https address without the enabled flag leaves the share off, so the forced upload
            // and finishRun below post nothing.
            assertFalse(SafetyShareClient.statusJson(app).getBoolean("active"));
            SafetyShareClient.uploadIfDue(app, new JSONObject().put("n", 0), true);
            SafetyShareClient.finishRun(app, new JSONObject().put("n", 0));

            settings.edit().putString("safetyShare.enabled", "true").commit();
            SafetyShareClient.startRun(app);
            assertTrue(SafetyShareClient.statusJson(app).getBoolean("active"));
            // With sharing on: a null payload is skipped, n 1 goes out at once since startRun
            // zeroed the clock, n 2 falls within 30 s and is dropped, and n 3 is forced.
            SafetyShareClient.uploadIfDue(app, null, true);
            SafetyShareClient.uploadIfDue(app, new JSONObject().put("n", 1), false);
            SafetyShareClient.uploadIfDue(app, new JSONObject().put("n", 2), false);
            SafetyShareClient.uploadIfDue(app, new JSONObject().put("n", 3), true);
            // One sender sends in order, so anything sent wrongly would come before the third.
            web.until(() -> share.payloads("/shares/run-2").size() >= 2);
            assertEquals(List.of("{\"n\":1}", "{\"n\":3}"), share.payloads("/shares/run-2"));
        } finally {
            share.stop();
        }
    }
}
