package com.solvilin.fastapplocker.prefs;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.applock.applockmaster.appsecurity.R;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The app's settings, stored in one SharedPreferences file with the string value of each key
 * resource as the key. Values written with putValue are kept by apply().
 */
public class AppPreferences {
    private static final String PREFS_NAME = "com.gmsolution.fastapplocker.prefs.default";
    /** The locked apps: one key per package name, value true. */
    private static final String LOCKED_APPS_NAME = "com.gmsolution.fastapplocker.prefs.locked_apps";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context context;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    public AppPreferences(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    public boolean getBoolean(int keyRes, int defBoolRes) {
        return getBoolean(keyRes, context.getResources().getBoolean(defBoolRes));
    }

    public boolean getBoolean(int keyRes, boolean def) {
        return prefs.getBoolean(context.getString(keyRes), def);
    }

    /** Null when nothing is stored. */
    public String getString(int keyRes) {
        return getString(keyRes, null);
    }

    public String getString(int keyRes, int defStrRes) {
        return getString(keyRes, context.getString(defStrRes));
    }

    public String getString(int keyRes, String def) {
        return prefs.getString(context.getString(keyRes), def);
    }

    /**
     * An int stored as a String, as a ListPreference stores it (the delay: seconds, 0 = at once,
     * below 0 = at screen off).
     */
    public int getIntPref(int keyRes, int defStrRes) {
        return Integer.parseInt(getString(keyRes, defStrRes));
    }

    /** 1 = password, 2 = pattern (the pref_val_lock_type_* values). */
    public int getLockType() {
        return Integer.parseInt(getString(R.string.pref_key_lock_type, R.string.pref_val_lock_type_password));
    }

    /** True when no password (or pattern, per the lock type) is stored yet. */
    public boolean isPasswordEmpty() {
        return TextUtils.isEmpty(getString(getLockType() == 2 ? R.string.pref_key_pattern : R.string.pref_key_password));
    }

    /** True while there is nothing to lock with: no password or pattern is stored yet. */
    public boolean isUnlocked() {
        return isPasswordEmpty();
    }

    public boolean isUsageGuideDisabled() {
        return getBoolean(R.string.pref_key_usage_guide_disabled, false);
    }

    public boolean isLockMessageCustomized() {
        return getBoolean(R.string.pref_key_lock_message_customize, false);
    }

    /** Stores a Boolean, Integer, Long, Float or String by its type; apply() keeps it. */
    public AppPreferences putValue(int keyRes, Object value) {
        String key = context.getString(keyRes);
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, (String) value);
        }
        return this;
    }

    public void apply() {
        editor.apply();
    }

    /** The store of the locked apps. */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(LOCKED_APPS_NAME, Context.MODE_PRIVATE);
    }

    public static void commitEditor(SharedPreferences.Editor editor) {
        editor.commit();
    }

    /** The package names of the locked apps, in a new set the caller may change. */
    public static Set<String> getLockedPackages(Context context) {
        Set<String> packages = new HashSet<String>();
        for (Map.Entry<String, ?> entry : getPreferences(context).getAll().entrySet()) {
            if (Boolean.TRUE.equals(entry.getValue())) {
                packages.add(entry.getKey());
            }
        }
        return packages;
    }

    /** The code the "super forgot password" dialog asks for. */
    public static String generateRecoveryCode(Context context) {
        return randomDigits(8);
    }

    /** The code sent by the recovery email. */
    public static String generateResetCode(Context context) {
        return randomDigits(6);
    }

    private static String randomDigits(int count) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < count; i++) {
            code.append(RANDOM.nextInt(10));
        }
        return code.toString();
    }

    /** Disables or enables the launcher entry (an activity-alias of MainActivity). */
    public static void setLauncherIconHidden(Context context, boolean hide) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, "com.solvilin.fastapplocker.ui.MainLauncher"),
                hide ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
}
