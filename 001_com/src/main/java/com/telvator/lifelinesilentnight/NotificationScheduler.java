/*
 * Turns scheduled broadcasts into story notifications and carries choices made on them back to the
 * story. Each broadcast waits until story data is loaded, retrying every 500 ms while the receiver
 * holds the broadcast open. The intent's action then picks a branch. A numeric action posts a
 * message notification. An action containing "dismissed:" clears the stored message list. Any
 * other action is taken as a choice identifier and passed to StoryDataPhone. Messages are shown
 * either as one inbox-style notification listing up to four recent lines, or as separate grouped
 * notifications keyed by each message's id.
 */
package com.telvator.lifelinesilentnight;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.tordazo.lifelineengine.Action;
import com.tordazo.lifelineengine.MGMushParser;
import com.tordazo.lifelineengine.StoryData;

import java.util.List;

/**
 * Bridge between scheduled broadcasts and LifeLine StoryData.
 * Checks for new messages from Taylor after ending
 * application session and displays the appropriate notificaiton.
 */

public class NotificationScheduler extends BroadcastReceiver {

    /**
     * Group key set on the per-message notifications so the system bundles them together; the
     * inbox-style path uses a single notification and sets no group.
     */
    static final String GROUP_KEY_TAYLOR = "group_taylor_communications";
    /**
     * Messages listed in the inbox-style notification, fetched from StoryDataPhone on every
     * handled broadcast; each message adds at most one entry, and trimming keeps it at four or
     * fewer.
     */
    List<NotificationUpdateObject> currentIntents;
    /**
     * The broadcast held open while its handling waits for story data, finished once it is handled.
     */
    PendingResult pendingResult;

