/*
 * Tests StoryData directly under Robolectric, with no activity involved. Before each test, a fresh
 * loaded instance is built and given a scheduler stub that records every scheduled notification
 * and empties the record on cancelAllNotifications. After each test, a settle lets saves finish.
 * Tests play waypoints through play or answerTextInput, both of which settle after the call, then
 * check the sequence, variables, player-data nodes and firetimes. Further tests cover macro
 * parsing, fast modes, rewind, reload from the save, merging a history from a wearable data item,
 * string commands and a language switch.
 */
package com.tordazo.lifelineengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;
import com.telvator.lifelinesilentnight.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoryDataTest {
    private Application app;
    private StoryData story;
    /**
     * Holds what the engine passed to the scheduler stub, in call order.
     */
    private final List<LifeLineNotification> scheduled = new ArrayList<>();

    @Before
    public void startTheStory() throws Exception {
        app = RuntimeEnvironment.getApplication();
        story = newStoryData(app);
        story.setNotificationScheduler(new NotificationSchedulerInterface() {
            public void scheduleNotifications(List<LifeLineNotification> notifications) {
                scheduled.addAll(notifications);
            }

            // Alarms are not tracked, so cancelling them does nothing here.
            public void cancelAllAlarms() {
            }

            public void cancelAllNotifications() {
                scheduled.clear();
            }
        });
    }

    @After
    public void finishSaves() throws Exception {
        Host.settle();
    }

    /** A fresh StoryData, loaded the way Android runs its StorySaverService. */
    static StoryData newStoryData(Application app) throws Exception {
        Host.reset();
        StoryData story = StoryData.getInstance(app);
        // isDataLoaded is asserted only after settle has let the queued load run.
        Host.settle();
        assertTrue(story.isDataLoaded());
        return story;
    }

    /**
     * Throws on an empty sequence. Every caller runs after a waypoint has played.
     */
    private LifeLineNotification last() {
        List<LifeLineNotification> sequence = story.getSequence();
        return sequence.get(sequence.size() - 1);
    }

    /**
     * Keeps only the items that carry a waypoint name, in sequence order.
     */
    private List<String> waypoints() {
        List<String> names = new ArrayList<>();
        for (LifeLineNotification item : story.getSequence()) {
            if (item.waypoint != null) {
                names.add(item.waypoint);
            }
        }
        return names;
    }

    /** Plays a waypoint and lets its save finish, as the apps' story thread does. */
    private List<LifeLineNotification> play(String waypoint) throws Exception {
        List<LifeLineNotification> played = story.triggerWayPoint(waypoint);
        Host.settle();
        return played;
    }

    private void answerTextInput(String value) throws Exception {
        // The prompt is taken from last().alertBody, so this must run while the text-entry item is
        // the newest in the sequence.
        story.setTextInput(value, last().alertBody);
        Host.settle();
    }

    @Test
    public void aWaypointPlaysOverTime() throws Exception {
        // The time is read before play, so the first message can be checked as exactly 1000 ms
        // later.
        long now = ShadowSystem.currentTimeMillis();
        play("Start");

        List<LifeLineNotification> sequence = story.getSequence();
        assertEquals("[Connection established]", sequence.get(0).alertBody);
        assertEquals(now + 1000, sequence.get(0).firetime);
        // Firetimes must rise strictly across the whole sequence.
        for (int i = 1; i < sequence.size(); i++) {
            assertTrue(sequence.get(i).firetime > sequence.get(i - 1).firetime);
        }
        assertEquals("50", story.getVariable("$darkness"));
        LifeLineNotification choice = last();
        assertEquals("choice", choice.type);
        assertEquals("first_encounter", choice.choices.get(0).identifier);
        assertEquals("A joke?", choice.choices.get(1).shorter);
        assertTrue(sequence.get(sequence.size() - 2).alertBody.endsWith(" (respond)"));

        // The scheduler gets every message, then reminders 1 h, 24 h and 48 h after the prompt.
        long prompt = sequence.get(sequence.size() - 2).firetime;
        assertEquals(sequence.size() + 3, scheduled.size());
        // The last reminder falls 48 * 3600 * 1000 = 172,800,000 ms after the prompt.
        assertEquals(prompt + 48 * 3600 * 1000L, scheduled.get(scheduled.size() - 1).firetime);
        assertEquals("Taylor is waiting for your answer.", scheduled.get(scheduled.size() - 1).alertBody);
    }

    @Test
    public void aChoiceAdvancesOnlyToOneOfItsOptions() throws Exception {
        play("Start");
        int before = story.getSequence().size();

        // relay_check is not an option of the pending choice, so play returns null and the
        // sequence does not grow.
        assertNull(play("relay_check"));
        assertEquals(before, story.getSequence().size());

        assertNotNull(play("prank"));
        // The choice item at index before - 1 records the decision, and the chosen waypoint starts
        // at index before.
        assertEquals("prank", story.getSequence().get(before - 1).decision);
        assertEquals("prank", story.getSequence().get(before).waypoint);
        // <<display ship_status>> shows that waypoint's lines inside prank.
        assertTrue(waypoints().contains("ship_status"));
        // Player data keeps only the chosen waypoints, so ship_status, which is only displayed, is
        // not a node.
        assertEquals(Arrays.asList("Start", "prank"), nodeNames());
    }

    private List<String> nodeNames() {
        List<String> names = new ArrayList<>();
        for (SimpleSequenceNode node : story.playerData.getSimpleSequence()) {
            names.add(node.wayPoint);
        }
        return names;
    }

    @Test
    public void birthYearAndEmailEntriesLeadToTheMail() throws Exception {
        final List<String> mailed = new ArrayList<>();
        // mailed::add stands in as the e-mail sender and records each address it is given.
        story.setEmailSenderInterface(mailed::add);
        play("Start");
        play("first_encounter");
        play("relay_check");

        // 1990 is stored in $age and echoed as a response item, and it leads to enter_email.
        answerTextInput("1990");
        assertEquals("1990", story.getVariable("$age"));
        assertTrue(waypoints().contains("enter_email"));
        assertTrue(story.getSequence().stream().anyMatch(
                item -> "response".equals(item.type) && item.alertBody.equals("I was born in 1990.")));

        play("give_email");
        answerTextInput("player@example.org");
        assertEquals(Collections.singletonList("player@example.org"), mailed);
        assertTrue(waypoints().contains("email_successful"));
    }

    @Test
    public void aYoungPlayerIsNotAskedForAnAddress() throws Exception {
        play("Start");
        play("first_encounter");
        play("relay_check");
        // 2010 leads to under_age instead of enter_email.
        answerTextInput("2010");
        assertTrue(waypoints().contains("under_age"));
        assertTrue(!waypoints().contains("enter_email"));
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (LifeLineNotification item : story.getSequence()) {
            texts.add(item.alertBody);
        }
        return texts;
    }

    private long fireTimeOf(String text) {
        // indexOf gives -1 for an absent text, which makes get throw, so a bad lookup fails loudly
        // instead of giving a wrong time.
        return story.getSequence().get(texts().indexOf(text)).firetime;
    }

    @Test
    public void macrosFollowTheirRules() throws Exception {
        // Arithmetic runs left to right, so 2 + 3 * 4 gives (2 + 3) * 4 = 20, not 14, and the "is
        // 20" branch is taken. $darkness ends at 61, above 60, which prints "Dark 20". "Hidden" is
        // suppressed by silently, "not 0" sets $y to true, either picks between two equal strings
        // so the result is fixed, and display inserts the other passage.
        story.parse(Arrays.asList(":: Start", "<<set $x to 2 + 3 * 4>>", "<<set $darkness to 50>>",
                "<<darken 10>>", "// Hidden comment", "<<if $x is 20>>", "<<if $darkness gt 60>>",
                "Dark <<$x>>", "<<else>>", "Light", "<<endif>>", "<<elseif $x is 21>>", "Elseif",
                "<<else>>", "Else", "<<endif>>", "<<silently>>", "Hidden", "<<set $y to not 0>>",
                "<<endsilently>>", "Sea <<print either (\"calm\",\"calm\") >> today", "<<display other>>",
                "[[delay 30m^Asleep|woken]]", ":: other", "Other", ":: woken", "<<slow>>", "Slow", "<<endslow>>",
                "Woke", "[[A^a|Start]] | [[B^b|Start]]"));
        play("Start");

        assertEquals("20", story.getVariable("$x"));
        assertEquals("61", story.getVariable("$darkness"));
        assertEquals("true", story.getVariable("$y"));
        assertEquals(Arrays.asList("Dark 20", "Sea calm today", "Other", "[Asleep]", "Slow", "Woke (respond)",
                "CHOICE"), texts());
        // 30m is 30 * 60 * 1000 = 1,800,000 ms between the delay line and the next one.
        assertEquals(1800 * 1000, fireTimeOf("Slow") - fireTimeOf("[Asleep]"));
        // <<slow>> triples the reading time of its line: 3 * (1 + 1 + 4 * 4 / 120) seconds.
        assertEquals(6400, fireTimeOf("Woke (respond)") - fireTimeOf("Slow"), 1);
        assertEquals("lifeline0", last().category);
    }

    @Test
    public void fastModesShortenTheWait() throws Exception {
        // Both the fast-forward unlock and the fast state are set before Start plays; consecutive
        // messages then come 1000 ms apart.
        story.setFastForwardEnabled(true);
        story.setFastState(true);
        play("Start");
        List<LifeLineNotification> sequence = story.getSequence();
        assertEquals(1000, sequence.get(2).firetime - sequence.get(1).firetime);

        story.setSuperFast(true);
        // Replaying from index 0 applies super-fast timing, which brings the gap down to 100 ms, a
        // tenth of fast mode.
        story.resetToIndex(0);
        Host.settle();
        sequence = story.getSequence();
        assertEquals(100, sequence.get(2).firetime - sequence.get(1).firetime, 1);
    }

    @Test
    public void rewindGoesBackToStartOrAReachedChoice() throws Exception {
        play("Start");
        play("first_encounter");
        // Moves the main looper's clock five minutes forward before the rewind options are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));

        android.util.Pair<String, Integer>[] options = story.rewindOptions();
        // options[1] is the one that goes back to a reached choice, as the assertions that follow
        // show.
        assertEquals(2, options.length);
        assertEquals("dialog_rewind_option_2", options[1].first);
        assertEquals(1, story.daysPlayed());

        // Rewinding leaves the first_encounter choice undecided with hurt as its first option, and
        // $trust reads 1.
        story.resetToWayPoint(options[1]);
        Host.settle();
        assertEquals("choice", last().type);
        assertNull(last().decision);
        assertEquals("hurt", last().choices.get(0).identifier);
        assertEquals("1", story.getVariable("$trust"));

        // A history that ends on a plain line is rewound to its latest choice.
        story.playerData.removeFromSequence(story.getSequence().size() - 1);
        story.playerData.removeFromSequence(story.getSequence().size() - 1);
        // With two items removed, the history no longer ends on a pending choice.
        // checkForHungState goes back to Start's choice, whose first option is first_encounter.
        story.checkForHungState();
        Host.settle();
        assertEquals("first_encounter", last().choices.get(0).identifier);
        assertNull(last().decision);

        // Day 1 keeps only Start, and $trust is dropped entirely, so getVariable returns null.
        story.resetToDay(1);
        Host.settle();
        assertEquals(Collections.singletonList("Start"), waypoints());
        assertNull(story.getVariable("$trust"));
    }

    @Test
    public void savedProgressIsLoadedAtTheNextStart() throws Exception {
        play("Start");
        play("first_encounter");
        List<String> played = texts();
        Host.settle();

        // A fresh instance reloads from the save written by the settled plays.
        story = newStoryData(app);
        assertEquals(played, texts());
        assertEquals("1", story.getVariable("$trust"));
        assertEquals(Arrays.asList("Start", "first_encounter"), nodeNames());
    }

    @Test
    public void aLongerHistoryFromTheOtherDeviceIsMerged() throws Exception {
        play("Start");
        play("prank");
        // The map mimics the data item sent by the other device: a language, the fast-forward
        // unlock, and the node history as an asset.
        DataMap map = new DataMap();
        map.putString("language", "en");
        map.putBoolean("fastForwardEnabled", true);
        map.putAsset("simpleSequence", story.getSimpleSequenceAsset());
        // The gap between these two prank lines is recorded before the local history is cut back
        // to Start, so the replay can be compared against it.
        long displayed = fireTimeOf("[Main power: off]") - fireTimeOf("It's not a joke. I wish it was.");
        story.resetToIndex(0);
        Host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

        DataItem item = new DataItem(Uri.parse("wear://watch-node/simpleSequence"), map);
        // Delivers one changed data item to the listener service. The asset's two-node history is
        // longer than the local one-node history, so it is merged in.
        Robolectric.buildService(StoryEngineListenerService.class).create().get()
                .onDataChanged(new DataEventBuffer(Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item))));
        Host.settle();

        assertEquals(Arrays.asList("Start", "prank", "ship_status"), waypoints());
        assertEquals(Arrays.asList("Start", "prank"), nodeNames());
        // The last waypoint is played again from its own time, the one it displays included.
        assertEquals(displayed, fireTimeOf("[Main power: off]") - fireTimeOf("It's not a joke. I wish it was."));
        assertTrue(story.getFastForwardEnabled());

        // An asset with nothing in it leaves the history as it is.
        map.putAsset("simpleSequence", Asset.createFromBytes(new byte[0]));
        item = new DataItem(Uri.parse("wear://watch-node/simpleSequence"), map);
        Robolectric.buildService(StoryEngineListenerService.class).create().get()
                .onDataChanged(new DataEventBuffer(Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item))));
        Host.settle();
        assertEquals(Arrays.asList("Start", "prank"), nodeNames());

        // Bytes that reach a pipe only after the read has begun are all read.
        PipedOutputStream sender = new PipedOutputStream();
        PipedInputStream pipe = new PipedInputStream(sender);
        // A second thread copies the real asset's bytes into the pipe after 100 ms, so parsing
        // begins on a still-empty stream.
        InputStream asset = Wearable.DataApi.getFdForAsset(null, story.getSimpleSequenceAsset()).await().getInputStream();
        new Thread(() -> {
            try {
                Thread.sleep(100);
                sender.write(asset.readAllBytes());
                sender.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        // Both nodes, Start and prank, must come back from the delayed stream.
        assertEquals(2, story.parseSimpleSequenceAsset(pipe).size());
    }

    @Test
    public void messagesCommandTheStory() throws Exception {
        // Each message is a path: a command segment followed by its argument.
        story.handleMessage("/firstLaunch/now");
        Host.settle();
        assertEquals(Collections.singletonList("Start"), waypoints());

        story.handleMessage("/triggerWayPoint/prank");
        story.handleMessage("/setFast/true");
        story.handleMessage("/setRewindEnabled/true");
        Host.settle();
        assertEquals("prank", waypoints().get(1));
        assertTrue(story.getFastState());
        assertTrue(story.getRewindEnabled());

        // /resetToIndex/0 cuts back to Start, as the direct call does.
        story.handleMessage("/resetToIndex/0");
        Host.settle();
        assertEquals(Collections.singletonList("Start"), waypoints());
    }

    private List<String> decisions() {
        List<String> decisions = new ArrayList<>();
        for (LifeLineNotification item : story.getSequence()) {
            decisions.add(item.decision);
        }
        return decisions;
    }

    @Test
    public void aNewLanguageReplaysTheSameHistory() throws Exception {
        play("Start");
        play("prank");
        play("first_encounter");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        List<String> waypoints = waypoints();
        List<String> decisions = decisions();
        // A HashMap copy fixes the values as they were before the switch.
        Object variables = new java.util.HashMap<>(story.getVariables());

        // Switching to ja replays the same waypoints and decisions, so the variables match and
        // only the texts change.
        story.setLanguage("ja");
        Host.settle();

        assertEquals("ja", story.getPlayerLanguage());
        assertEquals(waypoints, waypoints());
        assertEquals(decisions, decisions());
        assertEquals(variables, story.getVariables());
        assertEquals("[接続が確立しました]", story.getSequence().get(0).alertBody);
    }
}
