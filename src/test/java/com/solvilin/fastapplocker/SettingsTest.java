/*
 * Exercises the preference screens under the main activity's Settings and Screen lock tabs by
 * tapping rows as a user does. open builds MainActivity past its lock screen, switches the pager
 * and, when the page nests tabs, the TabHost, then returns the fragment of the requested type. The
 * ctl and main fields keep that activity for later calls. click finds a preference's row in the
 * fragment's list and taps it, returning false when the row is absent, which tests use to prove a
 * row is hidden. Results are read from AppPreferences, the started activity and service queues,
 * and the latest dialog.
 */
package com.solvilin.fastapplocker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.admin.DevicePolicyManager;
import android.content.*;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.*;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.widget.*;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.lock.*;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.receivers.DeviceAdminDemoReceiver;
import com.solvilin.fastapplocker.ui.*;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = new AppPreferences(app);
    /**
     * Set by open; tests drive pause and resume through it.
     */
    private ActivityController<MainActivity> ctl;
    private MainActivity main;

    // Opens the main screen on a tab (1 = Screen lock, its sub-tab picked by type) and returns that page.
    private Fragment open(int page, Class<?> type) {
        ctl = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra(MainActivity.showLockScreenKey, false)).setup();
        main = ctl.get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(page);
        shadowOf(getMainLooper()).idle();
        // Empties the queue of activities started while opening, so started() afterwards returns
        // only what the test's own taps start.
        while (started() != null) { }
        // A page fragment may be the wanted type itself; otherwise MainTabsFragment holds it as a
        // child behind a TabHost.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
            if (f instanceof MainTabsFragment) {
                ((TabHost) f.getView().findViewById(android.R.id.tabhost)).setCurrentTab(type == SettingsFragment.class ? 1 : 0);
                shadowOf(getMainLooper()).idle();
                for (Fragment c : f.getChildFragmentManager().getFragments()) if (type.isInstance(c)) return c;
            }
        }
        // Null when no fragment of the type was found.
        return null;
    }

    private Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * T is inferred from the caller's assignment, so a wrong target type fails there with a
     * ClassCastException; f must be a support PreferenceFragment.
     */
    private static <T extends Preference> T pref(Fragment f, int key) {
        return (T) ((android.support.v4.preference.PreferenceFragment) f).findPreference(f.getString(key));
    }

    // Taps the preference's row in the fragment's list; false when no row shows it.
    private static boolean click(Fragment f, int key) {
        ListView list = f.getView().findViewById(android.R.id.list);
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Rows are matched by identity with the Preference object, so a preference removed
            // from the screen has no row and the method ends with false.
            if (a.getItem(i) == pref(f, key)) {
                // performItemClick runs the preference's own click handling, as a tap does, and
                // idling then runs anything it posted.
                list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
                shadowOf(getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    /**
     * Presses the positive button of a platform AlertDialog and runs what it posts.
     */
    private static void ok(Dialog d) {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void lockSwitchAsksForPasswordThenTogglesTheService() {
        // With no password stored, turning the lock on sends the user to set one:
        // ChangePasswordActivity starts with lock type 2, the switch stays off and no service
        // starts.
        Fragment f = open(2, AppSettingsFragment.class);
        SwitchPreference lock = pref(f, R.string.pref_key_lock_status);
        assertTrue(click(f, R.string.pref_key_lock_status));
        Intent setup = started();
        assertEquals(ChangePasswordActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals(2, ((LockOptions) setup.getSerializableExtra(LockService.EXTRA_OPTIONS)).lockType);
        assertFalse(lock.isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        // Once a password exists, the same tap ticks the switch, stores the value and starts
        // AppLockService.
        prefs.putValue(R.string.pref_key_password, "1234").apply();
        click(f, R.string.pref_key_lock_status);
        assertTrue(lock.isChecked());
        assertTrue(prefs.getBoolean(R.string.pref_key_lock_status, false));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AppLockService.class.getName(), start.getComponent().getClassName());
        // Unticking first proves that the tick that follows comes from the created service's
        // broadcast.
        lock.setChecked(false);
        ServiceController<AppLockService> service = Robolectric.buildService(AppLockService.class, start).create();
        assertTrue("service_started broadcast moves the switch", lock.isChecked());

        click(f, R.string.pref_key_lock_status);
        assertFalse(lock.isChecked());
        assertFalse(prefs.getBoolean(R.string.pref_key_lock_status, true));
        // Delivers the stop request to the service, then ticks the switch so that clearing it
        // after destroy proves the stopped broadcast.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        lock.setChecked(true);
        service.destroy();
        shadowOf(getMainLooper()).idle();
        assertFalse("service_stopped broadcast moves the switch", lock.isChecked());
    }

    @Test
    public void fingerprintTurnsOnOnlyWithAnEnrolledFinger() {
        // Fingerprint hardware with no enrolled finger: the tap leaves the setting off and shows
        // the enrol dialog, whose button opens the system Settings.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        Fragment f = open(2, AppSettingsFragment.class);
        assertTrue(click(f, R.string.pref_key_finger_print));
        assertFalse(prefs.getBoolean(R.string.pref_key_finger_print, true));
        Dialog enrol = ShadowDialog.getLatestDialog();
        assertTrue(enrol.isShowing());
        enrol.findViewById(R.id.btn_cancel).performClick();
        assertEquals(Settings.ACTION_SETTINGS, started().getAction());

        // With one enrolled finger, the tap turns the setting on and a second tap turns it off.
        fm.setDefaultFingerprints(1);
        click(f, R.string.pref_key_finger_print);
        assertTrue(((SwitchPreference) pref(f, R.string.pref_key_finger_print)).isChecked());
        assertTrue(prefs.getBoolean(R.string.pref_key_finger_print, false));
        click(f, R.string.pref_key_finger_print);
        assertFalse(prefs.getBoolean(R.string.pref_key_finger_print, true));
    }

    @Test
    public void delayTitleShowsTheEntryAndUnlockAllOnceFollowsScreenOff() {
        Fragment f = open(2, AppSettingsFragment.class);
        Preference delay = pref(f, R.string.pref_key_delay_time);
        Preference once = pref(f, R.string.pref_key_enter_password_once_to_unlock_all);
        assertEquals("Relock delay (Immediately)", delay.getTitle().toString());
        assertFalse(once.isEnabled());
        click(f, R.string.pref_key_delay_time);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 6, 0);
        shadowOf(getMainLooper()).idle();
        assertEquals("-1", prefs.getString(R.string.pref_key_delay_time));
        assertEquals("Relock delay (After screen off)", delay.getTitle().toString());
        assertTrue(once.isEnabled());
    }

    @Test
    public void notificationDialCodeAndTheRowsThatOpenScreens() throws Exception {
        Fragment f = open(2, AppSettingsFragment.class);
        // Turning the notification off removes the hide-icon row, so click finds no row; turning
        // it back on restores the row.
        assertTrue(click(f, R.string.pref_key_show_notification));
        assertFalse(prefs.getBoolean(R.string.pref_key_show_notification, true));
        assertFalse("hide-icon row goes with the notification", click(f, R.string.pref_key_hide_notification_icon));
        click(f, R.string.pref_key_show_notification);
        assertTrue(click(f, R.string.pref_key_hide_notification_icon));
        assertTrue(prefs.getBoolean(R.string.pref_key_hide_notification_icon, false));

        // Hide launcher icon opens HideIconActivity rather than toggling, so the switch stays off.
        click(f, R.string.pref_key_hide_launcher_icon);
        assertEquals(HideIconActivity.class.getName(), started().getComponent().getClassName());
        assertFalse(((SwitchPreference) pref(f, R.string.pref_key_hide_launcher_icon)).isChecked());
        click(f, R.string.pref_key_retrieve_password);
        assertEquals(RetrievePasswordActivity.class.getName(), started().getComponent().getClassName());

        click(f, R.string.pref_key_dial_launch_number);
        Dialog dial = ShadowDialog.getLatestDialog();
        // The shadow returns the dialog's custom view, which here is the code field itself.
        EditText code = (EditText) shadowOf((AlertDialog) dial).getView();
        assertEquals("#1234", code.getText().toString());
        // Spaces around the typed code are trimmed before it is stored.
        code.setText(" *55 ");
        ok(dial);
        assertEquals("*55", prefs.getString(R.string.pref_key_dial_launch_number));

        // Neither row starts anything while no companion app and no store are installed; once a
        // store exists, the locker row opens a store page.
        click(f, R.string.pref_key_intruder_selfie);
        click(f, R.string.pref_key_photo_video_locker);
        assertNull("no companion app and no store: nothing starts", started());
        MoreAndMainTest.installStore();
        click(f, R.string.pref_key_photo_video_locker);
        assertEquals("market://details?id=com.vnnewsolutions.vault", started().getDataString());
    }

    @Test
    public void preventUninstallGoesThroughTheDeviceAdminDialogs() {
        Fragment f = open(2, AppSettingsFragment.class);
        SwitchPreference admin = pref(f, R.string.pref_key_prevent_being_uninstalled);
        // The tap does not tick the switch; it first shows an explanation whose OK sends the
        // device-admin request for DeviceAdminDemoReceiver.
        click(f, R.string.pref_key_prevent_being_uninstalled);
        assertFalse(admin.isChecked());
        Dialog ask = ShadowDialog.getLatestDialog();
        ok(ask);
        Intent request = started();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        ComponentName receiver = request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(DeviceAdminDemoReceiver.class.getName(), receiver.getClassName());
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        // Marks the receiver active, as a grant would, before the result arrives.
        shadowOf(dpm).setActiveAdmin(receiver);
        // Pausing, delivering the result and resuming mirrors a return from the admin screen; the
        // switch then ticks and a new notice dialog shows.
        ctl.pause();
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        ctl.resume();
        assertNotSame(ask, ShadowDialog.getLatestDialog());
        assertTrue("admin granted: notice shown", ShadowDialog.getLatestDialog().isShowing());
        assertTrue(admin.isChecked());
        // Tapping the ticked switch removes the admin.
        click(f, R.string.pref_key_prevent_being_uninstalled);
        assertFalse(dpm.isAdminActive(receiver));
    }

    @Test
    public void lockSettingsShowTheCategoryOfTheLockTypeAndOpenTheirScreens() {
        // With the default lock type, random keys shows and pattern size is hidden; the background
        // row opens ChangeBackgroundActivity.
        Fragment f = open(1, SettingsFragment.class);
        assertTrue(click(f, R.string.pref_key_random_keys));
        assertFalse(click(f, R.string.pref_key_pattern_size));
        assertTrue(click(f, R.string.pref_key_background));
        assertEquals(ChangeBackgroundActivity.class.getName(), started().getComponent().getClassName());

        // Lock type 2 swaps the rows shown, and pausing and resuming lets the fragment reread it.
        prefs.putValue(R.string.pref_key_lock_type, "2").apply();
        ctl.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertFalse(click(f, R.string.pref_key_random_keys));
        assertTrue(click(f, R.string.pref_key_pattern_size));
        // The size typed into the dialog goes only into the LockOptions sent to
        // ChangePasswordActivity; the stored size stays at 3.
        Dialog size = ShadowDialog.getLatestDialog();
        ((EditText) size.findViewById(android.R.id.edit)).setText("5");
        ok(size);
        Intent setup = started();
        LockOptions options = (LockOptions) setup.getSerializableExtra(LockService.EXTRA_OPTIONS);
        assertEquals(ChangePasswordActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals(2, options.lockType);
        assertEquals(5, options.patternSize);
        assertEquals("the typed size is not stored", "3", prefs.getString(R.string.pref_key_pattern_size));
    }

    @Test
    public void lockMessageDefaultOrCustom() {
        Fragment f = open(1, SettingsFragment.class);
        click(f, R.string.pref_key_lock_message);
        Dialog d = ShadowDialog.getLatestDialog();
        EditText edit = d.findViewById(R.id.edt_message);
        assertEquals(app.getString(R.string.lock_message_password), edit.getText().toString());
        assertFalse(edit.isEnabled());
        ((RadioGroup) d.findViewById(R.id.radioGroup1)).check(R.id.radio1);
        assertEquals("Hi", edit.getText().toString());
        edit.setText("Keep out of %s");
        ((android.support.v7.app.AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(prefs.isLockMessageCustomized());
        assertEquals("Keep out of %s", prefs.getString(R.string.pref_key_lock_message));

        // Reopening shows the stored custom text; choosing radio0 and pressing OK turns the custom
        // message off.
        click(f, R.string.pref_key_lock_message);
        d = ShadowDialog.getLatestDialog();
        assertEquals("custom preselected", "Keep out of %s", ((EditText) d.findViewById(R.id.edt_message)).getText().toString());
        ((RadioGroup) d.findViewById(R.id.radioGroup1)).check(R.id.radio0);
        ((android.support.v7.app.AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(prefs.isLockMessageCustomized());
    }

    @Test
    public void timePasswordNeedsThePasswordAndTheCurrentTime() {
        // The time password is the stored password followed by the current hour and minute, each
        // as two digits.
        prefs.putValue(R.string.pref_key_password, "1234").apply();
        Fragment f = open(1, SettingsFragment.class);
        SwitchPreference time = pref(f, R.string.pref_key_time_password_key);
        click(f, R.string.pref_key_time_password_key);
        assertFalse(time.isChecked());
        Dialog d = ShadowDialog.getLatestDialog();
        EditText entry = d.findViewById(R.id.et_super_auth_number);
        Calendar c = Calendar.getInstance();
        // In 12-hour format Calendar.HOUR runs from 0 to 11, and this maps it to 1 to 12: 0 gives
        // (0+11)%12+1 = 12, and 5 gives 5.
        int h = DateFormat.is24HourFormat(app) ? c.get(Calendar.HOUR_OF_DAY) : (c.get(Calendar.HOUR) + 11) % 12 + 1;
        String hhmm = String.format("%02d%02d", h, c.get(Calendar.MINUTE));
        // A wrong password with the right time is refused with a toast, and the switch stays off.
        entry.setText("0000" + hhmm);
        d.findViewById(R.id.btn_okay).performClick();
        assertEquals(app.getString(R.string.dialog_message_time_password_enter_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(time.isChecked());
        // The right password with the same time ticks the switch, stores the setting and closes
        // the dialog.
        entry.setText("1234" + hhmm);
        d.findViewById(R.id.btn_okay).performClick();
        assertTrue(time.isChecked());
        assertTrue(prefs.getBoolean(R.string.pref_key_time_password_key, false));
        assertFalse(d.isShowing());
    }
}
