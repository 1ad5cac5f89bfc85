/*
 * Drives the AppUpdater plugin through WebLayer while a StandInServer serves a temporary directory
 * holding the update manifest and package file. Each test builds its own directory and WebLayer in
 * startHost, writes latest.json with publish, and switches whether installs are allowed through
 * the package manager shadow. The tests cover reporting a newer version, downloading and opening
 * the installer, holding a download until installs are permitted, and refusing bad manifests or
 * downloads.
 */
package au.com.solvevia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import au.com.solvevia.stubs.StandInServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterPluginTest {
    /**
     * The package file served for download; publish puts its SHA-256 in the manifest, and
     * assertInstallerOpened compares the saved copy with it.
     */
    private static final byte[] APK = "stand-in APK bytes".getBytes(StandardCharsets.UTF_8);
    /**
     * Its path matches the file startHost writes under the hosted directory.
     */
    private static final String APK_URL = "https://updates.example/solvevia/solvevia-2.apk";

    private Path hosted;
    private StandInServer host;
    private WebLayer web;

    @Before
    public void startHost() throws Exception {
        hosted = Files.createTempDirectory("update-host");
        Files.createDirectories(hosted.resolve("solvevia"));
        Files.write(hosted.resolve("solvevia/solvevia-2.apk"), APK);
        // The trust store path comes from the javax.net.ssl.trustStore property, which must be set
        // when the tests run; if it is absent, Path.of receives null and throws.
        host = new StandInServer(hosted, Path.of(System.getProperty("javax.net.ssl.trustStore")));
        // FileProvider keeps each authority's roots for the process; each test has a new files dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        web = new WebLayer();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /**
     * versionName and sizeBytes are derived: versionCode 2 gives "1.2", and the size is always
     * APK's length.
     */
    private void publish(String packageName, int versionCode, String apkUrl, String sha256) throws Exception {
        JSONObject manifest = new JSONObject()
                .put("packageName", packageName)
                .put("versionCode", versionCode)
                .put("versionName", "1." + versionCode)
                .put("apkUrl", apkUrl)
                .put("sizeBytes", APK.length)
                .put("sha256", sha256);
        Files.writeString(hosted.resolve("solvevia/latest.json"), manifest.toString());
    }

    private void publish(int versionCode) throws Exception {
        StringBuilder hex = new StringBuilder();
        // %02x keeps leading zeros, so each byte gives two hex digits and the whole digest 64
        // lowercase characters.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(APK)) hex.append(String.format("%02x", value));
        publish("au.com.solvevia.app", versionCode, APK_URL, hex.toString());
    }

    private void allowInstalls(boolean allowed) {
        // The tests expect installerOpened when this is true and needsPermission when it is false.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    private Intent nextStarted() {
        // Each call takes one recorded activity start off the queue, or returns null when none is
        // left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void assertInstallerOpened() throws Exception {
        Intent installer = nextStarted();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        assertEquals("content://au.com.solvevia.app.fileprovider/updates/solvevia-2.apk", installer.getDataString());
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "updates/solvevia-2.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void checkForUpdateReportsANewerVersion() throws Exception {
        publish(2);
        JSONObject update = web.resolve("AppUpdater", "checkForUpdate", new JSONObject());
        assertTrue(update.getBoolean("available"));
        assertEquals(2, update.getInt("versionCode"));
        // The installed app reports version code 1, so a published 2 counts as newer.
        assertEquals(1, update.getInt("currentVersionCode"));
    }

    @Test
    public void installUpdateDownloadsVerifiesAndOpensTheInstaller() throws Exception {
        publish(2);
        allowInstalls(true);
        assertTrue(web.resolve("AppUpdater", "installUpdate", new JSONObject()).getBoolean("installerOpened"));
        assertInstallerOpened();

        // Publishing 1, equal to the installed code, makes the same call answer noUpdate with
        // available false.
        publish(1);
        JSONObject current = web.resolve("AppUpdater", "installUpdate", new JSONObject());
        assertTrue(current.getBoolean("noUpdate"));
        assertFalse(current.getBoolean("available"));
    }

    @Test
    public void resumePendingInstallOpensTheInstallerOncePermitted() throws Exception {
        // Nothing has been downloaded yet, so resuming has nothing to open.
        assertFalse(web.resolve("AppUpdater", "resumePendingInstall", new JSONObject()).getBoolean("installerOpened"));

        publish(2);
        allowInstalls(false);
        JSONObject downloaded = web.resolve("AppUpdater", "installUpdate", new JSONObject());
        assertTrue(downloaded.getBoolean("needsPermission"));
        assertTrue(downloaded.getBoolean("downloaded"));
        // Instead of the installer, the unknown-sources settings screen is opened.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted().getAction());
        assertTrue(web.resolve("AppUpdater", "resumePendingInstall", new JSONObject()).getBoolean("needsPermission"));

        allowInstalls(true);
        assertTrue(web.resolve("AppUpdater", "resumePendingInstall", new JSONObject()).getBoolean("installerOpened"));
        assertInstallerOpened();
        // The pending download is used once; a second resume finds nothing to open.
        assertFalse(web.resolve("AppUpdater", "resumePendingInstall", new JSONObject()).getBoolean("installerOpened"));

        allowInstalls(false);
        web.resolve("AppUpdater", "installUpdate", new JSONObject());
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "updates/solvevia-2.apk");
        // Removing the new pending download's file makes resume reject instead of opening it.
        assertTrue(apk.delete());
        assertEquals("The downloaded update is no longer available.",
                web.reject("AppUpdater", "resumePendingInstall", new JSONObject()));
    }

    @Test
    public void badManifestsAndDownloadsAreRejected() throws Exception {
        // A well-formed hash, so each later rejection comes from the one field being broken.
        String hash = "ab".repeat(32);
        allowInstalls(true);
        publish(2);
        // Changing the served bytes after publishing makes the download's digest differ from the
        // manifest.
        Files.write(hosted.resolve("solvevia/solvevia-2.apk"), "tampered APK bytes".getBytes(StandardCharsets.UTF_8));
        assertEquals("The update could not be downloaded or verified.",
                web.reject("AppUpdater", "installUpdate", new JSONObject()));
        // A failed verification starts no activity and keeps no file.
        assertNull(nextStarted());
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "updates/solvevia-2.apk").exists());

        // Each manifest below breaks one rule in turn: another package, another host, plain http,
        // a malformed hash, then no manifest at all; each must be rejected.
        publish("com.example.other", 2, APK_URL, hash);
        assertEquals("Update check was unavailable.", web.reject("AppUpdater", "checkForUpdate", new JSONObject()));
        publish("au.com.solvevia.app", 2, "https://elsewhere.example/solvevia-2.apk", hash);
        web.reject("AppUpdater", "checkForUpdate", new JSONObject());
        publish("au.com.solvevia.app", 2, "http://updates.example/solvevia/solvevia-2.apk", hash);
        web.reject("AppUpdater", "checkForUpdate", new JSONObject());
        publish("au.com.solvevia.app", 2, APK_URL, "not-a-hash");
        web.reject("AppUpdater", "checkForUpdate", new JSONObject());
        Files.delete(hosted.resolve("solvevia/latest.json"));
        web.reject("AppUpdater", "checkForUpdate", new JSONObject());
    }
}
