/*
 * Builds the keypad in code from 72dp round keys: digit keys 0 to 8 fill three rows and
 * digitButtons[9] sits in a last row between delete and OK. onClick tells keys apart by object
 * identity and reports a digit key by its current label, so shuffled labels still report the digit
 * the user saw. The started flag makes onPasswordStarted fire once per entry; pressing OK or
 * setting a new listener clears it. onClick calls onPasswordStarted, onPasswordEntered,
 * onPasswordDeleted and onPasswordSubmitted.
 */
package com.solvilin.fastapplocker.lock;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.applock.applockmaster.appsecurity.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keypad of the password lock: digits in three rows of three, then delete, a digit and OK. Every
 * key press is reported to the PasswordListener.
 */
public class PasswordView extends LinearLayout implements View.OnClickListener {

    // Text colour, key colour and pressed key colour of each button style (0..3)
    private static final int[][] STYLE_COLORS = {
            {R.color.white, R.color.keypad_style_0_key, R.color.keypad_style_0_pressed},
            {R.color.keypad_style_1_text, R.color.keypad_style_1_key, R.color.keypad_style_1_pressed},
            {R.color.white, R.color.keypad_style_2_key, R.color.keypad_style_2_pressed},
            {R.color.white, R.color.keypad_style_3_key, R.color.keypad_style_3_pressed},
    };

    /**
     * Array index is only a key position; the digit shown comes from setRandomPasswordKey, and
     * index 9 is the key in the bottom row.
     */
    private final Button[] digitButtons = new Button[10];
    private final ImageButton deleteButton;
    private final Button okButton;
    private final LinearLayout bottomRow;
    private PasswordListener listener;
    private boolean tactileFeedback;
    /**
     * True from the first digit of an entry until OK is pressed.
     */
    private boolean started;

    public PasswordView(Context context) {
        this(context, null);
    }

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout row = null;
        for (int i = 0; i < digitButtons.length; i++) {
            digitButtons[i] = key(new Button(context));
            digitButtons[i].setTextSize(24);
            // The first nine fill three rows, the last one sits in the bottom row
            if (i < 9) {
                // A new row starts at i = 0, 3 and 6, so row is already set when the first button
                // is added.
                if (i % 3 == 0) row = addRow();
                row.addView(digitButtons[i]);
            }
        }
        deleteButton = key(new ImageButton(context));
        deleteButton.setImageResource(android.R.drawable.ic_input_delete);
        okButton = key(new Button(context));
        okButton.setText(android.R.string.ok);
        // Added after the three digit rows, so it is the last row; setSwitchButtons fills it.
        bottomRow = addRow();
        // These calls need bottomRow and every key to exist, so they come after all keys are
        // built.
        setSwitchButtons(false);
        setRandomPasswordKey(false);
        setButtonStyle(0);
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(row);
        return row;
    }

    private <T extends View> T key(T key) {
        // Margins are a twelfth of the key size on each side, so each 72dp key takes 84dp and a
        // row of three takes 252dp.
        int size = Math.round(72 * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(size, size);
        params.setMargins(size / 12, size / 12, size / 12, size / 12);
        key.setLayoutParams(params);
        key.setOnClickListener(this);
        return key;
    }

    public void setListener(PasswordListener listener) {
        this.listener = listener;
        // A new listener gets onPasswordStarted on its own first digit.
        started = false;
    }

    public void setOkButtonVisibility(int visibility) {
        okButton.setVisibility(visibility);
    }

    /** Puts the ten digits on the digit keys in random order, or in the order 1-9, 0. */
    public void setRandomPasswordKey(boolean random) {
        List<String> digits = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            // i % 10 turns 10 into "0", so without shuffling the keys read 1 to 9 and the bottom
            // key shows 0.
            digits.add(String.valueOf(i % 10));
        }
        if (random) {
            Collections.shuffle(digits);
        }
        for (int i = 0; i < digitButtons.length; i++) {
            digitButtons[i].setText(digits.get(i));
        }
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    /** The bottom row reads delete, digit, OK; switched it reads OK, digit, delete. */
    public void setSwitchButtons(boolean switched) {
        // Emptying the row first matters because a view can have only one parent; adding a key
        // still attached here would throw IllegalStateException.
        bottomRow.removeAllViews();
        bottomRow.addView(switched ? okButton : deleteButton);
        bottomRow.addView(digitButtons[9]);
        bottomRow.addView(switched ? deleteButton : okButton);
    }

    public void setButtonStyle(int style) {
        int[] colors = new int[3];
        for (int i = 0; i < colors.length; i++) {
            // style must be 0 to 3, one of the rows of STYLE_COLORS.
            colors[i] = getResources().getColor(STYLE_COLORS[style][i]);
        }
        for (Button button : digitButtons) {
            styleKey(button, colors);
        }
        styleKey(okButton, colors);
        styleKey(deleteButton, colors);
        // The delete key is an ImageButton with no text, so its icon is tinted with the text
        // colour instead.
        deleteButton.setColorFilter(colors[0]);
    }

    private static void styleKey(View key, int[] colors) {
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so the pressed state must come
        // before the empty state set, which matches every state.
        background.addState(new int[]{android.R.attr.state_pressed}, oval(colors[2]));
        background.addState(new int[0], oval(colors[1]));
        key.setBackground(background);
        if (key instanceof Button) {
            ((Button) key).setTextColor(colors[0]);
        }
    }

    private static GradientDrawable oval(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    @Override
    public void onClick(View v) {
        if (tactileFeedback) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        // Haptic feedback is given even when no listener is set.
        if (listener == null) return;

        if (v == deleteButton) {
            listener.onPasswordDeleted();
        } else if (v == okButton) {
            // The next digit starts a new entry
            started = false;
            listener.onPasswordSubmitted();
        } else {
            if (!started) {
                started = true;
                listener.onPasswordStarted();
            }
            // Reports the label on the key rather than its index, so shuffled keys report the
            // digit shown.
            listener.onPasswordEntered(((Button) v).getText().toString());
        }
    }

    public interface PasswordListener {
        /** The first digit of an entry was pressed. */
        void onPasswordStarted();

        /** A digit key was pressed; the String holds that one digit. */
        void onPasswordEntered(String key);

        void onPasswordDeleted();

        void onPasswordError();

        void onPasswordReset();

        /** OK was pressed. */
        void onPasswordSubmitted();

        void onPasswordCancelled();
    }
}
