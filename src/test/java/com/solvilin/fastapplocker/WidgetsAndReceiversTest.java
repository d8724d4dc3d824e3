/*
 * Robolectric tests that drive the app's home-screen widgets, broadcast receivers, accessibility
 * service and phone-state handling, then check the effects through the lock-status preference, the
 * queue of started services and the last broadcast sent. Each test gets the password set in setUp,
 * sends an intent or clicks a widget view, and idles the main looper so posted work runs before
 * asserting. Started-service intents are drained with next. When a lock screen must reach
 * AppLockService, startAppLockService builds the service from the captured intent and registers
 * its binder, and tearDown destroys it if a test left it set. Lock overlays are read from the
 * shadow window manager and unlocked by clicking their visible digit buttons.
 */
package com.solvilin.fastapplocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.lock.AppLockService;
import com.solvilin.fastapplocker.lock.LockService;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.receivers.BootSpeedUpAccessibilityService;
import com.solvilin.fastapplocker.receivers.WidgetLaunchApp;
import com.solvilin.fastapplocker.receivers.WidgetStartStopService;
import com.solvilin.fastapplocker.ui.MainActivity;
import com.solvilin.fastapplocker.ui.StartFingerprintActivity;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class WidgetsAndReceiversTest {
    /**
     * Action the code puts on intents that start AppLockService; next filters on it to tell
     * service starts from other started services.
     */
    private static final String START = "com.gmsolution.fastapplocker.intent.action.start_lock_service";
    /**
     * Used both as a boolean key in the default preferences that marks incoming calls as locked
     * and as the target package the call lock is shown for.
     */
    private static final String CALL = "vnnewsolutions.android.imcommingcall";
    private Application app;
    private AppPreferences prefs;
    /**
     * Set by startAppLockService; tests that destroy the service themselves reset it to null so
     * tearDown does not destroy it a second time.
     */
    private ServiceController<AppLockService> lockService;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = new AppPreferences(app);
        // A known password lets tests unlock an overlay by clicking the buttons labelled 1, 2, 3
        // and 4 in turn.
        prefs.putValue(R.string.pref_key_password, "1234").apply();
    }

    @After
    public void tearDown() {
        if (lockService != null) {
            lockService.destroy();
        }
    }

    @Test // tapping the open widget records the entrance and opens the app
    public void launchWidgetOpensApp() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetLaunchApp.class, R.layout.widget_layout);
        widgets.getViewFor(id).findViewById(R.id.img_open_app).performClick();
        // The click handler's work is posted to the main looper, so without idling neither the
        // preference nor the started activity would be seen yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean(R.string.pref_key_widget_had_tried, false));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test // off: a tap starts the service; on: a tap shows the widget-switch lock, whose right entry stops it and turns the icon off
    public void startStopWidget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetStartStopService.class, R.layout.widget_layout_service_on_off);
        assertEquals(R.drawable.ic_widget_lock_off, icon(widgets, id));
        tap(widgets, id);
        assertTrue(prefs.getBoolean(R.string.pref_key_lock_status, false));
        // The first tap must have queued a START intent for AppLockService; running it from that
        // intent also registers its binder for the overlay shown later.
        startAppLockService(next(AppLockService.class.getName(), START));

        tap(widgets, id);
        Intent lock = next(LockService.class.getName(), null);
        // The call on the previous line consumed every started service up to the lock intent, so
        // this checks that no START intent follows it.
        assertNull(next(AppLockService.class.getName(), START));
        assertEquals("vnnewsolutions.android.widgetswitch", lock.getStringExtra(LockService.EXTRA_TARGET_PACKAGE));
        // startCommand(0, 1) delivers the lock intent with flags 0 and start id 1, which makes the
        // overlay add its views to the window manager.
        ServiceController<LockService> overlay = Robolectric.buildService(LockService.class, lock).create().startCommand(0, 1);
        // Typing the stored password "1234" on the overlay should unlock the widget switch and
        // turn the lock off.
        for (char c : "1234".toCharArray()) {
            find(overlayRoot(overlay.get()), String.valueOf(c)).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean(R.string.pref_key_lock_status, true));
        // Takes the most recent broadcast, which must be an explicit update-off intent addressed
        // to the widget provider so the icon switches to off.
        Intent off = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(WidgetStartStopService.updateOffAction, off.getAction());
        assertEquals(WidgetStartStopService.class.getName(), off.getComponent().getClassName());
        Intent stop = next(AppLockService.class.getName(), "com.gmsolution.fastapplocker.intent.action.stop_lock_service");
        // Started services are only recorded, not run, so the stop intent is delivered to the
        // running instance by hand with start id 2.
        lockService.get().onStartCommand(stop, 0, 2);
        lockService.destroy();
        lockService = null;
        overlay.destroy();
        assertFalse(AppLockService.isServiceRunning(app, AppLockService.class));
    }

    @Test // a widget-switch lock, once destroyed, no longer takes the fingerprint result meant for another app's lock
    public void fingerprintSuccessAfterWidgetLockLeavesTheLockOn() {
        prefs.putValue(R.string.pref_key_lock_status, true).apply();
        startAppLockService(new Intent(app, AppLockService.class).setAction(START));
        // The widget-switch lock is created and destroyed before the success broadcast is sent, so
        // any receiver it registered must be gone by then.
        Robolectric.buildService(LockService.class, LockService.newIntent(app, "vnnewsolutions.android.widgetswitch"))
                .create().startCommand(0, 1).destroy();
        // If the destroyed lock still reacted to this local broadcast, it would turn the lock off
        // and the assertion below would fail.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(StartFingerprintActivity.ACTION_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean(R.string.pref_key_lock_status, false));
    }

    @Test // boot, user present and the accessibility service start the service only when the lock is on and it is not running
    public void bootUserPresentAndAccessibilityStartService() throws Exception {
        // Lock status is still unset here, so it reads as false and boot must queue no start.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(next(AppLockService.class.getName(), START));

        prefs.putValue(R.string.pref_key_lock_status, true).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        startAppLockService(next(AppLockService.class.getName(), START));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        // USER_PRESENT while the service runs must not queue a second start.
        assertNull(next(AppLockService.class.getName(), START));
        lockService.destroy();
        lockService = null;
        // Discards any START intent still queued, so the assertion after the next broadcast only
        // counts one sent for it.
        next(AppLockService.class.getName(), START);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(next(AppLockService.class.getName(), START));

        BootSpeedUpAccessibilityService a11y = Robolectric.setupService(BootSpeedUpAccessibilityService.class);
        // onServiceConnected is protected on AccessibilityService, so it is looked up there and
        // made accessible; invoking it on the subclass instance still runs the override.
        Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(a11y);
        // AppLockService is no longer running after the destroy above, so connecting starts it.
        assertNotNull(next(AppLockService.class.getName(), START));
        prefs.putValue(R.string.pref_key_lock_status, false).apply();
        connected.invoke(a11y);
        assertNull(next(AppLockService.class.getName(), START));
    }

    @Test // a ringing call shows the lock for the incoming-call pseudo-app when it is locked; other states hide it
    public void incomingCallLock() {
        prefs.putValue(R.string.pref_key_lock_status, true).apply();
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        // The incoming-call key is not set yet, so a ringing call shows no lock even with the lock
        // on.
        assertNull(next(LockService.class.getName(), null));

        // commit writes synchronously, so the next broadcast already sees the call marked as
        // locked.
        AppPreferences.getPreferences(app).edit().putBoolean(CALL, true).commit();
        startAppLockService(new Intent(app, AppLockService.class).setAction(START));
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        Intent show = next(LockService.class.getName(), null);
        // The show intent carries no action; hiding is told apart only by ACTION_HIDE, as checked
        // in the loop below.
        assertNull(show.getAction());
        assertEquals(CALL, show.getStringExtra(LockService.EXTRA_TARGET_PACKAGE));
        ServiceController<LockService> overlay = Robolectric.buildService(LockService.class, show).create().startCommand(0, 1);
        // A visible "1" button shows that the keypad of the call lock was laid out.
        assertNotNull(find(overlayRoot(overlay.get()), "1"));
        overlay.destroy();
        // Both answering and hanging up must hide the call lock, each with its own ACTION_HIDE
        // intent for the same target.
        for (String state : new String[] {TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE}) {
            phone(state);
            Intent hide = next(LockService.class.getName(), null);
            assertEquals(LockService.ACTION_HIDE, hide.getAction());
            assertEquals(CALL, hide.getStringExtra(LockService.EXTRA_TARGET_PACKAGE));
        }

        // With the lock off, ringing must show nothing even though the call is still marked as
        // locked.
        prefs.putValue(R.string.pref_key_lock_status, false).apply();
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertNull(next(LockService.class.getName(), null));
    }

    // Runs the service from the intent the app sent, so a lock screen can bind it.
    private void startAppLockService(Intent start) {
        assertNotNull(start);
        lockService = Robolectric.buildService(AppLockService.class, start).create().startCommand(0, 1);
        // Registering the binder from onBind(null) makes later bindService calls for this
        // component connect to this running instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppLockService.class), lockService.get().onBind(null));
    }

    private void phone(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(ShadowAppWidgetManager widgets, int id) {
        widgets.getViewFor(id).findViewById(R.id.img_open_app).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int icon(ShadowAppWidgetManager widgets, int id) {
        ImageView image = widgets.getViewFor(id).findViewById(R.id.img_open_app);
        // Gives the drawable resource id the widget image was set from, so on and off icons can be
        // compared by id.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    // The next started service of that class (and action, unless null), skipping others; null when none.
    private Intent next(String cls, String action) {
        // Each call removes one recorded start, so intents that do not match are dropped for good,
        // not kept for a later call.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // A null action accepts any action, which is how lock intents with or without
            // ACTION_HIDE are both matched.
            if (cls.equals(i.getComponent().getClassName()) && (action == null || action.equals(i.getAction()))) {
                return i;
            }
        }
        return null;
    }

    /**
     * Returns the window added last, the newest overlay; with no windows added, get(-1) throws.
     */
    static View overlayRoot(LockService service) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return views.get(views.size() - 1);
    }

    /**
     * Searches depth first in child order and returns the first shown Button whose text equals
     * text exactly; hidden buttons are skipped, and null is returned when none match.
     */
    private static View find(View v, String text) {
        if (v instanceof Button && v.isShown() && text.equals(((Button) v).getText().toString())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
