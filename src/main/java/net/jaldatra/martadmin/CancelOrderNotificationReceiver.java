/*
 * Dismisses the notification posted with id 7001 whenever this broadcast arrives; the intent's
 * contents are never read.
 */
package net.jaldatra.martadmin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

public class CancelOrderNotificationReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    NotificationManagerCompat.from(context).cancel(OrderPushService.NOTIFICATION_ID);
  }
}
