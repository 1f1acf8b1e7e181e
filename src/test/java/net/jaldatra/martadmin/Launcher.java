/*
 * The start: launches the app under Robolectric as a device's launcher would, through the
 * MAIN/LAUNCHER intent that the manifest declares, and prints what came up. It does only the
 * device's part that Robolectric lacks: a system WebView package.
 * Run it with: mvn -q test -Dtest=Launcher
 */
package net.jaldatra.martadmin;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /** Starts the launcher activity of this package, with the given extras on its intent. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch(String... extras) throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "131.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        Class<?> activity = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity((Class<MainActivity>) activity, intent).setup();
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.getBridge().getWebView();
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        for (String name : new String[] {"HKMUpdater", "HKMPush"}) {
            System.out.println("JavaScript object " + name + ": " + shadowOf(webView).getJavascriptInterface(name));
        }
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
            .getNotificationChannel(OrderPushService.CHANNEL_ID);
        System.out.println("Notification channel: " + channel.getId() + ", importance " + channel.getImportance()
            + ", sound " + channel.getSound() + ", vibration " + channel.shouldVibrate());
    }
}
