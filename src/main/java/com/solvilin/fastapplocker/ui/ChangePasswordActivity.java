/*
 * Sets a new numeric password or pattern in two steps: enter it, then enter it again to confirm.
 * Lock type, style and pattern size come from the LockOptions in the starting intent.
 * setupLockView builds the matching input view, and resetUi puts the screen in its first step. The
 * footer buttons move between steps through the footerAction and step fields, and the first entry
 * is compared with the second in savePassword or savePattern. On a match the credential, lock type
 * and style go into AppPreferences, the lock service is started and a lock-status flag is written
 * before the activity closes.
 */
package com.solvilin.fastapplocker.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.lock.AppLockService;
import com.solvilin.fastapplocker.lock.LockOptions;
import com.solvilin.fastapplocker.lock.LockService;
import com.solvilin.fastapplocker.lock.PasswordTextView;
import com.solvilin.fastapplocker.lock.PasswordView;
import com.solvilin.fastapplocker.lock.PatternView;
import com.solvilin.fastapplocker.prefs.AppPreferences;

import java.util.List;

public class ChangePasswordActivity extends AppCompatActivity implements View.OnClickListener {
    private final static String TAG = ChangePasswordActivity.class.getSimpleName();
    private Context context;
    private Button leftButton, rightButton;
    private FooterAction footerAction;
    private Step step;

    private RelativeLayout lockContainer;
    private ViewGroup lockView;
    private LinearLayout footerLayout;
    private LinearLayout infoLayout;
    private TextView footerText;

    private PatternView patternView;
    private PasswordView passwordView;
    private PasswordTextView passwordTextView;

    private LockOptions lockConfig;
    private Intent intent;
    private String firstPassword, firstPattern;
    private PasswordView.PasswordListener passwordCallback;
    private PatternView.PatternListener patternCallback;

    private Toolbar toolbar;
    private ActionBar actionBar;

    /**
     * A second preferences handle, opened by file name, used only for the lock-status flag in
     * finishWithSuccess.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);
        context = this;
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.locker_head_text_color));
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable t) {
        }

        actionBar = getSupportActionBar();
        prefs = getSharedPreferences("com.gmsolution.fastapplocker.prefs.default", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // The starting intent has to carry LockService.EXTRA_OPTIONS, because setupLockView reads
        // lockConfig right after this.
        intent = getIntent();
        if(intent != null){
            if(intent.hasExtra(LockService.EXTRA_OPTIONS)){
                lockConfig = (LockOptions) intent.getSerializableExtra(LockService.EXTRA_OPTIONS);
            }
        }

        // Views and callbacks must be bound before setupLockView, which adds the lock view and
        // attaches the callbacks to it.
        bindViews();
        setupLockView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void bindViews() {
        lockContainer = (RelativeLayout) findViewById(R.id.lock_container);
        infoLayout = (LinearLayout) findViewById(R.id.lock_info_linear);
        footerText = (TextView) findViewById(R.id.lock_tv_footer);
        lockView = (ViewGroup) findViewById(R.id.lock_lockview);
        footerLayout = (LinearLayout) findViewById(R.id.lock_footer_buttons);
        leftButton = (Button) findViewById(R.id.lock_footer_b_left);
        rightButton = (Button) findViewById(R.id.lock_footer_b_right);
        rightButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);

        // Setup callbacks
        passwordCallback = new PasswordCallback();
        patternCallback = new PatternCallback();
    }

    private void setupLockView() {
        // Type 1 builds the numeric keypad and type 2 the pattern grid; each builder also writes
        // its type back into lockConfig.
        switch (lockConfig.lockType) {
            case 1: // password
                showNumberLock();
                break;
            case 2: // pattern
                showPatternLock();
                break;
        }
        footerLayout.setVisibility(View.VISIBLE);
        resetUi();
    }

    /**
     * Clears the lock area, adds a text view for typed digits to the info area and a keypad to the
     * lock area. PasswordCallback forwards each key press to that text view. setupLockView ignores
     * the return value.
     */
    private final boolean showNumberLock() {
        lockView.removeAllViews();
        patternView = null;

        // Add password info view
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.view_lock_number_textview, null);
        passwordTextView = (PasswordTextView) layout.findViewById(R.id.passwordTextView);
        infoLayout.addView(layout);

        // Inflate new keypad view
        passwordView = (PasswordView) inflater.inflate(R.layout.view_lock_number, null);
        lockView.addView(passwordView);
        passwordView.setListener(passwordCallback);

