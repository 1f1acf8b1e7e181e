/*
 * Tests order alerts by calling OrderPushService's messaging callbacks directly on a service built
 * by Robolectric, and the HKMPush object by reflection as page JavaScript would. Notifications are
 * read back through the shadow of the application's NotificationManager. Every test launches the
 * activity first, so the app starts in front, where a new-order message posts nothing; tests that
 * need an alert background the app first.
 */
package net.jaldatra.martadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Order alerts from OrderPushService, and the HKMPush object that the page calls. */
@RunWith(RobolectricTestRunner.class)
public class OrderPushTest {
    /**
     * A field initializer, so a new service is built for each test, before setUp launches the
     * activity.
     */
    private final OrderPushService service = Robolectric.buildService(OrderPushService.class).create().get();
    private ActivityController<MainActivity> app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = Launcher.launch();
        notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    @After
    public void close() {
        if (app != null) app.pause().stop().destroy();
    }

    private void backgroundApp() {
        // Pause and stop take the activity out of the foreground, which new-order alerts require.
        app.pause().stop();
    }

    private static RemoteMessage message(String type) {
        // Title and body are always set; a null type leaves the type key out entirely.
        RemoteMessage.Builder builder = new RemoteMessage.Builder("shop@fcm.googleapis.com")
            .addData("title", "New order").addData("body", "Order #12");
        if (type != null) builder.addData("type", type);
        return builder.build();
    }

    private Notification alert() {
        // Every alert uses one fixed id, so this returns the current one or null.
        return notifications.getNotification(OrderPushService.NOTIFICATION_ID);
    }

    /** Calls a method of the HKMPush object on the bridge WebView, as the page does. */
    private Object push(String name, Object... args) throws Exception {
        Object bridge = shadowOf(app.get().getBridge().getWebView()).getJavascriptInterface("HKMPush");
        // Matches on name and annotation only, not parameter types, so the first overload found is
        // called; setAccessible lets invoke reach a method whose class is not public.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void newOrderPostsAnInsistentAlertThatOpensTheOrdersAndClearsOnDismiss() throws Exception {
        backgroundApp();
        service.onMessageReceived(message("new_order"));
        Notification n = alert();
        assertEquals("new_order_v1", n.getChannelId());
        assertEquals("New order", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Order #12", n.extras.getString(Notification.EXTRA_TEXT));
        // Insistent means the sound repeats until the alert is handled; the timeout removes it
        // after 300,000 ms, five minutes.
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        assertEquals(300_000, n.getTimeoutAfter());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/martadmin/mall/orders.php", tap.getStringExtra("open_path"));

        // The dismiss intent's work runs on the main looper, so it is idled before checking the
        // alert is gone.
        n.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alert());
    }

    @Test
    public void alertStaysQuietWhenDisabledOrInFront() throws Exception {
        // Enabled and in front: the message still posts nothing.
        assertTrue((Boolean) push("isAvailable"));
        assertTrue((Boolean) push("isEnabled"));
        service.onMessageReceived(message("new_order"));
        assertNull(alert());

        backgroundApp();
        // Disabled in the background posts nothing; re-enabling brings alerts back.
        push("setEnabled", false);
        assertFalse((Boolean) push("isEnabled"));
        service.onMessageReceived(message("new_order"));
        assertNull(alert());
        push("setEnabled", true);
        service.onMessageReceived(message("new_order"));
        assertNotNull(alert());
    }

    @Test
    public void orderAckCancelsTheAlertAndOtherTypesAreIgnored() throws Exception {
        backgroundApp();
        service.onMessageReceived(message("new_order"));
        // A message without a type and an order_update are both ignored, leaving only the one
        // new-order alert.
        service.onMessageReceived(message(null));
        service.onMessageReceived(message("order_update"));
        assertEquals(1, notifications.size());
        service.onMessageReceived(message("order_ack"));
        assertNull(alert());
    }

    @Test
    public void newTokenIsStoredAndHandedToThePage() throws Exception {
        assertEquals("", push("getToken"));
        assertFalse((Boolean) push("getFirebaseReady"));
        // The token holds a quote, which the script handed to the page escapes inside its
        // JavaScript string; idling runs that hand-off on the main looper.
        service.onNewToken("tok\"1");
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = app.get().getBridge().getWebView();
        assertEquals("window.__hkmPushToken && window.__hkmPushToken(\"tok\\\"1\")",
            shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("tok\"1", service.getSharedPreferences("hkm_push", 0).getString("token", null));
        assertEquals("tok\"1", push("getToken"));
    }

    @Test
    public void permissionStateRequestAndSettings() throws Exception {
        // hasPermission is expected false when the channel is at IMPORTANCE_NONE, when it is
        // missing, or when notifications are off for the app.
        assertTrue((Boolean) push("hasPermission"));
        NotificationManager nm = app.get().getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("new_order_v1", "New orders", NotificationManager.IMPORTANCE_NONE));
        assertFalse((Boolean) push("hasPermission"));
        nm.deleteNotificationChannel("new_order_v1");
        assertFalse((Boolean) push("hasPermission"));
        OrderPushService.createChannel(app.get());
        notifications.setNotificationsEnabled(false);
        assertFalse((Boolean) push("hasPermission"));

        push("requestPermission");
        // The request uses code 7003 and asks for POST_NOTIFICATIONS.
        assertEquals(7003, shadowOf(app.get()).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(app.get()).getLastRequestedPermission().requestedPermissions[0]);

        push("openSettings");
        Intent settings = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("net.jaldatra.martadmin", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("new_order_v1", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void testAlertPlaysOnceAndStopCancelsIt() throws Exception {
        // Works while the app is in front; the test alert is not insistent and times out after 20
        // seconds.
        push("playTest", "Test", "Sound check");
        Notification n = alert();
        assertEquals(0, n.flags & Notification.FLAG_INSISTENT);
        assertEquals(20_000, n.getTimeoutAfter());
        push("stop");
        assertNull(alert());
    }
}
