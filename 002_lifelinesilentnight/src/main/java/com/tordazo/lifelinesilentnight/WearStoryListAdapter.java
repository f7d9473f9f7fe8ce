/*
 * Adapter for the watch story list, which wraps the notification list with a padding row at each
 * end, so position p shows notification p-1. getItemViewType classifies each entry from markers in
 * its alertBody and from whether a decision was made. onCreateViewHolder inflates one layout per
 * type, and onBindViewHolder fills it using StoryData for localized words and choice titles.
 * Choice taps send the picked waypoint to StoryData on its executor and store the decision in the
 * notification, so the next bind shows that row as chosen. The list is the caller's own object,
 * and a long press on any row opens MainActivity's menu.
 */
package com.tordazo.lifelinesilentnight;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.WearableListView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordazo.lifelineengine.Action;
import com.tordazo.lifelineengine.LifeLineNotification;
import com.tordazo.lifelineengine.MGMushParser;
import com.tordazo.lifelineengine.StoryData;

import java.util.List;

public class WearStoryListAdapter extends RecyclerView.Adapter {

    /**
     * The caller's list itself, so changes made by the caller show up on the next bind.
     */
    public List<LifeLineNotification> mNotifications;
    /**
     * View type codes returned by getItemViewType and switched on when creating and binding rows.
     */
    public final int TEXT_TYPE = 0;
    public final int CHOICE_TYPE = 1;
    public final int SPINNER_TYPE = 2;
    public final int GAMEOVER_TYPE = 3;
    public final int BLANK_TYPE = 4;
    public final int PADDING_TYPE = 5;
    public final int CHOICE_CHOSEN = 6;
    public final int PLAYER_NAME_ENTRY = 7;
    public final int SEAL_TYPE = 8;
    private LayoutInflater mInflater;
    private Context mContext;
    private String TAG = "Lifeline";

    /**
     * Whether a chosen-choice button stays enabled so that tapping it can start a rewind. It is
     * false until read from MainActivity.
     */
    boolean rewindOn;

