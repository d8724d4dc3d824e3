/*
 * Hosts the app-lock settings screen: it loads the preference XML into a named private
 * SharedPreferences file, wires click and change listeners, and keeps several switches in step
 * with system state (accessibility service, device admin, fingerprint enrollment) rather than with
 * what the user tapped. onCreate must run first, since it looks up every preference that later
 * callbacks use and binds the listeners. Any saved preference change calls updateDelaySummary and,
 * for every key except lock status, asks AppLockService to restart. A broadcast receiver
 * registered in onResume and unregistered in onPause mirrors service start/stop events onto the
 * lock-status switch. Device-admin and fingerprint setup each go through a dialog, then a system
 * screen, then a re-check.
 */
package com.solvilin.fastapplocker.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.preference.PreferenceFragment;
import android.support.v4.preference.SwitchPreference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.ads.AdHelper;
import com.solvilin.fastapplocker.lock.AppLockService;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.prefs.DeviceAdminUtil;
import com.solvilin.fastapplocker.prefs.SystemUtils;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

@SuppressLint("NewApi")
public class AppSettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {


    private static final String TAG = "com.gmsolution.fastapplocker.ui.AppSettingsFragment";
    /**
     * A container Activity must implement this interface in order to receive
     * event callbacks.
     */
    public interface NavigationListener {
        /**
         * Queried on each tap of the lock-status switch; the answer, not the tap, decides what the
         * switch shows.
         */
        public boolean isLockEnabled();
    }

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static AppSettingsFragment newInstance(int sectionNumber, String title) {
        // The section number and title are stored under the keys "someInt" and "someTitle"; the
        // code shown here never reads those keys back.
        AppSettingsFragment fragment = new AppSettingsFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", sectionNumber);
        args.putString("someTitle", title);
        fragment.setArguments(args);
        return fragment;
    }

    private NavigationListener navigationListener;
    /**
     * Holds the host's last answer from isLockEnabled, written only when the lock-status
     * preference is clicked.
     */
    private boolean lockStatusChecked = false;
    private Preference retrievePasswordPref;
    private SwitchPreference lockStatusPref;
    private SwitchPreference fingerprintPref;
    private SwitchPreference showNotificationPref;
    private SwitchPreference hideNotificationIconPref;
    private ListPreference delayTimePref;
    /**
     * Exactly one of these two is used per device, chosen by fingerprintMode; spassFingerprint is
     * null when the Samsung Pass SDK could not initialize or has no fingerprint feature.
     */
    private SpassFingerprint spassFingerprint;
    private FingerprintManagerCompat fingerprintCompat;
    // 11 = Samsung Pass fingerprint, 22 = platform fingerprint
    private int fingerprintMode = 11;
    private SwitchPreference enterPasswordOncePref;
    private SwitchPreference hideLauncherIconPref;
    private Preference intruderSelfiePref, photoVideoLockerPref;
    private SwitchPreference speedUpAutoStartPref, preventUninstallPref,
            preventHideByRecentPref;
    private PreferenceCategory basicSettingsCategory, advancedSettingsCategory,
            selfProtectionCategory;

    /**
     * Captured in onCreate and replaced by the instance passed to onSharedPreferenceChanged;
     * bindPreferenceListeners and onDestroy use it to register and unregister this fragment as a
     * change listener.
     */
    SharedPreferences prefs;
    /**
     * One editor kept for the fragment's whole life; createDialLaunchDialog commits through it,
     * which fires onSharedPreferenceChanged like any other change.
     */
    SharedPreferences.Editor prefsEditor;

    private AdHelper adHelper;
    private AppPreferences prefsHelper;
    /**
     * Registered in onResume and unregistered in onPause, so lock-status broadcasts are only
     * reflected while the screen is in the foreground.
     */
    private BroadcastReceiver serviceStateReceiver;
    private IntentFilter serviceIntentFilter;

    /**
     * Called when Samsung Pass finger registration finishes; it turns the fingerprint switch on
     * without checking whether a finger was actually registered.
     */
    private SpassFingerprint.RegisterListener fingerprintRegisterListener = new SpassFingerprint.RegisterListener() {
        @Override
        public void onFinished() {
            fingerprintPref.setChecked(true);
        }
    };

