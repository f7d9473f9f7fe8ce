/*
 * Drives the app under Robolectric through Host to check the player's time away: alarms deliver
 * messages as separate or stacked notifications, a notification choice moves the story on, and an
 * alarm in a fresh process waits for the story to load. Further tests cover the settings dialog,
 * music per waypoint and button sounds, and the wearable data layer, each starting from
 * Host.reset.
 */
package com.telvator.lifelinesilentnight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.tordazo.lifelineengine.StoryData;
import com.tordazo.lifelineengine.StoryEngineListenerService;

import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

@RunWith(PhoneRunner.class)
public class AwayAndSettingsTest {

    Application app;

    @Before
    public void setUp() throws Exception {
        // Starts each test from fresh singletons and an empty bus.
        Host.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts a game with the given notification style, then the player leaves the app. */
    ActivityController<StoryActivity> leaveAfterStart(int styleButton) throws Exception {
        ActivityController<StoryActivity> story = Host.launch();
        Host.advance(4000);
        // The tests pass the left button for separate notifications and the right one for the
        // inbox style.
        Host.click(Host.dialog(), styleButton);
        // After pause no activity is resumed, so LifeLineApplication reports the app as not
        // visible.
        story.pause().stop();
        // Alarms for the next messages fire during these thirty seconds, as Host.reset set alarms
        // to fire automatically.
        Host.advance(30000);
        return story;
    }

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
    }