    /**
     * Retries call this same method on the same receiver object, so the pendingResult field
     * carries over from the first pass to the pass that finally handles the intent.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Story data may not be loaded yet when the broadcast arrives. The same intent is handled
        // again every 500 ms until it is, with the broadcast kept open meanwhile.
        if(!StoryData.getInstance(context).isDataLoaded()){

            // goAsync is taken only on the first pass; later retries run from the Handler rather
            // than from the original delivery and reuse the stored result until it is finished at
            // the end.
            if (pendingResult == null) {
                pendingResult = goAsync();
            }
            // A Handler created here uses the calling thread's looper, which for a manifest
            // receiver is the main thread, so the retried onReceive runs there too.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onReceive(context, intent);
                }
            }, 500);

        } else {
            // The list is reloaded before each branch, since the branches below clear it, add to
            // it or trim it.
            currentIntents = StoryDataPhone.getInstance(context).getCurrentNotifications();


            // This setting chooses between the single inbox-style notification with id 0 and
            // separate notifications keyed by the message's id.
            boolean inboxStyleNotifications = StoryData.getInstance(context).getInboxStyleNotifications();

            // Numeric actions carry a message to display
            if (intent.getAction().matches(fpRegex)) {

                String messageBody = intent.getStringExtra("message");
                String actionName = intent.getStringExtra("identifier");
                String messageTitle = intent.getStringExtra("title");
                String wearBody = intent.getStringExtra("wearBody");
                // The message id defaults to 0 when the extra is missing; it becomes the
                // notification id in the per-message path and is embedded in the dismiss action.
                int extraInt = intent.getIntExtra("id", 0);

                if (wearBody == null) {
                    StoryData.getInstance(context).lookUpWord("story_incoming_communication");
                }


                // A null or empty body posts nothing, yet control still reaches the end, where any
                // held broadcast is finished.
                if (messageBody != null && !messageBody.isEmpty()) {

                    // With the app in front the message shows in the activity itself, so no
                    // notification is posted and the backlog is cleared.
                    if(LifeLineApplication.isActivityVisible()){

                        currentIntents.clear();

                    } else {

                        if(inboxStyleNotifications) {

                            // Choices are read only when the body offers a response, and then at
                            // least two entries are needed, since indexes 0 and 1 are read.
                            List<Action> actions = StoryData.getInstance(context).getChoices(actionName);
                            PendingIntent secondChoicePendingIntent = null;
                            PendingIntent firstChoicePendingIntent = null;

                            // Choice buttons appear only when the body contains the
                            // "story_respond" word but not the "story_my_name_is" word, so a name
                            // prompt never gets buttons even when it asks for a reply.
                            if (messageBody.contains(StoryData.getInstance(context).lookUpWord("story_respond")) && !messageBody.contains(StoryData.getInstance(context).lookUpWord("story_my_name_is"))) {

                                Intent firstChoiceIntent = new Intent(context, NotificationScheduler.class);
                                // The choice identifier becomes the action. A tapped button sends
                                // the broadcast back to this receiver. If that identifier is not
                                // numeric and lacks "dismissed:", it reaches the final branch.
                                firstChoiceIntent.setAction(actions.get(0).identifier);

                                // Both choices use request code 0, but their actions differ, so
                                // the system keeps them as two distinct pending intents.
                                firstChoicePendingIntent =
                                        PendingIntent.getBroadcast(context, 0, firstChoiceIntent, 0);


                                Intent secondChoiceIntent = new Intent(context, NotificationScheduler.class);
                                secondChoiceIntent.setAction(actions.get(1).identifier);

                                secondChoicePendingIntent =
                                        PendingIntent.getBroadcast(context, 0, secondChoiceIntent, 0);


                            }

                            // Tapping the notification opens SplashActivity with its parent stack
                            // built under it; FLAG_CANCEL_CURRENT replaces any earlier pending
                            // intent with this one.
                            Intent resultIntent = new Intent(context, SplashActivity.class);
                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                            stackBuilder.addParentStack(SplashActivity.class);
                            stackBuilder.addNextIntent(resultIntent);

                            PendingIntent resultPendingIntent =
                                    stackBuilder.getPendingIntent(
                                            0,
                                            PendingIntent.FLAG_CANCEL_CURRENT
                                    );

                            // Swiping the notification away broadcasts, for example, "dismissed:7"
                            // for id 7. That string fails the numeric pattern, so it lands in the
                            // clearing branch.
                            Intent deleteIntent = new Intent(context, NotificationScheduler.class);
                            deleteIntent.setAction("dismissed:" + extraInt);
                            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, 0);

                            // This layout becomes the expanded view and is filled with the message
                            // list below.
                            RemoteViews views = new RemoteViews(context.getPackageName(),
                                    R.layout.notification_action_layout);

                            // The count is taken before the new message is stored, so the +1
                            // includes it; with two messages stored the notification shows 3.
                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(context)
                                            .setSmallIcon(R.drawable.ic_stat_notification_icon)
                                            .setAutoCancel(true)
                                            .setContentTitle(messageTitle)
                                            .setDeleteIntent(deletePendingIntent)
                                            .setStyle(new NotificationCompat.BigTextStyle())
                                            .setColor(context.getResources().getColor(R.color.black))
                                            .setContentText(Html.fromHtml(messageBody))
                                            .setNumber(currentIntents.size() + 1)
                                            .setPriority(Notification.PRIORITY_MAX)
                                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                                            .setLocalOnly(true)
                                            .setContentIntent(resultPendingIntent);

                            Notification tannerNotification = mBuilder.build();

                            // Expanded custom views are attached only on Jelly Bean and later;
                            // earlier releases show just the collapsed view.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                tannerNotification.bigContentView = views;
                            }
                            // The NotificationText style's text color, falling back to black, is
                            // used for lines by the character named "mari"; other characters get a
                            // color from the parser.
                            TypedArray a = context.obtainStyledAttributes(R.style.NotificationText, new int[]{android.R.attr.textColor});
                            int textColor = a.getColor(0, Color.BLACK);
                            a.recycle();

                            // The collapsed view uses the same layout but shows only the newest
                            // message, in the small text box.
                            RemoteViews smallViews = new RemoteViews(context.getPackageName(),
                                    R.layout.notification_action_layout);

                            smallViews.setImageViewResource(R.id.nfImage, R.drawable.android_notification_icon);

                            smallViews.setTextViewText(R.id.notificationTitle, context.getString(R.string.taylor));
                            if (!MGMushParser.returnCharacterName(messageBody).equalsIgnoreCase("mari")) {
                                smallViews.setTextColor(R.id.notificationSmallText, MGMushParser.getCharacterColorFromLineNotification(messageBody));
                            } else {
                                smallViews.setTextColor(R.id.notificationSmallText, textColor);
                            }
                            smallViews.setTextViewText(R.id.notificationSmallText, Html.fromHtml(messageBody));

                            smallViews.setViewVisibility(R.id.notificationSmallText, View.VISIBLE);

                            tannerNotification.contentView = smallViews;


                            views.setImageViewResource(R.id.nfImage, R.drawable.android_notification_icon);

                            views.setTextViewText(R.id.notificationTitle, context.getString(R.string.taylor));


                            // Ordinary messages are stored with the respond word removed so the
                            // list reads as plain lines; name prompts are stored whole.
                            if (!messageBody.contains(StoryData.getInstance(context).lookUpWord("story_my_name_is"))) {

                                currentIntents.add(new NotificationUpdateObject(messageBody.replace(StoryData.getInstance(context).lookUpWord("story_respond"), ""), extraInt));

                            } else {

                                // True while no stored message equals the body ignoring case; only
                                // then is the body added.
                                boolean notListed = true;
                                //Only add the name prompt if it is not already listed
                                for(int x = 0; x < currentIntents.size(); x++ ){

                                    // The comparison ignores case, so a repeat of the prompt in
                                    // different capitals still counts as listed.
                                    if(currentIntents.get(x).message.equalsIgnoreCase(messageBody)){
                                        notListed = false;
                                    }

                                }

                                if(notListed){
                                    currentIntents.add(new NotificationUpdateObject(messageBody, extraInt));
                                }

                            }

                            // These four text boxes are filled in list order, oldest first.
                            int[] textboxes = {R.id.notificationText, R.id.inbox_text2, R.id.inbox_text3, R.id.inbox_text4};

                            // One removal suffices because each broadcast adds at most one entry:
                            // when a fifth arrives, the oldest is dropped.
                            if(currentIntents.size() > 4) {
                                currentIntents.remove(0);
                            }

                            // listValue indexes the text boxes; the guard below keeps it within
                            // the four boxes even if the list were longer.
                            int listValue = 0;

                            for (NotificationUpdateObject nuo : currentIntents){

                                if(listValue < 4) {

                                    if (!MGMushParser.returnCharacterName(nuo.message).equalsIgnoreCase("mari")) {
                                        views.setTextColor(textboxes[listValue], MGMushParser.getCharacterColorFromLineNotification(nuo.message));
                                    } else {
                                        views.setTextColor(textboxes[listValue], textColor);
                                    }

                                    views.setTextViewText(textboxes[listValue], Html.fromHtml(nuo.message));
                                    views.setViewVisibility(textboxes[listValue], View.VISIBLE);

                                }

                                listValue++;
                            }


                            // The same offer-choices test as above, so the button intents built
                            // there are non-null here.
                            if (messageBody.contains(StoryData.getInstance(context).lookUpWord("story_respond")) && !messageBody.contains(StoryData.getInstance(context).lookUpWord("story_my_name_is"))) {

                                // With four messages stored, the first text box is hidden so the
                                // choice row has room; with three or fewer all lines stay.
                                if(currentIntents.size() > 3) {
                                    views.setViewVisibility(R.id.notificationText, View.GONE);
                                }

                                // The choice row shows each action's short text and links the
                                // buttons to the pending intents built above.
                                views.setViewVisibility(R.id.choices, View.VISIBLE);
                                views.setTextViewText(R.id.choiceOne, Html.fromHtml(actions.get(0).shorter));
                                views.setOnClickPendingIntent(R.id.choiceOne, firstChoicePendingIntent);
                                views.setTextViewText(R.id.choiceTwo, Html.fromHtml(actions.get(1).shorter));
                                views.setOnClickPendingIntent(R.id.choiceTwo, secondChoicePendingIntent);
                                views.setViewVisibility(R.id.action_divider, View.VISIBLE);

                            }

                            NotificationManager mNotificationManager =
                                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                            // The fixed id 0 makes each new inbox-style notification replace the
                            // previous one rather than stack up.
                            mNotificationManager.notify(0, tannerNotification);


                        } else {


                            // The per-message path builds the same dismiss intent as the inbox
                            // path; with request code 0, equal ids give equal intents.
                            Intent deleteIntent = new Intent(context, NotificationScheduler.class);
                            deleteIntent.setAction("dismissed:" + extraInt);
                            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, 0);


                            Intent resultIntent = new Intent(context, SplashActivity.class);

                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

                            stackBuilder.addParentStack(SplashActivity.class);

                            stackBuilder.addNextIntent(resultIntent);
                            // Unlike the inbox path, FLAG_UPDATE_CURRENT keeps any existing
                            // pending intent and only refreshes its extras.
                            PendingIntent resultPendingIntent =
                                    stackBuilder.getPendingIntent(
                                            0,
                                            PendingIntent.FLAG_UPDATE_CURRENT
                                    );

                            List<Action> actions = StoryData.getInstance(context).getChoices(actionName);
                            PendingIntent secondChoicePendingIntent = null;
                            PendingIntent firstChoicePendingIntent = null;

                            // The same test as in the inbox path decides whether choice buttons
                            // are built.
                            if (messageBody.contains(StoryData.getInstance(context).lookUpWord("story_respond")) && !messageBody.contains(StoryData.getInstance(context).lookUpWord("story_my_name_is"))) {

                                Intent firstChoiceIntent = new Intent(context, NotificationScheduler.class);
                                firstChoiceIntent.setAction(actions.get(0).identifier);

                                firstChoicePendingIntent =
                                        PendingIntent.getBroadcast(context, 0, firstChoiceIntent, 0);


                                Intent secondChoiceIntent = new Intent(context, NotificationScheduler.class);
                                secondChoiceIntent.setAction(actions.get(1).identifier);

                                secondChoicePendingIntent =
                                        PendingIntent.getBroadcast(context, 0, secondChoiceIntent, 0);


                            }


                            // The content text is the raw body here, while the custom views below
                            // render it as HTML.
                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(context)
                                            .setSmallIcon(R.drawable.ic_stat_notification_icon)
                                            .setAutoCancel(true)
                                            .setContentTitle(messageTitle)
                                            .setDeleteIntent(deletePendingIntent)
                                            .setColor(context.getResources().getColor(R.color.black))
                                            .setContentText(messageBody)
                                            .setLocalOnly(true)
                                            .setGroup(GROUP_KEY_TAYLOR)
                                            .setStyle(new NotificationCompat.BigTextStyle())
                                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                                            .setContentIntent(resultPendingIntent);


                            TypedArray a = context.obtainStyledAttributes(R.style.NotificationText, new int[]{android.R.attr.textColor});
                            int textColor = a.getColor(0, Color.BLACK);
                            a.recycle();

                            // Custom views are attached to the built notification, replacing the
                            // builder's standard layouts.
                            Notification tannerNotification = mBuilder.build();
                            RemoteViews views = new RemoteViews(context.getPackageName(),
                                    R.layout.notification_action_layout);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                tannerNotification.bigContentView = views;
                            }


                            RemoteViews smallViews = new RemoteViews(context.getPackageName(),
                                    R.layout.notification_action_layout);


                            smallViews.setImageViewResource(R.id.nfImage, R.drawable.android_notification_icon);

                            smallViews.setTextViewText(R.id.notificationTitle, context.getString(R.string.taylor));
                            if (!MGMushParser.returnCharacterName(messageBody).equalsIgnoreCase("mari")) {
                                smallViews.setTextColor(R.id.notificationSmallText, MGMushParser.getCharacterColorFromLineNotification(messageBody));
                            } else {
                                smallViews.setTextColor(R.id.notificationSmallText, textColor);
                            }
                            smallViews.setTextViewText(R.id.notificationSmallText, Html.fromHtml(messageBody));

                            smallViews.setViewVisibility(R.id.notificationSmallText, View.VISIBLE);

                            views.setImageViewResource(R.id.nfImage, R.drawable.android_notification_icon);

                            views.setTextViewText(R.id.notificationTitle, context.getString(R.string.taylor));

                            // This path shows only the current message, in the first text box,
                            // colored the same way as in the collapsed view.
                            if (!MGMushParser.returnCharacterName(messageBody).equalsIgnoreCase("mari")) {
                                views.setTextColor(R.id.notificationText, MGMushParser.getCharacterColorFromLineNotification(messageBody));
                            } else {
                                views.setTextColor(R.id.notificationText, textColor);
                            }
                            views.setTextViewText(R.id.notificationText, Html.fromHtml(messageBody));

                            views.setViewVisibility(R.id.notificationText, View.VISIBLE);


                            tannerNotification.contentView = smallViews;

                            if (messageBody.contains(StoryData.getInstance(context).lookUpWord("story_respond")) && !messageBody.contains(StoryData.getInstance(context).lookUpWord("story_my_name_is"))) {


                                views.setViewVisibility(R.id.choices, View.VISIBLE);
                                views.setTextViewText(R.id.choiceOne, Html.fromHtml(actions.get(0).shorter));
                                views.setOnClickPendingIntent(R.id.choiceOne, firstChoicePendingIntent);
                                views.setTextViewText(R.id.choiceTwo, Html.fromHtml(actions.get(1).shorter));
                                views.setOnClickPendingIntent(R.id.choiceTwo, secondChoicePendingIntent);
                                views.setViewVisibility(R.id.action_divider, View.VISIBLE);
                                // When choices are offered, the respond word is stripped from the
                                // displayed text, matching what the inbox path stores.
                                views.setTextViewText(R.id.notificationText, Html.fromHtml(messageBody.replace(StoryData.getInstance(context).lookUpWord("story_respond"), "")));

                            }


                            NotificationManager mNotificationManager =
                                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                            // Keying by the message id gives each message its own notification; a
                            // repeat of an id replaces the earlier one, and a missing id falls
                            // back to 0.
                            mNotificationManager.notify(extraInt, tannerNotification);

                        }

                    }

                }

            } else if (intent.getAction().contains("dismissed:")) {

                // Dismissal empties the backlog, so the next inbox-style notification starts with
                // a fresh list.
                currentIntents.clear();

            } else {
                //a choice was picked from the notification
                StoryDataPhone.getInstance(context).triggerWayPointFromNotification(intent.getAction());
                // After a choice the story moves on, so earlier messages are no longer listed.
                currentIntents.clear();
            }

            // Finishing releases the broadcast held by goAsync; the field is reset so a later
            // broadcast on this object takes a new one.
            if (pendingResult != null) {
                pendingResult.finish();
                pendingResult = null;
            }
        }
    }

    /**
     * Pairs a stored message's text with the id it arrived with.
     */
    public static class NotificationUpdateObject {

