/*
 * Covers the main screen's notices, the rate dialog, the More tab's links and the manage-storage
 * screen. main builds MainActivity with its own lock step turned off, after writing the open count
 * the rate dialog reads, and drains the activities it starts so each test sees only what its taps
 * start. Store links resolve only after installStore registers an activity for market links, so
 * taps made before that start nothing. Preferences and files are written straight to the app's
 * storage before the screens under test read or delete them.
 */
package com.solvilin.fastapplocker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.TextView;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.lock.*;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.ui.*;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MoreAndMainTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> main(long opens) {
        // commit writes the count synchronously, so it is in place before the activity reads it on
        // creation.
        app.getSharedPreferences("ad_preferences", 0).edit().putLong("open_main", opens).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(MainActivity.showLockScreenKey, false)).setup();
        // Empties the queue of started activities so later checks see only what the test itself
        // triggers.
        while (shadowOf(c.get()).getNextStartedActivity() != null) { }
        return c;
    }

    // A store app that opens market:// links.
    static void installStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName store = new ComponentName("store", "store.Main");
        // VIEW with the market scheme in the default category, so market links resolve to this
        // activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    /**
     * Finds a notice row by its text among the notice box's children; null when that notice is not
     * shown.
     */
    private static View notice(Activity a, int text) {
        ViewGroup box = a.findViewById(R.id.linerLayout_tab_and_notice);
        for (int i = 0; i < box.getChildCount(); i++) {
            TextView t = box.getChildAt(i).findViewById(R.id.txt_notice);
            if (t != null && t.getText().toString().equals(a.getString(text))) return box.getChildAt(i);
        }
        return null;
    }

    @Test
    public void noticesForOverlayPermissionAndLockOff() {
        ActivityController<MainActivity> c = main(0);
        MainActivity a = c.get();
        assertNull("no password yet: no lock-off notice", notice(a, R.string.service_notice_off));
        // The overlay notice opens the overlay-permission settings for this package and then
        // disappears.
        notice(a, R.string.service_drawing_over_other_apps).performClick();
        Intent overlay = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());
        assertNull(notice(a, R.string.service_drawing_over_other_apps));

        new AppPreferences(app).putValue(R.string.pref_key_password, "1234").apply();
        // With a password stored and overlays allowed, pause and resume refresh the notices,
        // leaving only the lock-off one.
        ShadowSettings.setCanDrawOverlays(true);
        c.pause().resume();
        assertNull(notice(a, R.string.service_drawing_over_other_apps));
        // Tapping it turns the lock status on, removes the notice and starts AppLockService.
        notice(a, R.string.service_notice_off).performClick();
        assertNull(notice(a, R.string.service_notice_off));
        assertTrue(new AppPreferences(app).getBoolean(R.string.pref_key_lock_status, false));
        assertEquals(AppLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void rateDialogOnTheListedOpenCountsUntilRated() throws Exception {
        // Open count 6 with no store installed shows no dialog.
        main(6);
        assertNull(ShadowDialog.getLatestDialog());
        installStore();
        // At open count 5 with a store installed, the rate dialog appears.
        MainActivity a = main(5).get();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.love_fast_apps_locker), ((TextView) rate.findViewById(R.id.tv_title)).getText().toString());
        // The positive button finishes MainActivity and opens this app's store page for a result.
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(a.isFinishing());
        Intent market = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        // A result that comes back at once gets a toast asking the user to take a moment, and
        // main_rated stays unset.
        shadowOf(a).receiveResult(market, Activity.RESULT_OK, null);
        assertEquals("back from the store at once", app.getString(R.string.please_take_a_moment_to_rate_this_app), ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSharedPreferences("ad_preferences", 0).getBoolean("main_rated", false));
        // Marking the app rated by hand stops the dialog, even at another open count.
        app.getSharedPreferences("ad_preferences", 0).edit().putBoolean("main_rated", true).commit();
        ShadowDialog.reset();
        main(10);
        assertNull("rated: no more asking", ShadowDialog.getLatestDialog());
    }

    private MoreFragment more() {
        MainActivity a = main(0).get();
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(3);
        // Idles after moving to the fourth page so the More fragment is attached; null is returned
        // if it is not found.
        shadowOf(getMainLooper()).idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof MoreFragment) return (MoreFragment) f;
        return null;
    }

    /**
     * Clicks, idles, and returns the next started activity, or null when the tap started none.
     */
    private static Intent tap(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
        return shadowOf(f.getActivity()).getNextStartedActivity();
    }

    @Test
    public void moreTabLinks() throws Exception {
        MoreFragment f = more();
        assertEquals("V 4.1.0", ((TextView) f.getView().findViewById(R.id.tv_version_name)).getText().toString());
        // Without a store, the update, rate and remove-ads taps start nothing.
        assertNull("no store app", tap(f, R.id.layout_update_app_version));
        assertNull(tap(f, R.id.layout_rate));
        assertNull(tap(f, R.id.btn_remove_ads));
        // Email goes through a chooser wrapping a SEND intent addressed to the app's email string.
        Intent mail = tap(f, R.id.layout_email);
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{app.getString(R.string.application_email)}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(Intent.ACTION_CHOOSER, tap(f, R.id.layout_localization).getAction());
        // The social link opens as an https web page.
        assertTrue(tap(f, R.id.layout_facebook).getDataString().startsWith("https://www.facebook.com/"));

        installStore();
        // With a store, each link opens a market details page: for another app's package, this
        // package and the pro-key package.
        assertEquals("market://details?id=" + app.getString(R.string.package_applock_master), tap(f, R.id.layout_update_app_version).getDataString());
        assertEquals("market://details?id=" + app.getPackageName(), tap(f, R.id.layout_rate).getDataString());
        assertEquals("market://details?id=" + app.getString(R.string.package_pro_key), tap(f, R.id.btn_remove_ads).getDataString());
        // Remove ads stays visible while no pro-key package is installed.
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.btn_remove_ads).getVisibility());
    }

    @Test
    public void removeAdsIsHiddenWithTheProKeyInstalled() {
        Signature same = new Signature("c0ffee");
        PackageInfo pro = new PackageInfo();
        pro.packageName = app.getString(R.string.package_pro_key);
        pro.signatures = new Signature[]{same};
        // Installs a package under the pro-key name whose signature matches the one given to this
        // app next; with the two matching, the remove-ads button is made invisible.
        shadowOf(app.getPackageManager()).installPackage(pro);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{same};
        assertEquals(View.INVISIBLE, more().getView().findViewById(R.id.btn_remove_ads).getVisibility());
    }

    @Test
    public void manageStorageLocksFirstThenClearsTheData() throws Exception {
        // The password goes straight into the named default prefs file, so a lock exists and the
        // file is on disk.
        app.getSharedPreferences("com.gmsolution.fastapplocker.prefs.default", 0).edit().putString(app.getString(R.string.pref_key_password), "1234").commit();
        File prefsFile = new File(app.getDataDir(), "shared_prefs/com.gmsolution.fastapplocker.prefs.default.xml");
        // An empty file named background in the files directory, created here so the test can
        // check that it gets deleted.
        File picture = new File(app.getFilesDir(), "background");
        assertTrue(prefsFile.exists() && picture.createNewFile());
        ManageStorageActivity a = Robolectric.buildActivity(ManageStorageActivity.class).setup().get();
        // Opening the screen first starts LockService for this package.
        Intent lock = shadowOf(app).getNextStartedService();
        assertEquals(LockService.class.getName(), lock.getComponent().getClassName());
        assertEquals(app.getPackageName(), lock.getStringExtra(LockService.EXTRA_TARGET_PACKAGE));
        // 200 ms lets the clear-data dialog appear.
        shadowOf(getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_title_clear_data), ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
        // Confirming deletes both files, kills the process and finishes the screen.
        d.findViewById(R.id.btn_okay).performClick();
        assertFalse(prefsFile.exists() || picture.exists());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(a.isFinishing());
    }
}
