/*
 * Binds a list of story notifications to rows of a ListView, picking one of several row layouts
 * per item and filling it from StoryData lookups, fonts and settings. getItemViewType classifies
 * each notification from its alertBody, type and decision, and getView inflates or reuses the
 * matching layout through a holder kept in the view tag. Pending choices become two buttons that
 * fade out and then trigger the chosen waypoint on the StoryData executor. Made choices can open a
 * rewind confirmation, the game-over row ends the game, and input rows open year or text dialogs
 * that pass the entry to StoryDataPhone. Unless super-fast mode is on, each row fades in with a
 * sound the first time StoryActivity reports its position as not yet visible.
 */
package com.telvator.lifelinesilentnight;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvator.bfglib.bfgPlacements;
import com.tordazo.lifelineengine.Action;
import com.tordazo.lifelineengine.LifeLineNotification;
import com.tordazo.lifelineengine.Logger;
import com.tordazo.lifelineengine.MGMushParser;
import com.tordazo.lifelineengine.StoryData;

import java.util.List;

import timber.log.Timber;

/**
 * Works against the shared StoryData and StoryActivity singletons, so both must be ready before
 * the list asks for any row.
 */
public class StoryListAdapter extends BaseAdapter {
    /**
     * Row type codes returned by getItemViewType; ListView uses them to hand getView only a
     * convertView built for the same type, which is what makes the holder casts in getView hold.
     */
    public static final int TYPE_SPINNER = 0;
    public static final int TYPE_BUTTONS = 1;
    public static final int TYPE_SYSTEM_MESSAGE = 2;
    public static final int TYPE_TEXT_INPUT = 3;
    public static final int TYPE_CHOICE_MADE = 4;
    public static final int TYPE_SEAL = 5;

    private LayoutInflater mInflater;
    private AudioEngine mAudioEngine;

    /**
     * Typeface loaded once from the app's assets in the constructor and applied to every row and
     * dialog text.
     */
    Typeface tf;

    /**
     * Read only once, in the constructor, so a change to the super-fast setting takes effect only
     * for a newly built adapter.
     */
    boolean superFast;

    int mBlackTextColor;
    int mPastChoiceTextColor;
    /**
     * Length in milliseconds of the fade on pending choice buttons: 200 in super-fast mode, 800
     * otherwise.
     */
    int mDuration;

    /**
     * Keeps the caller's list by reference, not as a copy, so the caller changes rows by changing
     * that list and then notifying the adapter.
     */
    public StoryListAdapter(Context context, List<LifeLineNotification> notificationList) {
        this.context = context;
        this.notificationList = notificationList;
        mInflater = LayoutInflater.from(context);
        mAudioEngine = AudioEngine.sharedInstance(context);
        tf = Typeface.createFromAsset(context.getAssets(), "fonts/LetterGothicStd.otf");
        superFast = StoryData.getInstance(context).isSuperFast();

        mBlackTextColor = Color.rgb(0, 0, 0);
        mPastChoiceTextColor = Color.rgb(239, 234, 177);

        // With super-fast on, the choice fade shortens from 800 ms to 200 ms, and getView also
        // skips the row fade-in and its sound.
        if (superFast) {
            mDuration = 200;
        } else {
            mDuration = 800;
        }
    }

    /**
     * Returning false for every position keeps ListView from treating rows as selectable or
     * clickable items; input only comes through the buttons inside each row.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    Context context;
    List<LifeLineNotification> notificationList;

    /**
     * Receives the level-start event logged when the game-over row is tapped.
     */
    Logger LOGGER = new AnswersLogger();

    @Override
    public int getCount() {
        return notificationList.size();
    }

    @Override
    public Object getItem(int position) {
        return notificationList.get(position);
    }

