/*
 * Runs the watch app under WatchRunner through a WatchHost that launches MainActivity, advances
 * time and waits for rows; the host is closed after each test. StoryData's shared instance is read
 * through story(), and StoryDataWear's instance is used for alarm numbers. The tests cover splash
 * to main screen, a first-launch choice, the long-press menu's rewind and fast mode, the game-over
 * flow, alarm-driven notifications, and alarm cancellation.
 */
package com.tordazo.lifelinesilentnight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.tordazo.lifelineengine.PlayerData;
import com.tordazo.lifelineengine.StoryData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ObjectOutputStream;

@RunWith(WatchRunner.class)
public class WatchAppTest {
    Application app;
    /**
     * Also closed early in the alarm test, which makes MainActivity inactive.
     */
    WatchHost host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new WatchHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    StoryData story() {
        return StoryData.getInstance(app);
    }

    @Test
    public void splashWaitsForTheStoryThenOpensMainActivityOnce() throws Exception {
        // After three advances, the launched activity is MainActivity's single instance and shows
        // rows, and no further activity start is queued.
        MainActivity main = host.launch();
        host.advance(3);

        assertSame(main, MainActivity.getInstance());
        assertFalse(WatchHost.rows(main).isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // The main screen opened before the story has loaded
    @Test
    public void mainActivityWithoutTheStoryGoesBackToTheSplash() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // With no story loaded, MainActivity starts WatchSplash and finishes itself.
        assertEquals(WatchSplash.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        // Runs the rest of the lifecycle on the finishing activity.
        main.pause().stop().destroy();
    }

    @Test
    public void firstLaunchPlaysStartAndTheWatchAnswersAChoice() throws Exception {
        MainActivity main = host.launch();
        int choice = host.waitFor(main, 1);
        assertEquals("Start", story().getSequence().get(0).waypoint);
        // The expected waypoint is the first option of that row's choice, looked up by the row
        // item's category.
        String target = story().getChoices(story().getSequence().get(choice).category).get(0).identifier;

        WatchHost.tap(main, choice, R.id.buttonchoice1);
        host.advance(1);

        assertTrue(WatchHost.rows(main).get(choice).startsWith("6 "));
        assertEquals(target, story().getSequence().get(choice + 1).waypoint);
    }

    // A saved game where rewind is unlocked
    @Test
    public void menuRewindsAndTurnsOnFastModeAndAMadeChoiceAsksToRewind() throws Exception {
        PlayerData saved = new PlayerData(app);
        saved.setResetEnabled(true);
        // A PlayerData with reset enabled is written to SAVEFILE before launch, so the app loads
        // it as the saved game.
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput(StoryData.SAVEFILE, Context.MODE_PRIVATE))) {
            out.writeObject(saved);
        }
        MainActivity main = host.launch();
        int choice = host.waitFor(main, 1);
        WatchHost.tap(main, choice, R.id.buttonchoice1);
        host.waitFor(main, 1);

        // A long press on the first row opens the menu.
        WatchHost.row(main, 0).performLongClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu).getVisibility());
        main.findViewById(R.id.menu_rewind_button).performClick();
        main.findViewById(R.id.popup_button_top).performClick();
        // Rewinding makes the choice the last item again, at index choice.
        assertEquals(choice + 1, story().getSequence().size());

        WatchHost.row(main, 0).performLongClick();
        main.findViewById(R.id.menu_fast_button).performClick();
        main.findViewById(R.id.popup_button_right).performClick();
        assertTrue(story().getFastState());

        WatchHost.tap(main, host.waitFor(main, 1), R.id.buttonchoice1);
        host.waitFor(main, 1);
        // The earlier made choice stays enabled, so tapping it asks to rewind, and confirming
        // brings the sequence back to choice + 1 items.
        assertTrue(WatchHost.row(main, choice).findViewById(R.id.buttonchoice1).isEnabled());
        WatchHost.tap(main, choice, R.id.buttonchoice1);
        main.findViewById(R.id.popup_button_right).performClick();
        host.settle();
        assertEquals(choice + 1, story().getSequence().size());
        assertTrue(WatchHost.rows(main).get(choice).startsWith("1 "));
    }

    // The phone's side of the story (its text input) is skipped by a forced waypoint
    @Test
    public void gameOverShowsTheEndingsSealAndLeadsToRewind() throws Exception {
        MainActivity main = host.launch();
        host.waitFor(main, 1);
        // The trigger runs through StoryData.runWithExecutor, and settle then lets it finish.
        StoryData.runWithExecutor(() -> story().triggerWayPoint("hide_from_patrol", true));
        host.settle();
        WatchHost.tap(main, host.waitFor(main, 1), R.id.buttonchoice2);
        int row = host.waitFor(main, 3);
        ImageView seal = (ImageView) WatchHost.row(main, host.waitFor(main, 8)).findViewById(R.id.list_seal);
        // The seal is checked by the resource its drawable was created from.
        assertEquals(R.drawable.seal_death, shadowOf(seal.getDrawable()).getCreatedFromResId());

        WatchHost.tap(main, row, R.id.buttonSystemMessage);
        main.findViewById(R.id.popup_button_top).performClick();
        host.advance(2);
        main.findViewById(R.id.popup_button_top).performClick();
        host.settle();

        // After the game-over dialogs, rewind is unlocked and the story restarts at Start without
        // a game-over line at its end.
        assertTrue(story().getRewindEnabled());
        assertEquals("Start", story().getSequence().get(0).waypoint);
        assertFalse(story().getSequence().get(story().getSequence().size() - 1).alertBody.contains("gameover"));
    }

    @Test
    public void alarmPostsIncomingMessageOnlyWhileMainActivityIsNotActive() throws Exception {
        host.launch();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The alarm fires while MainActivity is open, so no notification is posted; after
        // host.close, the same alarm posts the incoming-message text.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        host.settle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        host.close();
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        host.settle();
        assertEquals(story().lookUpWord("story_incoming_message"), shadowOf(shadowOf(notifications).getNotification(0)).getContentText());
    }

    // The alarm numbers wrap from 101 back to 1
    @Test
    public void cancelAllAlarmsCancelsTheAlarmsNumbered100And101() throws Exception {
        host.launch();
        host.settle();
        // Starting the counter at 97 makes the nine alarms scheduled by prank run past 100 and 101
        // and wrap to low numbers.
        StoryDataWear.getInstance(app).mAlarmInt = 97;
        StoryData.runWithExecutor(() -> story().triggerWayPoint("prank", true));
        host.settle();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(9, shadowOf(alarms).getScheduledAlarms().size());

        StoryDataWear.getInstance(app).cancelAllAlarms();
        // An empty list shows every alarm was cancelled, the wrapped ones included.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
