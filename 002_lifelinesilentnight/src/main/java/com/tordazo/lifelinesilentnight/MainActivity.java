/*
 * Shows the story on a watch as a scrolling list and reveals each notification only once its fire
 * time has passed. While the next entry is under 15 seconds away, a spinner row stands in for it,
 * and delayed Handler callbacks call update again when entries come due. Otto bus events
 * (DataLoaded, StoryDataUpdated) drive startGame and update between onResume and onPause. A menu
 * offers fast mode and rewind, and every confirmation reuses one popup that showMessage builds
 * from a key/value map. Other code reaches the activity through the static instance that onCreate
 * sets, and both onCreate and onResume send the user to WatchSplash while story data is not
 * loaded.
 */
package com.tordazo.lifelinesilentnight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;
import com.tordazo.lifelineengine.Action;
import com.tordazo.lifelineengine.BusProvider;
import com.tordazo.lifelineengine.LifeLineNotification;
import com.tordazo.lifelineengine.StoryData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Most list and popup views exist only after the WatchViewStub inflates, so any method that
 * touches them must run after onLayoutInflated.
 */
public class MainActivity extends Activity {
    /**
     * Sits behind the menu, and a tap on it closes the menu.
     */
    private SurfaceView mMenuCloseSurfaceButton;

    public static final int SPEECH_REQUEST_CODE = 2;

    /**
     * Set in onCreate only when story data is loaded, and stays null until then; listeners and
     * getInstance callers go through it.
     */
    private static MainActivity sSharedMainActivity;
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView mListView;
    private WearStoryListAdapter mAdapter;
    /**
     * True from a successful onResume, which registered on the bus, until onPause, which uses it
     * to unregister only when registration happened.
     */
    public boolean isActive;
    /**
     * When set, the next update jumps to the last row without animation and clears the flag.
     */
    boolean mForceScroll;
    /**
     * One flag per adapter position. update sets every flag to true on the first fill and
     * truncates the list when the sequence gets shorter. setPositionVisible grows it with false
     * entries.
     */
    ArrayList<Boolean> mVisibleRows = new ArrayList<>();
    private int mCurrentScrollPosition = 0;
    private String mHandheldNodeID;

    private static final int REQUEST_RESOLVE_ERROR = 1001;

    private static final String DIALOG_ERROR = "dialog_error";
    private boolean mResolvingError = false;

    public static final String VARIABLES = "variables-";
    private String LIFELINE_STORY_OWNER = "lifeline_story_owner";
    private String TAG = "Lifeline";

    private FrameLayout mMenu;
    private ScrollView mConfirmPopup;

    private ImageButton mMenuRewindButton;
    private ImageButton mMenuFastModeButton;

    private TextView mConnectionError;

    /**
     * Created lazily by messageRecieved. update does not read it, because it rebuilds from
     * StoryData.
     */
    List<LifeLineNotification> mSequence;

