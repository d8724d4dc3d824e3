/*
 * Sets up passwords and patterns through the Screen-lock tab and checks the lock screen against
 * them, driving the keypad and pattern views by synthetic clicks and touches. pickStyle opens
 * ChangePasswordActivity from the style grid, type and draw feed input to whichever screen is
 * given, and lock builds a LockServiceActivity guarding this app's own package. Results are read
 * from the stored preferences, from whether the lock is finishing, and from the failure counts
 * carried by the access-fail broadcasts. type and views are static so other tests reuse them.
 */
package com.solvilin.fastapplocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.lock.LockService;
import com.solvilin.fastapplocker.lock.LockServiceActivity;
import com.solvilin.fastapplocker.lock.PasswordView;
import com.solvilin.fastapplocker.lock.PatternView;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.ui.ChangePasswordActivity;
import com.solvilin.fastapplocker.ui.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = new AppPreferences(app);

    /**
     * Collects every view of the type in the subtree, depth-first with the root first; the list is
     * empty when none match.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** Presses keys on the screen's keypad: a digit by its text, 'd' = delete. */
    static void type(Activity screen, String keys) {
        // Uses the first keypad found in the window.
        PasswordView pad = views(screen.getWindow().getDecorView(), PasswordView.class).get(0);
        for (char key : keys.toCharArray()) {
            // 'd' presses the first image button inside the keypad.
            if (key == 'd') views(pad, ImageButton.class).get(0).performClick();
            // Digits are matched by label, not position, so this still works when the keys are
            // shuffled; every button carrying that label is clicked.
            for (Button b : views(pad, Button.class)) if (b.getText().toString().equals(String.valueOf(key))) b.performClick();
        }
    }

    /** How many animators run now; in the host a shake runs whole in the next frame. */
    static int runningAnimations() throws Exception {
        // Calls the static getCurrentAnimationsCount of ValueAnimator through reflection and
        // unboxes its Integer result.
        return (Integer) ValueAnimator.class.getMethod("getCurrentAnimationsCount").invoke(null);
    }

    /** Touches down on the first cell, moves straight to each next one, lifts on the last. */
    static void draw(Activity screen, int size, int... cells) {
        PatternView grid = views(screen.getWindow().getDecorView(), PatternView.class).get(0);
        // Cells are squares of the smaller side divided by size, centered in the view; a 400 by
        // 300 view at size 4 gives cells of 75 and an x offset of (400 - 300) / 2 = 50.
        float cell = Math.min(grid.getWidth(), grid.getHeight()) / (float) size;
        long time = SystemClock.uptimeMillis();
        // Runs one step more than there are cells: the extra step repeats the last cell as the
        // lift, so a single cell gives a down and an up on it.
        for (int i = 0; i <= cells.length; i++) {
            int c = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Cell c sits at column c % size and row c / size, so at size 4 cell 15 is column 3,
            // row 3; the touch lands at that cell's center, and all events share one timestamp.
            grid.dispatchTouchEvent(MotionEvent.obtain(time, time, action,
                    (grid.getWidth() - cell * size) / 2 + cell * (c % size + 0.5f), (grid.getHeight() - cell * size) / 2 + cell * (c / size + 0.5f), 0));
        }
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** Opens the Screen-lock tab and taps a cell of the style grid; returns the started set screen. */
    private ChangePasswordActivity pickStyle(int cell) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Idles so the Screen-lock page and its grid exist before the grid is read.
        ShadowLooper.idleMainLooper();
        GridView grid = main.findViewById(R.id.gdvPassword);
        // getChildAt(cell) matches the item position only while the grid shows its items from the
        // first one.
        grid.performItemClick(grid.getChildAt(cell), cell, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
    }

    private LockServiceActivity lock() {
        // The target package is this app itself, so no other app has to be installed.
        Intent intent = new Intent(app, LockServiceActivity.class).putExtra(LockService.EXTRA_TARGET_PACKAGE, app.getPackageName());
        return Robolectric.buildActivity(LockServiceActivity.class, intent).setup().get();
    }

    private List<Integer> failCounts() {
        List<Integer> counts = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Counts come from the incorrect_times extra of each access-fail broadcast, in the
            // order sent; a missing extra reads as 0.
            if ("com.vnnewsolutions.intent.action.LOCKER_ACCESS_FAIL".equals(i.getAction())) counts.add(i.getIntExtra("incorrect_times", 0));
        }
        return counts;
    }

    private String stored(int key) {
        return prefs.getString(key);
    }

    // A password style cell sets the password (twice, a mismatch saves nothing) and its keypad style; the lock opens only with it.
    @Test
    public void passwordSetFromStyleGridOpensTheLockAlone() {
        ChangePasswordActivity set = pickStyle(4);
        type(set, "1111");
        click(set, R.id.lock_footer_b_right);
        type(set, "2222");
        click(set, R.id.lock_footer_b_right);
        // A mismatched confirmation saves nothing and sends the footer back to the first prompt.
        assertNull(stored(R.string.pref_key_password));
        assertEquals(app.getString(R.string.password_change_head), ((TextView) set.findViewById(R.id.lock_tv_footer)).getText().toString());
        type(set, "2580");
        click(set, R.id.lock_footer_b_right);
        type(set, "2580");
        click(set, R.id.lock_footer_b_right);
        // The second matching entry saves the password and finishes the set screen.
        assertTrue(set.isFinishing());
        assertEquals("2580", stored(R.string.pref_key_password));
        // After a password is saved the lock type reads 1 and the selector type "2"; the pattern
        // test below reads 2 and "1".
        assertEquals(1, prefs.getLockType());
        assertEquals("2", stored(R.string.pref_key_selector_type));

        LockServiceActivity lock = lock();
        // Index 4 among the keypad's buttons; its background color shows that the keypad style
        // chosen with the cell reached the lock screen.
        Button five = views(views(lock.getWindow().getDecorView(), PasswordView.class).get(0), Button.class).get(4);
        assertEquals(0xFF1565C0, ((GradientDrawable) five.getBackground().getCurrent()).getColor().getDefaultColor());
        type(lock, "1111");
        assertFalse(lock.isFinishing());
        // The leading delete meets an entry already cleared by the failed attempt; the stored
        // digits then finish the lock.
        type(lock, "d2580");
        assertTrue(lock.isFinishing());
    }

    // A pattern style cell at pattern size 4 saves the drawn path (cells crossed on the way included) and the lock opens only with it.
    @Test
    public void patternSetFromStyleGridOpensTheLockAlone() {
        // Stored as a string before the set screen opens, so that screen draws a 4 by 4 grid.
        prefs.putValue(R.string.pref_key_pattern_size, "4").apply();
        ChangePasswordActivity set = pickStyle(3);
        // A straight diagonal from the top-left to the bottom-right cell; the asserted string is
        // the view's encoding of that path and is compared as is.
        draw(set, 4, 0, 15);
        assertEquals("16;@", views(set.getWindow().getDecorView(), PatternView.class).get(0).getPatternString());
        click(set, R.id.lock_footer_b_right);
        draw(set, 4, 0, 15);
        click(set, R.id.lock_footer_b_right);
        assertTrue(set.isFinishing());
        assertEquals("16;@", stored(R.string.pref_key_pattern));
        assertEquals(2, prefs.getLockType());
        assertEquals("1", stored(R.string.pref_key_selector_type));
        assertEquals("4", stored(R.string.pref_key_pattern_size));

        LockServiceActivity lock = lock();
        // A pattern lock shows no keypad.
        assertTrue(views(lock.getWindow().getDecorView(), PasswordView.class).isEmpty());
        // The first draw is a wrong two-cell path; the single-cell touch after it adds no second
        // count, since only one failure is listed.
        draw(lock, 4, 0, 1);
        draw(lock, 4, 5);
        assertFalse(lock.isFinishing());
        assertEquals(Arrays.asList(1), failCounts());
        draw(lock, 4, 0, 15);
        assertTrue(lock.isFinishing());
    }

    // Random keys keep all ten digits; time password wants password + HHmm; each wrong entry shakes, vibrates and is counted.
    @Test
    public void keypadRulesRandomKeysTimePasswordWrongEntry() throws Exception {
        // Password 1234 with shuffled keys and the time password both on.
        prefs.putValue(R.string.pref_key_password, "1234").putValue(R.string.pref_key_random_keys, true)
                .putValue(R.string.pref_key_time_password_key, true).apply();
        LockServiceActivity lock = lock();
        StringBuilder digits = new StringBuilder();
        for (Button b : views(views(lock.getWindow().getDecorView(), PasswordView.class).get(0), Button.class)) {
            // Only one-character labels count as digits; other keypad buttons are left out.
            if (b.getText().length() == 1) digits.append(b.getText());
        }
        // The shuffled order must differ from the plain one yet, once sorted, still hold each
        // digit exactly once.
        assertNotEquals("1234567890", digits.toString());
        char[] sorted = digits.toString().toCharArray();
        Arrays.sort(sorted);
        assertEquals("0123456789", new String(sorted));

        // With the time password on, the bare password is not a full entry: the lock stays and no
        // failure is sent yet.
        type(lock, "1234");
        assertFalse(lock.isFinishing());
        assertTrue(failCounts().isEmpty());
        // These four digits complete a wrong eight-digit entry, which starts the footer shake and
        // a 30 ms vibration.
        type(lock, "9999");
        assertEquals("the footer shakes", 1, runningAnimations());
        assertEquals(30, shadowOf((Vibrator) app.getSystemService(Vibrator.class)).getMilliseconds());
        // Advancing one second lets the shake end.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("back in place after the shake", 0f, lock.findViewById(R.id.lock_tv_footer).getTranslationX(), 0f);
        // The delete meets an empty entry after the failure; the eight zeros are a second wrong
        // full entry, raising the count to 2.
        type(lock, "d00000000");
        assertEquals(Arrays.asList(1, 2), failCounts());
        assertFalse(lock.isFinishing());

        // Near the end of a minute the test waits past it, so the minute read next still holds
        // when the digits are typed.
        if (Calendar.getInstance().get(Calendar.SECOND) >= 58) Thread.sleep(3000);
        Calendar now = Calendar.getInstance();
        // In 12-hour format HOUR runs 0 to 11 and is mapped to 1 to 12: HOUR 0 gives (0 + 11) % 12
        // + 1 = 12, HOUR 3 gives 3.
        int hour = DateFormat.is24HourFormat(lock) ? now.get(Calendar.HOUR_OF_DAY) : (now.get(Calendar.HOUR) + 11) % 12 + 1;
        // The entry is the password followed by the hour and the minute as two digits each, e.g.
        // 1234 then 0905 at 9:05.
        type(lock, "d1234" + String.format("%02d%02d", hour, now.get(Calendar.MINUTE)));
        assertTrue(lock.isFinishing());
    }

    // A wrong full entry is a finished one: the right password typed straight after it opens the lock.
    @Test
    public void rightPasswordRightAfterAWrongOneOpensTheLock() {
        prefs.putValue(R.string.pref_key_password, "1234").apply();
        LockServiceActivity lock = lock();
        type(lock, "9999");
        assertEquals(Arrays.asList(1), failCounts());
        type(lock, "1234");
        assertTrue(lock.isFinishing());
    }

    // The footer shows the default text of the lock type, or the custom message with %s as the app name.
    @Test
    public void footerMessageDefaultOrCustomWithAppName() {
        // AsyncTasks run at once on the calling thread, so work the lock screen hands to them
        // finishes before the footer is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String name = app.getString(R.string.application_name);
        prefs.putValue(R.string.pref_key_password, "1234").apply();
        assertEquals(app.getString(R.string.lock_message_password), footer());
        // Switching the stored lock type to pattern changes the default footer text.
        prefs.putValue(R.string.pref_key_pattern, "123").putValue(R.string.pref_key_lock_type, "2").apply();
        assertEquals(app.getString(R.string.lock_message_pattern), footer());
        // With customizing on, %s in the stored message is replaced by the application name.
        prefs.putValue(R.string.pref_key_lock_message_customize, true).putValue(R.string.pref_key_lock_message, "Hi %s, locked").apply();
        assertEquals("Hi " + name + ", locked", footer());
    }

    private String footer() {
        // A new lock screen each time, so it reads the preferences as they are now; idling lets
        // posted footer updates land.
        LockServiceActivity lock = lock();
        ShadowLooper.idleMainLooper();
        return ((TextView) lock.findViewById(R.id.lock_tv_footer)).getText().toString();
    }
}
