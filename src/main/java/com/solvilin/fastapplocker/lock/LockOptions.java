package com.solvilin.fastapplocker.lock;

import android.content.Context;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.prefs.AppPreferences;

import java.io.Serializable;

/**
 * What a lock screen shows and checks, read from the stored settings. It travels in intents as a
 * Serializable extra.
 */
public class LockOptions implements Serializable {
    public String password;
    public String pattern;
    public int patternSize;
    /** 1 = password, 2 = pattern. */
    public int lockType;
    /** Index of the keypad / pattern style. */
    public int style;
    /** Time password: the password followed by the current hour and minute (HHmm). */
    public boolean timePassword;
    public boolean randomKeys;
    public boolean invisiblePattern;
    /** True shows the entered digits as dots. */
    public boolean passwordStyle;
    public boolean tactileFeedback;
    public boolean fingerprint;
    public boolean customMessage;
    public String background;
    /** Opacity of the dark overlay over the background, in percent. */
    public int overlayAlpha;
    public String orientation;
    public boolean showAppName;
    /** Home or back on the overlay lock removes it, and pulling down the system UI keeps it. */
    public boolean hideOnHome;
    public int flags;
    /** Overlay lock animations (anim ids); 0 = none. */
    public int showAnimationId;
    public long showAnimationMillis;
    public int hideAnimationId;
    public long hideAnimationMillis;
    /** Activity lock transitions (anim ids); 0 = none. */
    public int enterAnim;
    public int exitAnim;

    public LockOptions(Context context) {
        AppPreferences prefs = new AppPreferences(context);
        password = prefs.getString(R.string.pref_key_password);
        pattern = prefs.getString(R.string.pref_key_pattern);
        patternSize = prefs.getIntPref(R.string.pref_key_pattern_size, R.string.pref_def_pattern_size);
        lockType = prefs.getLockType();
        style = Integer.parseInt(prefs.getString(R.string.pref_key_selector_type, "0"));
        timePassword = prefs.getBoolean(R.string.pref_key_time_password_key, false);
        randomKeys = prefs.getBoolean(R.string.pref_key_random_keys, R.bool.pref_def_random_keys);
        invisiblePattern = prefs.getBoolean(R.string.pref_key_invisible_pattern, R.bool.pref_def_invisible_pattern);
        passwordStyle = prefs.getBoolean(R.string.pref_key_password_transformation, R.bool.pref_def_password_transformation);
        tactileFeedback = true;
        fingerprint = prefs.getBoolean(R.string.pref_key_finger_print, false);
        customMessage = prefs.isLockMessageCustomized();
        background = prefs.getString(R.string.pref_key_background, R.string.pref_val_bg_default);
        overlayAlpha = Integer.parseInt(prefs.getString(R.string.pref_key_background_black_alpha, "50"));
        orientation = context.getString(R.string.pref_val_orientation_portrait);
        showAppName = true;
        hideOnHome = true;
    }

    /**
     * The stored custom message when custom is true, else the default text for fingerprint,
     * pattern or password. "%s" in a custom message stands for the app name; the caller fills it in.
     */
    public String getFooterMessage(Context context, boolean custom) {
        if (custom) {
            return new AppPreferences(context).getString(R.string.pref_key_lock_message);
        }
        if (fingerprint) {
            return context.getString(R.string.lock_message_fingerprint);
        }
        return context.getString(lockType == 2 ? R.string.lock_message_pattern : R.string.lock_message_password);
    }
}
