/*
 * Receives Firebase Cloud Messaging events and turns them into one loud, repeating order alert. A
 * new token is stored in the shared preferences and passed on to the page. A data message of type
 * "new_order" posts the alert, unless the user disabled it or MainActivity is in the foreground,
 * and "order_ack" removes it. createChannel and showNotification are static, so MainActivity uses
 * them too, for setup and test alerts.
 */
package net.jaldatra.martadmin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class OrderPushService extends FirebaseMessagingService {
    static final String OPEN_PATH = "/martadmin/mall/orders.php";
    static final String CHANNEL_ID = "new_order_v1";
    static final String PREFS = "hkm_push";
    /**
     * Every order uses this one id, so a new order replaces the previous alert and a single cancel
     * clears it. It is also the request code of the tap PendingIntent, and the delete
     * PendingIntent uses id + 1.
     */
    static final int NOTIFICATION_ID = 7001;

    @Override
    public void onNewToken(String token) {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("token", token).apply();
        MainActivity.notifyPushToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the data payload is read; when "type" is missing it is null and the message is
        // ignored.
        String type = message.getData().get("type");
        if ("order_ack".equals(type)) {
            NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
            return;
        }
        if (!"new_order".equals(type)) return;
        // Only notify when enabled and the app is not in the foreground.
        if (getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("enabled", true)
            && !MainActivity.foreground) {
            // 5 * 60_000L = 300,000 ms, so an alert nobody touches is removed after five minutes.
            showNotification(this, message.getData().get("title"), message.getData().get("body"), 5 * 60_000L, false);
        }
    }

    static void createChannel(Context context) {
        // Channels exist only from Android O; on older versions the builder's priority and
        // category take their place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/order_received");
        // USAGE_ALARM plays the sound as an alarm and not as an ordinary notification.
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "New orders", NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(sound, attrs);
        channel.enableVibration(true);
        // The values alternate wait and vibrate times: no delay, then 500 on, 300 off, 500 on, 300
        // off and 700 on, for 2,300 ms in all.
        channel.setVibrationPattern(new long[]{0, 500, 300, 500, 300, 700});
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    static void showNotification(Context context, String title, String body, long timeoutMs, boolean test) {
        // Called first so that a notification posted from the service, before any activity has
        // run, still finds its channel.
        createChannel(context);
        // With CLEAR_TOP and SINGLE_TOP, a running MainActivity receives the tap in onNewIntent,
        // which calls handleOpenPath.
        Intent open = new Intent(context, MainActivity.class)
            .putExtra("open_path", OPEN_PATH)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, and FLAG_IMMUTABLE is required from API 31.
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent deleteIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID + 1,
            new Intent(context, CancelOrderNotificationReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Empty strings stand in for a null title or body. setOnlyAlertOnce(false) makes each
        // replacing order sound again.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(context.getApplicationInfo().icon)
            .setContentTitle(title == null ? "" : title)
            .setContentText(body == null ? "" : body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body == null ? "" : body))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(contentIntent)
            .setDeleteIntent(deleteIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setTimeoutAfter(timeoutMs)
            .build();
        if (!test) notification.flags |= Notification.FLAG_INSISTENT; // real orders repeat the sound; tests play once
        // Without the notification permission, notify throws SecurityException; it is caught, so
        // no alert appears and nothing is reported.
        try { NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification); }
        catch (SecurityException denied) { /* notification permission missing */ }
    }
}
