/*
 * Runs the main story screen. It shows the player's story messages in a list, refreshes that list
 * whenever story data changes, and hosts the popups used on that screen. StoryData is the shared
 * source for the message sequence, settings, localized words and font size. getCurrentSequence
 * filters the sequence down to messages whose fire time has passed and schedules its own next
 * refresh, and update pushes that list into the adapter. Confirmation and choice popups are all
 * built by showMessage from a parameter map, with a callback that receives the tapped button's
 * index or -1 on cancel. The settings dialog assigns the view fields that updateSettingsDialog
 * refreshes, so that method may run only after displaySettings has built the dialog.
 */
package com.telvator.lifelinesilentnight;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.telvator.bfglib.bfgActivity;
import com.squareup.otto.Subscribe;
import com.tordazo.lifelineengine.Action;
import com.tordazo.lifelineengine.BusProvider;
import com.tordazo.lifelineengine.LifeLineNotification;
import com.tordazo.lifelineengine.Logger;
import com.tordazo.lifelineengine.SimpleSequenceNode;
import com.tordazo.lifelineengine.StoryData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Lifecycle methods send the player to the splash screen until story data is loaded. The activity
 * is registered on the event bus only while it is started, and music pauses when the screen is
 * left unless the map screen was opened.
 */
public class StoryActivity extends bfgActivity {

    private String TAG = "Lifeline";
    /**
     * When true, onCreate reveals the debug button and wires the debug dialog; otherwise the
     * button is hidden. The flag is read once per onCreate, so changing it later affects only
     * activities created afterwards.
     */
    public static boolean debug = false;

    /**
     * Assigned in onCreate, but only on the path where story data is loaded. getInstance returns
     * null until that has happened once, and again once that activity is destroyed.
     */
    private static StoryActivity sSharedStoryActivity;
    // Planted by the first StoryActivity created in this process and kept for the others.
    private static CrashlyticsTree sCrashlyticsTree;
    public static StoryActivity getInstance() {
        return sSharedStoryActivity;
    }

    ListView mListView;
    StoryListAdapter adapter;
    ImageView mCloseButton;
    Button mRewindButton;
    Button mCreditsButton;
    Button mFastModeButton;
    ImageView mFastModeImage;
    Button mRatingButton;
    Button mChangeLanguageButton;
    Button mNotificationSettingsButton;
    Button mMusicSwitch;
    ImageView mMusicSwitchImage;
    Button mSoundSwitch;
    ImageView mSoundSwitchImage;
    FrameLayout mRewindStoryFrame;
    FrameLayout mFastModeFrame;
    TextView mRatingsButtonText;
    TextView mSettingsDialogTitle;
    TextView mFontSizeExample;

    ImageView mSettingsButton;
    ImageView mSchematicButton;
    ImageView mDebugButton;
    ImageView mCloseDebugSettingsDialog;
    TextView mDebugVariables;
    Button mRewindDebugButton;
    Button mFastForwardDebugButton;
    Button mSuperFastForwardDebugButton;
    Button mEmailSequenceButton;
    /**
     * Shared audio engine, assigned in onCreate on the loaded path. onResume and update fetch it
     * again if it is still null, because the button listeners call it directly.
     */
    private AudioEngine mAudioEngine;

    /**
     * One flag per story row, indexed like the adapter's list; positions past its end read as not
     * visible. update rebuilds or trims it when the sequence changes, and setPositionVisible grows
     * it.
     */
    ArrayList<Boolean> mVisibleRows = new ArrayList<Boolean>();

    /**
     * Analytics logger shared by every instance; onCreate hands it to StoryData, and this activity
     * logs its own custom events through it.
     */
    public static Logger LOGGER = new AnswersLogger();

    long mLastShowMessageTime = 0; // last time a dialog was shown, used to debounce dialogs
    /**
     * showMessage multiplies this by 300 ms, so a dialog requested within 900 ms of the previous
     * one is dropped. setLastShowMessageTime instead scales it by 1000 ms.
     */
    long mLastShowMessageTimeDebounce = 3;

    boolean isStackFromBottom = true;

    // obtain preferences for whether the app is being run for the first time
    SharedPreferences prefs = null;

    /**
     * Set true by displayMap just before it starts the map screen, so that the following onPause
     * leaves the music playing; onResume resets it to false.
     */
    boolean mContinueMusic;

