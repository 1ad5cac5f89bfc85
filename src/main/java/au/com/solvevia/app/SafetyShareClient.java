/*
 * Keeps one run's share state in static fields guarded by the class lock: startRun decides from
 * the stored settings whether sharing is on, uploadIfDue throttles and posts live payloads, and
 * finishRun posts a last one and turns sharing off. Posts run on one background executor, so send
 * only queues work, and success shows up later in lastSentAt, which statusJson reports. startRun
 * must come first in each run; settings changed later take effect only at the next startRun.
 */
package au.com.solvevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares a run live with the runner's contacts: each payload is posted to the share's https
 * address on the share server. The web layer writes the settings with Capacitor's Preferences
 * plugin, whose storage is read here; without them the share is off and nothing is sent.
 */
public final class SafetyShareClient {
  /** The Preferences plugin's default group. */
  private static final String SETTINGS = "CapacitorStorage";
  private static final String KEY_ENABLED = "safetyShare.enabled";
  private static final String KEY_URL = "safetyShare.url";
  private static final String KEY_NAME = "safetyShare.displayName";
  /** While running, at most one send per interval; forced sends (pause, resume) skip the wait. */
  private static final long UPLOAD_INTERVAL_MS = 30_000L;
  private static final String TAG = "SafetyShare";

  /** Single worker thread, so sends leave the main looper and reach the server in order. */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * Set only by startRun and cleared by finishRun; while false, uploads and finishRun send
   * nothing.
   */
  private static boolean active;
  private static String shareUrl = "";
  private static long lastUploadAt;
  /**
   * Volatile because the worker thread writes it after a 2xx reply while locked methods read it; 0
   * means no send has been confirmed since startRun.
   */
  private static volatile long lastSentAt;

  private SafetyShareClient() {}

  /** Reads the settings afresh; the share is active when it is enabled with an https address. */
  public static synchronized void startRun(Context context) {
    final SharedPreferences settings = settings(context);
    shareUrl = settings.getString(KEY_URL, "");
    // Enabled must be exactly "true", and an http or empty address leaves the share off even when
    // enabled.
    active = "true".equals(settings.getString(KEY_ENABLED, "")) && shareUrl.startsWith("https://");
    // Zeroing the clock lets the first payload of a run go out at once.
    lastUploadAt = 0;
    lastSentAt = 0;
  }

  public static synchronized JSONObject statusJson(Context context) {
    final JSONObject status = new JSONObject();
    try {
      status.put("active", active);
      status.put("lastSentAt", lastSentAt > 0 ? lastSentAt : JSONObject.NULL);
    } catch (JSONException ignored) {}
    return status;
  }

  /** A null payload (no fix yet) sends nothing. */
  public static synchronized void uploadIfDue(Context context, JSONObject payload, boolean force) {
    if (!active || payload == null) return;
    final long now = System.currentTimeMillis();
    // Example: after a send at 100000 ms, an unforced payload at 129999 is dropped, not delayed;
    // one at 130000 goes out, and a forced one goes out at any time and restarts the interval.
    if (!force && now - lastUploadAt < UPLOAD_INTERVAL_MS) return;
    lastUploadAt = now;
    send(shareUrl, payload);
  }

  /** Sends the final payload marked as the end of the run and leaves the share inactive. */
  public static synchronized void finishRun(Context context, JSONObject payload) {
    if (!active) return;
    active = false;
    try {
      // A given payload gains the finished flag in place; a null one sends only that flag.
      final JSONObject last = payload == null ? new JSONObject() : payload;
      last.put("finished", true);
      send(shareUrl, last);
    } catch (JSONException ignored) {}
  }

  public static String displayName(Context context) {
    return settings(context).getString(KEY_NAME, "");
  }

  private static SharedPreferences settings(Context context) {
    return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
  }

  private static void send(String address, JSONObject payload) {
    // Encoded now on the calling thread, so later changes to the payload object do not alter the
    // body.
    final byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
    executor.execute(() -> {
      HttpsURLConnection connection = null;
      try {
        connection = (HttpsURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(7000);
        // A redirect reply is not followed and, not being 2xx, is only logged.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body);
        }
        final int status = connection.getResponseCode();
        if (status / 100 == 2) lastSentAt = System.currentTimeMillis();
        else Log.w(TAG, "Share server returned HTTP " + status);
      } catch (Exception error) {
        // A failed send does not stop the run; the next payload is sent as usual.
        Log.w(TAG, "Safety share could not be sent", error);
      } finally {
        if (connection != null) connection.disconnect();
      }
    });
  }
}