    /**
     * Decodes a JSON array of notifications on the calling thread, then does the list work and the
     * refresh on the UI thread.
     */
    public void messageRecieved(String notificationJson) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // LifeLineNotification objects rather than maps.
        Type listType = new TypeToken<ArrayList<LifeLineNotification>>(){}.getType();
        final List<LifeLineNotification> notifications = gson.fromJson(notificationJson, listType);


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSequence == null) {
                    mSequence = new ArrayList<>();
                }
                // Appends the batch only when the local list already has entries and does not
                // contain the batch's last element, judged by LifeLineNotification.equals. A batch
                // whose final item is present counts as already applied.
                if (!mSequence.isEmpty() && !mSequence.contains(notifications.get(notifications.size() - 1))) {
                    mSequence.addAll(notifications);
                }
                // Refreshes the view from StoryData through getCurrentSequence.
                update(null);
            }
        });
    }

    /**
     * Returns the last instance whose onCreate found the data loaded, or null if none has.
     */
    public static MainActivity getInstance() {
        return sSharedMainActivity;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without loaded data the activity hands off to the splash and finishes, so none of the
        // layout or the static instance is set up in that case.
        if (!StoryData.getInstance(this).isDataLoaded()) {
            Intent intent = new Intent(this, WatchSplash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // The returned instance is discarded; the call only makes sure the wear-side singleton
            // is obtained before the layout is built.
            StoryDataWear.getInstance(getApplicationContext());
            sSharedMainActivity = this;


            setContentView(R.layout.activity_main);

            // Keeps the display awake while this window is showing.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
            // The stub inflates its layout later, so every view lookup happens in this listener.
            // Until it runs, mAdapter is null and update does nothing.
            stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
                @Override
                public void onLayoutInflated(WatchViewStub stub) {
                    StoryDataWear.getInstance(MainActivity.this);

                    mListView = (RecyclerView) stub.findViewById(R.id.wearable_list);
                    mLinearLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);

                    mListView.setLayoutManager(mLinearLayoutManager);
                    // The adapter starts empty so that the first update takes the currentLength ==
                    // 0 path: full visibility and a jump to the end.
                    mAdapter = new WearStoryListAdapter(getApplicationContext(), new ArrayList<LifeLineNotification>());
                    mListView.setAdapter(mAdapter);

                    mMenu = (FrameLayout) stub.findViewById(R.id.menu);
                    mMenuCloseSurfaceButton = (SurfaceView) stub.findViewById(R.id.menu_close_surface);

                    mMenuRewindButton = (ImageButton) stub.findViewById(R.id.menu_rewind_button);
                    mMenuFastModeButton = (ImageButton) stub.findViewById(R.id.menu_fast_button);

                    mMenuCloseSurfaceButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MainActivity.getInstance().hideMenu();
                        }
                    });

                    mMenuFastModeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MainActivity.getInstance().buttonClicked(mMenuFastModeButton);
                        }
                    });

                    mMenuRewindButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MainActivity.getInstance().buttonClicked(mMenuRewindButton);
                        }
                    });

                    // The popup stays hidden until showMessage fills it in.
                    mConfirmPopup = (ScrollView) stub.findViewById(R.id.confirm_popup);
                    mConfirmPopup.setVisibility(View.GONE);

                    mConnectionError = (TextView)stub.findViewById(R.id.connectivity_error_message);

                    // Setting a listener makes the error label clickable, so taps on it are
                    // consumed instead of reaching views beneath.
                    mConnectionError.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });


                    // Fades the menu out and ends at GONE, so the screen starts without the menu.
                    hideMenu();

                    if (StoryData.getInstance(MainActivity.this).getSequence().size() == 0) {
                        // First time launch
                        StoryData.runWithExecutor(new Runnable() {
                            public void run() {
                            }
                        });
                    }

                    // First fill with the entries that are already due.
                    update(null);

                    // Sends the "watchLaunch" message through StoryData once the UI is ready.
                    StoryData.getInstance(MainActivity.this).sendNotificationToWear("watchLaunch");
                }
            });
        }
    }

    /**
     * Bus handler for DataLoaded. It starts the story at the "Start" waypoint when the player's
     * sequence is empty. synchronized on the activity, so overlapping deliveries run one after the
     * other.
     */
    @Subscribe
    synchronized public void startGame(Action.DataLoaded event) {
        if (StoryData.getInstance(this).isDataLoaded()) {
            if (StoryData.getInstance(this).playerData.getSequence().size() == 0) {
                Log.d("JRS", "SEQUENCE IS 0 AFTER DATA LOADED");
                StoryDataWear.getInstance(MainActivity.this).triggerWayPoint("Start");
            }
        }
    }

    /**
     * Rebuilds the list from getCurrentSequence and decides whether to follow the end. It scrolls
     * only when the length changed or the last row was a spinner, and the user is within the last
     * two rows. Example: with 10 rows and last visible position 8, 8 >= 10 - 2, so it scrolls; at
     * position 5 it leaves the user reading older messages.
     */
    @Subscribe
    public void update(Action.StoryDataUpdated event) {
        if (mAdapter != null) {
            int currentLength = mAdapter.mNotifications.size();
            boolean smoothScroll = true;
            boolean shouldScroll = false;
            List<LifeLineNotification> newSequence = getCurrentSequence();

            boolean lastItemIsSpinner = false;

            if (mAdapter.mNotifications.size() > 0) {
                // A trailing spinner can be replaced by a real message without any change in
                // length, so this case still counts as new content.
                int itemViewType = mAdapter.getItemViewType(mAdapter.mNotifications.size() - 1);
                if (itemViewType == mAdapter.SPINNER_TYPE) {
                    lastItemIsSpinner = true;
                }
            }

            if ((currentLength != newSequence.size()) || lastItemIsSpinner) {
                // getItemCount is read before the adapter list is replaced, so the test measures
                // the list the user was looking at.
                if (mLinearLayoutManager.findLastVisibleItemPosition() >= mAdapter.getItemCount() - 2) {
                    shouldScroll = true;
                }
            }

            mAdapter.mNotifications = newSequence;

            // First fill: jump without animation and mark every current row visible.
            if (currentLength == 0) {
                shouldScroll = true;
                smoothScroll = false;
                mVisibleRows = new ArrayList<>();
                for (int i = 0; i < mAdapter.mNotifications.size(); i++) {
                    mVisibleRows.add(true);
                }
            } else {
                // check for backwards
                if (mAdapter.mNotifications.size() < mVisibleRows.size()) {
                    if (mAdapter.mNotifications.size() == 0) {
                        mVisibleRows = new ArrayList<>();
                    } else {
                        // The subList view is copied into its own ArrayList, so later adds do not
                        // go through a view of the old list.
                        mVisibleRows = new ArrayList<>(mVisibleRows.subList(0, mAdapter.mNotifications.size()));
                    }
                }
            }

            mAdapter.notifyDataSetChanged();

            // After a first fill, one more pass runs 500 ms later. That pass sees a non-zero
            // length and takes the normal path. Handler() binds to the calling thread's looper.
            if (currentLength == 0) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        update(new Action.StoryDataUpdated());
                    }
                }, 500);
            }

            if (mForceScroll) {
                mForceScroll = false;

                // Posting defers the scroll until the RecyclerView has processed
                // notifyDataSetChanged.
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mListView.clearFocus();
                        mListView.scrollToPosition(mAdapter.getItemCount() - 1);
                    }
                });
            } else if (shouldScroll) {
                // smoothScroll is reassigned above, so the anonymous Runnable can capture only
                // this final copy.
                final boolean tmpSmoothScroll = smoothScroll;
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tmpSmoothScroll) {
                            mListView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
                        } else {
                            mListView.scrollToPosition(mAdapter.getItemCount() - 1);
                        }
                    }
                });
            }
        }
    }

    /**
     * Positions past the end of the flag list count as not visible. Example: with 3 flags,
     * position 5 gives false.
     */
    public boolean isPositionVisible(int position) {
        return (position < mVisibleRows.size()) && (mVisibleRows.get(position));
    }

    /**
     * Pads with false up to the position and then sets it. Example: flags [true, true] and
     * position 4 become [true, true, false, false, true].
     */
    public void setPositionVisible(int position) {
        while (position >= mVisibleRows.size()) {
            mVisibleRows.add(false);
        }

        mVisibleRows.set(position, true);
    }

    /**
     * Keeps entries in order until the first one whose firetime is still ahead, so entries after
     * it are not examined and the stored sequence is expected in firetime order. Example: at now =
     * 100000 with firetimes 90000, 99000 and 108000, the first two are kept, the delta of 8000 is
     * under 15000 so a spinner is added, and an update is scheduled 8500 ms later.
     */
    public List<LifeLineNotification> getCurrentSequence() {
        List<LifeLineNotification> validSequence = new ArrayList<>();
        // Iterates over a copy, not over StoryData's own list.
        List<LifeLineNotification> sequence = new ArrayList<>(StoryData.getInstance(MainActivity.this).getSequence());

        long currentTime = System.currentTimeMillis();
        // Stays 0 when every entry is already past, and then no timer is scheduled.
        long minDelta = 0;
        for (LifeLineNotification curr : sequence) {
            long delta = curr.firetime - currentTime;
            if (delta < 0) {
                validSequence.add(curr);
            } else {
                if (delta < 15000) {
                    validSequence.add(new LifeLineNotification("SPINNER", 0));
                }
                minDelta = delta;
                break;
            }
        }

        if (minDelta != 0) {
            // Fires 500 ms after the next entry comes due so that it is revealed. Each call that
            // finds a future entry posts its own callback, and none are cancelled.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    update(new Action.StoryDataUpdated());
                }
            }, 500 + minDelta);
        }

        return validSequence;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Same redirect as onCreate when the data is not loaded.
        if (!StoryData.getInstance(this).isDataLoaded()) {
            Intent intent = new Intent(this, WatchSplash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // Registers for bus events to startGame and update; onPause balances this through
            // isActive.
            BusProvider.getInstance().register(this);

            StoryDataWear.getInstance(MainActivity.this);

            if (StoryData.getInstance(this).isDataLoaded()) {
                // Starts the story at the "Start" waypoint when the player's sequence is empty, as
                // startGame does.
                if (StoryData.getInstance(this).playerData.getSequence().size() == 0) {
                    Log.d("JRS", "SEQUENCE IS 0 AFTER DATA LOADED");
                    StoryDataWear.getInstance(MainActivity.this).triggerWayPoint("Start");
                }
            }

            isActive = true;

            // Clears the notification posted with id 0 while the story is on screen.
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancel(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isActive is set only where onResume registered.
        if (isActive) {
            BusProvider.getInstance().unregister(this);
        }

        // Cleared even when not registered, so the next onPause does not unregister twice.
        isActive = false;
    }

    /**
     * Also runs after every popup button tap that has a callback, so labels follow the state a
     * callback just changed. The label views are looked up on the activity because they live
     * inside the inflated stub.
     */
    public void updateHUD() {
        // The label names the action the button will perform. While fast mode is on, it offers to
        // turn it off.
        if (StoryData.getInstance(this).getFastState()) {
            mMenuFastModeButton.setImageResource(R.drawable.icon_slow);
            ((TextView)findViewById(R.id.menu_fast_text)).setText(StoryData.getInstance(getApplicationContext()).lookUpWord("hud_turn_fast_mode_off"));
        } else {
            mMenuFastModeButton.setImageResource(R.drawable.icon_fast);
            ((TextView)findViewById(R.id.menu_fast_text)).setText(StoryData.getInstance(getApplicationContext()).lookUpWord("hud_turn_fast_mode_on"));
        }

        ((TextView)findViewById(R.id.menu_rewind_text)).setText(StoryData.getInstance(getApplicationContext()).lookUpWord("hud_rewind_story"));
    }

    public void showMenu() {
        // The menu opens only while rewind is enabled in StoryData.
        if (getInstance().getRewindEnabled()) {
            updateHUD();
            showView(mMenu);
        }
    }
    public void hideMenu() {
        hideView(mMenu);
    }

    public void showPopup() {
        showView(mConfirmPopup);
    }
    public void hidePopup() {
        hideView(mConfirmPopup);
    }

    /**
     * Starts fully transparent and fades in through the view's property animator.
     */
    public void showView(View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0);
        view.animate().alpha(1);
    }

    /**
     * Resets alpha to 1 first, so a view left partway by showView fades out from full opacity. The
     * view becomes GONE only when the 500 ms animation ends.
     */
    public void hideView(View view) {
        view.setAlpha(1f);
        Animation fadeout = new AlphaAnimation(1.0f, 0.0f);
        fadeout.setDuration(500);

        fadeout.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
        });

        view.startAnimation(fadeout);

    }

    /**
     * With fast mode already on, the fast button just closes the menu and asks nothing. Rewind
     * always asks for confirmation.
     */
    public void buttonClicked(ImageButton sender) {
        if (sender == mMenuFastModeButton) {
            if (StoryData.getInstance(this).getFastState()) {
                hideMenu();
            } else {
                showFastConfirmation();
            }
        } else if (sender == mMenuRewindButton) {
            showRewindConfirmation();
        }
    }

    /**
     * Builds one stacked button per rewind option, keyed "button0", "button1" and so on.
     * showMessage lays out keys up to "button4". The tapped button's tag is the option index.
     * Example: a tap on button2 calls resetToIndex with rewindOptions[2].second.
     */
    public void showRewindConfirmation() {
        HashMap<String, Object> params = new HashMap<>();

        params.put("text", StoryData.getInstance(this).lookUpWord("dialog_rewind_confirmation"));
        params.put("vertical", true);

        final Pair[] rewindOptions = StoryData.getInstance(this).rewindOptions();

        int i = 0;
        for (Pair<String, Integer> option : rewindOptions) {
            params.put("button" + i, StoryData.getInstance(this).lookUpWord(option.first));
            i++;
        }

        params.put("callback", new Callback() {
            @Override
            public void callback(int result) {
                if (result > -1) {
                    Log.d("Lifeline", "callback: " + result);
                    Pair<String, Integer> pair = rewindOptions[result];
                    StoryData.getInstance(getApplicationContext()).resetToIndex(pair.second);
                }
            }
        });

        showMessage(params);
    }

    /**
     * Uses the two-button layout. Result 1 is the right button, whose default text is
     * "dialog_yes", and it rewinds StoryDataWear to the given index.
     */
    public void showRewindConfirmation(final int index) {
        HashMap<String, Object> params = new HashMap<>();

        params.put("text", StoryData.getInstance(getApplicationContext()).lookUpWord("dialog_rewind_time"));

        params.put("callback", new Callback() {
            @Override
            public void callback(int result) {
                if (result == 1) {
                    StoryDataWear.getInstance(getApplicationContext()).resetToIndex(index);
                }
            }
        });

        showMessage(params);
    }

    /**
     * Result 1 is the right, "yes" button. It turns fast mode on and closes the menu; showMessage
     * then calls updateHUD, so the label switches to "turn off".
     */
    public void showFastConfirmation() {
        HashMap<String, Object> params = new HashMap<>();

        params.put("text", StoryData.getInstance(getApplicationContext()).lookUpWord("dialog_fast_confirmation"));

        params.put("callback", new Callback() {
            @Override
            public void callback(int result) {
                if (result == 1) {
                    StoryData.getInstance(getApplicationContext()).setFastState(true);
                    hideMenu();
                }
            }
        });

        showMessage(params);
    }

    /**
     * Enables fast-forward and rewind before showing, so the rewind menu becomes available after
     * the story ends.
     */
    public void showGameOver() {
        StoryData.getInstance(getApplicationContext()).setFastForwardEnabled(true);
        StoryData.getInstance(getApplicationContext()).setRewindEnabled(true);

        HashMap<String, Object> params = new HashMap<>();

        params.put("text", StoryData.getInstance(getApplicationContext()).lookUpWord("dialog_game_over"));
        params.put("vertical", true);

        params.put("button0", StoryData.getInstance(getApplicationContext()).lookUpWord("dialog_rewind_story"));
        // Keeps the popup open after the tap, since the same popup view is about to show the
        // rewind options.
        params.put("skipHide", true);

        params.put("callback", new Callback() {
            @Override
            public void callback(int result) {
                // The rewind list reopens in the shared popup one second after the tap.
                if (result == 0) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showRewindConfirmation();
                        }
                    }, 1000);
                }
            }
        });

        showMessage(params);
    }

    /**
     * Gives button0 and button1 without "vertical", so left is yes (0) and right is no (1). Yes
     * stores the name against the alertBody of the last sequence entry. No restarts speech
     * recognition, whose result comes back through onActivityResult and reopens this dialog with
     * the new text.
     */
    public void showNameConfirmation(final String name) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("text", name + "\n" + StoryData.getInstance(getApplicationContext()).lookUpWord("dialog_name_confirmation"));
        params.put("button0", StoryData.getInstance(getApplicationContext()).lookUpWord("dialog_yes"));
        params.put("button1", StoryData.getInstance(getApplicationContext()).lookUpWord("dialog_no"));

        params.put("callback", new Callback() {
            @Override
            public void callback(int result) {
                if (result == 0) {
                    int sizeOfSequence = StoryData.getInstance(getApplicationContext()).getSequence().size();
                    StoryData.getInstance(getApplicationContext()).setTextInput(name, StoryData.getInstance(getApplicationContext()).getSequence().get(sizeOfSequence - 1).alertBody);
                } else {
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

                    startActivityForResult(intent, SPEECH_REQUEST_CODE);

                }
            }
        });

        showMessage(params);
    }

    /**
     * Reads the keys "text", "callback", "skipHide", "noButtons", "vertical" and "button0" to
     * "button4". The single popup view is reused, so each call rewrites its text, visibility and
     * listeners. A tapped button passes its tag to the callback, refreshes the HUD and hides the
     * popup unless skipHide is set.
     */
    public void showMessage(final HashMap<String, Object> params) {
        final ScrollView dialogView = mConfirmPopup;
        // A new message starts at the top even if the previous one was scrolled.
        mConfirmPopup.scrollTo(0, 0);

        final Callback callback = (Callback)params.get("callback");

        final boolean skipHide;

        // The null check comes first because unboxing a missing Boolean would throw.
        if ((params.get("skipHide") != null) && ((Boolean)params.get("skipHide"))) {
            skipHide = true;
        } else {
            skipHide = false;
        }

        View.OnClickListener buttonClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.callback((int)v.getTag());
                    updateHUD();
                }

                if (!skipHide) {
                    hidePopup();
                }
            }
        };

        if (params.get("text") != null) {
            ((TextView)dialogView.findViewById(R.id.popup_label)).setText((String)params.get("text"));
        }

        // The close surface hides the popup without calling the callback, so closing this way runs
        // neither branch of any callback.
        SurfaceView closeSurfaceButton = (SurfaceView)dialogView.findViewById(R.id.popup_surface_close_button);
        closeSurfaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePopup();
            }
        });

        // Hides the left/right pair and the top, mid and bottom buttons.
        if (params.get("noButtons") != null && ((Boolean)params.get("noButtons") == true)) {
            dialogView.findViewById(R.id.popup_button_left).setVisibility(View.GONE);
            dialogView.findViewById(R.id.popup_button_right).setVisibility(View.GONE);
            dialogView.findViewById(R.id.popup_button_top).setVisibility(View.GONE);
            dialogView.findViewById(R.id.popup_button_mid).setVisibility(View.GONE);
            dialogView.findViewById(R.id.popup_button_bottom).setVisibility(View.GONE);
        } else if (params.get("vertical") != null && ((Boolean)params.get("vertical") == true)) {
            dialogView.findViewById(R.id.popup_button_left).setVisibility(View.GONE);
            dialogView.findViewById(R.id.popup_button_right).setVisibility(View.GONE);

            if (params.get("button0") != null) {
                dialogView.findViewById(R.id.popup_button_top).setVisibility(View.VISIBLE);

                ((Button)dialogView.findViewById(R.id.popup_button_top)).setText((String)params.get("button0"));
                dialogView.findViewById(R.id.popup_button_top).setTag(0);
                dialogView.findViewById(R.id.popup_button_top).setOnClickListener(buttonClicked);
            } else {
                dialogView.findViewById(R.id.popup_button_top).setVisibility(View.GONE);
            }

            if (params.get("button1") != null) {
                dialogView.findViewById(R.id.popup_button_mid).setVisibility(View.VISIBLE);

                ((Button)dialogView.findViewById(R.id.popup_button_mid)).setText((String)params.get("button1"));
                dialogView.findViewById(R.id.popup_button_mid).setTag(1);
                dialogView.findViewById(R.id.popup_button_mid).setOnClickListener(buttonClicked);
            } else {
                dialogView.findViewById(R.id.popup_button_mid).setVisibility(View.GONE);
            }

            if (params.get("button2") != null) {
                dialogView.findViewById(R.id.popup_button_bottom).setVisibility(View.VISIBLE);

                ((Button)dialogView.findViewById(R.id.popup_button_bottom)).setText((String)params.get("button2"));
                dialogView.findViewById(R.id.popup_button_bottom).setTag(2);
                dialogView.findViewById(R.id.popup_button_bottom).setOnClickListener(buttonClicked);
            } else {
                dialogView.findViewById(R.id.popup_button_bottom).setVisibility(View.GONE);
            }

            if (params.get("button3") != null) {
                dialogView.findViewById(R.id.popup_button_bottom1).setVisibility(View.VISIBLE);

                ((Button)dialogView.findViewById(R.id.popup_button_bottom1)).setText((String)params.get("button3"));
                dialogView.findViewById(R.id.popup_button_bottom1).setTag(3);
                dialogView.findViewById(R.id.popup_button_bottom1).setOnClickListener(buttonClicked);
            } else {
                dialogView.findViewById(R.id.popup_button_bottom1).setVisibility(View.GONE);
            }

            if (params.get("button4") != null) {
                dialogView.findViewById(R.id.popup_button_bottom2).setVisibility(View.VISIBLE);

                ((Button)dialogView.findViewById(R.id.popup_button_bottom2)).setText((String)params.get("button4"));
                dialogView.findViewById(R.id.popup_button_bottom2).setTag(4);
                dialogView.findViewById(R.id.popup_button_bottom2).setOnClickListener(buttonClicked);
            } else {
                dialogView.findViewById(R.id.popup_button_bottom2).setVisibility(View.GONE);
            }

        } else {
            dialogView.findViewById(R.id.popup_button_top).setVisibility(View.GONE);
            dialogView.findViewById(R.id.popup_button_mid).setVisibility(View.GONE);
            dialogView.findViewById(R.id.popup_button_bottom).setVisibility(View.GONE);
            dialogView.findViewById(R.id.popup_button_bottom1).setVisibility(View.GONE);
            dialogView.findViewById(R.id.popup_button_bottom2).setVisibility(View.GONE);

            dialogView.findViewById(R.id.popup_button_left).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.popup_button_right).setVisibility(View.VISIBLE);

            Button leftButton = (Button)dialogView.findViewById(R.id.popup_button_left);

            leftButton.setSelected(true);

            if (params.get("button0") != null) {
                leftButton.setText((String) params.get("button0"));
            } else {
                leftButton.setText(StoryData.getInstance(getApplicationContext()).lookUpWord("dialog_no"));
            }

            dialogView.findViewById(R.id.popup_button_left).setTag(0);
            dialogView.findViewById(R.id.popup_button_left).setOnClickListener(buttonClicked);

            if (params.get("button1") != null) {
                ((Button)dialogView.findViewById(R.id.popup_button_right)).setText((String)params.get("button1"));
            } else {
                ((Button)dialogView.findViewById(R.id.popup_button_right)).setText(StoryData.getInstance(getApplicationContext()).lookUpWord("dialog_yes"));
            }

            dialogView.findViewById(R.id.popup_button_right).setTag(1);
            dialogView.findViewById(R.id.popup_button_right).setOnClickListener(buttonClicked);
        }

        showPopup();
    }

    /**
     * Receives the tag of the tapped popup button.
     */
    public interface Callback {
        void callback(int result);
    }

    /**
     * Reads the flag from StoryData on each call.
     */
    public boolean getRewindEnabled() {
        return StoryData.getInstance(this).getRewindEnabled();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only the first recognition result is used. It reopens the name confirmation, so the user
        // can accept it or speak again.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            String spokenText = results.get(0);

            showNameConfirmation(spokenText);
        }

        // Speech results (SPEECH_REQUEST_CODE) fall through to the default case. Code 0 closes the
        // activity when cancelled.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
