/*
 * Tests the object the app registers on its WebView as HKMUpdater, against a local HTTPS process
 * that serves the APK and is started once for the whole class. Each test launches the app afresh,
 * takes the interface object off the bridge's WebView and calls it as page JavaScript would. It
 * then reads the scripts the updater evaluates back into the page by stepping the main looper, and
 * checks the started intents in the order they were queued.
 */
package net.jaldatra.martadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** HKMUpdater against stubs/UpdateServer.java, which serves target/update.apk (versionCode 2). */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {
    /**
     * The tests expect every call to be refused with FORBIDDEN until this page is loaded, and any
     * download address other than URL to be refused with INVALID_ARGUMENT.
     */
    private static final String PAGE = "https://shop.example:18443/martadmin/update.php";
    private static final String URL = "https://shop.example:18443/martadmin/download.php";
    private static final Path APK = Path.of("target/update.apk");
    private static Process server;
    private ActivityController<MainActivity> app;
    private WebView webView;
    private ApkUpdater updater;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs the server source file on the tests' own JVM, on port 18443 to match PAGE and URL;
        // the blocking readLine below keeps any test from starting before the port is open.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
            "18443", "target/shop.p12", "changeit", APK.toString()).redirectErrorStream(true).start();
        // The stub prints one line once it listens.
        System.out.println(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void setUp() throws Exception {
        app = Launcher.launch();
        webView = app.get().getBridge().getWebView();
        updater = (ApkUpdater) shadowOf(webView).getJavascriptInterface("HKMUpdater");
    }

    @After
    public void close() {
        app.pause().stop().destroy();
    }

    /** Runs the main looper task by task and collects what reaches the page, until one holds text. */
    private List<String> eventsUntil(String text) throws InterruptedException {
        List<String> events = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A 30-second wall-clock budget, because the download runs off the main thread and posts
        // its events to the looper over time.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) { Thread.sleep(5); continue; }
            looper.runOneTask();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // A task that evaluated nothing leaves the previous script in place, so a repeat of
            // the last entry is skipped; two identical consecutive events are likewise kept once.
            if (js == null || (!events.isEmpty() && js.equals(events.get(events.size() - 1)))) continue;
            events.add(js);
            if (js.contains(text)) return events;
        }
        throw new AssertionError("no " + text + " in " + events);
    }

    private static String sha256(byte[] data) throws Exception {
        // Signum 1 keeps the digest non-negative, and %064x restores the leading zeros BigInteger
        // drops, e.g. a first byte 0x00 still yields 64 hex digits.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
    }

    private void assertNextStarted(String action, String type, String dataPrefix) {
        // Each call takes the next queued intent, so successive checks walk the launches in order;
        // none left throws on the next line.
        Intent started = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(type, started.getType());
        assertTrue(started.getDataString(), started.getDataString().startsWith(dataPrefix));
    }

    @Test
    public void installVerifiesTheDownloadAndOpensTheInstallerOnceInstallsAreAllowed() throws Exception {
        webView.loadUrl(PAGE);
        byte[] apk = Files.readAllBytes(APK);
        updater.install(URL, sha256(apk).toUpperCase(), apk.length, 2);
        // Robolectric starts without permission to request installs, so a verified download stops
        // at need_permission.
        List<String> events = eventsUntil("need_permission");
        assertTrue(events.stream().filter(e -> e.contains("{\"type\":\"progress\",\"percent\":")).count() > 2);
        assertTrue(events.contains("window.__hkmUpdateEvent && window.__hkmUpdateEvent({\"type\":\"downloaded\"})"));
        assertEquals("{\"status\":\"need_permission\",\"percent\":100}", updater.getState());
        assertNextStarted(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, null, "package:net.jaldatra.martadmin");

        // Once installs are allowed, pausing and resuming is expected to open the installer by
        // itself; idle runs what resume posted.
        shadowOf(app.get().getPackageManager()).setCanRequestPackageInstalls(true);
        app.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNextStarted(Intent.ACTION_VIEW, "application/vnd.android.package-archive", "content://net.jaldatra.martadmin.fileprovider/");
        updater.resumeInstall();
        shadowOf(Looper.getMainLooper()).idle();
        assertNextStarted(Intent.ACTION_VIEW, "application/vnd.android.package-archive", "content://net.jaldatra.martadmin.fileprovider/");
    }

    @Test
    public void aDownloadThatFailsVerificationIsDropped() throws Exception {
        webView.loadUrl(PAGE);
        byte[] apk = Files.readAllBytes(APK);
        // A well-formed hash that does not match the file, so verification fails.
        updater.install(URL, "0".repeat(64), apk.length, 2);
        eventsUntil("DOWNLOAD_FAILED");
        assertEquals("{\"status\":\"idle\",\"percent\":0}", updater.getState());
        // Correct hash, but expected version 3 while the served file is version 2.
        updater.install(URL, sha256(apk), apk.length, 3);
        eventsUntil("DOWNLOAD_FAILED");
        // Neither attempt left a verified file, so resumeInstall has nothing to open.
        updater.resumeInstall();
        eventsUntil("NO_VERIFIED_APK");
    }

    @Test
    public void requestsFromOtherPagesOrWithBadArgumentsAreRefused() throws Exception {
        String hash = "a".repeat(64);
        // No page is loaded yet, so this call is refused.
        updater.install(URL, hash, 10, 2);
        eventsUntil("FORBIDDEN");
        webView.loadUrl(PAGE);
        updater.install(URL, "abc", 10, 2);
        eventsUntil("INVALID_ARGUMENT");
        // Same host, but another path and no port.
        updater.install("https://shop.example/martadmin/other.php", hash, 10, 2);
        eventsUntil("INVALID_ARGUMENT");
        assertEquals("{\"status\":\"idle\",\"percent\":0}", updater.getState());
    }

    @Test
    public void appInfoGivesTheInstalledBuild() throws Exception {
        JSONObject info = new JSONObject(updater.getAppInfo());
        assertEquals("1.0", info.getString("versionName"));
        assertEquals(1, info.getInt("versionCode"));
        // buildTime is expected as yyyy-MM-dd HH:mm, without seconds.
        assertTrue(info.getString("buildTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals("1970-01-01 08:00", info.getString("installedAt"));   // Robolectric's install time 0, in Manila
    }
}
