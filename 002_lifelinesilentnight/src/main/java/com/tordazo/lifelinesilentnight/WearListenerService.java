/*
 * Every alarm broadcast reaches onReceive, which posts the same localized sender and message text
 * from StoryData. sendNotification builds a wearable-styled card whose tap opens WatchSplash.
 */
package com.tordazo.lifelinesilentnight;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.tordazo.lifelineengine.StoryData;

/**
 * Receives scheduled story alarms and shows an incoming message notification
 * when the main activity is not active.
 */
public class WearListenerService extends BroadcastReceiver  {

    private void sendNotification(String from, String message, Context context) {


        // Nothing is posted while MainActivity exists and is active.
        if(MainActivity.getInstance() == null || !MainActivity.getInstance().isActive) {

            // Opens the splash screen when the notification is tapped
            Intent viewIntent = new Intent(context, WatchSplash.class);
            // With request code 0 and no flags, every call gets the same PendingIntent for
            // WatchSplash.
            PendingIntent pendingViewIntent = PendingIntent.getActivity(context, 0,viewIntent, 0);

            // This image is the card background shown on the wearable.
            Bitmap charBackground = BitmapFactory.decodeResource(context.getResources(), R.drawable.taylor_hand);

            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                    .setBackground(charBackground);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.android_notification_icon)
                    .setContentTitle(from)
                    .setContentText(message)
                    .setColor(context.getResources().getColor(R.color.black))
                    .extend(wearableExtender)
                    .setContentIntent(pendingViewIntent);

            Notification notification = builder.build();

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

            // Fixed id 0, so each new notification replaces the previous one and at most one is
            // shown.
            notificationManagerCompat.notify(0, notification);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        sendNotification(StoryData.getInstance(context).lookUpWord("taylor"), StoryData.getInstance(context).lookUpWord("story_incoming_message"),context);
    }
}
