/*
 * Runs AppLockService end to end under Robolectric, much as a user meets it. Each test stores a
 * password and lock settings in AppPreferences, then starts the service through
 * startAppLockService. It fakes app switches with foreground, which adds ACTIVITY_RESUMED usage
 * events, and reads back through shown() whether a lock came up and for which package. Lock
 * screens are driven through their real views with type and find, so the unlock path runs as it
 * does on a device. Advancing the main looper's clock with idle is what moves the service's posted
 * work and relock delays forward. The stamp field keeps event times growing across calls within
 * one test.
 */
package com.solvilin.fastapplocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.lock.AppLockService;
import com.solvilin.fastapplocker.lock.HelperService;
import com.solvilin.fastapplocker.lock.LockService;
import com.solvilin.fastapplocker.lock.LockServiceActivity;
import com.solvilin.fastapplocker.lock.PasswordView;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.ui.ChangePasswordActivity;
import com.solvilin.fastapplocker.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class AppLockServiceTest {
    /**
     * Both packages are marked locked in setUp and installed as launcher apps, so tests can switch
     * between them to check that unlock state is kept per app.
     */
    private static final String APP = "com.example.locked";
    private static final String OTHER = "com.example.alsolocked";
    private Application app;
    private AppPreferences prefs;
    /**
     * Controllers of the services each test starts, with the newest AppLockService first, because
     * startAppLockService inserts at index 0; remove(0) therefore always takes the current guard,
     * and tearDown destroys whatever is left.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * The AppLockService built by the latest startAppLockService call, used to feed it intents
     * directly and to read its shadow.
     */
    private AppLockService service;
    /**
     * Last usage-event time handed out by foreground; it only grows within a test.
     */
    private long stamp;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = new AppPreferences(app);
        // Locks both packages by writing a true boolean keyed by package name, the same form
        // AppsTest writes before reading getLockedPackages.
        AppPreferences.getPreferences(app).edit().putBoolean(APP, true).putBoolean(OTHER, true).commit();
        AppsTest.installLauncherApp(APP, APP);
        AppsTest.installLauncherApp(OTHER, OTHER);
    }

    @After
    public void tearDown() {
        // Destroys each service still in the list, so no started service outlives its test.
        for (ServiceController<?> c : services) {
            c.destroy();
        }
    }

    @Test // the job as a user meets it: switch on (notice tap), locked app shows the lock activity, wrong entry keeps it, right lets it through, switch off
    public void lockSwitchGuardsAppThroughLockActivity() {
        // setup() runs MainActivity through create, start and resume, with showLockScreenKey set
        // to false in its start intent.
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(MainActivity.showLockScreenKey, false)).setup();
        MainActivity main = ctl.get();
        drain();
        assertFalse(main.isLockEnabled());
        // With no password yet, the next started activity must be ChangePasswordActivity, and the
        // stored lock status must still be off.
        Intent setPassword = shadowOf(app).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), setPassword.getComponent().getClassName());
        assertFalse(prefs.getBoolean(R.string.pref_key_lock_status, false));

        // The password is written directly. Then RESULT_OK from the setup screen is delivered to
        // the paused activity, and the activity is resumed, in the order a real return from that
        // screen follows.
        prefs.putValue(R.string.pref_key_password, "1234").apply();
        shadowOf(ctl.pause().get()).receiveResult(setPassword, Activity.RESULT_OK, null);
        ctl.resume();
        // shown() also consumes the queues, so null here means resuming brought up no lock.
        assertNull(shown());
        String off = app.getString(R.string.service_notice_off);
        ((View) find(main.getWindow().getDecorView(), TextView.class, off).getParent()).performClick();
        assertTrue(prefs.getBoolean(R.string.pref_key_lock_status, false));
        // The start intent the switch queued is handed to the service, instead of the default
        // start intent.
        startAppLockService(nextServiceIntent(AppLockService.class));
        assertTrue(AppLockService.isServiceRunning(app, AppLockService.class));
        // broadcastSent searches every broadcast recorded since the last clearBroadcastIntents.
        assertTrue(broadcastSent("com.gmsolution.fastapplocker.intent.action.service_started"));

        foreground(APP);
        Intent lock = shown();
        assertEquals(LockServiceActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(APP, lock.getStringExtra(LockService.EXTRA_TARGET_PACKAGE));
        // The lock activity is built from the exact intent the service sent, so it sees the same
        // target package.
        LockServiceActivity activity = Robolectric.buildActivity(LockServiceActivity.class, lock).setup().get();
        // Puts this app's own package in front while its lock activity is open, as the usage stats
        // would show on a device.
        foreground(app.getPackageName());
        View root = activity.getWindow().getDecorView();
        // A wrong four-digit code must leave the activity open.
        type(root, "9999");
        assertFalse(activity.isFinishing());
        find(find(root, PasswordView.class, null), ImageButton.class, null).performClick();
        type(root, "1234");
        assertTrue(activity.isFinishing());
        // After the right code, coming back to APP must not raise a new lock.
        foreground(APP);
        assertNull(shown());

        assertFalse(main.isLockEnabled());
        assertFalse(prefs.getBoolean(R.string.pref_key_lock_status, true));
        // The next AppLockService start now carries the stop action. Robolectric only records
        // started services, so the intent has to reach the running service through onStartCommand.
        Intent stop = nextServiceIntent(AppLockService.class);
        assertEquals("com.gmsolution.fastapplocker.intent.action.stop_lock_service", stop.getAction());
        service.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Taking the guard out of the list before destroying it keeps tearDown from destroying it
        // a second time.
        services.remove(0).destroy();
        assertFalse(AppLockService.isServiceRunning(app, AppLockService.class));
        assertTrue(broadcastSent("com.gmsolution.fastapplocker.intent.action.service_stopped"));
        // Gives MainActivity time on the looper to show the off notice again before the final
        // check.
        idle(400);
        assertNotNull(find(main.getWindow().getDecorView(), TextView.class, off));
    }

    @Test // overlay path: LockService shows over the app, its keypad unlocks it through the binding
    public void overlayLockLetsAppThroughAfterRightEntry() {
        // With overlay drawing allowed, the lock comes up as a start of LockService rather than as
        // LockServiceActivity.
        ShadowSettings.setCanDrawOverlays(true);
        setDelay("5");
        startAppLockService(null);
        foreground(APP);
        Intent lock = shown();
        assertEquals(LockService.class.getName(), lock.getComponent().getClassName());
        // The overlay service is built from the intent it was started with. Its window views land
        // in the shadow window manager, and the last view added is the overlay root.
        ServiceController<LockService> overlay = Robolectric.buildService(LockService.class, lock).create().startCommand(0, 1);
        services.add(overlay);
        shadowOf(Looper.getMainLooper()).idle();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(overlay.get().getSystemService(Context.WINDOW_SERVICE))).getViews();
        View root = views.get(views.size() - 1);
        type(root, "1234");
        // A second of looper time lets the overlay finish its unlock work and stop itself.
        idle(1000);
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());
        // Leaving APP and coming straight back stays within the 5 second delay, so no lock is
        // shown.
        foreground("com.android.launcher");
        foreground(APP);
        assertNull(shown());
    }

    @Test // delay "0": leaving an unlocked app locks it again at once
    public void immediateDelayRelocksWhenLeft() {
        startAppLockService(null);
        // With no delay set, the default behaviour is checked: a single trip to the launcher
        // relocks.
        unlock(APP);
        foreground("com.android.launcher");
        foreground(APP);
        assertEquals(APP, shown().getStringExtra(LockService.EXTRA_TARGET_PACKAGE));
    }

    @Test // delay N seconds: back within N stays open, after N locked again
    public void timedDelayRelocksAfterSeconds() {
        setDelay("5");
        startAppLockService(null);
        unlock(APP);
        foreground("com.android.launcher");
        // Time away counts from the latest leave, not from the unlock. The first absence is 3000
        // ms plus the 400 ms idle in foreground, and the second is 4400 ms. Together they pass 5
        // seconds, yet both returns stay open; only the 5900 ms absence relocks.
        idle(3000);
        foreground(APP);
        assertNull(shown());
        foreground("com.android.launcher");
        idle(4000);
        foreground(APP);
        assertNull(shown());
        foreground("com.android.launcher");
        idle(5500);
        foreground(APP);
        assertEquals(APP, shown().getStringExtra(LockService.EXTRA_TARGET_PACKAGE));
    }

    @Test // delay -1: open until screen off, per app; with "unlock all once" one entry opens every locked app
    public void screenOffDelayWithAndWithoutUnlockAll() {
        setDelay("-1");
        startAppLockService(null);
        unlock(APP);
        foreground("com.android.launcher");
        // Ten minutes away still leaves APP open, because with -1 only a screen-off relocks it.
        idle(600000);
        foreground(APP);
        assertNull(shown());
        // Unlocking APP does not open OTHER when unlock-all is off.
        foreground(OTHER);
        assertEquals(OTHER, shown().getStringExtra(LockService.EXTRA_TARGET_PACKAGE));
        screenOffAndOn();
        foreground(APP);
        assertEquals(APP, shown().getStringExtra(LockService.EXTRA_TARGET_PACKAGE));
        // The first guard is destroyed, and a new one is started after the unlock-all preference
        // is stored.
        services.remove(0).destroy();

        prefs.putValue(R.string.pref_key_enter_password_once_to_unlock_all, true).apply();
        foreground("com.android.launcher");
        startAppLockService(null);
        unlock(APP);
        foreground("com.android.launcher");
        // With unlock-all on, OTHER opens without an entry of its own once APP was unlocked.
        foreground(OTHER);
        assertNull(shown());
        screenOffAndOn();
        foreground(OTHER);
        assertEquals(OTHER, shown().getStringExtra(LockService.EXTRA_TARGET_PACKAGE));
    }

    @Test // notification shown by default, taken away by HelperService when turned off; no password: no service, yet foreground entered
    public void notificationPerSettingAndNoPasswordNoService() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        startAppLockService(null);
        // The test expects a notification under this id while show-notification keeps its default.
        assertNotNull(shadowOf(nm).getNotification(84235978));
        // While the notification shows, the service asks for no HelperService.
        assertNull(nextServiceIntent(HelperService.class));
        services.remove(0).destroy();

        prefs.putValue(R.string.pref_key_show_notification, false).apply();
        startAppLockService(null);
        Intent helper = nextServiceIntent(HelperService.class);
        assertNotNull(helper);
        // Running the requested HelperService is what takes the notification away.
        services.add(Robolectric.buildService(HelperService.class, helper).create().startCommand(0, 1));
        assertNull(shadowOf(nm).getNotification(84235978));
        // Index 1 is the HelperService, since it was appended after the AppLockService that sits
        // at index 0.
        services.remove(1).destroy();
        services.remove(0).destroy();

        // drain clears earlier intents and broadcasts, so the checks below see only what this
        // start with an empty password causes.
        prefs.putValue(R.string.pref_key_password, "").apply();
        drain();
        startAppLockService(null);
        assertEquals("entered foreground as its start asks, then left", 84235978, shadowOf(service).getLastForegroundNotificationId());
        foreground(APP);
        assertNull(shown());
        assertFalse(broadcastSent("com.gmsolution.fastapplocker.intent.action.service_started"));
    }

    /**
     * Only when the intent is null does this store the 1234 password, and only if getString
     * returns null for it, then build the default start intent; otherwise the given intent is used
     * as is.
     */
    private void startAppLockService(Intent intent) {
        if (intent == null) {
            if (prefs.getString(R.string.pref_key_password) == null) {
                prefs.putValue(R.string.pref_key_password, "1234").apply();
            }
            intent = new Intent(app, AppLockService.class).setAction("com.gmsolution.fastapplocker.intent.action.start_lock_service");
        }
        ServiceController<AppLockService> c = Robolectric.buildService(AppLockService.class, intent).create().startCommand(0, 1);
        services.add(0, c);
        service = c.get();
        // Registers this instance's binder so that bindService calls for AppLockService in the app
        // reach the running service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppLockService.class), service.onBind(null));
        idle(400);
    }

    private void setDelay(String seconds) {
        prefs.putValue(R.string.pref_key_delay_time, seconds).apply();
    }

    // The service asks for the last minute by the wall clock, which idling does not move: stamps only grow.
    private void foreground(String pkg) {
        // Worked example: if the wall clock reads T, the first call gives T-30000 and the next
        // gives T-29999, unless the clock has moved far enough to make T-30000 larger. Stamps stay
        // within the last minute and strictly increase, so the newest event always sorts last.
        stamp = Math.max(stamp + 1, System.currentTimeMillis() - 30000);
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(
                ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setTimeStamp(stamp)
                        .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
        // Gives the service looper time to see the new event.
        idle(400);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    private void screenOffAndOn() {
        // Each broadcast reaches registered receivers before the next is sent, because the looper
        // is idled in between.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(400);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(400);
    }

    // Unlocks pkg as a user does: it comes up, the lock activity shows, the password goes in.
    private void unlock(String pkg) {
        foreground(pkg);
        Intent lock = shown();
        assertEquals(pkg, lock.getStringExtra(LockService.EXTRA_TARGET_PACKAGE));
        LockServiceActivity activity = Robolectric.buildActivity(LockServiceActivity.class, lock).setup().get();
        // The lock activity covers the app, so this app's package goes in front while the code is
        // typed.
        foreground(app.getPackageName());
        type(activity.getWindow().getDecorView(), "1234");
        assertTrue(activity.isFinishing());
        foreground(pkg);
        assertNull(shown());
    }

    // The lock shown since the last call (activity or overlay), or null; hides are skipped.
    private Intent shown() {
        Intent found = null;
        // Every queued activity start is consumed and only the last is kept. A qualifying
        // LockService start found later in the service queue replaces it.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            found = i;
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (LockService.class.getName().equals(i.getComponent().getClassName()) && i.getAction() == null) {
                found = i;
            }
        }
        return found;
    }

    private void drain() {
        // Empties both start queues and the broadcast record, so later lookups see only newer
        // events.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        while (shadowOf(app).getNextStartedService() != null) { }
        shadowOf(app).clearBroadcastIntents();
    }

    private Intent nextServiceIntent(Class<?> cls) {
        // Service intents of other classes before the match are consumed and lost, so a later call
        // cannot find them.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private boolean broadcastSent(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static void type(View root, String digits) {
        // For each digit, taps the first visible Button whose text is exactly that character; a
        // missing key gives a null and the click fails.
        for (char c : digits.toCharArray()) {
            find(root, Button.class, String.valueOf(c)).performClick();
        }
    }

    /**
     * Depth-first search for the first shown view of the class, matching its text when text is
     * given. That case casts to TextView, so cls must then be a TextView type.
     */
    private static <T extends View> T find(View v, Class<T> cls, String text) {
        if (cls.isInstance(v) && v.isShown() && (text == null || text.equals(((TextView) v).getText().toString()))) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
