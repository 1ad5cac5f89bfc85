/*
 * Checks a remote JSON manifest for a newer build of this app, downloads the APK it names,
 * verifies its size and SHA-256, and hands it to the Android package installer. checkForUpdate and
 * installUpdate both run fetchUpdate on one background thread. installUpdate then calls
 * downloadAndVerify and openInstallerOrPermission, which moves to the UI thread. If the app may
 * not yet install packages, the verified file's path is saved in SharedPreferences and the
 * unknown-sources settings screen opens. resumePendingInstall later reads that path back and
 * launches the installer once permission is granted. UpdateInfo carries the manifest and
 * installed-version data back to JavaScript.
 */
package au.com.solvevia.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {

    private static final String MANIFEST_URL = "https://updates.example/solvevia/latest.json";
    /**
     * The APK URL's host must equal this value, compared case-insensitively, and its protocol must
     * be https, or fetchUpdate throws.
     */
    private static final String TRUSTED_HOST = "updates.example";
    /**
     * 100 MiB, which is 104,857,600 bytes; it caps both the size the manifest declares and the
     * bytes actually streamed during download.
     */
    private static final long MAX_APK_BYTES = 100L * 1024L * 1024L;
    private static final String PREFS = "solvevia-updater";
    /**
     * openInstallerOrPermission writes the absolute APK path under this key, and
     * resumePendingInstall reads it and removes it.
     */
    private static final String PENDING_PATH = "pending-path";

    /**
     * A single thread runs queued tasks one at a time, so overlapping installUpdate calls cannot
     * write the same partial file at once.
     */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor();

    @PluginMethod
    public void checkForUpdate(PluginCall call) {
        // Network work stays off the calling thread, and the call is resolved or rejected from the
        // executor thread.
        executor.execute(() -> {
            try {
                call.resolve(fetchUpdate().toJSObject());
            } catch (Exception error) {
                call.reject("Update check was unavailable.", error);
            }
        });
    }

    @PluginMethod
    public void installUpdate(PluginCall call) {
        executor.execute(() -> {
            try {
                UpdateInfo update = fetchUpdate();
                // When the manifest's versionCode is not newer, nothing is downloaded and the
                // result carries noUpdate true.
                if (!update.available) {
                    JSObject data = update.toJSObject();
                    data.put("noUpdate", true);
                    call.resolve(data);
                    return;
                }

                File apk = downloadAndVerify(update);
                openInstallerOrPermission(call, apk, update);
            } catch (Exception error) {
                call.reject("The update could not be downloaded or verified.", error);
            }
        });
    }

    @PluginMethod
    public void resumePendingInstall(PluginCall call) {
        SharedPreferences preferences =
                getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // An empty default means no install is waiting, so the call resolves with installerOpened
        // false.
        String pending = preferences.getString(PENDING_PATH, "");
        if (pending.isEmpty()) {
            JSObject data = new JSObject();
            data.put("installerOpened", false);
            call.resolve(data);
            return;
        }

        File apk = new File(pending);
        // The file can vanish after the path was saved, so the stale key is cleared and later
        // calls resolve with installerOpened false.
        if (!apk.isFile()) {
            preferences.edit().remove(PENDING_PATH).apply();
            call.reject("The downloaded update is no longer available.");
            return;
        }

        // The saved path is kept here, so this method can be called again once the user grants the
        // permission.
        if (!canInstallPackages()) {
            JSObject data = new JSObject();
            data.put("installerOpened", false);
            data.put("needsPermission", true);
            call.resolve(data);
            return;
        }

        getActivity().runOnUiThread(() -> {
            try {
                launchInstaller(apk);
                // The key is removed only after launchInstaller returns without throwing, so a
                // failed launch keeps the path for a retry.
                preferences.edit().remove(PENDING_PATH).apply();
                JSObject data = new JSObject();
                data.put("installerOpened", true);
                call.resolve(data);
            } catch (Exception error) {
                call.reject("Android could not open the update installer.", error);
            }
        });
    }

    /**
     * Fetches and validates the manifest; any missing key, bad URL, non-200 status or failed check
     * throws, so the caller rejects.
     */
    private UpdateInfo fetchUpdate() throws Exception {
        // The timestamp query keeps caches from serving a stale manifest.
        URL manifest = new URL(MANIFEST_URL + "?v=" + System.currentTimeMillis());
        HttpsURLConnection connection =
                (HttpsURLConnection) manifest.openConnection();

        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(7000);
            connection.setUseCaches(false);
            // A 3xx response is not followed and is rejected by the status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty(
                    "User-Agent",
                    "SolveVia/" + currentVersionName());

            int status = connection.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK) {
                throw new IllegalStateException(
                        "Update manifest returned HTTP " + status);
            }

            String body = readSmallResponse(connection.getInputStream());
            JSONObject json = new JSONObject(body);
            // getString, getInt and getLong throw JSONException when a key is missing, and only
            // notes is optional.
            String packageName = json.getString("packageName");
            int versionCode = json.getInt("versionCode");
            String versionName = json.getString("versionName");
            String apkUrl = json.getString("apkUrl");
            long sizeBytes = json.getLong("sizeBytes");
            // Lowercasing lets uppercase hex pass the pattern check and later match the lowercase
            // output of toHex.
            String sha256 = json.getString("sha256").toLowerCase(Locale.ROOT);
            String notes = json.optString("notes", "A newer SolveVia version is ready.");

            // new URL throws MalformedURLException for a malformed address before any check runs.
            URL parsedApkUrl = new URL(apkUrl);
            if (!getContext().getPackageName().equals(packageName)) {
                throw new SecurityException("Package name mismatch");
            }
            if (!"https".equalsIgnoreCase(parsedApkUrl.getProtocol())
                    || !TRUSTED_HOST.equalsIgnoreCase(parsedApkUrl.getHost())) {
                throw new SecurityException("Untrusted update address");
            }
            if (sizeBytes <= 0 || sizeBytes > MAX_APK_BYTES) {
                throw new SecurityException("Invalid update size");
            }
            if (!sha256.matches("[0-9a-f]{64}")) {
                throw new SecurityException("Invalid update hash");
            }

            // available is true only when the manifest code is strictly greater; installed 41 with
            // manifest 42 gives true, while 41 gives false.
            long currentCode = currentVersionCode();
            return new UpdateInfo(
                    versionCode > currentCode,
                    versionCode,
                    versionName,
                    apkUrl,
                    sizeBytes,
                    sha256,
                    notes,
                    currentCode,
                    currentVersionName());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the whole stream as UTF-8 with a limit of 131,072 bytes (128 KiB), checked before each
     * write; with 130,000 bytes held and a 4,096-byte read, 134,096 exceeds the limit and throws.
     * The try-with-resources closes the input.
     */
    private String readSmallResponse(InputStream input) throws Exception {
        try (InputStream source = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = source.read(buffer)) != -1) {
                if (output.size() + read > 128 * 1024) {
                    throw new SecurityException("Update manifest is too large");
                }
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Streams into a fixed partial file and renames it to solvevia-<versionCode>.apk only after
     * byte count and hash both match, so in this method a file under the final name has always
     * passed verification.
     */
    private File downloadAndVerify(UpdateInfo update) throws Exception {
        File directory = new File(getContext().getFilesDir(), "updates");
        // The directory sits under the app's internal files directory and is created on first use.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Could not create update directory");
        }

        File partial = new File(directory, "solvevia-update.partial");
        File finalFile = new File(directory, "solvevia-" + update.versionCode + ".apk");
        // A partial file left by an interrupted earlier download is removed before a new one is
        // written.
        if (partial.exists() && !partial.delete()) {
            throw new IllegalStateException("Could not clear partial update");
        }
        // An existing APK for the same versionCode is deleted, so each install downloads and
        // verifies again rather than reusing it.
        if (finalFile.exists() && !finalFile.delete()) {
            throw new IllegalStateException("Could not replace old update");
        }

        URL apkUrl = new URL(update.apkUrl);
        HttpsURLConnection connection =
                (HttpsURLConnection) apkUrl.openConnection();

        try {
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty(
                    "User-Agent",
                    "SolveVia/" + currentVersionName());

            int status = connection.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK) {
                throw new IllegalStateException(
                        "Update download returned HTTP " + status);
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long received = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    received += read;
                    // Stops as soon as the stream passes the declared size; with 5,000,000
                    // declared, a chunk that brings received to 5,010,000 throws before that chunk
                    // is written.
                    if (received > update.sizeBytes || received > MAX_APK_BYTES) {
                        throw new SecurityException("Update exceeded its declared size");
                    }
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                }
                // Flushes the bytes to storage before the hash check and rename.
                output.getFD().sync();
            }

            String actualHash = toHex(digest.digest());
            // A short stream also fails here, because received must equal sizeBytes exactly as
            // well as the hash matching.
            if (received != update.sizeBytes || !actualHash.equals(update.sha256)) {
                partial.delete();
                throw new SecurityException("Update verification failed");
            }

            if (!partial.renameTo(finalFile)) {
                throw new IllegalStateException("Could not finish update download");
            }
            return finalFile;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Runs on the UI thread because it may start activities, and it resolves the PluginCall from
     * there.
     */
    private void openInstallerOrPermission(PluginCall call, File apk, UpdateInfo update) {
        getActivity().runOnUiThread(() -> {
            try {
                if (!canInstallPackages()) {
                    // The path is saved before the settings screen opens, so resumePendingInstall
                    // can finish the install after the user returns.
                    getContext()
                            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit()
                            .putString(PENDING_PATH, apk.getAbsolutePath())
                            .apply();
                    // Opens this package's own "install unknown apps" setting, and the call
                    // resolves with needsPermission and downloaded set.
                    Intent settings = new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getContext().getPackageName()));
                    getActivity().startActivity(settings);

                    JSObject data = update.toJSObject();
                    data.put("needsPermission", true);
                    data.put("downloaded", true);
                    call.resolve(data);
                    return;
                }

                launchInstaller(apk);
                JSObject data = update.toJSObject();
                data.put("installerOpened", true);
                call.resolve(data);
            } catch (Exception error) {
                call.reject("Android could not open the update installer.", error);
            }
        });
    }

    private boolean canInstallPackages() {
        // Reports whether the package manager will let this app request package installs.
        return getContext().getPackageManager().canRequestPackageInstalls();
    }

    private void launchInstaller(File apk) {
        // The authority must match a FileProvider declared for this package, and getUriForFile
        // throws IllegalArgumentException for a file outside its configured paths.
        Uri uri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                apk);
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setData(uri);
        // The read grant lets the installer open the content URI, since the file lives in the
        // app's private storage.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
    }

    private String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // %02x formats a negative byte as its unsigned value, so -1 becomes "ff" and a 32-byte
            // digest becomes 64 lowercase characters.
            result.append(String.format(Locale.ROOT, "%02x", value));
        }
        return result.toString();
    }

    private long currentVersionCode() {
        try {
            PackageInfo info = getContext()
                    .getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            // getLongVersionCode exists only from Android P, so older versions fall back to the
            // int field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode;
        } catch (Exception error) {
            // Returning 0 on failure makes any positive manifest versionCode count as available.
            return 0;
        }
    }

    private String currentVersionName() {
        try {
            PackageInfo info = getContext()
                    .getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            // "unknown" also fills the User-Agent header when the name is missing.
            return info.versionName != null ? info.versionName : "unknown";
        } catch (Exception error) {
            return "unknown";
        }
    }

    @Override
    protected void handleOnDestroy() {
        // shutdownNow also interrupts a check or download that is still running.
        executor.shutdownNow();
        super.handleOnDestroy();
    }

    /**
     * Holds one immutable result of fetchUpdate, which is passed to downloadAndVerify and turned
     * into JSON for JavaScript.
     */
    private static final class UpdateInfo {
        final boolean available;
        final int versionCode;
        final String versionName;
        final String apkUrl;
        final long sizeBytes;
        final String sha256;
        final String notes;
        final long currentVersionCode;
        final String currentVersionName;

        UpdateInfo(boolean available,
                   int versionCode,
                   String versionName,
                   String apkUrl,
                   long sizeBytes,
                   String sha256,
                   String notes,
                   long currentVersionCode,
                   String currentVersionName) {
            this.available = available;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkUrl = apkUrl;
            this.sizeBytes = sizeBytes;
            this.sha256 = sha256;
            this.notes = notes;
            this.currentVersionCode = currentVersionCode;
            this.currentVersionName = currentVersionName;
        }

        /**
         * apkUrl and sha256 are left out of the object returned to JavaScript.
         */
        JSObject toJSObject() {
            JSObject result = new JSObject();
            result.put("native", true);
            result.put("checked", true);
            result.put("available", available);
            result.put("currentVersionCode", currentVersionCode);
            result.put("currentVersionName", currentVersionName);
            result.put("versionCode", versionCode);
            result.put("versionName", versionName);
            result.put("sizeBytes", sizeBytes);
            result.put("notes", notes);
            return result;
        }
    }
}
