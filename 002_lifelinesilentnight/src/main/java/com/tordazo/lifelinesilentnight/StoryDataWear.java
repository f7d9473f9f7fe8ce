/*
 * Connects the watch app to the shared StoryData engine by implementing the notification scheduler
 * interface, and getInstance registers that one shared instance with StoryData on every call.
 * Story steps such as waypoints and text input go to StoryData on its executor, and any
 * notifications already shown are cleared first. scheduleNotifications turns each non-choice
 * message into a wall-clock alarm that broadcasts to WearListenerService. Alarm intents differ
 * only by an action number from getAlarmInt, and cancelAllAlarms rebuilds those numbers to cancel
 * them. getInstance must run with a context before anything else, because every other method uses
 * that stored context.
 */
package com.tordazo.lifelinesilentnight;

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
import java.util.concurrent.Executor;

public class StoryDataWear implements NotificationSchedulerInterface
{
/**
 * The single shared instance, created by the first getInstance call.
 */
static StoryDataWear storyDataWear = null;
Executor executor;
Context context;
/**
 * Action numbers of the alarms scheduled so far, appended in scheduleNotifications.
 */
ArrayList<Integer> pendingAlarmIntentDouble = new ArrayList<Integer>();

/**
 * Last number handed out by getAlarmInt, 0 before the first call.
 */
int mAlarmInt = 0;

    // gets the shared instance and registers it as the story notification scheduler
    public static StoryDataWear getInstance(final Context con)
    {
        // Only the first call stores a context, so later calls keep using the first one.
        if(storyDataWear == null)
        {
            storyDataWear = new StoryDataWear();
            storyDataWear.context = con;
        }

        //Assign as story data notification scheduler
        StoryData.getInstance(con).setNotificationScheduler(storyDataWear);

        return storyDataWear;
    }

    public void setTextInput(final String value, final String line)
    {

        StoryData.runWithExecutor(new Runnable()
        {
            @Override
            public void run()
            {
                StoryData.getInstance(context).setTextInput(value, line);

            }
        });

    }

    public void triggerWayPointFromNotification( final String waypoint) {

        // If the story is loaded, the waypoint runs now; otherwise a load listener runs it later.
        if (StoryData.getInstance(context).isDataLoaded()) {

            triggerWayPoint(waypoint);

        }
        else {
            StoryData.getInstance(context).setDataCallbackListener(new DataLoadedCallbackListener() {
                @Override
                public void execute() {

                    triggerWayPoint(waypoint);
                    // The listener removes itself after it fires, so a later load event does not
                    // trigger the waypoint again.
                    StoryData.getInstance(context).removeCallbackListener(this);

                }
            });
        }

    }

    public void resetToIndex(int index){
        // Unlike triggerWayPoint, the reset runs on the calling thread, not on the executor.
        cancelAllNotifications();
        StoryData.getInstance(context).resetToIndex(index);
    }

    public void triggerWayPoint(final String waypoint)
    {
        // Clears notifications on the calling thread before the waypoint is queued on the
        // executor.
        cancelAllNotifications();

        StoryData.runWithExecutor(new Runnable()
        {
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

            // Choice entries get no alarm and do not advance x. For example, [text, CHOICE, text]
            // gives ids 1 and 2.
            if (notification.alertBody.equals("CHOICE"))
                continue;

            x += 1;


            Intent toSend = new Intent(context, WearListenerService.class);

            // A text-input entry is sent as a localized phrase built from two StoryData words
            // instead of its raw body.
            if(notification.alertBody.contains("textinput"))
            {
                toSend.putExtra("message",StoryData.getInstance(context).lookUpWord("story_my_name_is") + " ... " + StoryData.getInstance(context).lookUpWord("story_respond"));
            }
            else
                toSend.putExtra("message", notification.alertBody);

            toSend.putExtra("title", context.getString(R.string.taylor));
            toSend.putExtra("wearBody", notification.wearBody);

            // These two localized prompts share the fixed id 404 instead of a running number.
            if(notification.alertBody.equalsIgnoreCase(StoryData.getInstance(context).lookUpWord("story_taylor_is_waiting_for_you"))
                    ||notification.alertBody.equalsIgnoreCase(StoryData.getInstance(context).lookUpWord("story_restart_the_story")))

                toSend.putExtra("id", 404);
            else
                toSend.putExtra("id", x);

            int alarmInt = getAlarmInt();

            toSend.setAction("" + alarmInt);
            toSend.putExtra("identifier",notification.category);

            toSend.setAction("" + alarmInt);
            // PendingIntent matching uses the action and ignores extras, so each action number is
            // a separate alarm. With FLAG_CANCEL_CURRENT, a later alarm whose action repeats an
            // earlier one replaces it, which happens once the numbers wrap after 101.
            PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, 0, toSend, PendingIntent.FLAG_CANCEL_CURRENT);

            pendingAlarmIntentDouble.add(alarmInt);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // From KitKat on, set may be deferred by the system, so setExact is used to keep the
            // fire time. RTC uses wall-clock milliseconds and does not wake the device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                am.setExact(AlarmManager.RTC, notification.firetime, mAlarmSender);
            else
                am.set(AlarmManager.RTC, notification.firetime,mAlarmSender);

        }
    }

    public int getAlarmInt(){
        // The reset happens before the increment, so values run from 1 to 101. At 100 the next
        // value is 101; at 101 the counter resets to 0, so the next value is 1.
        if(mAlarmInt > 100){
            mAlarmInt = 0;
        }
        mAlarmInt++;
        return mAlarmInt;
    }

    @Override
    public void cancelAllAlarms() {

        // Rebuilds intents with actions "1" through "101", every number getAlarmInt gives, so
        // they match the scheduled ones, and cancels those alarms.
        for (int x = 1; x <= 101; x++) {

            Intent toSend = new Intent(context, WearListenerService.class);
            toSend.setAction("" + x);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, toSend, PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
        }
    }

}
