package com.rentatix.rentatix.trackingar;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentatix.rentatix.R;

/** Handles UI displays for the SlamDunk game.
 *
 */
public class SlamDunkUI {
    /**
     * Container whose context builds the toasts and which holds the game icon and score views.
     */
    private View ui;
    /**
     * Most recent toast, kept so the next message or stop() can cancel it. The constructor always
     * sets it, so it is non-null after construction.
     */
    private Toast lastToast;

    /**
     * Constructor for the SlamDunk UI. Launches a banner telling the user
     * that the game is available and how to play.
     *
     * @param gameUI the view that will contain the UI data
     *
     * @see Toast
     */
    public SlamDunkUI(View gameUI) {
        // the banner needs the ui's context
        ui = gameUI;

        // text banner with icon at the start
        String mssg = "New Game: " + getName() + " is available. \n Tap anywhere to play.";
        // The banner is shown before the game view is made visible.
        showGameIconMessage(mssg);

        // swap views
        ImageView icon = (ImageView) ui.findViewById(R.id.rentatix_gameIcon);
        icon.setImageResource(getIconId());
        ui.setVisibility(View.VISIBLE);
    }

    private void showGameIconMessage(String mssg) {
        // icon
        ImageView iconImageView = new ImageView(ui.getContext());
        iconImageView.setImageResource(getIconId());
        iconImageView.setAdjustViewBounds(true);
        iconImageView.setPadding(10, 10, 10, 10);
        // Caps the icon height at 100 px; with adjustViewBounds set, the width scales to match.
        iconImageView.setMaxHeight(100);

        // text
        TextView msgTextView = new TextView(ui.getContext());
        msgTextView.setText(mssg);
        msgTextView.setTextSize(20);
        msgTextView.setTextColor(Color.WHITE);
        msgTextView.setPadding(10, 10, 10, 10);
        msgTextView.setGravity(Gravity.CENTER);

        // contain in a black rectangle
        LinearLayout msgLayout = new LinearLayout(ui.getContext());
        msgLayout.setBackgroundColor(Color.BLACK);
        msgLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Only the icon gets explicit layout parameters; the text view uses LinearLayout defaults.
        msgLayout.addView(iconImageView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        msgLayout.addView(msgTextView);

        // put in a toast
        Toast msgToast = new Toast(ui.getContext());
        msgToast.setView(msgLayout);
        msgToast.setGravity(Gravity.CENTER, 0, 0);
        msgToast.setDuration(Toast.LENGTH_LONG);
        msgToast.show();

        lastToast = msgToast;
    }

    /**
     * Displays a temporary message to the user
     *
     * @param mssg the message to be shown
     *
     * @see Toast
     */
    public void showGameMessage(String mssg) {
        // cancel last message
        lastToast.cancel();

        TextView msgTextView = new TextView(ui.getContext());
        msgTextView.setText(mssg);
        msgTextView.setTextSize(20);
        msgTextView.setTextColor(Color.WHITE);
        msgTextView.setPadding(10, 10, 10, 10);
        msgTextView.setGravity(Gravity.CENTER);
        msgTextView.setBackgroundColor(Color.BLACK);

        Toast msgToast = new Toast(ui.getContext());
        msgToast.setView(msgTextView);
        msgToast.setGravity(Gravity.CENTER, 0, 0);
        msgToast.setDuration(Toast.LENGTH_SHORT);
        msgToast.show();

        lastToast = msgToast;
    }

    /** Updates the display of the current score.
     *
     * @param score the new score to be configured
     */
    public void updateScore(int score) {
        TextView sv = (TextView) ui.findViewById(R.id.rentatix_gameScore);
        // Concatenating with an empty string turns the int score into text for setText.
        sv.setText("" + score);
    }

    /** This method pops up a post game message containing the final score
     * with some appropriate lead in text
     *
     * @param score the score to be shown as a final score
     */
    public void showGameOverMessage (int score) {
        String mssg = "Game Over. Final score: " + score + "\n " + "Tap anywhere to restart.";
        showGameIconMessage(mssg);
    }

    /** This method resets the UI elements. It resets both the score to 0 and which ever
     * toast or layout is being shown.
     */
    public void stop() {
        // Clears any visible message, sets the score back to 0 and hides the game UI without
        // removing it from layout.
        lastToast.cancel();
        updateScore(0);
        ui.setVisibility(View.INVISIBLE);
    }

    /**
     * @return the name of the SlamDunk game
     */
    protected String getName() {
        // Protected, so a subclass can rename the game shown in the banner.
        return "Slam Dunk!";
    }

    /**
     * @return the ID of the Slam Dunk Icon
     */
    protected int getIconId() {
        return R.drawable.rentatix_slamdunkicon;
    }
}
