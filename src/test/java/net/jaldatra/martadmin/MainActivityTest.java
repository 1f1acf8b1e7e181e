/*
 * Checks MainActivity as a launcher starts it: the start URL, both JavaScript objects and the
 * order notification channel, the delayed load of a path passed in the open_path extra, page
 * downloads handed to DownloadManager, and clearing of the order alert when the activity comes
 * forward. Each test launches the app itself, optionally with extras, and close tears down
 * whatever was launched.
 */
package net.jaldatra.martadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> app;

    @After
    public void close() {
        // JUnit makes a fresh instance per test, so app is null only when the launch failed.
        if (app != null) app.pause().stop().destroy();
    }

    private WebView webView() {
        return app.get().getBridge().getWebView();
    }

    @Test
    public void startLoadsTheSiteWithBothBridgeObjectsAndTheOrderChannel() throws Exception {
        app = Launcher.launch();
        assertEquals("https://store.example", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(shadowOf(webView()).getJavascriptInterface("HKMUpdater") instanceof ApkUpdater);
        assertNotNull(shadowOf(webView()).getJavascriptInterface("HKMPush"));
        NotificationChannel channel = app.get().getSystemService(NotificationManager.class)
            .getNotificationChannel("new_order_v1");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // The channel's sound is a raw resource of the app, played with alarm usage.
        assertEquals("android.resource://net.jaldatra.martadmin/raw/order_received", channel.getSound().toString());
        assertEquals(AudioAttributes.USAGE_ALARM, channel.getAudioAttributes().getUsage());
        assertTrue(channel.shouldVibrate());
    }

    @Test
    public void openPathLoadsThePageAfter300Milliseconds() throws Exception {
        app = Launcher.launch("open_path", "/martadmin/mall/orders.php");
        // The fake clock stops 1 ms short of 300, so the start URL is still the last load; the
        // next millisecond runs the posted load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertEquals("https://store.example", shadowOf(webView()).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("https://store.example/martadmin/mall/orders.php", shadowOf(webView()).getLastLoadedUrl());

        // A path without a leading slash is expected to be ignored: a full second later the
        // previous page is still the last load.
        app.newIntent(new Intent().putExtra("open_path", "martadmin/other.php"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("https://store.example/martadmin/mall/orders.php", shadowOf(webView()).getLastLoadedUrl());
        app.newIntent(new Intent().putExtra("open_path", "/martadmin/other.php"));
        // A path with a leading slash loads after the same 300 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("https://store.example/martadmin/other.php", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void pageDownloadGoesToDownloadManager() throws Exception {
        app = Launcher.launch();
        // Arguments are URL, user agent, content disposition, MIME type and length; the title
        // comes from the disposition's filename.
        shadowOf(webView()).getDownloadListener().onDownloadStart("https://store.example/files/report.csv",
            "agent", "attachment; filename=\"report.csv\"", "text/csv", 10);
        ShadowDownloadManager downloads = shadowOf(app.get().getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("report.csv", shadowOf(request).getTitle());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(request).getNotificationVisibility());
        // The file is expected in the public Downloads folder under that same name.
        assertTrue(shadowOf(request).getDestination().getPath()
            .endsWith(Environment.DIRECTORY_DOWNLOADS + "/report.csv"));
        assertEquals("다운로드를 시작했습니다. 완료 알림을 눌러 설치해 주세요.", ShadowToast.getTextOfLatestToast());

        // An ftp URL enqueues nothing, so the count stays 1 and the failure toast shows.
        shadowOf(webView()).getDownloadListener().onDownloadStart("ftp://store.example/a.csv", "agent", null, "text/csv", 10);
        assertEquals(1, downloads.getRequestCount());
        assertEquals("다운로드를 시작하지 못했습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void comingForwardClearsTheOrderAlert() throws Exception {
        app = Launcher.launch();
        // Stopping the activity clears the static foreground flag, which lets the alert be posted.
        app.pause().stop();
        assertFalse(MainActivity.foreground);
        OrderPushService.showNotification(app.get(), "t", "b", 1000, false);
        NotificationManager nm = app.get().getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(OrderPushService.NOTIFICATION_ID));
        // Resuming sets the flag again and is expected to cancel the posted alert.
        app.start().resume();
        assertTrue(MainActivity.foreground);
        assertNull(shadowOf(nm).getNotification(OrderPushService.NOTIFICATION_ID));
    }
}
