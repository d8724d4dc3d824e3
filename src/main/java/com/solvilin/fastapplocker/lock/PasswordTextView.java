/*
 * Keeps the typed digits in a StringBuilder capped at length characters and redraws after every
 * change. onMeasure asks for length square slots of 28dp, while onDraw splits whatever width it
 * gets evenly among the slots. The error and highlight flags only colour the row; they also make
 * the next append start a new entry, and clear resets both with the text. setup changes the slot
 * count but keeps digits already entered, so getText can return more digits than the slots that
 * are drawn.
 */
package com.solvilin.fastapplocker.lock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.applock.applockmaster.appsecurity.R;

/**
 * Shows the entered password in a row of slots: each digit as a dot, or as itself, and an empty
 * slot as a ring. Holds at most as many digits as it has slots.
 */
public class PasswordTextView extends View {
    /**
     * One slot is this many dp square: at density 2 and four slots the view asks for 224 x 56 px.
     */
    private static final int SLOT_DP = 28;

    private final StringBuilder text = new StringBuilder();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final int colorNormal, colorHighlight, colorError;
    /**
     * Slot count until setup is called.
     */
    private int length = 4;
    private boolean passwordStyle = true;
    /**
     * Both stay set until clear, the next append or an explicit reset through their setters.
     */
    private boolean error, highlight;

    public PasswordTextView(Context context) {
        this(context, null);
    }

    public PasswordTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(20 * density);
        paint.setStrokeWidth(1.5f * density);
        colorNormal = getResources().getColor(R.color.password_text_normal);
        colorHighlight = getResources().getColor(R.color.password_text_highlight);
        colorError = getResources().getColor(R.color.lock_wrong);
    }

    /** length slots; passwordStyle true shows the digits as dots. */
    public void setup(int length, boolean passwordStyle) {
        this.length = length;
        this.passwordStyle = passwordStyle;
        requestLayout();
        invalidate();
    }

    public void append(char c) {
        // A highlighted or wrong entry is a finished one: the next digit starts a new entry
        if (highlight || error) {
            text.setLength(0);
            highlight = false;
            error = false;
        }
        // A digit beyond the slot count is dropped, but the view still redraws.
        if (text.length() < length) {
            text.append(c);
        }
        invalidate();
    }

    public void deleteLast() {
        if (text.length() > 0) {
            text.setLength(text.length() - 1);
        }
        invalidate();
    }

    public void clear() {
        text.setLength(0);
        error = false;
        highlight = false;
        invalidate();
    }

    public int getInputLength() {
        return text.length();
    }

    public String getText() {
        return text.toString();
    }

    public void setError(boolean error) {
        this.error = error;
        invalidate();
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int slot = Math.round(SLOT_DP * density);
        // resolveSize keeps the wanted size unless the parent's measure spec is exact or sets a
        // smaller limit.
        setMeasuredDimension(resolveSize(length * slot, widthMeasureSpec), resolveSize(slot, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Error wins over highlight, so a wrong entry shows the error colour even while
        // highlighted.
        paint.setColor(error ? colorError : highlight ? colorHighlight : colorNormal);
        // Slots stretch with the real width: 300 px for four slots gives 75 px each, centres at
        // 37.5, 112.5, 187.5 and 262.5.
        float slot = (float) getWidth() / length;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < length; i++) {
            float centerX = slot * (i + 0.5f);
            // Slots past the typed digits are drawn as 4dp rings.
            if (i >= text.length()) {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(centerX, centerY, 4 * density, paint);
            } else if (passwordStyle) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX, centerY, 6 * density, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                // ascent is negative, so subtracting half of ascent plus descent moves the
                // baseline down until the glyph is centred: ascent -30 and descent 8 put the
                // baseline 11 px below centerY.
                canvas.drawText(text, i, i + 1, centerX, centerY - (paint.ascent() + paint.descent()) / 2, paint);
            }
        }
    }
}
