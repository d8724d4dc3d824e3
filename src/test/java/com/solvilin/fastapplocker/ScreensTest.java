/*
 * Checks three screens reached from the main activity: the usage-access guide and its settings
 * overlay, fingerprint unlocking of another app's overlay lock, and the More tab's licence and
 * privacy pages. openMainPastLock starts MainActivity with its lock screen skipped, and
 * findStarted searches the activities it started for a given class. The fingerprint test wires
 * AppLockService's binder into the application so LockService can bind to it. It then polls the
 * main looper until an activity starts.
 */
package com.solvilin.fastapplocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.lock.AppLockService;
import com.solvilin.fastapplocker.lock.LockService;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.ui.GuideUsageStatsInAppLockActivity;
import com.solvilin.fastapplocker.ui.MainActivity;
import com.solvilin.fastapplocker.ui.OpenSourceLicenseActivity;
import com.solvilin.fastapplocker.ui.PrivacyPolicyActivity;
import com.solvilin.fastapplocker.ui.StartFingerprintActivity;
import com.solvilin.fastapplocker.ui.UsageStatsGuideView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // Usage access missing: the main screen opens the guide, whose button opens the settings with the overlay; the guide can be turned off.
    @Test
    public void usageGuideOpensSettingsAndCanBeTurnedOff() {
        // Denies usage access to this app, so the main screen decides to show the guide.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        Intent guideIntent = findStarted(openMainPastLock(), GuideUsageStatsInAppLockActivity.class).intent;
        GuideUsageStatsInAppLockActivity guide = Robolectric.buildActivity(GuideUsageStatsInAppLockActivity.class, guideIntent).setup().get();
        guide.findViewById(R.id.btn_open_usage_settings).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(guide).getNextStartedActivity().getAction());
        // The guide finishes itself after opening the settings.
        assertTrue(guide.isFinishing());
        boolean overlay = false;
        // Scans every view added through the window manager; any UsageStatsGuideView sets the
        // flag.
        for (Object view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            overlay |= view instanceof UsageStatsGuideView;
        }
        assertTrue(overlay);

        // A fresh guide from the same intent, used to tick the box that disables it.
        guide = Robolectric.buildActivity(GuideUsageStatsInAppLockActivity.class, guideIntent).setup().get();
        guide.findViewById(R.id.chk_usage_guide_disabled).performClick();
        assertTrue(new AppPreferences(app).isUsageGuideDisabled());
        // With the guide disabled, the main screen starts no guide.
        assertNull(findStarted(openMainPastLock(), GuideUsageStatsInAppLockActivity.class));
    }

    // Another app's overlay lock with fingerprint on: StartFingerprintActivity reads the finger and LockService unlocks.
    @Test
    public void recognisedFingerUnlocksAnotherAppsLock() throws Exception {
        AppsTest.installLauncherApp("com.example.mail", "Mail");
        // The fingerprint feature, hardware, one enrolled finger, overlay permission and the
        // fingerprint preference are all set before LockService starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowSettings.setCanDrawOverlays(true);
        new AppPreferences(app).putValue(R.string.pref_key_password, "1234").putValue(R.string.pref_key_finger_print, true).apply();
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        ServiceController<AppLockService> appLock = Robolectric.buildService(AppLockService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppLockService.class), appLock.get().onBind(null));
        ServiceController<LockService> lock = Robolectric.buildService(LockService.class, LockService.newIntent(app, "com.example.mail"))
                .create().startCommand(0, 1);
        Intent intent = null;
        // Polls for up to 300 rounds of 50 ms, about 15 seconds, idling the main looper each round
        // until the fingerprint activity has started.
        for (int i = 0; i < 300 && intent == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(StartFingerprintActivity.class.getName(), intent.getComponent().getClassName());
        StartFingerprintActivity finger = Robolectric.buildActivity(StartFingerprintActivity.class, intent).setup().get();
        // Reports a recognised finger; two seconds of looper time let the success reach the
        // activity and LockService.
        fingerprints.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(finger.isFinishing());
        // The unlock shows as LockService stopping itself.
        assertTrue(shadowOf(lock.get()).isStoppedBySelf());
        lock.destroy();
        appLock.destroy();
    }

    // More tab: the open-source licences and the privacy policy open and show their text.
    @Test
    public void moreTabShowsLicencesAndPrivacyPolicy() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Each row pairs a clickable view with the string its page must show, in the same order as
        // screens.
        int[][] pages = {{R.id.txt_open_source, R.string.open_source_license_text}, {R.id.txt_privacy_policy, R.string.privacy_policy_text}};
        Class<?>[] screens = {OpenSourceLicenseActivity.class, PrivacyPolicyActivity.class};
        for (int i = 0; i < 2; i++) {
            main.findViewById(pages[i][0]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // asSubclass turns the Class<?> into the Activity type buildActivity accepts.
            Activity page = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get();
            assertEquals(app.getText(pages[i][1]).toString(), ((TextView) page.findViewById(R.id.txt_page)).getText().toString());
        }
    }

    /** The main screen as the lock screen opens it after a right entry. */
    private static MainActivity openMainPastLock() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.showLockScreenKey, false);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Consumes started activities in order until one targets cls. Non-matching ones, and any
     * without a component, are dropped on the way, and null comes back once the queue is empty.
     */
    private static ShadowActivity.IntentForResult findStarted(Activity activity, Class<?> cls) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() != null && cls.getName().equals(started.intent.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }
}
