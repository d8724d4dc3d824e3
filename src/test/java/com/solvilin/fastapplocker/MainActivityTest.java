/*
 * Follows the launcher path into MainActivity twice. With no password stored, the main screen
 * stays open with its four tabs. With a password stored, MainActivity finishes and starts the lock
 * screen for the app's own package. Once the password is typed there, the MainActivity that the
 * lock starts must open normally instead of locking again. tabs reads the tab titles from each
 * tab's custom view.
 */
package com.solvilin.fastapplocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.lock.LockService;
import com.solvilin.fastapplocker.lock.LockServiceActivity;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Titles are joined with a '|' after each one, so four tabs give a string ending in '|'.
     */
    private static String tabs(Activity activity) {
        TabLayout tabLayout = activity.findViewById(R.id.sliding_tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            titles.append(((TextView) tabLayout.getTabAt(i).getCustomView().findViewById(R.id.txtText)).getText()).append('|');
        }
        return titles.toString();
    }

    // Launcher intent opens the main screen; with a password stored the app's own lock comes first.
    @Test
    public void launcherOpensMainScreenThroughItsLock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
        // The launcher entry is an alias whose target is MainActivity.
        assertEquals(MainActivity.class.getName(), info.targetActivity);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertFalse(main.isFinishing());
        assertEquals("Apps|Screen lock|Settings|More|", tabs(main));

        // Stored through the same preferences the activity reads, so the next launch takes the
        // lock path.
        new AppPreferences(app).putValue(R.string.pref_key_password, "1357").apply();
        MainActivity locked = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(locked.isFinishing());
        Intent lockIntent = shadowOf(locked).getNextStartedActivity();
        assertEquals(LockServiceActivity.class.getName(), lockIntent.getComponent().getClassName());
        assertEquals(app.getPackageName(), lockIntent.getStringExtra(LockService.EXTRA_TARGET_PACKAGE));

        LockServiceActivity lock = Robolectric.buildActivity(LockServiceActivity.class, lockIntent).setup().get();
        // Reuses the keypad helper from LockScreenTest; idling then runs work posted by the
        // unlock.
        LockScreenTest.type(lock, "1357");
        ShadowLooper.idleMainLooper();
        assertTrue(lock.isFinishing());
        // After the right password the lock screen starts MainActivity, and that intent must not
        // send it back to the lock.
        Intent mainIntent = shadowOf(lock).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        assertFalse(opened.isFinishing());
        assertEquals("Apps|Screen lock|Settings|More|", tabs(opened));
    }
}