    /**
     * The position serves as the id, so ids are not stable when items are inserted or removed
     * ahead of a row.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds or refreshes the row for a position: classifies it, reuses the holder from
     * convertView when present, binds text, fonts and listeners, picks a sound, then runs the
     * first-show fade-in. Spinner rows return early. Positions past the end or holding null get a
     * blank text row.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Stays -1 for input rows and made-choice rows, the two branches that never set a sound.
        int soundToPlay = -1;
        // Repeats the bounds and null check from getItemViewType so that getView never reads past
        // the list or dereferences a null entry.
        if (position < notificationList.size() && (notificationList.get(position) != null)) {
            final LifeLineNotification notification = notificationList.get(position);
            String category = notification.category;
            // Choices come from StoryData by the notification's category. Both choice branches
            // read indices 0 and 1, so a choice category needs at least two actions.
            final List<Action> actions = StoryData.getInstance(context).getChoices(category);
            final int viewType = getItemViewType(position);
            switch (viewType) {
                case TYPE_SPINNER: {
                    final SpinnerHolder spinnerHolder;
                    // Holder pattern: a freshly inflated row looks up its children once and stores
                    // them in the tag; a recycled row gets them back from the tag without calling
                    // findViewById.
                    if (convertView == null) {
                        spinnerHolder = new SpinnerHolder();
                        convertView = mInflater.inflate(R.layout.spinner, parent, false);
                        spinnerHolder.spinner = (ImageView) convertView.findViewById(R.id.spinner_anim);
                        convertView.setTag(spinnerHolder);
                    } else {
                        spinnerHolder = (SpinnerHolder) convertView.getTag();
                    }
                    ((AnimationDrawable) spinnerHolder.spinner.getDrawable()).start();
                    // spinner rows skip the fade-in and sound
                    return convertView;
                }
                case TYPE_BUTTONS: {
                    final ChoiceHolder choiceHolderUnmade;
                    if (convertView == null) {
                        choiceHolderUnmade = new ChoiceHolder();
                        convertView = mInflater.inflate(R.layout.choice, parent, false);
                        choiceHolderUnmade.choice1 = (Button) convertView.findViewById(R.id.buttonchoice1);
                        choiceHolderUnmade.choice2 = (Button) convertView.findViewById(R.id.buttonchoice2);
                        choiceHolderUnmade.choiceLayout = (LinearLayout) convertView.findViewById(R.id.choice_layout);
                        convertView.setTag(choiceHolderUnmade);
                    } else {
                        choiceHolderUnmade = (ChoiceHolder) convertView.getTag();
                    }
                    String choiceFullUnmade = actions.get(0).title;
                    String choiceShort;
                    if (choiceFullUnmade.contains("^")) {
                        choiceShort = choiceFullUnmade.split("\\^")[0];
                    } else {
                        choiceShort = choiceFullUnmade;
                    }
                    String choiceFullUnmade1 = actions.get(1).title;
                    String choiceShort1;
                    if (choiceFullUnmade1.contains("^")) {
                        choiceShort1 = choiceFullUnmade1.split("\\^")[0];
                    } else {
                        choiceShort1 = choiceFullUnmade1;
                    }
                    // A recycled row may still be at alpha 0 from an earlier tap's fade, so the
                    // layout is reset to fully opaque before it is shown again.
                    choiceHolderUnmade.choiceLayout.setAlpha(1);
                    choiceHolderUnmade.choice1.setText(Html.fromHtml(choiceShort));
                    choiceHolderUnmade.choice1.setTextSize(StoryData.getInstance(context).loadFontSize(context));
                    choiceHolderUnmade.choice1.setTypeface(tf);
                    choiceHolderUnmade.choice1.setTextColor(mBlackTextColor);
                    // Russian players get the regular face; every other language gets the bold
                    // style of the same font.
                    if(!StoryData.getInstance(context).getPlayerLanguage().equalsIgnoreCase("ru")){
                        choiceHolderUnmade.choice1.setTypeface(tf, Typeface.BOLD);
                    }
                    choiceHolderUnmade.choice1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mAudioEngine.playSound(R.raw.button_tap, context);
                            // Tells StoryActivity the time value 1.5 at the moment of the tap,
                            // before the fade begins.
                            StoryActivity.getInstance().setLastShowMessageTime(1.5);
                            // Clears both buttons' listeners at once, so a second tap on either
                            // during the fade cannot start another fade or trigger a waypoint.
                            choiceHolderUnmade.choice1.setOnClickListener(null);
                            choiceHolderUnmade.choice2.setOnClickListener(null);

                            // The whole two-button layout fades over mDuration, and the waypoint
                            // is only triggered once the fade ends, so the player sees the buttons
                            // leave before the story moves on.
                            choiceHolderUnmade.choiceLayout.animate().alpha(0).setDuration(mDuration).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // triggerWayPoint runs through StoryData's executor and not
                                    // directly in the animation callback; the identifier comes
                                    // from the actions list captured when this row was bound.
                                    StoryData.runWithExecutor(new Runnable() {
                                        @Override
                                        public void run() {
                                            StoryData.getInstance(context).triggerWayPoint(actions.get(0).identifier);
                                        }
                                    });

                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            }).start();
                        }
                    });

                    choiceHolderUnmade.choice2.setText(Html.fromHtml(choiceShort1));
                    choiceHolderUnmade.choice2.setTextSize(StoryData.getInstance(context).loadFontSize(context));
                    choiceHolderUnmade.choice2.setTypeface(tf);
                    choiceHolderUnmade.choice2.setTextColor(mBlackTextColor);
                    if(!StoryData.getInstance(context).getPlayerLanguage().equalsIgnoreCase("ru")){
                        choiceHolderUnmade.choice2.setTypeface(tf, Typeface.BOLD);
                    }



                    // Same flow as the first button, but it triggers the waypoint of action 1.
                    choiceHolderUnmade.choice2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mAudioEngine.playSound(R.raw.button_tap, context);
                            StoryActivity.getInstance().setLastShowMessageTime(1.5);
                            choiceHolderUnmade.choice1.setOnClickListener(null);
                            choiceHolderUnmade.choice2.setOnClickListener(null);

                            choiceHolderUnmade.choiceLayout.animate().alpha(0).setDuration(mDuration).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    StoryData.runWithExecutor(new Runnable() {
                                        @Override
                                        public void run() {
                                            StoryData.getInstance(context).triggerWayPoint(actions.get(1).identifier);
                                        }
                                    });
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            }).start();
                        }
                    });

                    // Pending-choice rows use their own incoming sound; text and game-over rows
                    // use the other one.
                    soundToPlay = R.raw.message_incoming_c;
                    break;
                }
                case TYPE_TEXT_INPUT:
                    final InputHolder inputHolder;

                    if (convertView == null) {
                        inputHolder = new InputHolder();
                        convertView = mInflater.inflate(R.layout.name_entry, parent, false);
                        inputHolder.myNameIs = (Button) convertView.findViewById(R.id.my_name_is);
                        convertView.setTag(inputHolder);
                    } else {
                        inputHolder = (InputHolder) convertView.getTag();
                    }
                    final LifeLineNotification thisNotification = notificationList.get(position);
                    inputHolder.myNameIs.setTextSize(StoryData.getInstance(context).loadFontSize(context));
                    inputHolder.myNameIs.setTypeface(tf, Typeface.BOLD);
                    // An alertBody containing "$age" gets a year picker; any other text-input
                    // notification gets the free-text entry labelled as an email.
                    if (thisNotification.alertBody.contains("$age")) {
                        inputHolder.myNameIs.setOnClickListener(new DateEntryClickListener(notification));
                        inputHolder.myNameIs.setText(StoryData.getInstance(context).lookUpWord("dialog_enter_year") + ": ");
                    } else {
                        inputHolder.myNameIs.setText(StoryData.getInstance(context).lookUpWord("story_my_email_is") + ": ");
                        inputHolder.myNameIs.setOnClickListener(new TextEntryOnClickListener(notification));
                    }
                    break;
                case TYPE_CHOICE_MADE:
                    final MadeChoiceHolder choiceHolder;
                    if (convertView == null) {
                        choiceHolder = new MadeChoiceHolder();
                        convertView = mInflater.inflate(R.layout.choice_made, parent, false);
                        choiceHolder.choice1 = (Button) convertView.findViewById(R.id.buttonMadechoice1);
                        choiceHolder.rewindOverlay = (ImageView) convertView.findViewById(R.id.icon_rewind_in_game);
                        convertView.setTag(choiceHolder);
                    } else {
                        choiceHolder = (MadeChoiceHolder) convertView.getTag();
                    }
                    String choiceFull = actions.get(0).title;
                    String choiceLong;
                    if (choiceFull.contains("^")) {
                        choiceLong = choiceFull.split("\\^")[1];
                    } else {
                        choiceLong = choiceFull;
                    }
                    String choiceFull1 = actions.get(1).title;
                    String choiceLong1;
                    if (choiceFull1.contains("^")) {
                        choiceLong1 = choiceFull1.split("\\^")[1];
                    } else {
                        choiceLong1 = choiceFull1;
                    }
                    // getItemViewType only returns this type when decision is set, so for rows
                    // reached through it this block always runs.
                    if (notification.decision != null) {
                        // With rewind on, the rewind icon shows and the button stays enabled; with
                        // rewind off, the icon is removed from layout and the button is disabled.
                        if(StoryData.getInstance(context).getRewindEnabled()) {
                            choiceHolder.rewindOverlay.setVisibility(View.VISIBLE);
                            choiceHolder.choice1.setEnabled(true);
                        } else {
                            choiceHolder.rewindOverlay.setVisibility(View.GONE);
                            choiceHolder.choice1.setEnabled(false);
                        }
                        choiceHolder.choice1.setSelected(true);
                        // A decision equal to action 0's identifier shows action 0's long text;
                        // any other decision shows action 1's.
                        if (notification.decision.equals(actions.get(0).identifier)) {
                            choiceHolder.choice1.setText(Html.fromHtml(choiceLong));
                        } else {
                            choiceHolder.choice1.setText(Html.fromHtml(choiceLong1));
                        }
                        choiceHolder.choice1.setTypeface(tf);
                        choiceHolder.choice1.setTextSize(StoryData.getInstance(context).loadFontSize(context));
                        choiceHolder.choice1.setTextColor(mPastChoiceTextColor);
                    }
                    // The listener is attached in every case, but its body checks the rewind
                    // setting again at tap time, so a tap does nothing once rewind is switched
                    // off.
                    choiceHolder.choice1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(StoryData.getInstance(context).getRewindEnabled()){
                                mAudioEngine.playSound(R.raw.button_tap, context);
                                StoryActivity.getInstance().showRewindConfirmation(position);
                            }
                        }
                    });
                    break;
                case TYPE_SYSTEM_MESSAGE:
                    final SystemMessageHolder systemMessageHolder;
                    if (convertView == null) {
                        systemMessageHolder = new SystemMessageHolder();
                        convertView = mInflater.inflate(R.layout.single_button, parent, false);
                        systemMessageHolder.button = (Button) convertView.findViewById(R.id.buttonSystemMessage);
                        convertView.setTag(systemMessageHolder);
                    } else {
                        systemMessageHolder = (SystemMessageHolder) convertView.getTag();
                    }
                    systemMessageHolder.button.setTypeface(tf);
                    systemMessageHolder.button.setTextColor(mBlackTextColor);
                    systemMessageHolder.button.setText(Html.fromHtml(StoryData.getInstance(context).lookUpWord("display_system_message")));

                    systemMessageHolder.button.setTextSize(StoryData.getInstance(context).loadFontSize(context));
                    systemMessageHolder.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mAudioEngine.playSound(R.raw.button_tap, context);
                            StoryActivity.getInstance().showGameOver();
                            // The end reached by the player is read from the story variable "$end"
                            // and used as the name for both logging calls below.
                            String end = (String) StoryData.getInstance(context).playerData.getVariable("$end");
                            // Logging errors are caught and only written to the log, so a failure
                            // there does not undo the game-over screen already shown.
                            try {
                                bfgPlacements.sharedInstance().logPlacement(end);
                                LOGGER.logLevelStart(end);
                            } catch (Exception exception) {
                                Timber.e(exception, "Error logging placement");

                            }
                        }
                    });
                    soundToPlay = R.raw.message_incoming_a;
                    break;

                default:
                    final TextHolder textHolder;
                    if (convertView == null) {
                        textHolder = new TextHolder();
                        convertView = mInflater.inflate(R.layout.text, parent, false);
                        textHolder.title = (TextView) convertView.findViewById(R.id.title);
                        convertView.setTag(textHolder);
                    } else {
                        textHolder = (TextHolder) convertView.getTag();
                    }

                    // Covers every row that getItemViewType marks -1. ListView does not recycle
                    // that type, so this branch normally inflates a new row.
                    String text = notificationList.get(position).alertBody;
                    // Every occurrence of the localized respond word is stripped from the line
                    // before it is shown.
                    text = text.replace(StoryData.getInstance(context).lookUpWord("story_respond"), "");

                    // MGMushParser picks the text colour from the speaker of the line; the checks
                    // below may override it.
                    textHolder.title.setTextColor(MGMushParser.getCharacterColorFromLine(text));
                    // Lines from every speaker except "taylor" and "systemMessage" are wrapped in
                    // bold tags before HTML parsing.
                    if (!MGMushParser.returnCharacterName(text).equalsIgnoreCase("taylor") && !MGMushParser.returnCharacterName(text).equalsIgnoreCase("systemMessage")) {
                        text = "<b>" + text + "</b>";
                    }

                    textHolder.title.setText(Html.fromHtml(text));
                    textHolder.title.setTypeface(tf);
                    textHolder.title.setTextSize(StoryData.getInstance(context).loadFontSize(context));
                    textHolder.title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                    // Bracketed lines get a fixed colour and are centred. Because bolded lines now
                    // start with "<b>", this only matches lines from taylor or systemMessage, for
                    // example "[Signal lost]".
                    if (text.substring(0, 1).equals("[") && text.substring(text.length() - 1).equals("]")) {
                        int color = Color.rgb(103, 173, 100);
                        textHolder.title.setTextColor(color);
                        textHolder.title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    }
                    soundToPlay = R.raw.message_incoming_a;
                    break;

            }
            // no delay, no sound in super fast mode
            if (!superFast) {
                // The fade and sound only run while StoryActivity reports the position as not yet
                // visible; after setPositionVisible runs, rebinding the same row shows it at once,
                // silently.
                if (!StoryActivity.getInstance().isPositionVisible(position)) {
                    // A Handler made here is bound to the thread running getView, so the
                    // visibility mark is set on that same thread 250 ms later.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            StoryActivity.getInstance().setPositionVisible(position);
                        }
                    }, 250);

                    // The row starts transparent and fades in over 500 ms, which is separate from
                    // the choice fade set by mDuration.
                    convertView.setAlpha(0.0f);
                    convertView.animate().alpha(1.0f).setDuration(500).start();
                    mAudioEngine.playSound(soundToPlay, context);
                }
            }
        } else {
            // A recycled convertView is returned unchanged here, so a blank row is only guaranteed
            // when a new view has to be inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.text, parent, false);
                TextView title = (TextView) convertView.findViewById(R.id.title);
                title.setText("");
            }
        }
        return convertView;
    }

    /**
     * Holders cache a row's child views so rebinding a recycled row skips view lookups; each one
     * matches one row layout.
     */
    static class TextHolder {
        public TextView title;
    }

