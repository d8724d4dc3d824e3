/*
 * Exercises the hide-launcher-icon screen and the dial-code entrance against the Robolectric
 * package manager and the app's stored preferences. The first test reaches the hide screen through
 * the Settings tab with openFromSettings. It tries the switch before and after the browser
 * entrance is recorded, and reads the result back both from the preferences and from whether the
 * package still has a launch intent. The second test sends outgoing-call broadcasts through dial
 * and checks what number is left and what activity the application started. The three fields wrap
 * the same application as the activities, so flags the activities store are read here and values
 * written here reach them.
 */
package com.solvilin.fastapplocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.ui.HideIconActivity;
import com.solvilin.fastapplocker.ui.MainActivity;
import com.solvilin.fastapplocker.ui.AppSettingsFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HideIconTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();
    private final AppPreferences prefs = new AppPreferences(app);

    // Job 8: no entrance tried -> hiding refused with a shake; after the browser entrance the switch hides the launcher entry, off shows it.
    @Test
    public void hideNeedsAnEntranceThenTogglesTheLauncherEntry() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent hideIntent = openFromSettings(main.get(), R.string.pref_key_hide_launcher_icon);
        assertEquals(HideIconActivity.class.getName(), hideIntent.getComponent().getClassName());
        HideIconActivity hide = Robolectric.buildActivity(HideIconActivity.class, hideIntent).setup().get();
        // On creation the screen asks for both phone permissions in one request; the request code
        // is checked as given.
        assertEquals(500, shadowOf(hide).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS},
                shadowOf(hide).getLastRequestedPermission().requestedPermissions);
        hide.findViewById(R.id.switch_hide_applock).performClick();
        // Lets 20 ms of the refusal run, so the notice is caught mid-shake with a non-zero X
        // offset and the switch already back to off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertFalse(((android.widget.Checkable) hide.findViewById(R.id.switch_hide_applock)).isChecked());
        assertNotEquals(0f, hide.findViewById(R.id.layout_notice).getTranslationX(), 0f);
        // The launch intent still resolves, so the icon stayed visible after the refused attempt.
        assertNotNull(pm.getLaunchIntentForPackage(app.getPackageName()));
        // Reading with a default of true makes this pass only if false was actually stored.
        assertFalse(prefs.getBoolean(R.string.pref_key_hide_launcher_icon, true));

        hide.findViewById(R.id.btn_try_web).performClick();
        Intent web = shadowOf(hide).getNextStartedActivity();
        // The started intent must resolve to MainActivity through the package manager, not just
        // name it.
        assertEquals(MainActivity.class.getName(), pm.resolveActivity(web, 0).activityInfo.name);
        // Delivering it to the running main activity is what records the browser try flag checked
        // next.
        main.newIntent(web);
        assertTrue(prefs.getBoolean(R.string.pref_key_browser_launch_had_tried, false));

        // A fresh hide screen is built so it reads the flag stored by the browser entrance.
        hide = Robolectric.buildActivity(HideIconActivity.class, hideIntent).setup().get();
        hide.findViewById(R.id.switch_hide_applock).performClick();
        assertTrue(prefs.getBoolean(R.string.pref_key_hide_launcher_icon, false));
        // The launcher entry is the component named MainLauncher; disabling it is what leaves the
        // package without a launch intent.
        ComponentName launcher = new ComponentName(app, "com.solvilin.fastapplocker.ui.MainLauncher");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(launcher));
        assertNull(pm.getLaunchIntentForPackage(app.getPackageName()));
        // The browser intent still resolves while the launcher entry is disabled, so that entrance
        // keeps working when the icon is hidden.
        assertEquals(MainActivity.class.getName(), pm.resolveActivity(web, 0).activityInfo.name);

        // Turning the switch off again stores false and brings the launch intent back.
        hide.findViewById(R.id.switch_hide_applock).performClick();
        assertFalse(prefs.getBoolean(R.string.pref_key_hide_launcher_icon, true));
        assertNotNull(pm.getLaunchIntentForPackage(app.getPackageName()));
    }

    // The dial code (only the stored one, call cancelled) records itself and opens the app.
    @Test
    public void dialCodeOpensTheApp() {
        prefs.putValue(R.string.pref_key_dial_launch_number, "*5678").apply();
        // A number other than the stored code passes through unchanged, sets no flag and starts
        // nothing.
        assertEquals("+123", dial("+123"));
        assertFalse(prefs.getBoolean(R.string.pref_key_dial_launch_had_tried, false));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The stored code comes back as null result data, which cancels the call, and MainActivity
        // is started from the application.
        assertNull(dial("*5678"));
        assertTrue(prefs.getBoolean(R.string.pref_key_dial_launch_had_tried, false));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Dials a number the way the system does (ordered NEW_OUTGOING_CALL); returns the number left to call. */
    private String dial(String number) {
        // One-element array so the anonymous final receiver can hand the result data back to this
        // method.
        final String[] result = new String[1];
        // The number is both the extra and the initial result data; receivers in the app may
        // replace the data, and the final receiver passed here runs last and records what remains.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        // Ordered broadcasts are delivered on the main looper, so it is idled before the result is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    /** Clicks the preference of that key in the Settings tab's list; returns what it started. */
    static Intent openFromSettings(MainActivity main, int keyRes) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        // Idling after moving to the third page lets the pager create the settings fragment and
        // its list.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AppSettingsFragment) {
                // Looks the preference up by the key resource's string, then finds its row by
                // identity among the adapter's items.
                Preference pref = ((AppSettingsFragment) fragment).findPreference(main.getString(keyRes));
                ListView list = fragment.getView().findViewById(android.R.id.list);
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (list.getAdapter().getItem(i) == pref) {
                        // Clicking the row through the shadow runs the list's item-click handling,
                        // which dispatches the preference click.
                        shadowOf(list).performItemClick(i);
                    }
                }
            }
        }
        // Null when the click started no activity.
        return shadowOf(main).getNextStartedActivity();
    }
}
