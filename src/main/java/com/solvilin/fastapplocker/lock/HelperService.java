/*
 * Builds the ongoing lock notification that AppLockService passes to startForeground. It also runs
 * a short-lived service that only enters and leaves the foreground, then stops. createNotification
 * reads the hide-icon preference and, on Android O and later, registers channel "9089" before
 * building the notification. onStartCommand builds a similar notification on the same channel id
 * but does not create the channel itself.
 */
package com.solvilin.fastapplocker.lock;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.ui.MainActivity;

public class HelperService extends Service {
    @SuppressLint({"InlinedApi"})
    public static Notification createNotification(Context context) {
        // The lowest priority when the icon is set to be hidden, otherwise default priority.
        int priority = new AppPreferences(context).getBoolean(R.string.pref_key_hide_notification_icon, R.bool.pref_def_hide_notification_icon) ? NotificationCompat.PRIORITY_MIN : NotificationCompat.PRIORITY_DEFAULT;
        // Tapping the notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        String title = context.getString(R.string.application_name);
        String text = context.getString(R.string.notification_state_locked);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "9089");
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(R.drawable.ic_notification_lock);
        builder.setSound(null);
        builder.setWhen(System.currentTimeMillis());
        builder.setOngoing(true);
        builder.setPriority(priority);
        // The channel is registered on every call. The platform keeps the importance of an
        // existing channel, so IMPORTANCE_MIN applies only when the channel is first created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The lowest importance keeps the notification as quiet as possible.
            NotificationChannel notificationChannel = new NotificationChannel("9089", title, NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setDescription(text);
            notificationChannel.setSound(null, null);
            builder.setChannelId("9089");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        return builder.build();
    }

    /**
     * A service started with startForegroundService must call startForeground promptly, which
     * onStartCommand does before it stops.
     */
    public static void startHelper(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, HelperService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        String title = getString(R.string.application_name);
        String text = getString(R.string.notification_state_locked);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "9089");
        builder.setSmallIcon(R.drawable.ic_notification_lock);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(contentIntent);
        builder.setOngoing(true);
        // Uses the same notification id, 84235978, as AppLockService, then leaves the foreground
        // and removes the notification at once.
        startForeground(84235978, builder.build());
        stopForeground(true);
        stopSelf();
        // The system does not recreate this service after it stops itself.
        return START_NOT_STICKY;
    }
}
