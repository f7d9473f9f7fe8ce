package com.tordazo.lifelinesilentnight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.tordazo.lifelineengine.Action;
import com.tordazo.lifelineengine.LifeLineNotification;
import com.tordazo.lifelineengine.StoryData;
import com.tordazo.lifelineengine.StorySaverService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part under Robolectric: runs started services, the story's worker thread, the main
 * looper and the clock, and starts the activities the app asks for.
 */
class WatchHost {
    final List<ActivityController<?>> controllers = new ArrayList<>();

    /** Forgets the process-wide singletons a previous test left behind. */
    WatchHost() throws Exception {
        Field shared = StoryData.class.getDeclaredField("sSharedStoryData");
        shared.setAccessible(true);
        shared.set(null, null);
        StoryDataWear.storyDataWear = null;
    }

    /** Starts WatchSplash from the launcher and returns the MainActivity it opens. */
    MainActivity launch() throws Exception {
        ActivityController<WatchSplash> splash = start(Robolectric.buildActivity(WatchSplash.class));
        settle();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(20);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (!splash.get().isFinishing()) {
            throw new AssertionError("splash did not finish");
        }
        splash.pause().stop().destroy();
        controllers.remove(splash);
        if (next == null || !next.getComponent().getClassName().equals(MainActivity.class.getName())) {
            throw new AssertionError("splash did not open MainActivity: " + next);
        }
        MainActivity main = start(Robolectric.buildActivity(MainActivity.class, next)).get();
        settle();
        return main;
    }

    <T extends Activity> ActivityController<T> start(ActivityController<T> controller) {
        controllers.add(controller.setup());
        return controller;
    }

    /** Pauses what is still on screen, so the bus lets go of it. */
    void close() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        controllers.clear();
    }

    /** Runs until nothing is left to do now: worker tasks, started services, main looper. */
    void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            CountDownLatch done = new CountDownLatch(1);
            StoryData.runWithExecutor(done::countDown);
            done.await(10, TimeUnit.SECONDS);
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Robolectric.buildIntentService(StorySaverService.class, service).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Moves the clock second by second, settling after each. */
    void advance(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
    }

    /** Advances the clock until a row of one of the types shows; returns the last such row. */
    int waitFor(MainActivity main, int... types) throws InterruptedException {
        for (int second = 0; second < 600; second++) {
            List<String> rows = rows(main);
            for (int i = rows.size() - 1; i >= 0; i--) {
                for (int type : types) {
                    if (rows.get(i).startsWith(type + " ")) {
                        return i;
                    }
                }
            }
            advance(1);
        }
        throw new AssertionError("no row of types " + java.util.Arrays.toString(types) + " in " + rows(main));
    }

    /** Taps the view with this id in story row i, once the list has scrolled to it. */
    static void tap(MainActivity main, int i, int id) {
        row(main, i).findViewById(id).performClick();
    }

    /** The view of story row i, scrolled into the list. */
    static android.view.View row(MainActivity main, int i) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.wearable_list);
        list.scrollToPosition(i + 1);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(i + 1).itemView;
    }

    /** What MainActivity's list shows, one line a story row (padding rows left out). */
    static List<String> rows(MainActivity main) {
        WearStoryListAdapter adapter = (WearStoryListAdapter) ((RecyclerView) main.findViewById(R.id.wearable_list)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.mNotifications.size(); i++) {
            LifeLineNotification n = adapter.mNotifications.get(i);
            String text = n.alertBody;
            if (n.category != null && adapter.getItemViewType(i + 1) != adapter.TEXT_TYPE) {
                List<Action> choices = StoryData.getInstance(main).getChoices(n.category);
                text = "[" + choices.get(0).title + " | " + choices.get(1).title + "]" + (n.decision == null ? "" : " -> " + n.decision);
            }
            rows.add(adapter.getItemViewType(i + 1) + " " + text);
        }
        return rows;
    }
}