    /**
     * Belongs to the settings dialog and is null until displaySettings inflates it. Its progress
     * is kept at 0, 25, 50, 75 or 100, one step for each 2-point increase in font size.
     */
    SeekBar mTextSizeSeekBar;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Phones are locked to portrait before super.onCreate so the request applies as the window
        // is created; tablets keep free rotation.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        // Without loaded story data nothing below can be built, so the activity hands off to the
        // splash screen and finishes. None of the view fields are assigned on this path, and
        // onResume repeats the same check.
        if (!StoryData.getInstance(StoryActivity.this).isDataLoaded()) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();
        } else {
            // Published for getInstance only once the activity commits to showing the story.
            sSharedStoryActivity = this;
            // The null check stops later instances from planting a second tree, which would
            // receive every log line a second time.
            if (sCrashlyticsTree == null) {
                Timber.plant(sCrashlyticsTree = new CrashlyticsTree());
            }
            // StoryData gets the shared logger and an e-mail sender bound to this activity before
            // any story view is built.
            StoryData.getInstance(StoryActivity.this).setLogger(LOGGER);
            StoryData.getInstance(StoryActivity.this).setEmailSenderInterface(new EmailSender(this));
            mAudioEngine = AudioEngine.sharedInstance(getApplicationContext());
            setContentView(R.layout.activity_story);
            prefs = getSharedPreferences("com.tordazo.lifelinesilentnight.goog", Context.MODE_PRIVATE);

            // A first launch plays the pulsing splash before revealing the story; later launches
            // switch views at once.
            if (prefs.getBoolean("firstrun", true)) {

                ImageView loadingSplash = (ImageView) findViewById(R.id.loading_star);
                loadingSplash.setVisibility(View.VISIBLE);

                // The star fades from 0 to 1 over 800 ms, repeated three times in reverse. It
                // pulses in, out, in, out over four passes, about 3200 ms, and then onAnimationEnd
                // runs.
                Animation mAnimation = new AlphaAnimation(0, 1);
                mAnimation.setInterpolator(new LinearInterpolator());
                mAnimation.setRepeatCount(3);
                mAnimation.setDuration(800);
                mAnimation.setRepeatMode(Animation.REVERSE);
                mAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Clears every image source and removes the splash from the animator, so
                        // its bitmap is no longer held once it has played.
                        ImageView loadingSplash = (ImageView) findViewById(R.id.loading_star);
                        loadingSplash.setVisibility(View.GONE);
                        loadingSplash.setImageBitmap(null);
                        loadingSplash.setImageResource(0);
                        loadingSplash.setImageDrawable(null);

                        ViewAnimator va = (ViewAnimator)findViewById(R.id.view_animator);
                        va.removeViewInLayout(loadingSplash);

                        // The window background is swapped in only now, after the splash has gone.
                        getWindow().setBackgroundDrawableResource(R.drawable.background);

                        // Order matters here. The out-animation is set before the first showNext,
                        // so the current child fades out over 1500 ms. The in-animation is set
                        // only afterwards, so it applies to the second showNext, whose child fades
                        // in over 5000 ms.
                        va.setAnimateFirstView(true);
                        Animation mFadeAnimation = new AlphaAnimation(1, 0);
                        mFadeAnimation.setDuration(1500);
                        Animation mFadeAnimation1 = new AlphaAnimation(0, 1);
                        mFadeAnimation1.setDuration(5000);

                        va.setOutAnimation(mFadeAnimation);
                        va.showNext();
                        va.setInAnimation(mFadeAnimation1);
                        va.showNext();

                        // An empty visible sequence means the story has not started yet. The
                        // notification style dialog is therefore shown with startGame true, which
                        // triggers the Start waypoint once the player has chosen.
                        if (StoryData.getInstance(StoryActivity.this).isDataLoaded() && getCurrentSequence().size() == 0) {
                            showNotificationSettings(true);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                loadingSplash.setAnimation(mAnimation);
                loadingSplash.startAnimation(mAnimation);

                // The flag is cleared as soon as the animation starts rather than when it ends, so
                // a relaunch during the splash takes the plain path below.
                prefs.edit().putBoolean("firstrun", false).apply();

            } else {
                // Reaches the same end state as the first-run path: the splash image is cleared
                // and the animator advances twice without animation, landing on the same child.
                ViewAnimator va = (ViewAnimator)findViewById(R.id.view_animator);
                ImageView loadingSplash = (ImageView) findViewById(R.id.loading_star);
                loadingSplash.setImageBitmap(null);
                loadingSplash.setImageResource(0);
                loadingSplash.setImageDrawable(null);

                getWindow().setBackgroundDrawableResource(R.drawable.background);

                va.showNext();
                va.showNext();

                if (StoryData.getInstance(StoryActivity.this).isDataLoaded() && getCurrentSequence().size() == 0) {
                    showNotificationSettings(true);
                }
            }

            // ViewServer tracks this window until onDestroy removes it; onResume marks it as the
            // focused window.
            ViewServer.get(this).addWindow(this);

            // The adapter starts empty; the update call in onResume fills it from
            // getCurrentSequence.
            List<LifeLineNotification> notificationList = new ArrayList<LifeLineNotification>();
            adapter = new StoryListAdapter(this,notificationList);

            mListView = (ListView) findViewById(R.id.listview);
            mListView.setAdapter(adapter);

            mSettingsButton = (ImageView) findViewById(R.id.settings_btn);
            mSchematicButton = (ImageView) findViewById(R.id.display_map);

            mDebugButton = (ImageView) findViewById(R.id.debug_btn);

            if (debug) {
                enableDebugMenu();
            } else {
                mDebugButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes every view field that displaySettings assigned, using the current StoryData state
     * and localized words. It must not run before that dialog has been built. It is also called
     * after each toggle so the dialog shows the new state.
     */
    public void updateSettingsDialog() {
        // update the state of sound/music/fast forward/rewind buttons after an update if necessary
        if (StoryData.getInstance(StoryActivity.this).getMusicState()) {
            mMusicSwitchImage.setImageResource(R.drawable.icon_music_on);
            mMusicSwitch.setBackgroundResource(R.drawable.choice_btnnew);
        } else {
            mMusicSwitchImage.setImageResource(R.drawable.icon_music_off);
            mMusicSwitch.setBackgroundResource(R.drawable.choice_btn_unchosen_new);
        }
        if (StoryData.getInstance(StoryActivity.this).getSoundState()) {
            mSoundSwitchImage.setImageResource(R.drawable.icon_sound_on);
            mSoundSwitch.setBackgroundResource(R.drawable.choice_btnnew);
        } else {
            mSoundSwitchImage.setImageResource(R.drawable.icon_sound_off);
            mSoundSwitch.setBackgroundResource(R.drawable.choice_btn_unchosen_new);
        }

        // The fast mode and rewind frames appear only once StoryData enables them, as showGameOver
        // does for both.
        if (StoryData.getInstance(getApplicationContext()).getFastForwardEnabled()) {
            mFastModeFrame.setVisibility(View.VISIBLE);
        } else {
            mFastModeFrame.setVisibility(View.GONE);
        }

        if (StoryData.getInstance(getApplicationContext()).getRewindEnabled()) {
            mRewindStoryFrame.setVisibility(View.VISIBLE);
        } else {
            mRewindStoryFrame.setVisibility(View.GONE);
        }

        // The fast button offers the opposite of the current state: with fast mode on, it reads as
        // turning it off and shows the slow icon.
        if (StoryData.getInstance(StoryActivity.this).getFastState()) {
            mFastModeButton.setText(StoryData.getInstance(StoryActivity.this).lookUpWord("hud_turn_fast_mode_off"));
            mFastModeButton.setSelected(true);
            mFastModeImage.setImageResource(R.drawable.icon_slow);
        } else {
            mFastModeButton.setText(StoryData.getInstance(StoryActivity.this).lookUpWord("hud_turn_fast_mode_on"));
            mFastModeButton.setSelected(false);
            mFastModeImage.setImageResource(R.drawable.icon_fast);
        }

        mNotificationSettingsButton.setText(StoryData.getInstance(StoryActivity.this).lookUpWord("hud_notification_settings"));
        mChangeLanguageButton.setText(StoryData.getInstance(StoryActivity.this).lookUpWord("hud_change_language"));

        mRatingsButtonText.setText(StoryData.getInstance(StoryActivity.this).lookUpWord("hud_rate_the_game"));
        mCreditsButton.setText(StoryData.getInstance(StoryActivity.this).lookUpWord("credits"));
        mRewindButton.setText(StoryData.getInstance(StoryActivity.this).lookUpWord("hud_rewind_story"));

        mSettingsDialogTitle.setText(StoryData.getInstance(StoryActivity.this).lookUpWord("hud_settings").toUpperCase());

        // show the existing seekbar position based on the font setting
        int fontSize = StoryData.getInstance(StoryActivity.this).loadFontSize(StoryActivity.this);
        // lookUpWord("font_size") must hold an integer string, or parseInt throws. Each 2-point
        // step above that base maps to a 25-point step on the bar. With a base of 12, a saved size
        // of 16 is base + 4 and puts the bar at 50. A saved size that is off this grid leaves the
        // bar where it was.
        int originalFontSize = Integer.parseInt(StoryData.getInstance(this).lookUpWord("font_size"));
        if (fontSize == originalFontSize) {
            mTextSizeSeekBar.setProgress(0);
        } else if (fontSize == originalFontSize + 2) {
            mTextSizeSeekBar.setProgress(25);
        } else if (fontSize == originalFontSize + 4) {
            mTextSizeSeekBar.setProgress(50);
        } else if (fontSize == originalFontSize + 6) {
            mTextSizeSeekBar.setProgress(75);
        } else if (fontSize == originalFontSize + 8) {
            mTextSizeSeekBar.setProgress(100);
        }
        // The preview text uses the player's saved size, while the controls below use the unscaled
        // base size from font_size.
        mFontSizeExample.setTextSize(fontSize);

        mNotificationSettingsButton.setTextSize(Float.parseFloat(StoryData.getInstance(StoryActivity.this).lookUpWord("font_size")));
        mChangeLanguageButton.setTextSize(Float.parseFloat(StoryData.getInstance(StoryActivity.this).lookUpWord("font_size")));
        mCreditsButton.setTextSize(Float.parseFloat(StoryData.getInstance(StoryActivity.this).lookUpWord("font_size")));
        mRewindButton.setTextSize(Float.parseFloat(StoryData.getInstance(StoryActivity.this).lookUpWord("font_size")));
        mRatingButton.setTextSize(Float.parseFloat(StoryData.getInstance(StoryActivity.this).lookUpWord("font_size")));
        mMusicSwitch.setTextSize(Float.parseFloat(StoryData.getInstance(StoryActivity.this).lookUpWord("font_size")));
        mSoundSwitch.setTextSize(Float.parseFloat(StoryData.getInstance(StoryActivity.this).lookUpWord("font_size")));
        mFastModeButton.setTextSize(Float.parseFloat(StoryData.getInstance(StoryActivity.this).lookUpWord("font_size")));
        mRewindButton.setTextSize(Float.parseFloat(StoryData.getInstance(StoryActivity.this).lookUpWord("font_size")));
        mRatingsButtonText.setTextSize(Float.parseFloat(StoryData.getInstance(StoryActivity.this).lookUpWord("font_size")));
        mSettingsDialogTitle.setTextSize(Float.parseFloat(StoryData.getInstance(StoryActivity.this).lookUpWord("font_size")));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats onCreate's check, because data may be missing when the activity comes back;
        // nothing else in onResume runs in that case.
        if (!StoryData.getInstance(StoryActivity.this).isDataLoaded()) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();
        } else {
            // Below Jelly Bean the window flag hides the status bar; from Jelly Bean on, the decor
            // view's system UI flag does it. onWindowFocusChanged and each dialog apply the same
            // branch.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                View decorView = getWindow().getDecorView();
                int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
                decorView.setSystemUiVisibility(uiOptions);
            }
            mContinueMusic = false;

            // close any notifications that were opened
            NotificationManagerCompat.from(this).cancelAll();
            // Also empties the phone-side list of tracked notifications, so it matches the tray
            // that was just cleared.
            StoryDataPhone.getInstance(this).getCurrentNotifications().clear();

            // initialize audio receiving
            AudioEngineListener.getInstance(this);

            // Refreshes the list directly, because bus events posted while the activity was
            // stopped never reached update.
            update(null);

            if (StoryData.getInstance(StoryActivity.this).isDataLoaded()) {
                if (StoryData.getInstance(StoryActivity.this).getMusicState())
                {
                    if (mAudioEngine == null) {
                        mAudioEngine = AudioEngine.sharedInstance(this);
                    }
                    // Music resumes only when the stored music setting is on.
                    mAudioEngine.playMusic(this);
                }
            }
            ViewServer.get(this).setFocusedWindow(this);

            // Jumps to the newest row now, then again from a posted runnable. The posted call runs
            // after the list has handled its pending layout of the refreshed rows.
            if (mListView != null && mListView.getAdapter().getCount() > 0) {
                mListView.clearFocus();
                mListView.setSelection(mListView.getAdapter().getCount() - 1);
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mListView.setSelection(mListView.getAdapter().getCount() - 1);
                    }
                });
            }

            // getInstallerPackageName gives null or an empty name when no installer is recorded.
            // TextUtils.isEmpty covers both, and that case is logged as a custom event.
            String installer = getPackageManager().getInstallerPackageName(getPackageName());
            boolean pirated = (TextUtils.isEmpty(installer));
            if (pirated) {
                LOGGER.logCustomEvent("pirate");
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Fullscreen is applied again on every focus change, using the same version branch as
        // onResume.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses only music that is actually playing. It does not pause across a configuration
        // change, where the activity is recreated at once, or after displayMap asked for the music
        // to continue.
        if (mAudioEngine != null && mAudioEngine.mMediaPlayer != null && mAudioEngine.mMediaPlayer.isPlaying()) {
            if (!isChangingConfigurations()) {
                if (!mContinueMusic) {
                    mAudioEngine.pauseMusic(getApplicationContext(), false);
                }
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // update receives Otto events only between this call and the unregister in onStop; events
        // posted while the activity is stopped are missed, which is why onResume refreshes by
        // hand.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Pulls the filtered sequence into the adapter and keeps mVisibleRows in step with it. It is
     * called with a bus event or with null, and the event itself is never read.
     */
    @Subscribe
    public void update(Action.StoryDataUpdated event) {
        Timber.d("StoryDataUpdated event, updating list adapter");

        if( adapter != null) { // just to be safe
            // originalSize is the row count before the swap. A value of 0 means the list was
            // empty, so every row present now is treated as already visible.
            int originalSize = adapter.notificationList.size();
            adapter.notificationList = getCurrentSequence();
            if( originalSize == 0 ) {
                mVisibleRows = new ArrayList<Boolean>(); // reset
                for( int i = 0; i < adapter.notificationList.size(); i++ ) {
                    mVisibleRows.add(true);
                }
            } else if (adapter.notificationList.size() < mVisibleRows.size()) {
                if (adapter.notificationList.size() == 0) {
                    mVisibleRows = new ArrayList<Boolean>();
                } else {
                    mVisibleRows = new ArrayList<Boolean>(mVisibleRows.subList(0, adapter.notificationList.size()));
                }
            }
            // Stacking from the bottom is switched off when the list shows nothing yet or when the
            // visible span already covers every row.
            if( mListView.getCount() <= 0 || (mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition()) >= adapter.getCount() ) {
                mListView.setStackFromBottom(false);
            }
            adapter.notifyDataSetChanged();

            // While the list was empty, update runs again 500 ms later. If the sequence is still
            // empty at that point, originalSize is 0 again and another retry is posted, so this
            // polls until the first row appears.
            if (originalSize == 0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        update(new Action.StoryDataUpdated());
                    }
                }, 500);
            }

            if (mAudioEngine == null) {
                mAudioEngine = AudioEngine.sharedInstance(this);
            }
        }
    }

    /**
     * Positions beyond the flag list count as not visible. With flags [true, false], position 0 is
     * visible, while positions 1 and 5 are not.
     */
    public boolean isPositionVisible(int position) {
        return ((position < mVisibleRows.size()) && mVisibleRows.get(position));
    }

    /**
     * Pads the list with false up to position before marking it. With two flags,
     * setPositionVisible(4) appends false at 2, 3 and 4, then sets 4 to true.
     */
    public void setPositionVisible(int position) {
        while (position >= mVisibleRows.size()) {
            mVisibleRows.add(false);
        }
        mVisibleRows.set(position, true);
    }

    /**
     * Returns the rows the player should see now and schedules the next refresh. It copies
     * StoryData's sequence, keeps each item whose fire time has passed and stops at the first item
     * still in the future. Items after that one are never inspected, so only a sequence ordered by
     * fire time yields every fired item. It also sets the frame lights, so the content view must
     * already be set.
     */
    public  List<LifeLineNotification> getCurrentSequence() {
        List<LifeLineNotification> validSequence = new ArrayList<LifeLineNotification>();
        List<LifeLineNotification> sequence = null;
        if (StoryData.getInstance(this).getSequence() != null) {
            sequence = new ArrayList<LifeLineNotification>(StoryData.getInstance(this).getSequence());
        } else {
            sequence = new ArrayList<LifeLineNotification>();
        }
        // Worked example: at now = 100000 with fire times 90000, 95000 and 108000, the first two
        // items are kept. The third has a delta of 8000, which is under 15000, so a spinner row is
        // appended and a refresh is posted 8500 ms later.
        long currentTime = System.currentTimeMillis();
        long minDelta = 0;
        for (LifeLineNotification item : sequence) {
            long delta = item.firetime - currentTime;
            if (delta < 0) {
                validSequence.add(item);
            } else {
                if (delta < 15000) { // within 15 seconds we should show a spinner
                    // The spinner is a synthetic item with fire time 0.0 that exists only in the
                    // returned list, not in StoryData.
                    validSequence.add(new LifeLineNotification("SPINNER", 0.0));
                }

                minDelta = delta;
                break;
            }
        }

        // minDelta stays 0 when every item has already fired or the sequence is empty, and then no
        // refresh is posted. Otherwise update runs 500 ms after the next item's fire time.
        if (minDelta != 0) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    update(new Action.StoryDataUpdated());
                }
            }, 500 + minDelta);
        }

        // A last row that offers more than one choice means the player must answer, and the lights
        // turn green. Otherwise they turn red, but only when the tag says they are green, which
        // avoids reloading ten drawables on every refresh. The left top light needs a tag before
        // this runs, because equals is called on it.
        if (validSequence.size() > 0 && validSequence.get(validSequence.size() - 1).choices != null && validSequence.get(validSequence.size() - 1).choices.size() > 1) {
            changeXmasLights(false);
        } else {
            ImageView leftTopLight = (ImageView) findViewById(R.id.left_top_led);
            if (leftTopLight.getTag().equals("green_led")) {
                changeXmasLights(true);
            }
        }
        return validSequence;
    }

    /**
     * Sets all ten frame lights to red when red is true and to green otherwise. Only the left top
     * light's tag records the current colour, as red_led or green_led, and getCurrentSequence
     * reads that tag to skip repeated changes.
     */
    public void changeXmasLights(boolean red) {
        ImageView leftTopLight = (ImageView) findViewById(R.id.left_top_led);
        ImageView leftTopMidLight = (ImageView) findViewById(R.id.left_top_mid_led);
        ImageView leftCenterLight = (ImageView) findViewById(R.id.left_middle_led);
        ImageView leftCenterMidLight = (ImageView) findViewById(R.id.left_lower_mid_led);
        ImageView leftBottomLight = (ImageView) findViewById(R.id.left_bottom_led);

        ImageView rightTopLight = (ImageView) findViewById(R.id.right_top_led);
        ImageView rightTopMidLight = (ImageView) findViewById(R.id.right_top_mid_led);
        ImageView rightCenterLight = (ImageView) findViewById(R.id.right_mid_led);
        ImageView rightCenterMidLight = (ImageView) findViewById(R.id.right_lower_mid_led);
        ImageView rightBottomLight = (ImageView) findViewById(R.id.right_bottom_led);

        if (red) {
            leftTopLight.setTag("red_led");
            leftTopLight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ui_led_red));
            leftCenterLight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ui_led_red));
            leftTopMidLight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ui_led_red));
            leftCenterMidLight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ui_led_red));
            leftBottomLight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ui_led_red));

            rightTopLight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ui_led_red));
            rightTopMidLight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ui_led_red));
            rightCenterLight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ui_led_red));
            rightCenterMidLight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ui_led_red));
            rightBottomLight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ui_led_red));

        } else {
            leftTopLight.setTag("green_led");
            leftBottomLight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ui_led_green));
            leftTopLight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ui_led_green));
            leftCenterLight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ui_led_green));
            leftTopMidLight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ui_led_green));
            leftCenterMidLight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ui_led_green));

            rightTopLight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ui_led_green));
            rightTopMidLight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ui_led_green));
            rightCenterLight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ui_led_green));
            rightCenterMidLight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ui_led_green));
            rightBottomLight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ui_led_green));
        }
    }


    /**
     * Offers each of StoryData's rewind options as a vertical button. The tapped index picks the
     * option, and that option's second value is passed to resetToIndex. showMessage lays out at
     * most five vertical buttons, button0 to button4, so any option past the fifth gets no button.
     * A cancel gives -1 and does nothing. A settings dialog passed in is closed after a choice;
     * showGameOver passes null.
     */
    public void showRewindConfirmation(final Dialog settingsDialog) {
        isStackFromBottom = false;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("text", StoryData.getInstance(this).lookUpWord("dialog_rewind_confirmation"));
        params.put("vertical", true);
        final Pair<String, Integer> rewindOptions[] = StoryData.getInstance(this).rewindOptions();
        int i = 0;
        for(Pair<String, Integer> option : rewindOptions) {
            // i++ numbers the keys button0, button1 and so on, matching the tags that showMessage
            // gives the vertical buttons.
            params.put("button" + i++, StoryData.getInstance(this).lookUpWord(option.first));
        }

        params.put("callback", new Callback() {
            @Override
            public void callback(int result) {
                if (result > -1) {
                    Log.d("Lifeline", "callback: "+result);
                    Pair<String, Integer> pair = rewindOptions[result];
                    StoryData.getInstance(StoryActivity.this.getApplicationContext()).resetToIndex(pair.second);
                    if (settingsDialog != null) {
                        settingsDialog.dismiss();
                    }
                }
            }
        });
        showMessage(params, true);
    }

    /**
     * Two-button confirmation. Only the right button, with tag 1 and labelled dialog_yes by
     * default, rewinds to index; the left button and cancel do nothing.
     */
    public void showRewindConfirmation(final int index) {
        isStackFromBottom = false;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("text", StoryData.getInstance(this).lookUpWord("dialog_rewind_time"));
        params.put("callback", new Callback() {
            @Override
            public void callback(int result) {
                if (result == 1) {
                    StoryData.getInstance(StoryActivity.this.getApplicationContext()).resetToIndex(index);
                }
            }
        });
        showMessage(params, true);
    }

    /**
     * Fast mode is switched on only after confirmation. updateSettingsDialog then refreshes the
     * button, which works here because this dialog is opened only from the settings dialog.
     */
    public void showFastConfirmation() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("text", StoryData.getInstance(this).lookUpWord("dialog_fast_confirmation"));
        params.put("callback", new Callback() {
            @Override
            public void callback(int result) {
                if (result == 1) {
                    StoryData.getInstance(StoryActivity.this.getApplicationContext()).setFastState(true);
                    updateSettingsDialog();
                }
            }
        });
        showMessage(params, true);
    }

    /**
     * Reaching the end unlocks rewind and fast mode in StoryData, and update(null) refreshes the
     * list before the dialog opens.
     */
    public void showGameOver() {
        LOGGER.logCustomEvent("Game Over Dialog Viewed");
        isStackFromBottom = false;
        StoryData.getInstance(getApplicationContext()).setRewindEnabled(true);
        StoryData.getInstance(getApplicationContext()).setFastForwardEnabled(true);
        update(null);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("text", StoryData.getInstance(this).lookUpWord("dialog_game_over"));
        params.put("button0", StoryData.getInstance(this).lookUpWord("dialog_game_over_rate"));
        params.put("button1", StoryData.getInstance(this).lookUpWord("dialog_rewind_story"));
        params.put("callback", new Callback() {
            @Override
            public void callback(int result) {
                    // The left button (0) opens the store page and the right button (1) opens the
                    // rewind choices. The debounce does not block that second dialog, because the
                    // button handler clears the timestamp before calling back.
                    if (result == 1) {
                        showRewindConfirmation(null);
                    } else if (result == 0) {
                        rateApp();
                    }
            }
        });
        showMessage(params, true);
    }

    /**
     * Lets the player choose separate (0) or clustered inbox-style (1) notifications. With
     * startGame set, an outside tap does not close the dialog and the close button gets no
     * handler. The Start waypoint is then triggered after the callback whatever the result,
     * including -1 from a cancel, which leaves the style unchanged.
     */
    public void showNotificationSettings(final boolean startGame) {
        LOGGER.logCustomEvent("Notification Settings Dialog Viewed");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("text", StoryData.getInstance(this).lookUpWord("dialog_notification_settings"));
        params.put("button0", StoryData.getInstance(this).lookUpWord("dialog_notification_separate"));
        params.put("button1", StoryData.getInstance(this).lookUpWord("dialog_notification_clustered"));
        params.put("callback", new Callback() {
            @Override
            public void callback(int result) {
                if (result == 1) {
                    StoryData.getInstance(getApplicationContext()).setInboxStyleNotifications(true);
                    LOGGER.logCustomEvent("User Set Inbox Style Notifications");
                } else if (result == 0) {
                    LOGGER.logCustomEvent("User Set Separate Notifications");
                    StoryData.getInstance(getApplicationContext()).setInboxStyleNotifications(false);
                }
                if (startGame) {
                    StoryData.getInstance(getApplicationContext()).triggerWayPoint("Start");
                }
            }
        });
        showMessage(params, !startGame);
    }

    /**
     * Text-only popup: noButtons hides all seven buttons, so the close button is the only way out.
     */
    public void showCredits() {
        LOGGER.logCustomEvent("Show Credits Dialog Viewed");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("text", StoryData.getInstance(this).lookUpWord("credits_dialog"));
        params.put("noButtons", true);
        showMessage(params, true);
    }

    /**
     * Button order and result codes must stay aligned: 0 is en, 1 de, 2 fr, 3 ja, 4 ru. A cancel
     * gives -1, matches no case, and only refreshes the settings dialog, which exists because this
     * dialog is opened from it.
     */
    public  void showChangeLanguageDialog() {
        LOGGER.logCustomEvent("Change Language Dialog Viewed");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("text", StoryData.getInstance(this).lookUpWord("dialog_change_language_text"));
        params.put("vertical", true);
        params.put("button0", getString(R.string.dialog_change_language_en_button));
        params.put("button1", getString(R.string.dialog_change_language_de_button));
        params.put("button2", getString(R.string.dialog_change_language_fr_button));
        params.put("button3", getString(R.string.dialog_change_language_jp_button));
        params.put("button4", getString(R.string.dialog_change_language_ru_button));

        params.put("callback", new Callback() {
            @Override
            public void callback(int result) {
                switch (result) {
                    case 0:
                        StoryData.getInstance(getApplicationContext()).setLanguage("en");
                        break;
                    case 1:
                        StoryData.getInstance(getApplicationContext()).setLanguage("de");
                        break;
                    case 2:
                        StoryData.getInstance(getApplicationContext()).setLanguage("fr");
                        break;
                    case 3:
                        StoryData.getInstance(getApplicationContext()).setLanguage("ja");
                        break;
                    case 4:
                        StoryData.getInstance(getApplicationContext()).setLanguage("ru");
                        break;
                }
                updateSettingsDialog();
            }
        });
        showMessage(params, true);
    }

    /**
     * Receives the tag of the tapped button, from 0 to 4, or -1 when the dialog is cancelled.
     */
    public interface Callback {
        void callback(int result);
    }

    /**
     * Builds and shows a popup from params. text is the body and callback receives the result.
     * noButtons hides every button, vertical stacks button0 to button4, and otherwise a two-button
     * row uses button0 and button1, with localized no and yes as defaults. cancel controls both
     * outside-tap dismissal and whether the close button works. Calls inside the debounce window
     * are dropped silently, and their callback never runs.
     */
    public void showMessage(HashMap<String, Object> params, boolean cancel) {
        long currentTime = System.currentTimeMillis();
        // Worked example: a dialog shown at time 10000 blocks further calls until 10900. Tapping a
        // button or cancelling resets the timestamp to 0, so the next dialog opens at once.
        if (mLastShowMessageTime <= currentTime - (300 * mLastShowMessageTimeDebounce)) {
            mLastShowMessageTime = currentTime;
            final Dialog alertDialog = new Dialog(this);
            alertDialog.setCanceledOnTouchOutside(cancel);
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.confirmation_popup, null);
            alertDialog.setContentView(dialogView);

            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/LetterGothicStd.otf");
            TextView textView = (TextView) dialogView.findViewById(R.id.popup_label);
            textView.setTypeface(tf, Typeface.BOLD);
            textView.setTextColor(Color.parseColor("#AEDFF3"));
            ImageView closeButton = (ImageView) dialogView.findViewById(R.id.dialog_close_button);
            if (cancel) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
            }

            if (params.get("text") != null) {
                textView.setText((String) params.get("text"));
                textView.setTypeface(tf);
                // Body text uses the unscaled base font size, not the player's saved size.
                textView.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
            }
            final Callback callback = (Callback) params.get("callback");

            // One handler is shared by all buttons, and the result is the Integer tag set on the
            // tapped button. The timestamp is cleared before the callback so that a callback can
            // open a follow-up dialog; the dialog is dismissed afterwards.
            View.OnClickListener buttonClicked = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLastShowMessageTime = 0;
                    mAudioEngine.playSound(R.raw.button_tap, getApplicationContext());
                    if (callback != null) {
                        callback.callback((Integer) v.getTag());
                    }

                    alertDialog.dismiss();
                }
            };

            // The flags are read as Boolean objects, and a missing key counts as false.
            if (params.get("noButtons") != null && (boolean) params.get("noButtons")) {
                dialogView.findViewById(R.id.popup_button_left).setVisibility(View.GONE);
                dialogView.findViewById(R.id.popup_button_right).setVisibility(View.GONE);
                dialogView.findViewById(R.id.popup_button_top).setVisibility(View.GONE);
                dialogView.findViewById(R.id.popup_button_mid).setVisibility(View.GONE);
                dialogView.findViewById(R.id.popup_button_bottom).setVisibility(View.GONE);
                dialogView.findViewById(R.id.popup_button_bottom2).setVisibility(View.GONE);
                dialogView.findViewById(R.id.popup_button_bottom3).setVisibility(View.GONE);
            } else if (params.get("vertical") != null && (boolean) params.get("vertical")) {
                dialogView.findViewById(R.id.popup_button_left).setVisibility(View.GONE);
                dialogView.findViewById(R.id.popup_button_right).setVisibility(View.GONE);

                // Each vertical slot is shown only when its key is present, and absent slots are
                // hidden. A dialog with three options shows top, mid and bottom with tags 0, 1 and
                // 2.
                if (params.get("button0") != null) {
                    ((Button) dialogView.findViewById(R.id.popup_button_top)).setText((String) params.get("button0"));
                    ((Button) dialogView.findViewById(R.id.popup_button_top)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
                    dialogView.findViewById(R.id.popup_button_top).setTag(0);
                    dialogView.findViewById(R.id.popup_button_top).setOnClickListener(buttonClicked);
                    ((Button) dialogView.findViewById(R.id.popup_button_top)).setTypeface(tf);

                } else {
                    dialogView.findViewById(R.id.popup_button_top).setVisibility(View.GONE);
                }

                if (params.get("button1") != null) {
                    ((Button) dialogView.findViewById(R.id.popup_button_mid)).setText((String) params.get("button1"));
                    ((Button) dialogView.findViewById(R.id.popup_button_mid)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
                    dialogView.findViewById(R.id.popup_button_mid).setTag(1);
                    dialogView.findViewById(R.id.popup_button_mid).setOnClickListener(buttonClicked);
                    ((Button) dialogView.findViewById(R.id.popup_button_mid)).setTypeface(tf);
                } else {
                    dialogView.findViewById(R.id.popup_button_mid).setVisibility(View.GONE);
                }

                if (params.get("button2") != null) {
                    ((Button) dialogView.findViewById(R.id.popup_button_bottom)).setText((String) params.get("button2"));
                    ((Button) dialogView.findViewById(R.id.popup_button_bottom)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
                    dialogView.findViewById(R.id.popup_button_bottom).setTag(2);
                    dialogView.findViewById(R.id.popup_button_bottom).setOnClickListener(buttonClicked);
                    ((Button) dialogView.findViewById(R.id.popup_button_bottom)).setTypeface(tf);
                } else {
                    dialogView.findViewById(R.id.popup_button_bottom).setVisibility(View.GONE);
                }

                if (params.get("button3") != null) {
                    ((Button) dialogView.findViewById(R.id.popup_button_bottom2)).setText((String) params.get("button3"));
                    ((Button) dialogView.findViewById(R.id.popup_button_bottom2)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
                    dialogView.findViewById(R.id.popup_button_bottom2).setTag(3);
                    dialogView.findViewById(R.id.popup_button_bottom2).setOnClickListener(buttonClicked);
                    ((Button) dialogView.findViewById(R.id.popup_button_bottom2)).setTypeface(tf);
                } else {
                    dialogView.findViewById(R.id.popup_button_bottom2).setVisibility(View.GONE);
                }
                if (params.get("button4") != null) {
                    ((Button) dialogView.findViewById(R.id.popup_button_bottom3)).setText((String) params.get("button4"));
                    ((Button) dialogView.findViewById(R.id.popup_button_bottom3)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
                    dialogView.findViewById(R.id.popup_button_bottom3).setTag(4);
                    dialogView.findViewById(R.id.popup_button_bottom3).setOnClickListener(buttonClicked);
                    ((Button) dialogView.findViewById(R.id.popup_button_bottom3)).setTypeface(tf);
                } else {
                    dialogView.findViewById(R.id.popup_button_bottom3).setVisibility(View.GONE);
                }
            } else {
                dialogView.findViewById(R.id.popup_button_top).setVisibility(View.GONE);
                dialogView.findViewById(R.id.popup_button_mid).setVisibility(View.GONE);
                dialogView.findViewById(R.id.popup_button_bottom).setVisibility(View.GONE);
                dialogView.findViewById(R.id.popup_button_bottom2).setVisibility(View.GONE);
                dialogView.findViewById(R.id.popup_button_bottom3).setVisibility(View.GONE);

                // The left button is drawn selected with black text; without button0 it shows the
                // localized dialog_no.
                Button leftButton = ((Button) dialogView.findViewById(R.id.popup_button_left));
                leftButton.setSelected(true);
                leftButton.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
                int textColor = Color.rgb(0, 0, 0);
                leftButton.setTextColor(textColor);
                if (params.get("button0") != null) {
                    leftButton.setText((String) params.get("button0"));
                } else {
                    leftButton.setText(StoryData.getInstance(this).lookUpWord("dialog_no"));
                }
                ((Button) dialogView.findViewById(R.id.popup_button_left)).setTypeface(tf);

                dialogView.findViewById(R.id.popup_button_left).setTag(0);
                dialogView.findViewById(R.id.popup_button_left).setOnClickListener(buttonClicked);
                ((Button) dialogView.findViewById(R.id.popup_button_left)).setTypeface(tf);

                // The right button falls back to the localized dialog_yes and always reports 1.
                if (params.get("button1") != null) {
                    ((Button) dialogView.findViewById(R.id.popup_button_right)).setText((String) params.get("button1"));
                    ((Button) dialogView.findViewById(R.id.popup_button_right)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
                } else {
                    ((Button) dialogView.findViewById(R.id.popup_button_right)).setText(StoryData.getInstance(this).lookUpWord("dialog_yes"));
                    ((Button) dialogView.findViewById(R.id.popup_button_right)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
                }
                dialogView.findViewById(R.id.popup_button_right).setTag(1);
                dialogView.findViewById(R.id.popup_button_right).setOnClickListener(buttonClicked);
                ((Button) dialogView.findViewById(R.id.popup_button_right)).setTypeface(tf);
            }

            // A transparent window background lets the popup layout's own shape show through.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                View decorView = alertDialog.getWindow().getDecorView();
                int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
                decorView.setSystemUiVisibility(uiOptions);
            }

            // Cancelling by back or by an outside tap clears the debounce and reports -1. A plain
            // dismiss after a button tap does not call this listener, so the callback runs only
            // once.
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mLastShowMessageTime = 0;
                    if (callback != null) {
                        callback.callback(-1);
                    }
                }
            });

            alertDialog.show();

            // match the activity's system UI flags, then make the dialog focusable again
            alertDialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Backdates the debounce timestamp. The cast applies to (3 - delta) before the multiplication,
     * so the offset is whole seconds. A delta of 1.5 gives (long)1.5 = 1, a timestamp 1000 ms in
     * the past, which already clears the 900 ms window. A delta of 2.5 gives 0, so the next dialog
     * waits the full 900 ms.
     */
    public void setLastShowMessageTime(double delta) {
        long currentTime = System.currentTimeMillis();
        mLastShowMessageTime = currentTime - (long)(mLastShowMessageTimeDebounce-delta) * 1000;
    }

    public void rateApp()
    {
        LOGGER.logCustomEvent("Rate App Button Tapped");
        if ("google".equalsIgnoreCase("GOOGLE")) {
            // The market URI points at this package's store page. If no installed app handles it,
            // the exception is swallowed and the tap does nothing.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {

            }
        } else {
            Uri uri = Uri.parse("amzn://apps/android?p=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {

            }
        }
    }

    /**
     * Opens the schematic screen with a fade. mContinueMusic is set before startActivity so that
     * the onPause that follows keeps the music playing.
     */
    public void displayMap(View v)
    {
        AudioEngine.sharedInstance(this).playSound(R.raw.button_tap, getApplicationContext());
        Intent i = new Intent(this, SchematicActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContinueMusic = true;
        startActivity(i);
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    /**
     * Builds a new settings dialog each time it is opened and points the shared view fields at its
     * views. updateSettingsDialog reads those fields, so it runs only after they are assigned. The
     * seek bar listener is attached after that call, so its starting value matches the saved size.
     */
    public void displaySettings(View v)
    {

        AudioEngine.sharedInstance(this).playSound(R.raw.button_tap, getApplicationContext());
        final Dialog alertDialog = new Dialog(this, R.style.FullHeightDialog);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogView = getLayoutInflater().inflate(R.layout.settings_dialog, null);

        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = alertDialog.getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }

        // These fields are overwritten on each open, so they always refer to the newest settings
        // dialog.
        mNotificationSettingsButton = (Button) dialogView.findViewById(R.id.notification_settings);
        mChangeLanguageButton = (Button) dialogView.findViewById(R.id.change_language_button);
        mCloseButton = (ImageView) dialogView.findViewById(R.id.close_settings_dialog);
        mMusicSwitch = (Button) dialogView.findViewById(R.id.music_switch);
        mSoundSwitch = (Button) dialogView.findViewById(R.id.sound_switch);
        mRatingButton = (Button) dialogView.findViewById(R.id.rate_game_button);
        mRatingsButtonText = (TextView) dialogView.findViewById(R.id.rating_button_text_view);
        mCreditsButton = (Button) dialogView.findViewById(R.id.credits_button);
        mRewindStoryFrame = (FrameLayout) dialogView.findViewById(R.id.rewind_story_frame);
        mRewindButton = (Button) dialogView.findViewById(R.id.rewind_story_button);
        mFastModeFrame = (FrameLayout) dialogView.findViewById(R.id.fast_mode_frame);
        mFastModeButton = (Button) dialogView.findViewById(R.id.fast_mode_button);
        mFastModeImage = (ImageView) dialogView.findViewById(R.id.fast_mode_image);
        mSoundSwitchImage = (ImageView) dialogView.findViewById(R.id.image_view_sound_switch);
        mMusicSwitchImage = (ImageView) dialogView.findViewById(R.id.image_view_music_switch);
        mSettingsDialogTitle = (TextView) dialogView.findViewById(R.id.settings_dialog_title);
        mTextSizeSeekBar = (SeekBar) dialogView.findViewById(R.id.text_size_seek_bar);
        mFontSizeExample = (TextView) dialogView.findViewById(R.id.font_size_text_example);

        updateSettingsDialog();

        int storyTextColor = Color.rgb(0, 0, 0);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/LetterGothicStd.otf");
        mMusicSwitch.setTypeface(tf, Typeface.BOLD);
        mSoundSwitch.setTypeface(tf, Typeface.BOLD);
        mRatingsButtonText.setTypeface(tf, Typeface.BOLD);
        mRewindButton.setTypeface(tf, Typeface.BOLD);
        mFastModeButton.setTypeface(tf, Typeface.BOLD);
        mCreditsButton.setTypeface(tf, Typeface.BOLD);
        mChangeLanguageButton.setTypeface(tf, Typeface.BOLD);
        mNotificationSettingsButton.setTypeface(tf, Typeface.BOLD);
        mSettingsDialogTitle.setTypeface(tf, Typeface.BOLD);
        mFontSizeExample.setTypeface(tf, Typeface.BOLD);

        mMusicSwitch.setTextColor(storyTextColor);
        mSoundSwitch.setTextColor(storyTextColor);
        mRatingsButtonText.setTextColor(storyTextColor);
        mRewindButton.setTextColor(storyTextColor);
        mFastModeButton.setTextColor(storyTextColor);
        mCreditsButton.setTextColor(storyTextColor);
        mChangeLanguageButton.setTextColor(storyTextColor);
        mNotificationSettingsButton.setTextColor(storyTextColor);
        mSettingsDialogTitle.setTextColor(Color.parseColor("#AEDFF3"));
        mFontSizeExample.setTextColor(Color.parseColor("#AEDFF3"));

        mChangeLanguageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioEngine.playSound(R.raw.button_tap, getApplicationContext());
                showChangeLanguageDialog();
            }
        });

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioEngine.playSound(R.raw.button_tap, getApplicationContext());
                alertDialog.dismiss();
            }
        });

        // Toggles real playback and the stored music flag together. pauseMusic is given true here,
        // whereas onPause passes false.
        mMusicSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioEngine.playSound(R.raw.button_tap, getApplicationContext());
                if (!StoryData.getInstance(getApplicationContext()).getMusicState())
                {
                    LOGGER.logCustomEvent("Music Turned On");
                    mAudioEngine.playMusic(getApplicationContext());
                    StoryData.getInstance(getApplicationContext()).setMusicState(true);
                }
                else
                {
                    LOGGER.logCustomEvent("Music Turned Off");
                    mAudioEngine.pauseMusic(getApplicationContext(), true);
                    StoryData.getInstance(getApplicationContext()).setMusicState(false);
                }
                updateSettingsDialog();
            }
        });

        // Sound only flips the stored flag; the tap sound above plays before the change.
        mSoundSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioEngine.playSound(R.raw.button_tap, getApplicationContext());
                if (!StoryData.getInstance(getApplicationContext()).getSoundState())
                {
                    LOGGER.logCustomEvent("Sound Turned On");
                    StoryData.getInstance(getApplicationContext()).setSoundState(true);
                }
                else
                {
                    LOGGER.logCustomEvent("Sound Turned Off");
                    StoryData.getInstance(getApplicationContext()).setSoundState(false);
                }
                updateSettingsDialog();
            }
        });

        mRewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOGGER.logCustomEvent("Rewind Menu Button Tapped");
                mAudioEngine.playSound(R.raw.button_tap, getApplicationContext());
                showRewindConfirmation(alertDialog);
            }
        });

        mRatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioEngine.playSound(R.raw.button_tap, getApplicationContext());
                rateApp();
            }
        });

        // Turning fast mode on goes through showFastConfirmation; turning it off takes effect at
        // once.
        mFastModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioEngine.playSound(R.raw.button_tap, getApplicationContext());
                if (!StoryData.getInstance(getApplicationContext()).getFastState()) {
                    showFastConfirmation();
                } else {
                    StoryData.getInstance(getApplicationContext()).setFastState(false);
                    updateSettingsDialog();
                }
            }
        });

        mNotificationSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioEngine.playSound(R.raw.button_tap, getApplicationContext());
                showNotificationSettings(false);
            }
        });

        mCreditsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioEngine.playSound(R.raw.button_tap, getApplicationContext());
                showCredits();
            }
        });

        // The base size is captured once per dialog, and the bar's five steps add 0, 2, 4, 6 or 8
        // points to it.
        final int originalFontSize = Integer.parseInt(StoryData.getInstance(this).lookUpWord("font_size"));

        // set on change listener for the seek bar
        mTextSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Starts from the progress that updateSettingsDialog set, so a tap without dragging
            // snaps back to the same step.
            int lastValue = mTextSizeSeekBar.getProgress();
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lastValue = progress;

                // Dragging only previews the size: progress 0 to 19 shows the base, 20 to 39 base
                // + 2, 40 to 59 base + 4, 60 to 79 base + 6, and 80 or more base + 8.
                if (progress < 20 ) {
                    mFontSizeExample.setTextSize(originalFontSize);
                } else if (progress < 40) {
                    mFontSizeExample.setTextSize(originalFontSize + 2);
                } else if (progress < 60) {
                    mFontSizeExample.setTextSize(originalFontSize + 4);
                } else if (progress < 80) {
                    mFontSizeExample.setTextSize(originalFontSize + 6);
                } else {
                    mFontSizeExample.setTextSize(originalFontSize + 8);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the bar snaps to its step and the size is saved. Released at 63, it
                // snaps to 75 and saves base + 6. The logged event names use fixed numbers that do
                // not follow the base.
                if (lastValue < 20) {
                    mTextSizeSeekBar.setProgress(0);
                    LOGGER.logCustomEvent("textSizeChange12");
                    StoryData.getInstance(getApplicationContext()).saveFontSize(originalFontSize);
                } else if (lastValue < 40) {
                    mTextSizeSeekBar.setProgress(25);
                    StoryData.getInstance(getApplicationContext()).saveFontSize(originalFontSize + 2);
                    LOGGER.logCustomEvent("textSizeChange14");
                } else if (lastValue < 60) {
                    mTextSizeSeekBar.setProgress(50);
                    StoryData.getInstance(getApplicationContext()).saveFontSize(originalFontSize + 4);
                    LOGGER.logCustomEvent("textSizeChange16");
                } else if (lastValue < 80) {
                    mTextSizeSeekBar.setProgress(75);
                    StoryData.getInstance(getApplicationContext()).saveFontSize(originalFontSize + 6);
                    LOGGER.logCustomEvent("textSizeChange18");
                } else if (lastValue <= 100) {
                    mTextSizeSeekBar.setProgress(100);
                    StoryData.getInstance(getApplicationContext()).saveFontSize(originalFontSize + 8);
                    LOGGER.logCustomEvent("textSizeChange20");
                }

                // Refreshes the dialog's labels and preview, then has the adapter rebind the story
                // rows so they are redrawn.
                updateSettingsDialog();
                adapter.notifyDataSetChanged();
            }
        });

        // The content view is set only after every listener is attached; the two calls after show
        // handle the system UI and focus flags as in showMessage.
        alertDialog.setContentView(dialogView);

        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.settings_dialog_title);
        dialogTitle.setTypeface(tf, Typeface.BOLD);

        alertDialog.show();

        // match the activity's system UI flags, then make the dialog focusable again
        alertDialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Shows the debug button and builds a new debug dialog on each tap. The dialog holds a sorted
     * dump of the player variables, toggles for rewind, fast forward and super fast, and an e-mail
     * export of the visited waypoints.
     */
    public void enableDebugMenu() {
        mDebugButton.setVisibility(View.VISIBLE);
        mDebugButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final Dialog alertDialog = new Dialog(StoryActivity.this);
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                View dialogView = getLayoutInflater().inflate(R.layout.debug_settings_dialog, null);
                mCloseDebugSettingsDialog = (ImageView) dialogView.findViewById(R.id.close_debug_settings_dialog);
                mCloseDebugSettingsDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                // display the current list of all the variables
                mDebugVariables = (TextView) dialogView.findViewById(R.id.debug_variables);

                // A copy of the variables is sorted by key and listed one per line as key : value.
                final HashMap<String, Object> playerVariables = new HashMap<>(StoryData.getInstance(getApplicationContext()).playerData.getVariables());
                List<String> mapKeys = new ArrayList<>(playerVariables.keySet());

                String newString = "";

                Collections.sort(mapKeys);

                for (int i = 0; i < mapKeys.size(); i++) {
                    newString += mapKeys.get(i) + " : " + playerVariables.get(mapKeys.get(i)).toString() + "\n";
                }

                mDebugVariables.setText(newString);

                mRewindDebugButton = (Button) dialogView.findViewById(R.id.rewind_enabled_button);
                mFastForwardDebugButton = (Button) dialogView.findViewById(R.id.fast_mode_enabled_button);
                mSuperFastForwardDebugButton = (Button) dialogView.findViewById(R.id.super_fast_mode);
                mEmailSequenceButton = (Button) dialogView.findViewById(R.id.email_sequence);

                Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/LetterGothicStd.otf");
                mRewindDebugButton.setTypeface(tf, Typeface.BOLD);
                mFastForwardDebugButton.setTypeface(tf, Typeface.BOLD);
                mSuperFastForwardDebugButton.setTypeface(tf, Typeface.BOLD);


                int textColor = Color.rgb(0, 0, 0);
                mRewindDebugButton.setTextColor(textColor);
                mFastForwardDebugButton.setTextColor(textColor);
                mSuperFastForwardDebugButton.setTextColor(textColor);

                // Each button's label and background start from the stored flag, and each click
                // then flips the flag together with both.
                if (StoryData.getInstance(getApplicationContext()).getRewindEnabled()) {
                    mRewindDebugButton.setText(getString(R.string.debug_rewind_on));
                    mRewindDebugButton.setBackgroundResource(R.drawable.choice_btn_chosen_new);
                } else {
                    mRewindDebugButton.setText(getString(R.string.debug_rewind_off));
                    mRewindDebugButton.setBackgroundResource(R.drawable.choice_btnnew);
                }
                if (StoryData.getInstance(getApplicationContext()).getFastForwardEnabled()) {
                    mFastForwardDebugButton.setText(getString(R.string.debug_fast_on));
                    mFastForwardDebugButton.setBackgroundResource(R.drawable.choice_btn_chosen_new);
                } else {
                    mFastForwardDebugButton.setText(getString(R.string.debug_fast_off));
                    mFastForwardDebugButton.setBackgroundResource(R.drawable.choice_btnnew);
                }

                if (StoryData.getInstance(getApplicationContext()).playerData.isSuperFast()) {
                    mSuperFastForwardDebugButton.setText("SUPER\n" + getString(R.string.debug_fast_on));
                    mSuperFastForwardDebugButton.setBackgroundResource(R.drawable.choice_btn_chosen_new);
                } else {
                    mSuperFastForwardDebugButton.setText("SUPER\n" + getString(R.string.debug_fast_off));
                    mSuperFastForwardDebugButton.setBackgroundResource(R.drawable.choice_btnnew);
                }

                alertDialog.setContentView(dialogView);

                alertDialog.show();

                mRewindDebugButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAudioEngine.playSound(R.raw.button_tap, getApplicationContext());
                        if (!StoryData.getInstance(getApplicationContext()).getRewindEnabled()) {
                            StoryData.getInstance(getApplicationContext()).setRewindEnabled(true);
                            mRewindDebugButton.setText(getString(R.string.debug_rewind_on));
                            mRewindDebugButton.setBackgroundResource(R.drawable.choice_btn_chosen_new);
                        } else {
                            mRewindDebugButton.setText(getString(R.string.debug_rewind_off));
                            mRewindDebugButton.setBackgroundResource(R.drawable.choice_btnnew);
                            StoryData.getInstance(getApplicationContext()).setRewindEnabled(false);
                        }
                    }
                });

                mFastForwardDebugButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAudioEngine.playSound(R.raw.button_tap, getApplicationContext());
                        if (!StoryData.getInstance(getApplicationContext()).getFastForwardEnabled()) {
                            mFastForwardDebugButton.setText(getString(R.string.debug_fast_on));
                            mFastForwardDebugButton.setBackgroundResource(R.drawable.choice_btn_chosen_new);
                            StoryData.getInstance(getApplicationContext()).setFastForwardEnabled(true);
                        } else {
                            mFastForwardDebugButton.setText(getString(R.string.debug_fast_off));
                            mFastForwardDebugButton.setBackgroundResource(R.drawable.choice_btnnew);
                            StoryData.getInstance(getApplicationContext()).setFastForwardEnabled(false);
                        }
                    }
                });

                mSuperFastForwardDebugButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAudioEngine.playSound(R.raw.button_tap, getApplicationContext());
                        if (!StoryData.getInstance(getApplicationContext()).isSuperFast()) {
                            mSuperFastForwardDebugButton.setText("SUPER" + getString(R.string.debug_fast_on));
                            mSuperFastForwardDebugButton.setBackgroundResource(R.drawable.choice_btn_chosen_new);
                            StoryData.getInstance(getApplicationContext()).setSuperFast(true);
                        } else {
                            mSuperFastForwardDebugButton.setText("SUPER" + getString(R.string.debug_fast_off));
                            mSuperFastForwardDebugButton.setBackgroundResource(R.drawable.choice_btnnew);
                            StoryData.getInstance(getApplicationContext()).setSuperFast(false);
                        }
                    }
                });

                mEmailSequenceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // pick an e-mail address from the device accounts
                        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                        // The last device account whose name matches the e-mail pattern becomes
                        // the mailto recipient.
                        Account[] accounts = AccountManager.get(getApplicationContext()).getAccounts();
                        String possibleEmail = "";
                        for (Account account : accounts) {
                            if (emailPattern.matcher(account.name).matches()) {
                                possibleEmail = account.name;
                            }
                        }

                        String sequence = "";
                        // The body lists each waypoint of the player's simple sequence, one per
                        // line, in stored order.
                        ArrayList<SimpleSequenceNode> sequenceArrayList = StoryData.getInstance(getApplicationContext()).playerData.getSimpleSequence();

                        for (int i = 0; i < sequenceArrayList.size(); i++) {
                            sequence = sequence + sequenceArrayList.get(i).wayPoint + "\n";
                        }


                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", possibleEmail, null));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Lifeline Xmas - Sequence");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, sequence);
                        // A chooser lets the player pick which mail app handles the mailto intent.
                        startActivity(Intent.createChooser(emailIntent, "Send email..."));
                    }
                });

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points to this instance, so a newer instance that registered
        // itself in its own onCreate keeps its place.
        if (sSharedStoryActivity == this) {
            sSharedStoryActivity = null;
        }
        ViewServer.get(this).removeWindow(this);
    }
}