    // Pass in the story notifications into the constructor
    public WearStoryListAdapter(Context context, List<LifeLineNotification> storyNotifications) {
        mContext = context;
        mNotifications = storyNotifications;
        mInflater = LayoutInflater.from(context);

        // Before the data is loaded, the setting is read after 500 ms; otherwise it is read now.
        if(!StoryData.getInstance(context).isDataLoaded()){

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setRewindOn();
                }
            },500);

        }else
            rewindOn = MainActivity.getInstance().getRewindEnabled();
    }

    /**
     * Copies MainActivity's rewind setting into rewindOn. Rows bound before this runs see false.
     */
    public void setRewindOn(){
        if(StoryData.getInstance(mContext).isDataLoaded()){
            rewindOn = MainActivity.getInstance().getRewindEnabled();
        }
        rewindOn = MainActivity.getInstance().getRewindEnabled();
    }

    @Override
    public int getItemViewType(int position) {

        // Positions 0 and size+1 are padding. With 3 notifications, positions 0 and 4 are padding
        // and positions 1 to 3 show entries 0 to 2.
        if(position == 0 || position >= mNotifications.size()+1)
            return PADDING_TYPE;

        LifeLineNotification notification = mNotifications.get(position-1);
        // The order of checks matters. A null entry is blank, and an exact "CHOICE" is open until
        // a decision is set, then chosen. The substring markers are tested only after those, in
        // order.
        if(notification == null)
            return BLANK_TYPE;
        else if(notification.alertBody.equalsIgnoreCase("SPINNER"))
            return SPINNER_TYPE;
        else if(notification.alertBody.equalsIgnoreCase("CHOICE")&& notification.decision == null)
            return CHOICE_TYPE;
        else if(notification.alertBody.equalsIgnoreCase("CHOICE"))
            return CHOICE_CHOSEN;
        else if(notification.alertBody.contains("gameover"))
            return GAMEOVER_TYPE;
        else if(notification.alertBody.contains("textinput"))
            return PLAYER_NAME_ENTRY;
        else if(notification.alertBody.contains("showseal"))
            return SEAL_TYPE;

        return TEXT_TYPE;
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView;
        switch (viewType) {
            case TEXT_TYPE:
            case PLAYER_NAME_ENTRY:
                // Text-input entries reuse the plain text layout; binding shows an "open on phone"
                // message.
                itemView = mInflater.inflate(R.layout.text,viewGroup,false);
                break;
            case CHOICE_TYPE:
                itemView = mInflater.inflate(R.layout.choice,viewGroup,false);
                break;
            case SPINNER_TYPE:
                itemView = mInflater.inflate(R.layout.spinner,viewGroup,false);
                break;
            case GAMEOVER_TYPE:
                itemView = mInflater.inflate(R.layout.single_button,viewGroup,false);
                break;
            case PADDING_TYPE:
                // Padding rows are bare 10 by 80 pixel views with nothing to bind.
                itemView = new View(mContext);
                itemView.setLayoutParams(new android.view.ViewGroup.LayoutParams(10, 80));
                break;
            case CHOICE_CHOSEN:
                itemView = mInflater.inflate(R.layout.choice_chosen,viewGroup,false);
                break;
            case SEAL_TYPE:
                itemView = mInflater.inflate(R.layout.list_seal_game_over,viewGroup,false);
                break;
            default:
                // BLANK_TYPE falls here and becomes an empty TextView.
                itemView = new TextView(mContext);
                break;
        }

        // Every row, padding included, opens MainActivity's menu on a long press.
        itemView.setLongClickable(true);
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                MainActivity.getInstance().showMenu();
                return true;
            }
        });

        return new WearableListView.ViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Padding rows have no notification, so binding stops here.
        if(position == 0 || position >= mNotifications.size()+1)
            return;

        final LifeLineNotification notification = mNotifications.get(position-1);

        final int viewType = getItemViewType(position);

        //Fill out the info in the viewholder
        // A null entry is a blank row, which binds nothing.
        final String category = notification == null ? null : notification.category;

        // Choices available for this notification
        final List<Action> actions = StoryData.getInstance(mContext).getChoices(category);

        switch (viewType) {
            case PLAYER_NAME_ENTRY:
            {
                TextView aTextView = (TextView) viewHolder.itemView.findViewById(R.id.title);
                aTextView.setText(StoryData.getInstance(mContext).lookUpWord("open_on_phone"));
                break;
            }
            case TEXT_TYPE:
            {
                TextView aTextView = (TextView) viewHolder.itemView.findViewById(R.id.title);
                String text = notification.alertBody;
                aTextView.setTextColor(MGMushParser.getCharacterColorFromLineWatch(text));
                // Lines not spoken by taylor or systemMessage are wrapped in bold HTML tags.
                if (!MGMushParser.returnCharacterName(text).equalsIgnoreCase("taylor") && !MGMushParser.returnCharacterName(text).equalsIgnoreCase("systemMessage"))
                    text = "<b>" + text + "</b>";
                // Removes the localized respond phrase from the displayed line.
                text = text.replace(StoryData.getInstance(mContext).lookUpWord("story_respond"), "");
                aTextView.setText(Html.fromHtml(text));
                aTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                if (text.substring(0,1).equals("[") && text.substring(text.length()-1).equals("]")) { //if the string starts and ends with [  ], center
                    int icolor = Color.rgb(103,173,100);
                    aTextView.setTextColor(icolor);
                    aTextView.setGravity(Gravity.CENTER);
                }
                break;
            }
            case CHOICE_TYPE:
            {
                String choice1 = actions.get(0).title;

                if (choice1.contains("^"))
                    choice1 = choice1.split("\\^")[0];

                String choice2 = actions.get(1).title;

                if (choice2.contains("^"))
                    choice2 = choice2.split("\\^")[0];

                Button choice1Button = (Button) viewHolder.itemView.findViewById(R.id.buttonchoice1);
                Button choice2Button = (Button) viewHolder.itemView.findViewById(R.id.buttonchoice2);

                // Rows are recycled, so the selection state and background are reset on each bind.
                choice1Button.setSelected(false);
                choice2Button.setSelected(false);

                choice1Button.setBackgroundResource(R.drawable.button_selector);
                choice2Button.setBackgroundResource(R.drawable.button_selector);

                choice1Button.setText(Html.fromHtml(choice1));
                choice1Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The waypoint runs on the executor, while the decision is stored right
                        // away on the UI thread.
                        StoryData.runWithExecutor(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                StoryData.getInstance(mContext).triggerWayPoint(notification.choices.get(0).getIdentifier());                            }
                        });
                        notification.decision = notification.choices.get(0).getIdentifier();
                    }
                });

                choice2Button.setText(Html.fromHtml(choice2));
                choice2Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        StoryData.runWithExecutor(new Runnable() {

                            @Override
                            public void run() {
                                StoryData.getInstance(mContext).triggerWayPoint(notification.choices.get(1).getIdentifier());
                            }
                        });
                        notification.decision = notification.choices.get(1).getIdentifier();
                    }
                });

                break;
            }
            case CHOICE_CHOSEN:
            {
                String choice1 = actions.get(0).title;

                if (choice1.contains("^"))
                    choice1 = choice1.split("\\^")[1];

                String choice2 = actions.get(1).title;

                if (choice2.contains("^"))
                    choice2 = choice2.split("\\^")[1];

                // A chosen row shows only the option that was taken, on its first button.
                final Button choiceMadeButton = (Button) viewHolder.itemView.findViewById(R.id.buttonchoice1);
                // The button is enabled only when rewind is on, since tapping it asks for a
                // rewind.
                if(notification.decision != null) {
                    if(rewindOn){
                        choiceMadeButton.setEnabled(true);
                    }else{
                        choiceMadeButton.setEnabled(false);
                    }
                    choiceMadeButton.setSelected(true);
                    // The decision is compared with the first action's identifier, and any other
                    // value shows the second option.
                    if (notification.decision.equals(actions.get(0).identifier))
                        choiceMadeButton.setText(Html.fromHtml(choice1));
                    else {
                        choiceMadeButton.setText(Html.fromHtml(choice2));

                    }
                }
                choiceMadeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Asks for confirmation before rewinding to this row's notification index,
                        // position-1.
                        MainActivity.getInstance().showRewindConfirmation(position-1);
                    }
                });

                break;
            }
            case SPINNER_TYPE:
            {
                ImageView spinner = (ImageView) viewHolder.itemView.findViewById(R.id.spinner_anim);
                // The frame animation is started again on each bind of a spinner row.
                AnimationDrawable drawable = (AnimationDrawable) spinner.getDrawable();
                drawable.start();
                break;
            }
            case GAMEOVER_TYPE:
            {
                Button systemMessageButton = (Button) viewHolder.itemView.findViewById(R.id.buttonSystemMessage);
                systemMessageButton.setText(StoryData.getInstance(mContext).lookUpWord("display_system_message"));
                systemMessageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity.getInstance().showGameOver();
                    }
                });

                break;
            }
            case SEAL_TYPE:
            {
                ImageView seal = (ImageView) viewHolder.itemView.findViewById(R.id.list_seal);

                seal.setImageResource(getSeal());

                break;
            }
        }

    }

    @Override
    public int getItemCount() {
        // Adds the two padding rows.
        return mNotifications.size()+2;
    }

    /**
     * Position of the trailing padding row; 3 notifications give 4.
     */
    public int endScrollPosition(){
        return mNotifications.size()+1;
    }

    // Create a new method that displays the speech recognizer intent.
    private void displaySpeechRecognizer() {

        // Free-form model for open dictation instead of a fixed command grammar.
        Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        // The recognizer result comes back to MainActivity with its speech request code.
        MainActivity.getInstance().startActivityForResult(speechIntent, MainActivity.SPEECH_REQUEST_CODE);
    }

    /**
     * Reads the story variables as Strings; all three must be set, and $darkness must parse as an
     * int. "1" in $turnedgreen wins, then "1" in $died. Otherwise darkness above 66 gives black
     * and below 34 gives light. Values from 34 to 66 give neutral; for example, "50" gives
     * neutral.
     */
    public Integer getSeal(){

        Integer seal;
        String turnedGreen = (String)StoryData.getInstance(mContext).getVariable("$turnedgreen");
        String died = (String)StoryData.getInstance(mContext).getVariable("$died");
        String darknessString = (String)StoryData.getInstance(mContext).getVariable("$darkness");

        int darkness = Integer.parseInt(darknessString);

        if(turnedGreen.equalsIgnoreCase("1"))
            seal = R.drawable.seal_green;
        else if (died.equalsIgnoreCase("1"))
            seal = R.drawable.seal_death;
        else if (darkness > 66)
            seal = R.drawable.seal_black;
        else if (darkness < 34)
            seal = R.drawable.seal_light;
        else
            seal = R.drawable.seal_neutral;

        return seal;

    }

}