        // Entries are submitted with the footer buttons, so the keypad's own OK key is hidden.
        passwordView.setOkButtonVisibility(View.INVISIBLE);
        passwordView.setRandomPasswordKey(false);
        passwordView.setTactileFeedbackEnabled(false);
        passwordTextView.setup(8, true);
        passwordView.setSwitchButtons(true);
        passwordView.setButtonStyle(lockConfig.style);
        Log.e(TAG, "setButtonStyle = " + lockConfig.style);
        passwordView.setVisibility(View.VISIBLE);
        // Stored again so that resetUi, onContinue and onConfirm all branch the same way as the
        // view that was built.
        lockConfig.lockType = 1;
        return true;
    }

    /**
     * Inflates the pattern grid directly into lockView and looks it up there. The password view is
     * set to null so PasswordCallback and PatternCallback can tell which mode is active.
     */
    private final boolean showPatternLock() {
        lockView.removeAllViews();
        passwordView = null;

        // Inflate pattern view
        LayoutInflater.from(this).inflate(R.layout.view_lock_pattern, lockView, true);
        patternView = (PatternView) lockView.findViewById(R.id.patternView);
        patternView.setOnPatternListener(patternCallback);

        patternView.setTactileFeedbackEnabled(false);
        patternView.setInvisibleMode(true);
        patternView.setSize(lockConfig.patternSize);
        patternView.setPatternStyle(lockConfig.style);
        patternView.enableInput();
        patternView.setVisibility(View.VISIBLE);
        lockConfig.lockType = 2;
        return true;
    }

    /**
     * Returns to the first step. It forgets the first entry, restores the title and footer prompt
     * for the current lock type, and sets the buttons to Cancel and Continue. It is also used
     * after a mismatch on confirm and when Back is pressed.
     */
    private void resetUi() {
        if (lockConfig.lockType == 2) { // pattern
            // Setup pattern view
            patternView.setInvisibleMode(true);
            // The drawn pattern is cleared after a delay of 600L rather than at once.
            patternView.clearPatternDelayed(600L);
            actionBar.setTitle(R.string.lockview_draw_pattern_to_unlock);
            footerText.setText(R.string.pattern_change_head);
            firstPattern = null;
        } else { // password
            passwordTextView.setHighlight(true);
            actionBar.setTitle(R.string.lockview_set_password);
            footerText.setText(R.string.password_change_head);
            firstPassword = null;
        }

        leftButton.setText(R.string.cancel);
        rightButton.setText(R.string.button_continue);
        footerAction = FooterAction.CANCEL;
        step = Step.CONTINUE;
    }

    /**
     * Saves the first entry and moves to the confirm step, with the buttons changed to Back and
     * Confirm. If nothing was entered, the screen stays on the first step.
     */
    private void onContinue() {
        if (lockConfig.lockType == 2) { // pattern
            firstPattern = patternView.getPatternString();

            // An empty pattern leaves the screen on the first step without any message, unlike an
            // empty password, which shows a toast.
            if (firstPattern != null && firstPattern.length() == 0) return;
            footerText.setText(R.string.pattern_change_confirm);
            patternView.markComplete();
        } else { // password
            firstPassword = passwordTextView.getText();

            if (firstPassword.length() == 0) { // Check if password field is empty
                Toast.makeText(this, R.string.password_empty, Toast.LENGTH_SHORT).show();
                return;
            }

            passwordTextView.setHighlight(true);
            footerText.setText(R.string.password_change_confirm);
        }

        leftButton.setText(R.string.button_back);
        rightButton.setText(R.string.button_confirm);
        footerAction = FooterAction.BACK;
        step = Step.CONFIRM;
    }

    /**
     * Saves through savePattern or savePassword. When no recovery email is stored, it then opens
     * RetrievePasswordActivity for a result with code 500.
     */
    private void onConfirm() {
        if (lockConfig.lockType == 2) { // pattern
            savePattern();
        } else { // password
            savePassword();
        }

        // Show retrieve password activity if password/pattern has been changed successfully, and no recovery email is set up
        AppPreferences prefs = new AppPreferences(this);
        String authEmail = prefs.getString(R.string.pref_key_authetication_email);

        if (step == Step.CONFIRM && authEmail == null) {
            Intent intent = new Intent(context, RetrievePasswordActivity.class);
            startActivityForResult(intent, 500);
        }
    }

    /**
     * Compares the second entry with firstPassword. A mismatch shows a toast and starts over from
     * the first step. A match stores the password, the password lock type and the style, then
     * finishes.
     */
    private void savePassword() {
        String tryPassword = passwordTextView.getText();

        // Check if password matches first input
        if (!tryPassword.equals(firstPassword)) {
            Toast.makeText(this, R.string.password_change_not_match, Toast.LENGTH_SHORT).show();
            resetUi();
            return;
        }

        AppPreferences prefs = new AppPreferences(this);
        prefs.putValue(R.string.pref_key_password, tryPassword);
        prefs.putValue(R.string.pref_key_lock_type, getString(R.string.pref_val_lock_type_password));
        prefs.putValue(R.string.pref_key_selector_type, String.valueOf(lockConfig.style));
        prefs.apply();

        Toast.makeText(this, R.string.password_change_saved, Toast.LENGTH_SHORT).show();
        finishWithSuccess();
    }

    private void savePattern() {
        String tryPattern = patternView.getPatternString();

        // Check if the pattern matches first input
        if (tryPattern != null && !tryPattern.equals(firstPattern)) {
            Toast.makeText(this, R.string.pattern_change_not_match, Toast.LENGTH_SHORT).show();
            patternView.setDisplayMode(PatternView.PatternDisplayMode.Wrong);
            resetUi();
            return;
        }

        // Besides the pattern and lock type, the grid size is stored so the lock screen can
        // rebuild a grid of the same size.
        AppPreferences prefs = new AppPreferences(this);
        prefs.putValue(R.string.pref_key_pattern, tryPattern);
        prefs.putValue(R.string.pref_key_lock_type, getString(R.string.pref_val_lock_type_pattern));
        prefs.putValue(R.string.pref_key_pattern_size, String.valueOf(lockConfig.patternSize));
        prefs.putValue(R.string.pref_key_selector_type, String.valueOf(lockConfig.style));
        prefs.apply();
        Toast.makeText(this, R.string.pattern_change_saved, Toast.LENGTH_SHORT).show();
        finishWithSuccess();
    }

    /**
     * Makes sure the lock service runs and sets the lock-status flag to true. commit writes
     * synchronously, so the flag is saved before the activity finishes.
     */
    private void finishWithSuccess() {
        AppLockService.ensureRunning(ChangePasswordActivity.this);
        editor.putBoolean(getResources().getString(R.string.pref_key_lock_status), true);
        editor.commit();
        finish();
    }

    @Override
    public void onClick(View v) {
        // Left button: in the BACK state it returns to the first step, otherwise it closes the
        // screen. Right button: onContinue or onConfirm, depending on the current step.
        switch (v.getId()) {
            case R.id.lock_footer_b_left:
                if (footerAction == FooterAction.BACK) {
                    resetUi();
                } else { // footerAction == CANCEL
                    finish();
                }
                break;
            case R.id.lock_footer_b_right:
                if (step == Step.CONTINUE) {
                    onContinue();
                } else { // step == CONFIRM
                    onConfirm();
                }
                break;
        }
    }

    /**
     * Pattern events only update the grid and the footer text. The drawn pattern itself is read
     * from patternView when a footer button is pressed.
     */
    private class PatternCallback implements PatternView.PatternListener {
        @Override
        public void onPatternStarted() {
        }

        @Override
        public void onPatternCleared() {
            // In password mode patternView is null, so late clear events are ignored.
            if (patternView == null) return;

            patternView.clearPattern();
            patternView.setDisplayMode(PatternView.PatternDisplayMode.Correct);

            // Shows the prompt that fits the current step once the grid has been cleared.
            if (step == Step.CONTINUE) {
                footerText.setText(R.string.pattern_change_head);
            } else {
                footerText.setText(R.string.pattern_change_confirm);
            }
        }

        @Override
        public void onPatternProgress(List<PatternView.PatternCell> cells) {
        }

        @Override
        public void onPatternDetected(List<PatternView.PatternCell> pattern) {
            footerText.setText(R.string.pattern_detected);
        }
    }

    /**
     * Keeps passwordTextView in step with the keypad: each key appends the first character of its
     * string, and delete removes the last character.
     */
    private class PasswordCallback implements PasswordView.PasswordListener {
        @Override
        public void onPasswordStarted() {
        }

        @Override
        public void onPasswordEntered(String key) {
            // Ignores keys that arrive before the text view exists.
            if (passwordTextView == null) return;
            passwordTextView.append(key.charAt(0));
        }

        @Override
        public void onPasswordDeleted() {
            passwordTextView.deleteLast();
        }

        @Override
        public void onPasswordError() {
        }

        @Override
        public void onPasswordReset() {
            passwordTextView.setHighlight(true);
        }

        @Override
        public void onPasswordSubmitted() {
        }

        @Override
        public void onPasswordCancelled() {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * What the left footer button does: BACK returns to the first step, CANCEL closes the screen.
     */
    private enum FooterAction {
        BACK, CANCEL
    }

    /**
     * Which handler the right footer button runs next: CONTINUE stores the first entry, CONFIRM
     * checks the second entry and saves.
     */
    private enum Step {
        CONFIRM,
        CONTINUE,
    }
}
