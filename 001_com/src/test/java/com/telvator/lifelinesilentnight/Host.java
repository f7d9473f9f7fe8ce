package com.telvator.lifelinesilentnight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordazo.lifelineengine.BusProvider;
import com.tordazo.lifelineengine.StoryData;
import com.tordazo.lifelineengine.StorySaverService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part under Robolectric: runs the services the app starts, its looper and clock,
 * and starts the activities it asks for. reset() makes a fresh process of the app's singletons.
 */
public class Host {

    public static void reset() throws Exception {
        setStatic(StoryData.class, "sSharedStoryData", null);
        setStatic(AudioEngine.class, "mSharedInstance", null);
        AudioEngine.mCurrentMusicWaypoint = "default";
        StoryDataPhone.storyDataPhone = null;
        StoryActivity.debug = false;
        // Screens of an earlier test are never stopped, so they leave the bus here.
        for (String name : new String[]{"handlersByType", "producersByType"}) {
            Field f = BusProvider.getInstance().getClass().getDeclaredField(name);
            f.setAccessible(true);
            ((Map<?, ?>) f.get(BusProvider.getInstance())).clear();
        }
        // The system fires alarms as the clock passes them.
        ShadowAlarmManager.setAutoSchedule(true);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(100000000, 0));
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Launches SplashActivity and returns the StoryActivity it opens, resumed. */
    public static ActivityController<StoryActivity> launch() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        settle();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // The splash finished itself, so the system takes it down.
        splash.pause().stop().destroy();
        return Robolectric.buildActivity(StoryActivity.class, next).setup();
    }

    /** Runs the app's background work until nothing is left: saver service, story thread, looper. */
    public static void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 5; round++) {
            CountDownLatch done = new CountDownLatch(1);
            StoryData.runWithExecutor(done::countDown);
            done.await(10, TimeUnit.SECONDS);
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildIntentService(StorySaverService.class, intent).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A first run: launches, waits out the star and picks separate notifications, starting the story. */
    public static StoryActivity newGame() throws Exception {
        StoryActivity story = launch().get();
        advance(4000);
        click(dialog(), R.id.popup_button_left);
        return story;
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps a view, here a dialog's button, and lets the app react. */
    public static void click(Dialog dialog, int id) throws Exception {
        dialog.findViewById(id).performClick();
        settle();
    }

    public static void click(Activity activity, int id) throws Exception {
        click(activity.getWindow().getDecorView(), id);
    }

    /** Taps the first view with this id in the tree, a story row's button for one. */
    public static void click(View root, int id) throws Exception {
        root.findViewById(id).performClick();
        settle();
    }

    /** Taps a choice row's button and waits out its fade, after which the story goes on. */
    public static void answer(View list, int id) throws Exception {
        click(list, id);
        advance(1000);
    }

    /** Moves the clock on, then settles. */
    public static void advance(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** The texts a view tree shows, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
