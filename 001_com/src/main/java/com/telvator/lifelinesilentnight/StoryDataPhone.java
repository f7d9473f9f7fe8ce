package com.telvator.lifelinesilentnight;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tordazo.lifelineengine.DataLoadedCallbackListener;
import com.tordazo.lifelineengine.LifeLineNotification;
import com.tordazo.lifelineengine.NotificationSchedulerInterface;
import com.tordazo.lifelineengine.StoryData;

import java.util.ArrayList;
import java.util.List;

/**
 * Schedules story messages as alarms that fire NotificationScheduler, keeps the lines of the
 * stacked notification, and keeps one shared instance for the app.
 */
public class StoryDataPhone implements NotificationSchedulerInterface {

    static StoryDataPhone storyDataPhone = null;
    Context context;
    ArrayList<NotificationScheduler.NotificationUpdateObject> currentNotifications = new ArrayList<>();

    int mAlarmInt = 0;

    // gets the shared instance and registers it as the story notification scheduler
    public static StoryDataPhone getInstance(Context con) {
        if (storyDataPhone == null) {
            storyDataPhone = new StoryDataPhone();
            storyDataPhone.context = con.getApplicationContext();
        }

        StoryData.getInstance(con).setNotificationScheduler(storyDataPhone);

        return storyDataPhone;
    }

    /**
     * The lines of the inbox-style notification; NotificationScheduler adds to it and clears it.
     */
    public List<NotificationScheduler.NotificationUpdateObject> getCurrentNotifications() {
        return currentNotifications;
    }

    public void setTextInput(final String value, final String line) {
        StoryData.runWithExecutor(new Runnable() {
            @Override
            public void run() {
                StoryData.getInstance(context).setTextInput(value, line);
            }
        });
    }

    public void triggerWayPointFromNotification(final String waypoint) {
        if (StoryData.getInstance(context).isDataLoaded()) {
            triggerWayPoint(waypoint);
        } else {
            // Deferred until the story data is loaded; the listener removes itself after running.
            StoryData.getInstance(context).setDataCallbackListener(new DataLoadedCallbackListener() {
                @Override
                public void execute() {
                    triggerWayPoint(waypoint);
                    StoryData.getInstance(context).removeCallbackListener(this);
                }
            });
        }
    }

    public void triggerWayPoint(final String waypoint) {
        cancelAllNotifications();

        StoryData.runWithExecutor(new Runnable() {
            @Override
            public void run() {
                StoryData.getInstance(context).triggerWayPoint(waypoint);
            }
        });
    }

    @Override
    public void cancelAllNotifications() {
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();
    }

    @Override
    public void scheduleNotifications(List<LifeLineNotification> notifications) {
        int x = 0;
        for (LifeLineNotification notification : notifications) {

            // Choice entries get no alarm and do not advance x, so ids count only real messages.
            if (notification.alertBody.equals("CHOICE"))
                continue;

            x += 1;

            Intent toSend = new Intent(context, NotificationScheduler.class);

            // A text-input prompt cannot be answered from a notification, so it becomes the fixed
            // name prompt, which NotificationScheduler shows once and without buttons.
            if (notification.alertBody.contains("textinput")) {
                toSend.putExtra("message", StoryData.getInstance(context).lookUpWord("story_my_name_is") + " ... " + StoryData.getInstance(context).lookUpWord("story_respond"));
            } else {
                toSend.putExtra("message", notification.alertBody);
            }

            toSend.putExtra("title", context.getString(R.string.taylor));
            toSend.putExtra("wearBody", notification.wearBody);

            // The waiting and restart reminders share id 404, so each replaces the one before.
            if (notification.alertBody.equalsIgnoreCase(StoryData.getInstance(context).lookUpWord("story_taylor_is_waiting_for_you"))
                    || notification.alertBody.equalsIgnoreCase(StoryData.getInstance(context).lookUpWord("story_restart_the_story")))
                toSend.putExtra("id", 404);
            else
                toSend.putExtra("id", x);

            toSend.putExtra("identifier", notification.category);
            // The numeric action keeps each alarm's PendingIntent distinct and marks it as a
            // message for NotificationScheduler.
            toSend.setAction("" + getAlarmInt());
            PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, 0, toSend, PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= 19)
                am.setExact(AlarmManager.RTC, notification.firetime, mAlarmSender);
            else
                am.set(AlarmManager.RTC, notification.firetime, mAlarmSender);
        }
    }

    /**
     * Returns alarm numbers from 1 to 101 in a cycle.
     */
    public int getAlarmInt() {
        if (mAlarmInt > 100) {
            mAlarmInt = 0;
        }
        mAlarmInt++;
        return mAlarmInt;
    }

    @Override
    public void cancelAllAlarms() {
        // Rebuilds the intents for every number getAlarmInt can return and cancels their alarms.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int x = 1; x <= 101; x++) {
            Intent toSend = new Intent(context, NotificationScheduler.class);
            toSend.setAction("" + x);
            am.cancel(PendingIntent.getBroadcast(context, 0, toSend, 0));
        }
    }
}
