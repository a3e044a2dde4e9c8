/*
 * Shows one status-bar notification under a single fixed id. While recording it is ongoing and
 * cannot be dismissed. When recording stops it is replaced by one that names the contact, opens
 * MainActivity and triggers a reload through a local broadcast. showNotification sets the static
 * isRecording flag, and cancelNotification skips cancelling while that flag is true unless forced.
 * clearNotification always cancels, and both cancel paths reset the flag to false.
 */
package com.obralix.callrecorderpro.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.obralix.callrecorderpro.MainActivity;
import com.obralix.callrecorderpro.R;

public class NotificationHelper {

    /**
     * Process-wide flag that showNotification writes and that is reset to false whenever a cancel
     * goes through.
     */
    public static boolean isRecording = false;

    public static void showNotification(Context context, String number, Boolean isRecording) {
        try {
            NotificationHelper.isRecording = isRecording;

            final NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (isRecording) {
                try {
                    final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);

                    Notification notification = new NotificationCompat.Builder(context)
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.drawable.ic_notiff_recording)
                            .setTicker(context.getString(R.string.app_name))
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(false)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(context.getString(R.string.notification_content_recording))
                            .build();

                    // Assigning instead of OR-ing replaces any flags the builder set.
                    // FLAG_NO_CLEAR keeps the notification from being swiped away or cleared in
                    // bulk.
                    notification.flags = Notification.FLAG_NO_CLEAR;
                    // The stop notification uses the same id, so each notification replaces the
                    // other instead of stacking.
                    notificationManager.notify(2343364, notification);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Intent intentNoti = new Intent(context, MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP brings a running MainActivity to the front instead
                    // of starting another copy on top of it.
                    intentNoti.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intentNoti.putExtra("name", true);
                    PendingIntent pendingNotiff = PendingIntent.getActivity(
                            context,
                            0,
                            intentNoti,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    String name = "";
                    try {
                        name = MediaUtils.getContactName(context, number);
                        // getContactName falls back to the number, so this text appears when the
                        // lookup yields null or an empty string.
                        if (name == null || name.length() == 0) {
                            name = context.getString(R.string.stop_recording);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Notification notification = new NotificationCompat.Builder(context)
                            .setContentIntent(pendingNotiff)
                            .setSmallIcon(R.drawable.ic_notiff_stop)
                            .setTicker(context.getString(R.string.app_name))
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(false)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(name)
                            .build();

                    // Assigning the flag drops the builder's flags. AUTO_CANCEL removes the
                    // notification once the user taps it.
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notificationManager.notify(2343364, notification);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The broadcast sits outside the inner try, so MainActivity is told to reload even
                // if building the notification failed.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MainActivity.reloadDataEvent));
            }
        } catch (Exception e) {
            // Any failure not caught above force-cancels the notification and resets isRecording.
            cancelNotification(context, true);
            e.printStackTrace();
        }
    }

    public static void cancelNotification(Context context, boolean isForceCancel) {
        try {
            // With isForceCancel false, the notification stays up while isRecording is true.
            if (isForceCancel || !isRecording) {
                final NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                final int notificationId = 2343364;
                notificationManager.cancel(notificationId);
                isRecording = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearNotification(Context context) {
        try {
            final NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            final int notificationId = 2343364;
            notificationManager.cancel(notificationId);
            isRecording = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