    View expanded(Notification n) {
        // Inflates the expanded layout so its choice buttons can be found and clicked.
        return n.bigContentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void separateNotificationsOfferTheChoiceAndATapThereGoesOn() throws Exception {
        leaveAfterStart(R.id.popup_button_left);
        // In the separate style each delivered message is its own notification, four of them after
        // the thirty seconds.
        assertEquals(4, notifications().size());
        // What is left are the reminders 1 h, 24 h and 48 h after the pending choice.
        assertEquals(3, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        // getNotification looks the notification up by id; StoryDataPhone numbers message alarms
        // from 1 and skips choice entries, so id 4 is the fourth message.
        TextView choice = expanded(notifications().getNotification(4)).findViewById(R.id.choiceOne);
        assertEquals("Gone?", choice.getText().toString());
        choice.performClick();
        Host.settle();
        assertEquals(0, notifications().size());
        // The tap clears the tray and records the choice's waypoint as the decision of the fifth
        // history entry, index 4.
        assertEquals("first_encounter", StoryData.getInstance(app).getSequence().get(4).decision);
    }

    @Test
    public void anAlarmInAFreshProcessHoldsTheBroadcastUntilTheStoryLoads() throws Exception {
        leaveAfterStart(R.id.popup_button_left);
        // The tray is emptied and the singletons reset, as if the process had died while its
        // alarms stayed scheduled.
        app.getSystemService(NotificationManager.class).cancelAll();
        Host.reset();
        BroadcastReceiver receiver = shadowOf(app).getRegisteredReceivers().stream().map(w -> w.broadcastReceiver)
                .filter(r -> r instanceof NotificationScheduler).findFirst().get();
        // The 1 h reminder fires before the story is loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertFalse(StoryData.getInstance(app).isDataLoaded());
        ListenableFuture<?> broadcast = shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture();
        assertFalse(broadcast.isDone());
        // Settling loads the story; 500 ms later the deferred message shows and the broadcast is
        // finished.
        Host.settle();
        Host.advance(500);
        assertEquals(1, notifications().size());
        assertTrue(broadcast.isDone());
    }

    @Test
    public void inboxNotificationStacksTheMessagesAndASwipeClearsThem() throws Exception {
        leaveAfterStart(R.id.popup_button_right);
        // The inbox style stacks the messages into a single notification whose expanded view also
        // shows the choice.
        assertEquals(1, notifications().size());
        Notification inbox = notifications().getNotification(0);
        assertEquals(View.VISIBLE, expanded(inbox).findViewById(R.id.choices).getVisibility());
        // The stacked lines are kept in StoryDataPhone, four of them here.
        assertEquals(4, StoryDataPhone.getInstance(app).getCurrentNotifications().size());
        inbox.deleteIntent.send();
        Host.settle();
        assertTrue(StoryDataPhone.getInstance(app).getCurrentNotifications().isEmpty());
    }

    @Test
    public void settingsDialogControls() throws Exception {
        StoryActivity a = Host.newGame();
        StoryData data = StoryData.getInstance(a);
        data.setFastForwardEnabled(true);
        Host.click(a, R.id.settings_btn);
        Dialog settings = Host.dialog();
        Host.click(settings, R.id.music_switch);
        // Music starts on, so one tap turns it off and stops the media player; the sound switch
        // below works the same way.
        assertFalse(data.getMusicState());
        assertFalse(AudioEngine.sharedInstance(a).mMediaPlayer.isPlaying());
        Host.click(settings, R.id.sound_switch);
        assertFalse(data.getSoundState());

        SeekBar textSize = settings.findViewById(R.id.text_size_seek_bar);
        textSize.setProgress(60);
        shadowOf(textSize).getOnSeekBarChangeListener().onStopTrackingTouch(textSize);
        // A progress of 60 snaps to 75 when tracking stops, and the saved size is the language's
        // base font_size plus 6.
        assertEquals(75, textSize.getProgress());
        assertEquals(Integer.parseInt(data.lookUpWord("font_size")) + 6, data.loadFontSize(a));

        Host.click(settings, R.id.fast_mode_button);
        Host.click(Host.dialog(), R.id.popup_button_right);
        assertTrue(data.getFastState());
        Host.click(settings, R.id.notification_settings);
        Host.click(Host.dialog(), R.id.popup_button_right);
        assertTrue(data.getInboxStyleNotifications());

        Host.click(settings, R.id.rate_game_button);
        Intent rate = shadowOf(a).getNextStartedActivity();
        assertEquals("market://details?id=com.tordazo.lifelinesilentnight.goog", rate.getDataString());

        Host.click(settings, R.id.change_language_button);
        // The middle language button is German; picking it sets de and retitles settings from the
        // new word list.
        assertEquals("Deutsch", ((TextView) Host.dialog().findViewById(R.id.popup_button_mid)).getText().toString());
        Host.click(Host.dialog(), R.id.popup_button_mid);
        assertEquals("de", data.getPlayerLanguage());
        assertEquals(data.lookUpWord("hud_settings").toUpperCase(), ((TextView) settings.findViewById(R.id.settings_dialog_title)).getText().toString());

        Host.click(settings, R.id.credits_button);
        assertEquals(data.lookUpWord("credits_dialog"), ((TextView) Host.dialog().findViewById(R.id.popup_label)).getText().toString());
    }

    @Test
    public void musicFollowsTheWaypointAndButtonsClick() throws Exception {
        ActivityController<StoryActivity> story = Host.launch();
        Host.advance(4000);
        Host.click(Host.dialog(), R.id.popup_button_left);
        AudioEngine audio = AudioEngine.sharedInstance(app);
        // Clicking a popup button plays the tap sound, and the music stays on the default
        // waypoint.
        assertTrue(shadowOf(audio.mSoundPool).wasResourcePlayed(R.raw.button_tap));
        assertEquals("default", AudioEngine.mCurrentMusicWaypoint);
        story.pause();
        MediaPlayer paused = audio.mMediaPlayer;
        // While paused, reaching leave_bay moves the music waypoint on and ends the player that
        // was in use.
        StoryData.getInstance(app).triggerWayPoint("leave_bay", true);
        assertEquals("leave_bay", AudioEngine.mCurrentMusicWaypoint);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
        story.resume();
        assertTrue(audio.mMediaPlayer.isPlaying());
    }

    @Test
    public void eachStepReachesTheDataLayerAndWatchLaunchIsLogged() throws Exception {
        Host.newGame();
        // A new game publishes the compact history to the wearable data layer under the
        // /simpleSequence path.
        assertEquals("/simpleSequence", Wearable.DataApi.getDataItems(null).await().get(0).getUri().getPath());
        StoryEngineListenerService service = Robolectric.setupService(StoryEngineListenerService.class);
        // A watchLaunch message reaching the listener service is logged as a custom event under
        // the Answers tag.
        service.onMessageReceived(new MessageEvent("watchLaunch"));
        assertTrue(ShadowLog.getLogsForTag("Answers").stream().anyMatch(log -> log.msg.equals("custom: watchLaunch")));
    }
}
