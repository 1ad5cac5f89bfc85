/*
 * Checks RunTrackingService's distance, duration and step rules. Each test starts the service with
 * fine location granted and feeds it fixes by calling onLocationChanged directly. It sends pause,
 * resume and stop as start commands and reads back the JSON that savedState returns after stop.
 * Fix times are set on each Location; the clock is moved separately, by ShadowSystemClock, where
 * duration matters.
 */
package au.com.solvevia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/** The service's rules; the app's clock follows Robolectric's, which the tests move. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "au.com.solvevia.app")
public class RunTrackingServiceTest {
    private ServiceController<RunTrackingService> service;

    @Before
    public void startRun() {
        // Granted before the service is created. Activity recognition is never granted in these
        // tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(RunTrackingService.class, new Intent(RunTrackingService.ACTION_START));
        service.create().startCommand(0, 1);
    }

    private void command(String action) {
        // Swaps in the new intent and sends it to the same running service.
        service.withIntent(new Intent(action)).startCommand(0, 2);
    }

    /** A fix the given metres north of the start, at the given fix time. */
    private void fix(double metresNorth, long timeMs, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // 111 195 m is one degree of latitude on a sphere of Earth's mean radius, so 10 m north
        // adds about 0.0000899 degrees. Longitude stays fixed, so every segment runs due north.
        location.setLatitude(-33.86 + metresNorth / 111_195.0);
        location.setLongitude(151.2);
        location.setAccuracy(accuracy);
        location.setTime(timeMs);
        service.get().onLocationChanged(location);
    }

    private JSONObject stop() {
        command(RunTrackingService.ACTION_STOP);
        return RunTrackingService.savedState(RuntimeEnvironment.getApplication());
    }

    @Test
    public void inaccurateOrTooFastFixesAndTinySegmentsAreNotCounted() throws Exception {
        fix(0, 1_000, 5);
        fix(10, 3_000, 60); // over 50 m accuracy: ignored
        fix(10, 5_000, 5); // 10 m in 4 s: counted
        fix(40, 7_000, 5); // 30 m in 2 s is 15 m/s: not counted
        fix(41, 9_000, 5); // 1 m: dropped
        fix(51, 11_000, 5); // 10 m: counted
        JSONObject run = stop();
        assertEquals(20, run.getDouble("distanceM"), 0.1);
        // Only the two 10 m segments count. Every fix but the inaccurate one is kept as a point, 6
        // minus 1, so too-fast and tiny segments still leave their points.
        assertEquals(5, run.getJSONArray("points").length());
    }

    @Test
    public void pausesAreLeftOutOfDistanceAndDurationAndStepsAreEstimated() throws Exception {
        fix(0, 1_000, 5);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        command(RunTrackingService.ACTION_PAUSE);
        fix(100, 31_000, 5);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        command(RunTrackingService.ACTION_RESUME);
        fix(200, 91_000, 5);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        fix(210, 151_000, 5);
        JSONObject run = stop();
        // 60 s before the pause plus 60 s after resume gives 120 000 ms; the 30 s paused are left
        // out.
        assertEquals(120_000, run.getLong("durationMs"));
        // The fix made while paused adds nothing, and the first fix after resume adds nothing
        // either. Only 200 to 210 counts.
        assertEquals(10, run.getDouble("distanceM"), 0.1);
        assertEquals("estimated", run.getString("stepSource"));
        // 10 m at 0.78 m a step is 12.8, rounded to 13; the same rate gives 100 steps for 78 m
        // below.
        assertEquals(13, run.getLong("steps"));
    }

    @Test
    public void aStepCounterWithoutActivityPermissionFallsBackToEstimatedSteps() throws Exception {
        // Ends the first run, so the added sensor is in place before a fresh service starts.
        stop();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        startRun();
        fix(0, 1_000, 5);
        // 1.3 m/s is slow enough to count, unlike the 15 m/s segment above.
        fix(78, 61_000, 5);
        JSONObject run = stop();
        assertEquals("estimated", run.getString("stepSource"));
        assertEquals(100, run.getLong("steps"));
    }
}