        String message;
        int id;

        public NotificationUpdateObject(String message, int id) {
            this.message = message;
            this.id = id;
        }

    }

    /**
     * Lollipop and later get the status-bar icon resource; older releases get the full icon.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_stat_notification_icon : R.drawable.android_notification_icon;
    }


    final String Digits     = "(\\p{Digit}+)";
    final String HexDigits  = "(\\p{XDigit}+)";

    // an exponent

    final String Exp        = "[eE][+-]?"+Digits;
    /**
     * The pattern accepts a Java floating-point literal with optional surrounding control or space
     * characters. Because String.matches needs the whole action to match, "12" or " 3.5 " count as
     * numeric while "dismissed:12" or a word identifier do not.
     */
    final String fpRegex    =
            ("[\\x00-\\x20]*"     +  // Optional leading "whitespace"
                    "[+-]?"            +  // Optional sign character
                    "(NaN|"            +  // "NaN" string
                    "Infinity|"        +  // "Infinity" string

                    // A decimal floating-point string representing a finite positive
                    // number without a leading sign has at most five basic pieces:
                    // Digits . Digits ExponentPart FloatTypeSuffix

                    // Digits ._opt Digits_opt ExponentPart_opt FloatTypeSuffix_opt
                    "((("+Digits+"(\\.)?("+Digits+"?)("+Exp+")?)|"+

                    // . Digits ExponentPart_opt FloatTypeSuffix_opt
                    "(\\.("+Digits+")("+Exp+")?)|"+

                    // Hexadecimal strings
                    "((" +
                    // 0[xX] HexDigits ._opt BinaryExponent FloatTypeSuffix_opt
                    "(0[xX]" + HexDigits + "(\\.)?)|" +

                    // 0[xX] HexDigits_opt . HexDigits BinaryExponent FloatTypeSuffix_opt
                    "(0[xX]" + HexDigits + "?(\\.)" + HexDigits + ")" +

                    ")[pP][+-]?" + Digits + "))" +
                    "[fFdD]?))" +
                    "[\\x00-\\x20]*");// Optional trailing "whitespace"

}
