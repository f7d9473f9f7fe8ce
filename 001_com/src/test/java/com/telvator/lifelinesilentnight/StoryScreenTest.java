/*
 * Drives the phone app's screens under Robolectric through the Host helper, which resets,
 * launches, advances simulated time, clicks views and returns the open dialog. setUp calls
 * Host.reset before each test. Each test then plays the story forward by advancing time, and
 * asserts on StoryActivity's adapter rows, dialogs, StoryData flags, logs and started intents. The
 * three static helpers read the adapter's notificationList directly, so they see the rows exactly
 * as the list holds them, in its order.
 */
package com.telvator.lifelinesilentnight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.tordazo.lifelineengine.LifeLineNotification;
import com.tordazo.lifelineengine.StoryData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(PhoneRunner.class)
public class StoryScreenTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    /**
     * Returns the newest row. It throws IndexOutOfBoundsException on an empty list, so callers
     * first advance time until a row exists.
     */
    static LifeLineNotification last(StoryActivity a) {
        List<LifeLineNotification> rows = a.adapter.notificationList;
        return rows.get(rows.size() - 1);
    }

    /**
     * Joins every row's alertBody, each followed by a newline. A list holding only the spinner
     * gives "SPINNER\n", and an empty list gives "".
     */
    static String rows(StoryActivity a) {
        StringBuilder out = new StringBuilder();
        for (LifeLineNotification row : a.adapter.notificationList) {
            out.append(row.alertBody).append('\n');
        }
        return out.toString();
    }

    /**
     * A missing id makes this throw NullPointerException rather than fail an assertion.
     */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void splashLoadsTheSaveAndOpensTheStory() throws Exception {
        // setup() runs create, start and resume. Host.settle then lets pending work run before
        // isDataLoaded is checked.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Host.settle();
        assertTrue(StoryData.getInstance(splash.get()).isDataLoaded());
        // The splash must both start StoryActivity and finish itself.
        assertEquals(StoryActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void firstRunAsksNotificationStyleThenMessagesArriveOverTime() throws Exception {
        StoryActivity a = Host.launch().get();
        // Four seconds covers the first-run animation, so the notification-style dialog is
        // showing.
        Host.advance(4000);
        TextView label = Host.dialog().findViewById(R.id.popup_label);
        assertEquals(StoryData.getInstance(a).lookUpWord("dialog_notification_settings"), label.getText().toString());
        // The right-hand button picks inbox-style notifications, as the next assertion checks.
        Host.click(Host.dialog(), R.id.popup_button_right);
        assertTrue(StoryData.getInstance(a).getInboxStyleNotifications());
        // Half a second after the dialog closes, only the spinner shows. After 1.5 s more (2 s in
        // all), the connection line is row 0 and a new spinner is last.
        Host.advance(500);
        assertEquals("SPINNER", last(a).alertBody);
        Host.advance(1500);
        assertEquals("[Connection established]", a.adapter.notificationList.get(0).alertBody);
        assertEquals("SPINNER", last(a).alertBody);
        ListView list = a.findViewById(R.id.listview);
        TextView row = list.findViewById(R.id.title);
        // The connection row's title is drawn in rgb(103, 173, 100). The mask drops the vertical
        // gravity bits, so only the horizontal centring is compared.
        assertEquals(Color.rgb(103, 173, 100), row.getCurrentTextColor());
        assertEquals(Gravity.CENTER_HORIZONTAL, row.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void answeringAChoicePlaysTheNextWaypoint() throws Exception {
        // Thirty seconds lets the opening messages play out, so the last row is the two-button
        // choice.
        StoryActivity a = Host.newGame();
        Host.advance(30000);
        assertEquals(StoryListAdapter.TYPE_BUTTONS, a.adapter.getItemViewType(a.adapter.getCount() - 1));
        a.findViewById(R.id.buttonchoice2).performClick();
        // A tap on the other choice while the first one fades is not taken.
        Host.answer(a.findViewById(R.id.listview), R.id.buttonchoice1);
        // Row 4 is the choice row, now in its made-choice form.
        assertEquals(StoryListAdapter.TYPE_CHOICE_MADE, a.adapter.getItemViewType(4));
        Host.advance(5000);
        // Row 5 holds the first line of the waypoint behind buttonchoice2, which shows the first
        // tap won. The player data then holds two nodes, Start and that waypoint.
        assertEquals("It's not a joke. I wish it was.", a.adapter.notificationList.get(5).alertBody);
        assertEquals(2, StoryData.getInstance(a).playerData.getSimpleSequence().size());
    }

    @Test
    public void yearAndEmailEntriesAnswerTheStoryAndTheEmailIsSent() throws Exception {
        StoryActivity a = Host.newGame();
        ListView list = a.findViewById(R.id.listview);
        Host.advance(30000);
        // buttonchoice1 and then buttonchoice2 lead the story to the birth-year prompt. Each 30 s
        // advance lets a waypoint finish before the next tap.
        Host.answer(list, R.id.buttonchoice1);
        Host.advance(30000);
        Host.answer(list, R.id.buttonchoice2);
        Host.advance(30000);
        // The same my_name_is row opens the entry dialog for both the year picker here and the
        // e-mail field later.
        Host.click(list, R.id.my_name_is);
        ((NumberPicker) Host.dialog().findViewById(R.id.NumberPicker)).setValue(1990);
        Host.click(Host.dialog(), R.id.name_dialog_ok_button);
        Host.advance(30000);
        // The chosen year is echoed as the player's line, immediately followed by the relay
        // message.
        assertTrue(rows(a).contains("I was born in 1990.\n[Relay verified]"));
        Host.answer(list, R.id.buttonchoice1);
        Host.advance(30000);
        Host.click(list, R.id.my_name_is);
        ((EditText) Host.dialog().findViewById(R.id.editTextDialogUserInput)).setText("me@example.com");
        Host.click(Host.dialog(), R.id.name_dialog_ok_button);
        // The mail chooser is started from the application context, so it is read from the
        // application's shadow, not the activity's.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        // The chooser wraps the real intent in EXTRA_INTENT. The scheme-specific part of that
        // intent's data URI is the bare address, without the scheme.
        assertEquals("me@example.com", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());
    }

    @Test
    public void rewindFromAMadeChoiceAndFromSettings() throws Exception {
        StoryActivity a = Host.newGame();
        ListView list = a.findViewById(R.id.listview);
        Host.advance(30000);
        Host.answer(list, R.id.buttonchoice1);
        // Rewind is switched on through StoryData before the made-choice row is tapped, since that
        // tap is expected to open the rewind dialog.
        StoryData.getInstance(a).setRewindEnabled(true);
        Host.advance(30000);
        Host.click(list, R.id.buttonMadechoice1);
        assertEquals(StoryData.getInstance(a).lookUpWord("dialog_rewind_time"), text(Host.dialog(), R.id.popup_label));
        Host.click(Host.dialog(), R.id.popup_button_right);
        // Confirming goes back to that choice: five items remain, and row 4 shows its buttons
        // again.
        assertEquals(5, StoryData.getInstance(a).getSequence().size());
        assertEquals(StoryListAdapter.TYPE_BUTTONS, a.adapter.getItemViewType(4));

        Host.click(a, R.id.settings_btn);
        Host.click(Host.dialog(), R.id.rewind_story_button);
        assertEquals(StoryData.getInstance(a).lookUpWord("dialog_rewind_option_1"), text(Host.dialog(), R.id.popup_button_top));
        // The top option restarts from the beginning, leaving no dialog and only the spinner row.
        Host.click(Host.dialog(), R.id.popup_button_top);
        assertEquals(null, Host.dialog());
        assertEquals("SPINNER\n", rows(a));
    }

    @Test
    public void gameOverRowOpensTheGameOverDialogAndUnlocksRewindAndFastMode() throws Exception {
        StoryActivity a = Host.newGame();
        Host.advance(30000);
        // ending_lost is triggered directly with true rather than chosen. The 60 s advance lets it
        // play through to its system-message row.
        StoryData.getInstance(a).triggerWayPoint("ending_lost", true);
        Host.advance(60000);
        Host.click(a.findViewById(R.id.listview), R.id.buttonSystemMessage);
        assertEquals(StoryData.getInstance(a).lookUpWord("dialog_game_over"), text(Host.dialog(), R.id.popup_label));
        assertTrue(StoryData.getInstance(a).getRewindEnabled());
        assertTrue(StoryData.getInstance(a).getFastForwardEnabled());
        // The first log under tag bfgPlacements ends with the ending's name.
        assertTrue(ShadowLog.getLogsForTag("bfgPlacements").get(0).msg.endsWith("lost"));
        // On game over, the right button leads to the rewind confirmation.
        Host.click(Host.dialog(), R.id.popup_button_right);
        assertEquals(StoryData.getInstance(a).lookUpWord("dialog_rewind_confirmation"), text(Host.dialog(), R.id.popup_label));
    }

    @Test
    public void mapScreenOpensWithTheMusicPlayingAndBackReturns() throws Exception {
        ActivityController<StoryActivity> story = Host.launch();
        Host.click(story.get(), R.id.display_map);
        Intent map = shadowOf(story.get()).getNextStartedActivity();
        // The started intent is replayed into a SchematicActivity controller. The pause, setup,
        // stop order matches one activity covering another.
        ActivityController<SchematicActivity> schematic = Robolectric.buildActivity(SchematicActivity.class, map);
        story.pause();
        schematic.setup();
        story.stop();
        // The shared AudioEngine's player is still playing after the story screen has stopped.
        assertTrue(AudioEngine.sharedInstance(story.get()).mMediaPlayer.isPlaying());
        schematic.get().onBackPressed();
        assertTrue(schematic.get().isFinishing());
    }

    @Test
    public void progressIsSavedAndRestoredAtTheNextStart() throws Exception {
        // After 30 s of play, Host.reset and a fresh launch must rebuild the same rows from the
        // save. No first-run dialog should appear.
        StoryActivity a = Host.newGame();
        Host.advance(30000);
        String shown = rows(a);
        Host.reset();
        StoryActivity again = Host.launch().get();
        Host.settle();
        assertEquals(shown, rows(again));
        assertEquals(null, Host.dialog());
    }

    @Test
    public void buttonsShowTheirWords() throws Exception {
        StoryActivity a = Host.newGame();
        assertEquals("Settings\nMap\n", Host.texts(a.findViewById(R.id.top_buttons)));
        Host.click(a, R.id.settings_btn);
        // (?s) lets the trailing .* span newlines, so only the first four labels are compared.
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).matches("Close\nSETTINGS\nMusic\nSound\n(?s).*"));
        Host.click(Host.dialog(), R.id.notification_settings);
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).startsWith("Close\n"));
    }

    @Test
    public void debugMenuShowsVariablesTogglesModesAndMailsTheSequence() throws Exception {
        StoryActivity.debug = true;
        StoryActivity a = Host.newGame();
        assertEquals("Settings\nMap\nDebug\n", Host.texts(a.findViewById(R.id.top_buttons)));
        Host.click(a, R.id.debug_btn);
        Dialog debug = Host.dialog();
        // The debug list shows $darkness as set by the Start waypoint.
        assertTrue(text(debug, R.id.debug_variables).contains("$darkness : 50"));
        Host.click(debug, R.id.rewind_enabled_button);
        Host.click(debug, R.id.fast_mode_enabled_button);
        Host.click(debug, R.id.super_fast_mode);
        StoryData data = StoryData.getInstance(a);
        assertTrue(data.getRewindEnabled() && data.getFastForwardEnabled() && data.isSuperFast());
        Host.click(debug, R.id.email_sequence);
        Intent mail = shadowOf(a).getNextStartedActivity();
        // Only Start has been played, so the mailed sequence is that one name plus a newline.
        assertEquals("Start\n", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