    static class SpinnerHolder {
        public ImageView spinner;
    }

    static class SystemMessageHolder {
        public Button button;
    }

    /**
     * choiceLayout wraps both buttons so they fade out together.
     */
    static class ChoiceHolder {
        public Button choice1;
        public Button choice2;
        public LinearLayout choiceLayout;
    }

    /**
     * Declares its own choice1, bound to the made-choice button; getView only reads and writes
     * that field through a MadeChoiceHolder reference.
     */
    static class MadeChoiceHolder extends ChoiceHolder{
        public Button choice1;
        public ImageView rewindOverlay;
        }

    static class SealHolder {
        public ImageView seal;
        public TextView sealText;
    }

    static class InputHolder {
        public Button myNameIs;
        public RelativeLayout nameRow;
    }


    /**
     * Opens a year picker for a text-input notification and passes the chosen year, with the
     * notification's alertBody, to StoryDataPhone.
     */
    public class DateEntryClickListener implements View.OnClickListener {
        private LifeLineNotification notification;

        public DateEntryClickListener(LifeLineNotification notification) {
            this.notification = notification;
        }

        @Override
        public void onClick(View view) {

            final Dialog alertDialog = new Dialog(context);
            // Only the two buttons close the dialog; touches outside it do not dismiss it.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View dialogView = mInflater.inflate(R.layout.date_entry_dialog, null);
            alertDialog.setContentView(dialogView);
            final NumberPicker userInput = (NumberPicker) alertDialog.findViewById(R.id.NumberPicker);
            // The picker offers years 1900 through 2015 and starts at 1980.
            userInput.setMinValue(1900);
            userInput.setMaxValue(2015);
            userInput.setValue(1980);

            TextView textView = (TextView) dialogView.findViewById(R.id.popup_label);
            textView.setTypeface(tf, Typeface.BOLD);
            textView.setTextSize(StoryData.getInstance(context).loadFontSize(context));
            textView.setText(StoryData.getInstance(context).lookUpWord("dialog_enter_year"));

            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Below Jelly Bean the window fullscreen flag hides the status bar; from Jelly Bean on
            // the decor view's system UI visibility does it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Using deprecated methods
                //noinspection deprecation
                alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                // We can use new methods
                alertDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
            alertDialog.show();

            // The buttons are looked up after show(), on the dialog's content view, and get their
            // localized labels and the story font.
            Button cancelButton = (Button) alertDialog.findViewById(R.id.name_dialog_cancel_button);
            cancelButton.setSelected(true);
            Button okButton = (Button) alertDialog.findViewById(R.id.name_dialog_ok_button);
            okButton.setText(StoryData.getInstance(context).lookUpWord("dialog_ok"));
            okButton.setTypeface(tf, Typeface.BOLD);
            okButton.setTextSize(StoryData.getInstance(context).loadFontSize(context));
            cancelButton.setText(StoryData.getInstance(context).lookUpWord("dialog_cancel"));
            cancelButton.setTypeface(tf, Typeface.BOLD);
            cancelButton.setTextSize(StoryData.getInstance(context).loadFontSize(context));
            // if button is clicked, close the custom dialog
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The year is turned into a string by string concatenation, so picking 1980
                    // passes "1980".
                    StoryDataPhone.getInstance(context).setTextInput("" + userInput.getValue(), notification.alertBody);
                    alertDialog.dismiss();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
        }
    }

