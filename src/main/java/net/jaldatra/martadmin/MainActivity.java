/*
 * Hosts the Capacitor web app and connects it to Android downloads and order push notifications.
 * onCreate registers two JavaScript objects on the bridge WebView: the ApkUpdater and PushBridge,
 * which lets the page read and change the shared push preferences, the stored token and the
 * notification permission. OrderPushService reaches the activity through two static fields: it
 * reads the foreground flag, and it sends tokens to the page through the weakly held WebView.
 * Notification taps come back as an "open_path" extra, in onCreate or onNewIntent, and the page
 * then loads that path.
 */
package net.jaldatra.martadmin;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    /** true between onStart and onStop; OrderPushService skips the order notification while set. */
    static volatile boolean foreground = false;
    /**
     * Static and weak, so the static notifyPushToken can reach the page without keeping a
     * destroyed activity alive. It starts out empty, so get() returns null until onCreate stores
     * the WebView.
     */
    private static WeakReference<WebView> webViewRef = new WeakReference<>(null);
    private ApkUpdater apkUpdater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apkUpdater = new ApkUpdater(this);
        // The bridge objects and the channel are set up only when a bridge WebView exists, so on a
        // launch without one, hasPermission later finds no channel and reports false.
        if (getBridge() != null && getBridge().getWebView() != null) {
            WebView wv = getBridge().getWebView();
            webViewRef = new WeakReference<>(wv);
            wv.addJavascriptInterface(apkUpdater, "HKMUpdater");
            wv.addJavascriptInterface(new PushBridge(), "HKMPush");
            OrderPushService.createChannel(this);
        }
        handleOpenPath(getIntent());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Volatile because OrderPushService reads it from the thread that delivers Firebase
        // messages, not from the UI thread.
        foreground = true;
        // Runs on every start, so the download listener is set again on the current bridge
        // WebView.
        enableApkDownload();
    }

    @Override
    public void onStop() {
        foreground = false;
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 앱이 전면으로 올라오면 주문 알림 정리
        NotificationManagerCompat.from(this).cancel(OrderPushService.NOTIFICATION_ID);
        if (apkUpdater != null) apkUpdater.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, a later getIntent() would still return the launch intent and not the
        // one from the notification.
        setIntent(intent);
        handleOpenPath(intent);
    }

    @Override
    public void onDestroy() {
        if (apkUpdater != null) apkUpdater.destroy();
        webViewRef.clear();   // 누수 방지
        super.onDestroy();
    }

    /**
     * Returns without effect unless the path starts with "/"; for example,
     * OrderPushService.OPEN_PATH "/martadmin/mall/orders.php" loads the site origin followed by
     * that path.
     */
    private void handleOpenPath(Intent intent) {
        if (intent == null || !intent.hasExtra("open_path")) return;
        String path = intent.getStringExtra("open_path");
        if (path == null || !path.startsWith("/")) return;
        // Load the site-relative path in the WebView after a short delay.
        getWindow().getDecorView().postDelayed(() -> {
            // The WebView is checked again when the delayed task runs, since the bridge may have
            // gone in those 300 ms.
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().loadUrl("https://store.example" + path);
            }
        }, 300);
    }

    /** Passes a push token to the page, if the WebView is still alive. */
    static void notifyPushToken(String token) {
        // The WebView is null before onCreate and after onDestroy clears the reference, and then
        // the token is dropped.
        WebView wv = webViewRef.get();
        if (wv == null) return;
        // JSONObject.quote turns the token into an escaped JS string literal, and the && guard
        // makes this a no-op if the page has not defined the hook.
        String js = "window.__hkmPushToken && window.__hkmPushToken(" + JSONObject.quote(token) + ")";
        // Callers include the Firebase service and task listeners, so the script is posted to the
        // WebView's thread, where evaluateJavascript must run.
        wv.post(() -> wv.evaluateJavascript(js, null));
    }

    /** ★ WebView 다운로드를 다운로드 매니저로 넘김 — 완료 알림 표시 */
    private void enableApkDownload() {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        WebView wv = getBridge().getWebView();
        wv.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            try {
                // The file name is guessed from the URL, the Content-Disposition header and the
                // MIME type, and it names both the notification title and the file in the public
                // Downloads folder.
                String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setTitle(filename);
                request.setMimeType(mimetype);
                request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(this,
                    "다운로드를 시작했습니다. 완료 알림을 눌러 설치해 주세요.",
                    Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(this, "다운로드를 시작하지 못했습니다.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * WebView calls these methods from its own background thread, so anything that touches the UI
     * goes through runOnUiThread. The "enabled" and "token" keys and the default of true must
     * match what OrderPushService reads.
     */
    private class PushBridge {
        private SharedPreferences prefs() {
            return getSharedPreferences(OrderPushService.PREFS, MODE_PRIVATE);
        }

        @JavascriptInterface public boolean isAvailable() { return true; }
        @JavascriptInterface public boolean isEnabled() { return prefs().getBoolean("enabled", true); }
        @JavascriptInterface public void setEnabled(boolean on) { prefs().edit().putBoolean("enabled", on).apply(); }
        @JavascriptInterface public void requestPermission() {
            // Below API 33 notifications need no runtime permission, so this does nothing there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                MainActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                runOnUiThread(() -> requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7003));
            }
        }
        @JavascriptInterface
        public String getToken() {
            // The saved value comes back at once and is empty on a first run. A newer token from
            // FCM reaches the page later, through the hook.
            String saved = prefs().getString("token", "");
            try {
                // Only ask FCM when a FirebaseApp exists; the fresh token arrives later via notifyPushToken.
                if (!FirebaseApp.getApps(MainActivity.this).isEmpty()) {
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                        if (task.isSuccessful() && task.getResult() != null) {
                            String token = task.getResult();
                            prefs().edit().putString("token", token).apply();
                            notifyPushToken(token);
                        }
                    });
                }
            } catch (Exception e) { /* Firebase unavailable → saved token only */ }
            return saved;
        }
        @JavascriptInterface
        public boolean getFirebaseReady() {
            try { return !FirebaseApp.getApps(MainActivity.this).isEmpty(); }
            catch (Exception e) { return false; }
        }
        @JavascriptInterface
        public boolean hasPermission() {
            NotificationManagerCompat nm = NotificationManagerCompat.from(MainActivity.this);
            if (!nm.areNotificationsEnabled()) return false;
            // From API 26, a channel that is missing or set to IMPORTANCE_NONE by the user also
            // means no order alerts, even when app notifications are on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = getSystemService(NotificationManager.class)
                    .getNotificationChannel(OrderPushService.CHANNEL_ID);
                if (ch == null || ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
            }
            return true;
        }
        @JavascriptInterface
        public void openSettings() {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            // From API 26 the extra opens the order channel's settings page and not only the
            // app's.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) intent.putExtra(Settings.EXTRA_CHANNEL_ID, OrderPushService.CHANNEL_ID);
            runOnUiThread(() -> startActivity(intent));   // UI thread에서 startActivity
        }
        @JavascriptInterface
        public void stop() {
            NotificationManagerCompat.from(MainActivity.this).cancel(OrderPushService.NOTIFICATION_ID);
        }
        @JavascriptInterface
        public void playTest(String title, String body) {
            // Uses a 20-second timeout, and test=true leaves out the repeating sound.
            OrderPushService.showNotification(MainActivity.this, title, body, 20_000L, true);
        }
    }
}