    /**
     * Tries the Samsung Pass SDK first and sets fingerprintMode to 11; if initialize throws, it
     * falls back to the platform fingerprint API, and if that throws too, the fingerprint
     * preference is removed from the screen.
     */
    private void initSamsungFingerprint() {
        spass = new Spass();
        try {
            spass.initialize(getActivity());
            fingerprintMode = 11;
        } catch (Exception e) {
            e.printStackTrace();
            // try original way
            try {
                // The fallback returns straight after, so the Samsung feature checks below run
                // only when initialize succeeded.
                initFingerprintCompat();
            } catch (Exception e1) {
                e1.printStackTrace();
                basicSettingsCategory.removePreference(fingerprintPref);
            }
            return;
        }
        // No fingerprint feature means the preference is hidden; a feature with no registered
        // finger keeps the preference but forces it off.
        boolean isFingerPrintEnabled = spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);
        if (isFingerPrintEnabled) {
            spassFingerprint = new SpassFingerprint(getActivity());

            if (!spassFingerprint.hasRegisteredFinger()) {
                fingerprintPref.setChecked(false);
            }
        } else {
            basicSettingsCategory.removePreference(fingerprintPref);
        }

    }

    /**
     * Hardware absence removes the preference, but the method still goes on to the enrollment
     * check and switches the mode to 22 either way.
     */
    private void initFingerprintCompat() {
        fingerprintCompat = FingerprintManagerCompat.from(getActivity());
        boolean hasFingerprintFeature = fingerprintCompat.isHardwareDetected();
        if (!hasFingerprintFeature) {
            basicSettingsCategory.removePreference(fingerprintPref);
        }
        // An enabled fingerprint switch with nothing enrolled would lock with a method the user
        // cannot pass, so the switch is forced off.
        if (!fingerprintCompat.hasEnrolledFingerprints()) {
            fingerprintPref.setChecked(false);
        }
        fingerprintMode = 22;
    }

    /**
     * Update the title of the delay time pref and the prefs depending on it.
     */
    private void updateDelaySummary() {
        // The hide-notification-icon option appears only above API 16 and only while notifications
        // are shown; it is added or removed on every call, so toggling show-notification shows or
        // hides it on the next preference change.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN
                && showNotificationPref.isChecked()) {
            basicSettingsCategory.addPreference(hideNotificationIconPref);
        } else {
            basicSettingsCategory.removePreference(hideNotificationIconPref);
        }

        // Precondition: the saved value must be one of the ListPreference's entry values, because
        // its index is used directly into the pref_delay_lock_time array, which must list labels
        // in the same order as those values.
        String value = delayTimePref.getValue();
        int indexOfValue = delayTimePref.findIndexOfValue(value);
        CharSequence[] delayTimes = getResources().getTextArray(
                R.array.pref_delay_lock_time);
        StringBuilder summary = new StringBuilder();
        summary.append(getResources().getString(
                R.string.pref_tit_delay_time)
                + " (");
        // For example, if the stored value is the third entry value, the index is 2 and the title
        // becomes the delay title followed by the third label in parentheses.
        summary.append(delayTimes[indexOfValue]);
        summary.append(")");
        String summaryDelay = summary.toString();
        delayTimePref.setTitle(summaryDelay);
        // Runs on every summary update, so the enter-password-once option follows the delay
        // setting.
        updateDelayAfterScreenOffEnabled();
    }

    /**
     * Enter-password-once makes sense only for the after-screen-off delay, so it is enabled only
     * when the stored value equals that resource string; any other value disables it.
     */
    private void updateDelayAfterScreenOffEnabled() {
        String value = delayTimePref.getValue();
        if (getResources().getString(R.string.pref_values_delay_after_screen_off)
                .equals(value)) {
            enterPasswordOncePref.setEnabled(true);
        } else {
            enterPasswordOncePref.setEnabled(false);
        }
    }

    /**
     * init view from shared prefs
     */
    public void onLockStatusRefresh() {
        // Public entry point for the host activity; it only re-reads the saved lock status into
        // the switch.
        refreshLockStatus();
    }

    /**
     * Rebuilds the self-protection switches from real system state, so taps that only changed the
     * switch are overwritten on resume; isVisibleUI controls whether device-admin state is
     * re-read.
     */
    public void refreshStatusPrefs(boolean isVisibleUI) {
        boolean isLockServiceEnabled = SystemUtils.isAccessibilityServiceEnabled(getActivity());
        speedUpAutoStartPref.setChecked(isLockServiceEnabled);
        if (isVisibleUI) {
            // The summary is turned red only when admin is active; turning admin off in
            // onPreferenceClick restores the plain summary text.
            boolean isPreventUninstall = DeviceAdminUtil.isAdminActive();
            preventUninstallPref.setChecked(isPreventUninstall);
            if (isPreventUninstall) {
                String desc = getResources().getString(R.string.pref_desc_device_admin);
                SpannableString s = new SpannableString(desc);
                // The span covers the whole description, from index 0 to its length.
                s.setSpan(new ForegroundColorSpan(Color.RED), 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                preventUninstallPref.setSummary(s);
            }
        }
        // make sure hide launcher icon
        boolean isHideLauncherIcon = prefsHelper.getBoolean(R.string.pref_key_hide_launcher_icon, R.bool.pref_def_hide_launcher_icon);
        hideLauncherIconPref.setChecked(isHideLauncherIcon);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needs the preferences from onCreate; it sets the delay title and the visibility and
        // enablement of the options that depend on it before the screen is first drawn.
        updateDelaySummary();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9 = device admin request
        if (requestCode == 9) {
            // The result code is not used; admin state is read directly, so the confirmation
            // dialog shows only if the system screen really activated admin.
            boolean isAdmin = DeviceAdminUtil.isAdminActive();
            Log.e("Alex", "DeviceAdminUtil.DEVICE_ADMIN_REQUEST  = ");
            if (isAdmin) {
                createAdminDialog(getActivity()).show();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        // Casting here makes a missing NavigationListener fail at attach time, not later on the
        // first lock-status tap.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            navigationListener = (NavigationListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException("Activity must implement NavigationListener.");

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // AppPreferences is created before anything else because refreshStatusPrefs and
        // createDialLaunchDialog read through it.
        super.onCreate(savedInstanceState);
        prefsHelper = new AppPreferences(getActivity());
        PreferenceManager manager = getPreferenceManager();
        // The file name and mode must be set before addPreferencesFromResource, so the XML
        // preferences load from and save to this private file; prefs is then read from the same
        // manager.
        manager.setSharedPreferencesName("com.gmsolution.fastapplocker.prefs.default");
        manager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.prefs);
        prefs = manager.getSharedPreferences();
        prefsEditor = manager.getSharedPreferences().edit();

        // Every lookup must succeed: bindPreferenceListeners, the fingerprint setup and the
        // refresh methods call these fields with no null checks.
        lockStatusPref = (SwitchPreference) findPreference(getString(R.string.pref_key_lock_status));
        fingerprintPref = (SwitchPreference) findPreference(getString(R.string.pref_key_finger_print));
        basicSettingsCategory = (PreferenceCategory) findPreference(getString(R.string.pref_key_cat_basic_setting));
        retrievePasswordPref = findPreference(getString(R.string.pref_key_retrieve_password));
        delayTimePref = (ListPreference) findPreference(getString(R.string.pref_key_delay_time));
        enterPasswordOncePref = (SwitchPreference) findPreference(getString(R.string.pref_key_enter_password_once_to_unlock_all));
        showNotificationPref = (SwitchPreference) findPreference(getString(R.string.pref_key_show_notification));
        hideNotificationIconPref = (SwitchPreference) findPreference(getString(R.string.pref_key_hide_notification_icon));
        advancedSettingsCategory = (PreferenceCategory) findPreference(getString(R.string.pref_key_cat_advanced_settings));
        hideLauncherIconPref = (SwitchPreference) findPreference(getString(R.string.pref_key_hide_launcher_icon));

        intruderSelfiePref = findPreference(getString(R.string.pref_key_intruder_selfie));
        photoVideoLockerPref = findPreference(getString(R.string.pref_key_photo_video_locker));

        selfProtectionCategory = (PreferenceCategory) findPreference(getString(R.string.pref_key_cat_self_protection));
        speedUpAutoStartPref = (SwitchPreference) findPreference(getString(R.string.pref_key_speed_up_auto_start));
        preventUninstallPref = (SwitchPreference) findPreference(getString(R.string.pref_key_prevent_being_uninstalled));
        preventHideByRecentPref = (SwitchPreference) findPreference(getString(R.string.pref_key_prevent_hide_locker_by_recent_key));

        // The filter lists a category and two actions; the receiver then tells the two actions
        // apart by name.
        serviceStateReceiver = new ServiceStateReceiver();
        serviceIntentFilter = new IntentFilter();
        serviceIntentFilter
                .addCategory("com.gmsolution.fastapplocker.intent.category.service_start_stop_event");
        serviceIntentFilter
                .addAction("com.gmsolution.fastapplocker.intent.action.service_started");
        serviceIntentFilter
                .addAction("com.gmsolution.fastapplocker.intent.action.service_stopped");

        // Must follow the lookups and the assignment of prefs, since it registers listeners on
        // those objects.
        bindPreferenceListeners();
        // Wrapped so that a fingerprint SDK failure never stops the fragment from being created;
        // any exception here is ignored.
        try {
            initSamsungFingerprint();
        } catch (Exception ex) {
        }
        // The ad helper is created and loaded here and released in onDestroy.
        adHelper = new AdHelper(
                getActivity()
        );
        adHelper.load();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The activity title is reset each time the view is built, so returning to this fragment
        // restores it.
        getActivity().setTitle(R.string.fragment_title_settings);
        View parentView = super.onCreateView(inflater, container,
                savedInstanceState);
        if (parentView != null) {
            // Setting background
            ListView listView = (ListView) parentView
                    .findViewById(android.R.id.list);
            // Padding is removed from the preference list and the app's foreground color is set as
            // its background.
            listView.setPadding(0, 0, 0, 0);
            listView.setBackgroundResource(R.color.main_activity_foreground);

        }
        return parentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in bindPreferenceListeners.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        if (adHelper != null) {
            adHelper.destroy();
            adHelper = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the host is not held after detach.
        navigationListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume.
        this.getActivity().unregisterReceiver(serviceStateReceiver);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true accepts every new value.
        Log.d("prefs", "Preference change! " + preference.getKey());
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Dialog dlg;
        Intent it;
        // Routes each click by comparing its key with the resource keys; every branch ends by
        // returning false.
        String key = preference.getKey();
        String pref_key_dial_launch_number = getString(R.string.pref_key_dial_launch_number);
        String pref_key_lock_status = getString(R.string.pref_key_lock_status);
        String pref_key_finger_print = getString(R.string.pref_key_finger_print);
        String pref_key_intruder_selfie = getString(R.string.pref_key_intruder_selfie);
        String pref_key_photo_video_locker = getString(R.string.pref_key_photo_video_locker);
        String pref_key_hide_launcher_icon = getString(R.string.pref_key_hide_launcher_icon);
        String pref_key_speed_up_auto_start = getString(R.string.pref_key_speed_up_auto_start);
        String pref_key_prevent_being_uninstalled = getString(R.string.pref_key_prevent_being_uninstalled);
        String pref_key_retrieve_password = getString(R.string.pref_key_retrieve_password);
        // The host decides whether the lock is on, and the switch is set to that answer whatever
        // the tap did.
        if (key.equals(pref_key_lock_status)) {
            lockStatusChecked = navigationListener.isLockEnabled();
            lockStatusPref.setChecked(lockStatusChecked);


        } else if (key.equals(pref_key_finger_print)) {
            // When the switch now reads off, there is nothing to verify and the method returns
            // early.
            if (!fingerprintPref.isChecked()) {
                return false;
            }
            boolean hasEnrolledFinger = false;
            // Mode 11 asks Samsung Pass, any other mode asks the platform API; with no enrolled
            // finger the switch is turned off and a dialog offers to enroll one.
            if (fingerprintMode == 11) {
                hasEnrolledFinger = spassFingerprint.hasRegisteredFinger();
            } else {
                hasEnrolledFinger = fingerprintCompat.hasEnrolledFingerprints();
            }
            if (hasEnrolledFinger) {
                fingerprintPref.setChecked(true);
            } else {
                fingerprintPref.setChecked(false);
                dlg = createFingerprintDialog(getActivity());
                dlg.show();
            }
        } else if (key.equals(pref_key_intruder_selfie)) {
            // When the companion app is installed, it is opened with its custom action; otherwise
            // its store page is opened.
            if (SystemUtils.hasLaunchActivity(getActivity(),
                    "com.vnnewsolutions.intruder")) {
                try {
                    it = new Intent();
                    it.setAction("com.vnnewsolutions.intent.action.OPEN_INTRUDER_SELFIE");
                    startActivityForResult(it, 500);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // go to gg play to download app
                it = new Intent(Intent.ACTION_VIEW);
                it.setData(Uri
                        .parse("market://details?id=com.vnnewsolutions.intruder"));
                // Before starting the store intent, it checks whether any activity resolves it;
                // with none, it returns without starting anything.
                if (getActivity().getPackageManager().queryIntentActivities(it,
                        PackageManager.MATCH_DEFAULT_ONLY).size() < 1) {
                    return false;
                }
                getActivity().startActivity(it);
            }
        } else if (key.equals(pref_key_photo_video_locker)) {
            if (SystemUtils.hasLaunchActivity(getActivity(),
                    "com.vnnewsolutions.vault")) {
                try {
                    it = new Intent();
                    it.setAction("com.vnnewsolutions.intent.action.OPEN_PHOTO_VIDEO_LOCKER");
                    startActivityForResult(it, 500);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // go to gg play to download app
                it = new Intent(Intent.ACTION_VIEW);
                it.setData(Uri
                        .parse("market://details?id=com.vnnewsolutions.vault"));
                if (getActivity().getPackageManager().queryIntentActivities(it,
                        PackageManager.MATCH_DEFAULT_ONLY).size() < 1) {
                    return false;
                }
                getActivity().startActivity(it);
            }
        } else if (key.equals(pref_key_dial_launch_number)) {
            dlg = createDialLaunchDialog(getActivity());
            dlg.show();
        } else if (key.equals(pref_key_speed_up_auto_start)) {
            // Reverts whatever state the switch now shows, so it reflects the real service state,
            // which refreshStatusPrefs re-reads on resume, not the tap.
            if (speedUpAutoStartPref.isChecked()) {
                speedUpAutoStartPref.setChecked(false);
            } else {
                speedUpAutoStartPref.setChecked(true);
            }
            it = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            try {
                startActivityForResult(it, 500);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Runs SystemUtils.getAccountName 300 ms after the accessibility settings screen is
            // started.
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    SystemUtils.getAccountName(getActivity());
                }
            };
            handler.postDelayed(r, 300);
        } else if (key.equals(pref_key_prevent_being_uninstalled)) {
            // A switch that now reads off means the user turned protection off, so admin is
            // removed at once; turning it on waits for the dialog and the system screen.
            boolean isCheckingTurnOn = preventUninstallPref.isChecked();
            if (!isCheckingTurnOn) {
                DeviceAdminUtil.removeAdmin();
                preventUninstallPref.setSummary(R.string.pref_desc_device_admin);
            } else {
                // Held off until requestDeviceAdmin succeeds; refreshStatusPrefs turns it on after
                // resume if admin became active.
                preventUninstallPref.setChecked(false);
                dlg = createDeviceAdminDialog(getActivity());
                dlg.show();
            }
        } else if (key.equals(pref_key_retrieve_password)) {
            it = new Intent(getActivity(), RetrievePasswordActivity.class);
            startActivityForResult(it, 500);
        } else if (key.equals(pref_key_hide_launcher_icon)) {
            // Same revert as for auto-start: HideIconActivity makes the real change, and
            // refreshStatusPrefs reads the saved flag back on resume.
            if (hideLauncherIconPref.isChecked()) {
                hideLauncherIconPref.setChecked(false);
            } else {
                hideLauncherIconPref.setChecked(true);
            }
            it = new Intent(getActivity(), HideIconActivity.class);
            startActivityForResult(it, 500);
            if (adHelper != null) {
                adHelper.onHideIconOpened();
            }
        }
        // Returning false leaves the click unconsumed by this listener, so the default click
        // handling still runs.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // register service state broadcast
        getActivity().registerReceiver(serviceStateReceiver, serviceIntentFilter);
        // Called after registration so that system changes made while the user was in another
        // screen show up on return.
        refreshStatusPrefs(true);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Kept in prefs so later code uses the instance that reported the change.
        prefs = sharedPreferences;
        Log.d("", "SharedPreference change on disk (key=" + key + ")");

        // Runs for any key, keeping the delay title and dependent options current.
        updateDelaySummary();
        // restart service if possible
        if (!key.equals(getString(R.string.pref_key_lock_status))) {
            Log.d("", "restating service");
            // Lock-status changes are excluded because the service start/stop broadcasts already
            // cover that switch; all other keys restart a running service so it picks up the new
            // settings.
            AppLockService.restartIfRunning(getActivity());
        }
    }

    protected void bindPreferenceListeners() {
        // Every clickable preference routes to onPreferenceClick, which tells them apart by key.
        lockStatusPref.setOnPreferenceClickListener(this);
        fingerprintPref.setOnPreferenceClickListener(this);
        intruderSelfiePref.setOnPreferenceClickListener(this);
        photoVideoLockerPref.setOnPreferenceClickListener(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        hideLauncherIconPref.setOnPreferenceClickListener(this);
        speedUpAutoStartPref.setOnPreferenceClickListener(this);
        preventUninstallPref.setOnPreferenceClickListener(this);
        retrievePasswordPref.setOnPreferenceClickListener(this);
        findPreference(getString(R.string.pref_key_dial_launch_number)).setOnPreferenceClickListener(this);
        // The auto-start switch is always removed from the screen, but refreshStatusPrefs still
        // sets its state.
        selfProtectionCategory.removePreference(speedUpAutoStartPref);
        // The prevent-hide-by-recent option is kept only on API 22 and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            selfProtectionCategory.removePreference(preventHideByRecentPref);
        }
    }

    public void requestDeviceAdmin() {
        // Opens the system device-admin screen for this app's admin component with an explanation
        // text; the result comes back in onActivityResult with request code 9.
        Intent activateDeviceAdminIntent = new Intent(
                DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        activateDeviceAdminIntent.putExtra(
                DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                DeviceAdminUtil.getAdminComponent());
        activateDeviceAdminIntent
                .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        getResources().getString(
                                R.string.notice_device_admin_desc));
        // 9 = device admin request
        startActivityForResult(activateDeviceAdminIntent,
                9);

    }

    /**
     * Confirmation shown after admin was granted; the cancel button is hidden and the dialog is
     * not cancelable, so only the okay button closes it.
     */
    public Dialog createAdminDialog(Context context) {
        final AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(
                context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(
                R.layout.dialog_simple_text_view_uninstalled, null);
        builder.setView(view);

        TextView tv_title = (TextView) view
                .findViewById(R.id.tv_title);
        tv_title.setText(R.string.admin_device_dialog_title);
        TextView tv_desc = (TextView) view
                .findViewById(R.id.tv_android_id);
        tv_desc.setText(R.string.admin_device_dialog_message);
        dialog = builder.create();
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps cannot close the dialog, so the user has to press okay.
        dialog.setCancelable(false);
        Button cancel = (Button) view
                .findViewById(R.id.btn_cancel);
        cancel.setVisibility(View.GONE);
        Button okay = (Button) view
                .findViewById(R.id.btn_okay);

        okay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Asks the user before the system admin screen is opened; both buttons leave the switch off,
     * and only the positive one goes on to requestDeviceAdmin.
     */
    public Dialog createDeviceAdminDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        View view = inflater.inflate(R.layout.dialog_notice_text, null);
        builder.setView(view);

        TextView tv_title = (TextView) view
                .findViewById(R.id.tv_title);
        tv_title.setText(R.string.notice_device_admin_tit);
        TextView tv_desc = (TextView) view
                .findViewById(R.id.tv_android_id);
        tv_desc.setText(R.string.notice_device_admin_desc);
        // This call replaces the earlier positive button with no listener; the negative button
        // below replaces its counterpart the same way.
        builder.setPositiveButton(R.string.okay,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        preventUninstallPref.setChecked(false);
                        requestDeviceAdmin();
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        preventUninstallPref.setChecked(false);
                    }
                });
        // The window call is wrapped because getWindow is used before the dialog is shown.
        final AlertDialog dialog = builder.create();
        try {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The no-title feature is requested after create but before show, and together with the
        // two flags below the dialog can only be closed with its buttons.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Offered when fingerprint is switched on but no finger is enrolled; it reuses the simple text
     * layout and sets the title and message by their view ids.
     */
    public Dialog createFingerprintDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(
                R.layout.dialog_simple_text_view_uninstalled, null);
        builder.setView(view);

        TextView tv_title = (TextView) view
                .findViewById(R.id.tv_title);
        tv_title.setText(R.string.dialog_title_enable_finger_print);
        TextView tv_desc = (TextView) view
                .findViewById(R.id.tv_android_id);
        tv_desc.setText(R.string.dialog_message_enable_finger_print);

        final AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        Button cancel = (Button) view
                .findViewById(R.id.btn_cancel);
        // Cancel starts Samsung finger registration in mode 11 and opens the device's main
        // settings screen in any other mode; in both cases the dialog then closes.
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (fingerprintMode == 11) {
                    if (spassFingerprint != null) {
                        spassFingerprint.registerFinger(getActivity(), fingerprintRegisterListener);
                    }
                } else {
                    Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
                    startActivityForResult(settingsIntent, 500);
                }
                dialog.dismiss();

            }
        });
        Button okay = (Button) view
                .findViewById(R.id.btn_okay);
        // Okay starts Samsung registration only when a SpassFingerprint exists, so in platform
        // mode it just closes the dialog.
        okay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (spassFingerprint != null) {
                    spassFingerprint.registerFinger(getActivity(), fingerprintRegisterListener);
                }
                dialog.dismiss();

            }
        });

        return dialog;
    }

    /**
     * Reads the saved lock status through a fresh AppPreferences each call; used by
     * onLockStatusRefresh.
     */
    public void refreshLockStatus() {
        AppPreferences prefsHelper = new AppPreferences(getActivity());
        boolean status = prefsHelper.getBoolean(R.string.pref_key_lock_status, R.bool.pref_def_lock_status);
        Log.d(TAG, "resume update status lock = " + status);
        lockStatusPref.setChecked(status);
    }

    /**
     * The edit field starts with the saved number, or with the default resource when none is
     * saved.
     */
    public Dialog createDialLaunchDialog(Context context) {
        final EditText edt = new EditText(context);
        String currentNumber = prefsHelper.getString(R.string.pref_key_dial_launch_number,
                R.string.pref_def_dial_launch_number);
        edt.setText(currentNumber);

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                context);
        alertDialogBuilder.setTitle(R.string.pref_tit_dialog_dial_launch);
        alertDialogBuilder
                .setView(edt)
                .setCancelable(true)
                .setPositiveButton(R.string.okay,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String code = edt.getText().toString().trim();
                                // The trimmed text is saved under the dial-launch key; commit
                                // writes at once and fires onSharedPreferenceChanged, which
                                // restarts a running lock service.
                                prefsEditor
                                        .putString(
                                                getResources()
                                                        .getString(
                                                                R.string.pref_key_dial_launch_number),
                                                code);
                                prefsEditor.commit();

                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        return alertDialog;
    }

    /**
     * Assigned in initSamsungFingerprint and used only there.
     */
    private Spass spass;

    /**
     * Maps the service-started action to a checked lock switch and service-stopped to an unchecked
     * one; any other action leaves the switch as it is.
     */
    private class ServiceStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Received broadcast (action=" + intent.getAction());
            if ("com.gmsolution.fastapplocker.intent.action.service_started".equals(intent.getAction())) {
                lockStatusPref.setChecked(true);
            } else if ("com.gmsolution.fastapplocker.intent.action.service_stopped".equals(intent.getAction())) {
                lockStatusPref.setChecked(false);
            }

        }
    }
}