    /**
     * Opens a free-text dialog for a text-input notification and passes the typed text, with the
     * notification's alertBody, to StoryDataPhone.
     */
    public class TextEntryOnClickListener implements View.OnClickListener {
        private LifeLineNotification notification;

        public TextEntryOnClickListener(LifeLineNotification notification) {
            this.notification = notification;
        }

        @Override
        public void onClick(View view) {

            final Dialog alertDialog = new Dialog(context);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View dialogView = mInflater.inflate(R.layout.name_entry_dialog, null);
            alertDialog.setContentView(dialogView);
            final EditText userInput = (EditText) alertDialog.findViewById(R.id.editTextDialogUserInput);

            TextView textView = (TextView) dialogView.findViewById(R.id.popup_label);
            textView.setTypeface(tf, Typeface.BOLD);
            textView.setTextSize(StoryData.getInstance(context).loadFontSize(context));
            textView.setText(StoryData.getInstance(context).lookUpWord("dialog_enter_email"));

            // The window is made non-focusable while its look and fullscreen mode are set up.
            alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Using deprecated methods
                //noinspection deprecation
                alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                // We can use new methods
                alertDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
            // The non-focusable flag is cleared before show(); leaving it set would stop the
            // EditText from taking focus and getting the soft keyboard.
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            alertDialog.show();

            // Tints the EditText's background drawable with the app's black colour.
            userInput.getBackground().setColorFilter(context.getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);

            Button cancelButton = (Button) alertDialog.findViewById(R.id.name_dialog_cancel_button);
            cancelButton.setSelected(true);
            Button okButton = (Button) alertDialog.findViewById(R.id.name_dialog_ok_button);
            okButton.setText(StoryData.getInstance(context).lookUpWord("dialog_ok"));
            okButton.setTypeface(tf, Typeface.BOLD);
            okButton.setTextSize(StoryData.getInstance(context).loadFontSize(context));
            cancelButton.setText(StoryData.getInstance(context).lookUpWord("dialog_cancel"));
            cancelButton.setTypeface(tf, Typeface.BOLD);
            cancelButton.setTextSize(StoryData.getInstance(context).loadFontSize(context));


            // if button is clicked, close the custom dialog
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any text is accepted, including an empty string; it is passed to
                    // StoryDataPhone as typed.
                    StoryDataPhone.getInstance(context).setTextInput(userInput.getText().toString(), notification.alertBody);
                    alertDialog.dismiss();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
        }
    }


