/*
 * A preference screen for lock settings, backed by a named private shared-preferences file. It
 * shows either the password category or the pattern category according to the current lock type,
 * and reacts to a few preferences with dialogs or activities. Taps on the lock message, background
 * and time-password entries arrive in onPreferenceClick, which builds a dialog or starts an
 * activity. A pattern size change is not saved directly but opens ChangePasswordActivity instead.
 * Any change to the shared preferences restarts the lock service if it is running, and the
 * time-password switch only turns on when the typed code matches the stored password followed by
 * the current hour and minute.
 */
package com.solvilin.fastapplocker.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.support.v4.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.lock.AppLockService;
import com.solvilin.fastapplocker.lock.LockOptions;
import com.solvilin.fastapplocker.lock.LockService;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.prefs.SystemUtils;

import java.util.Calendar;

public class SettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    private PreferenceScreen screen;
    private PreferenceCategory passwordCategory;
    private PreferenceCategory patternCategory;
    private SwitchPreference transformationSwitch;
    private SwitchPreference timePasswordSwitch;
    private EditTextPreference patternSizePref;
    private PreferenceCategory basicCategory;
    private Preference lockMessagePref;
    private Preference backgroundPref;

    private AppPreferences lockSettings;
    /**
     * Set to the activity in onCreate; getLockMessage and the dialogs depend on it being set.
     */
    private Context context = null;

    /**
     * With customized false the text is the default footer from LockOptions; with true it is the
     * stored custom message, which falls back to "Hi" when the key is absent and becomes an empty
     * string when stored as null or empty.
     */
    private String getLockMessage(boolean customized) {
        LockOptions lockOptions = new LockOptions(context);
        String lockMessage = "";
        if (!customized) {
            lockMessage = lockOptions.getFooterMessage(context, false);
        } else {
            lockMessage = lockSettings.getString(R.string.pref_key_lock_message, "Hi");
            if (TextUtils.isEmpty(lockMessage)) {
                lockMessage = "";
            }

        }
        return lockMessage;
    }

    /**
     * Only one of the two categories is on the screen at a time: lock type 1 shows the password
     * category, and any other value shows the pattern category. Before Honeycomb the
     * transformation switch is also removed from the password category. This runs in onCreate and
     * again in onResume, so a lock type changed elsewhere shows on return.
     */
    private void updateCategories() {
        if (lockSettings.getLockType() == 1) {
            screen.removePreference(patternCategory);
            screen.addPreference(passwordCategory);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                passwordCategory.removePreference(transformationSwitch);
            }
        } else {
            screen.removePreference(passwordCategory);
            screen.addPreference(patternCategory);
        }

    }

    /**
     * Builds the hint-message dialog: the first radio button shows the default footer in a
     * disabled field, and the second lets the user edit the custom text. The radio listener is
     * attached before the initial check, so checking the saved choice also fills the text field.
     */
    public Dialog createHintMessageDialog(Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_edit_hint_message, null);
        builder.setView(dialogView);
        TextView tv_title = (TextView) dialogView.findViewById(R.id.tv_title);
        tv_title.setText(R.string.pref_tit_hint_message);
        final TextView txt_explain = (TextView) dialogView.findViewById(R.id.txt_explain);
        final EditText messageEdit = (EditText) dialogView.findViewById(R.id.edt_message);
        final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.radioGroup1);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radio, int checkedId) {
                switch (checkedId) {
                    case R.id.radio0:
                        txt_explain.setVisibility(View.GONE);
                        messageEdit.setEnabled(false);
                        messageEdit.setText(getLockMessage(false));
                        break;
                    case R.id.radio1:
                        txt_explain.setVisibility(View.VISIBLE);
                        messageEdit.setEnabled(true);
                        String lockMessage = getLockMessage(true);
                        if (lockMessage == null) {
                            return;
                        }
                        messageEdit.setText(lockMessage);
                        break;
                }
            }
        });

        // The saved customize flag decides which radio starts checked, and that check fires the
        // listener above.
        if (!lockSettings.isLockMessageCustomized()) {
            radioGroup.check(R.id.radio0);
        } else {
            radioGroup.check(R.id.radio1);
        }
        builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only OK saves. The first radio clears the customize flag and leaves the stored
                // text as it is; otherwise the flag is set and the edited text is stored, and
                // apply() writes both.
                int radioSelectedId = radioGroup.getCheckedRadioButtonId();
                Log.d("alert", radioSelectedId + "");
                if (radioSelectedId == R.id.radio0) {
                    lockSettings.putValue(R.string.pref_key_lock_message_customize, false);
                } else {
                    lockSettings.putValue(R.string.pref_key_lock_message_customize, true);
                    lockSettings.putValue(R.string.pref_key_lock_message, messageEdit.getText().toString());
                }

                lockSettings.apply();
            }
        });
        // Cancel only closes the dialog, so text typed in the field is dropped.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        return builder.create();
    }

    /**
     * Builds the time-password dialog. Its hint masks the first part of the code as *** followed
     * by the current time, and its OK button accepts only the stored password followed by the
     * formatted hour and minute.
     */
    public Dialog createSuperAuthDialog(final Context context) {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_super_auth, null);
        builder.setView(dialogView);

        TextView tv_title = (TextView) dialogView.findViewById(R.id.tv_title);
        tv_title.setText(R.string.dialog_title_time_password);
        TextView tv_android_id = (TextView) dialogView.findViewById(R.id.tv_android_id);

        // The hour follows the device's clock setting: 24-hour mode uses 0 to 23, and 12-hour mode
        // uses Calendar.HOUR with 0 turned into 12. For example, 00:05 in 12-hour mode gives hour
        // 12.
        Calendar calendar = Calendar.getInstance();
        int hourOfDay;
        if (DateFormat.is24HourFormat(getActivity())) {
            hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        } else {
            hourOfDay = calendar.get(Calendar.HOUR);
            if (hourOfDay == 0)
                hourOfDay = 12;
        }

        int minutes = calendar.get(Calendar.MINUTE);

        // This time is taken once when the dialog is built and is not refreshed while the dialog
        // stays open.
        String hhminute = SystemUtils.formatTwoDigits(hourOfDay) + SystemUtils.formatTwoDigits(minutes);
        String passString = "***" + hhminute;
        String passMessage = getResources().getString(R.string.dialog_message_time_password);
        String pass = String.format(getResources().getString(R.string.dialog_message_time_password_more), passString,
                hhminute);
        pass = passMessage + " " + pass;
        Spannable spannable = new SpannableString(pass);
        // The red span covers the passString.length() characters that follow the message and its
        // joining space, which is where the formatted text begins. If hhminute is four characters,
        // passString is seven, so a ten-character message gives a span from 11 to 18.
        spannable.setSpan(new ForegroundColorSpan(Color.RED), passMessage.length() + 1,
                passMessage.length() + passString.length() + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_android_id.setText(spannable);

        final EditText numberEdit = (EditText) dialogView.findViewById(R.id.et_super_auth_number);
        numberEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        numberEdit.setHint(R.string.dialog_message_time_password_edittext);

        final android.app.AlertDialog dialog = builder.create();
        // The title bar is removed and touching outside does not cancel the dialog, so only the
        // two buttons close it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        Button btn_cancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btn_okay = (Button) dialogView.findViewById(R.id.btn_okay);
        btn_okay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The time is read again when OK is tapped, so the code must match the minute at
                // the tap, not the minute shown when the dialog opened.
                String enteringNumber = numberEdit.getText().toString();
                Calendar calendar = Calendar.getInstance();
                int hourOfDay;
                if (DateFormat.is24HourFormat(getActivity())) {
                    hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
                } else {
                    hourOfDay = calendar.get(Calendar.HOUR);
                    if (hourOfDay == 0)
                        hourOfDay = 12;
                }

                int minutes = calendar.get(Calendar.MINUTE);
                AppPreferences preferences = new AppPreferences(context);
                String password = preferences.getString(R.string.pref_key_password);
                // The expected entry is the stored password with the hour part and then the minute
                // part appended, compared as exact strings.
                String correctPassword = password
                        + SystemUtils.formatTwoDigits(hourOfDay)
                        + SystemUtils.formatTwoDigits(minutes);

                if (correctPassword.equals(enteringNumber)) {
                    // A matching code is the only path here that turns the switch back on after
                    // onPreferenceClick unchecked it.
                    timePasswordSwitch.setChecked(true);
                    dialog.dismiss();
                } else {
                    Toast.makeText(getActivity(), R.string.dialog_message_time_password_enter_wrong,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        return dialog;
    }

    /**
     * The preference manager has to be pointed at the named file and mode before
     * addPreferencesFromResource, so the inflated preferences read and write that file. Each
     * lookup below is used at once, so the XML must define every one of these keys.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceManager preferenceManager = getPreferenceManager();

        preferenceManager.setSharedPreferencesName("com.gmsolution.fastapplocker.prefs.default");
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

        addPreferencesFromResource(R.xml.prefs_background);

        preferences = preferenceManager.getSharedPreferences();
        // Registered here and unregistered in onDestroy, so changes are heard for the fragment's
        // whole life, including while it is off screen.
        preferences.registerOnSharedPreferenceChangeListener(this);

        preferencesEditor = preferenceManager.getSharedPreferences().edit();

        context = getActivity();
        lockSettings = new AppPreferences(getActivity());

        lockMessagePref = getPreferenceScreen().findPreference(
                getResources().getString(R.string.pref_key_lock_message));
        lockMessagePref.setOnPreferenceClickListener(this);

        backgroundPref = findPreference(getString(R.string.pref_key_background));
        backgroundPref.setOnPreferenceClickListener(this);

        screen = (PreferenceScreen) findPreference(getString(R.string.pref_key_screen));
        passwordCategory = (PreferenceCategory) findPreference(getString(R.string.pref_key_cat_password));
        patternCategory = (PreferenceCategory) findPreference(getString(R.string.pref_key_cat_pattern));

        patternSizePref = (EditTextPreference) findPreference(getString(R.string.pref_key_pattern_size));
        patternSizePref.setOnPreferenceChangeListener(this);
        transformationSwitch = (SwitchPreference) findPreference(getString(R.string.pref_key_password_transformation));
        timePasswordSwitch = (SwitchPreference) findPreference(getString(R.string.pref_key_time_password_key));
        timePasswordSwitch.setOnPreferenceClickListener(this);
        basicCategory = (PreferenceCategory) findPreference(getString(R.string.pref_key_cat_basic_setting));
        // This has to run after the screen and both categories are looked up, because
        // updateCategories uses them.
        updateCategories();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The preference list loses its padding and gets the app's foreground colour; the null
        // check covers a superclass call that returns no view.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            ListView lv = (ListView) view.findViewById(android.R.id.list);
            lv.setPadding(0, 0, 0, 0);
            lv.setBackgroundResource(R.color.main_activity_foreground);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister the listener to the shared preferences whenever this fragment gets destroyed:
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * A pattern size change is never stored here: returning false rejects it, and
     * ChangePasswordActivity opens with lock type 2 and the new size instead. Input that does not
     * parse, such as "abc", falls back to the default size resource. Every other preference
     * returns true and is saved as usual.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        int pattern_size;
        String pref_pattern_size = getString(R.string.pref_key_pattern_size);
        if (preference.getKey().equals(pref_pattern_size)) {
            try {
                pattern_size = Integer.parseInt((String) newValue);
            } catch (Exception e) {
                pattern_size = Integer.parseInt(getActivity().getString(R.string.pref_def_pattern_size));
            }

            Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
            LockOptions lockOptions = new LockOptions(getActivity());
            lockOptions.lockType = 2;
            lockOptions.patternSize = pattern_size;
            intent.putExtra(LockService.EXTRA_OPTIONS, lockOptions);
            startActivityForResult(intent, 500);

            return false;
        }
        return true;
    }

    /**
     * The background entry starts an activity directly. The time-password branch runs only when
     * the switch reads checked at this point: it is unchecked at once, and only a correct code in
     * the dialog checks it again. Other keys, and the switch when it is unchecked, return false
     * without action.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        String pref_lockmessage = getString(R.string.pref_key_lock_message);
        String pref_background = getString(R.string.pref_key_background);
        String pref_time_password = getString(R.string.pref_key_time_password_key);
        Dialog dialog = null;
        if (key.equals(pref_lockmessage)) {
            dialog = createHintMessageDialog(getActivity());
        } else if (key.equals(pref_background)) {

            Intent intent = new Intent(getActivity(), ChangeBackgroundActivity.class);
            startActivityForResult(intent, 500);
            return false;
        } else if (key.equals(pref_time_password) && timePasswordSwitch.isChecked()) {

            timePasswordSwitch.setChecked(false);
            dialog = createSuperAuthDialog(getActivity());
        } else {
            return false;
        }

        // The dialog is non-null here, because only the lock-message and time-password branches
        // reach this line.
        dialog.show();
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The categories are refreshed on each resume to follow a lock type changed while the
        // fragment was away.
        updateCategories();

    }

    /**
     * The pattern size field is refreshed from storage when its key changes. Any changed key,
     * including those written by the dialogs above, restarts the lock service if it is running.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals(patternSizePref.getKey())) {
            patternSizePref.setText(prefs.getString(key, null));
        }
        AppLockService.restartIfRunning(getActivity());
    }
}
