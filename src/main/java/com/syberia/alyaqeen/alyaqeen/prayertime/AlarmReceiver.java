/*
 * Handles a scheduled broadcast by posting one notification whose title and text come from the
 * intent's "title" and "content" extras. On Android O and later it first registers the channel
 * that the notification uses.
 */
package com.syberia.alyaqeen.alyaqeen.prayertime;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.utils.ApiYaqeen;

/**
 * Posts the prayer notification that the splash or settings scheduled, under the prayer's id.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "prayer_times";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists keeps the existing one, so repeating this on
            // every alarm does no harm.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, ApiYaqeen.NAME, NotificationManager.IMPORTANCE_DEFAULT));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.gebedstijden)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("content"))
                .setAutoCancel(true);

        // The id comes from "prayer_id" and defaults to 0. A later alarm with the same id replaces
        // the earlier notification instead of adding another.
        manager.notify(intent.getIntExtra("prayer_id", 0), builder.build());
    }
}