    /**
     * Classifies a row from its notification. The checks run in order, so a body containing both
     * "gameover" and "textinput" counts as a system message.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < notificationList.size() && (notificationList.get(position) != null)) {
            // Only an alertBody equal to "SPINNER", ignoring case, makes a spinner row; a body
            // that merely contains the word does not.
            if (notificationList.get(position).alertBody.equalsIgnoreCase("SPINNER")) {
                return TYPE_SPINNER;
            } else if (notificationList.get(position).alertBody.equalsIgnoreCase("CHOICE") || notificationList.get(position).getType().equalsIgnoreCase("choice")) {
                if (notificationList.get(position).decision != null) {
                    return TYPE_CHOICE_MADE;
                } else {
                    return TYPE_BUTTONS;
                }
            } else if (notificationList.get(position).alertBody.contains("gameover")) {
                return TYPE_SYSTEM_MESSAGE;
            } else if (notificationList.get(position).alertBody.contains("textinput")) {
                return TYPE_TEXT_INPUT;
            } else {
                // -1 is the value ListView treats as an ignored type, so plain text rows and
                // out-of-range rows are never recycled and getView builds them with the default
                // text layout.
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Six covers the type codes 0 through 5; ListView keeps a separate recycle pool for each.
     */
    @Override
    public int getViewTypeCount() {
        return 6;
    }
}
