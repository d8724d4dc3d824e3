/*
 * Shows the lock screen in front of a locked app and unlocks it by PIN, pattern or fingerprint.
 * onCreate reads LockOptions and the target package from the launch intent and inflates the
 * layout. setupLayout then loads the background, starts AppInfoLoadTask for the icon and title,
 * shows either the keypad or the pattern grid, and runs the fingerprint check on a worker task.
 * Every successful route (keypad, pattern, Samsung Pass, FingerprintManagerCompat) ends in
 * onUnlockSuccess, which broadcasts, tells the bound AppLockService to unlock the package and
 * finishes; failures go through onAccessFail, which shakes the footer and broadcasts a running
 * failure count. The More menu opens an email reset dialog or a recovery-code dialog, and both
 * hand off to ChangePasswordActivity; onDestroy clears view and listener references, which is why
 * the callbacks check for null before acting.
 */
package com.solvilin.fastapplocker.lock;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.ads.AdManager;
import com.solvilin.storage.AdPreferences;
import com.solvilin.fastapplocker.lock.PasswordView.PasswordListener;
import com.solvilin.fastapplocker.lock.PatternView.PatternDisplayMode;
import com.solvilin.fastapplocker.lock.PatternView.PatternCell;
import com.solvilin.fastapplocker.lock.PatternView.PatternListener;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.prefs.BitmapUtils;
import com.solvilin.fastapplocker.prefs.BlurUtils;
import com.solvilin.fastapplocker.prefs.EmailRecoverySender;
import com.solvilin.fastapplocker.prefs.SystemUtils;
import com.solvilin.fastapplocker.ui.ChangePasswordActivity;
import com.solvilin.fastapplocker.ui.MainActivity;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.samsung.android.sdk.pass.SpassInvalidStateException;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

/**
 * Locker
 */
public class LockServiceActivity extends AppCompatActivity implements View.OnClickListener, View.OnKeyListener, View.OnLongClickListener {
    private static final String logTag = "LockServiceActivity";

    private enum DisplayState {
        SHOWING, SHOWN,
        HIDING, HIDDEN
    }

    /**
     * Settings built in initFromIntent; showPasswordView and showPatternView write lockType into
     * it, updateLockMessage writes fingerprint, and onDestroy sets it to null.
     */
    private LockOptions options;
    /**
     * Package name of the app being guarded, from EXTRA_TARGET_PACKAGE; when it equals this app's
     * own package, no service binding is made or undone.
     */
    private String lockedPackage;

    private Context context;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private RelativeLayout containerView;
    private RelativeLayout rootView;
    private Animation inAnimation;
    private Animation outAnimation;
    private LinearLayout infoLayout;
    private ImageView backgroundView;
    private ImageView backgroundOverlay;
    private TextView footerText;
    private TextView titleText;
    private LinearLayout appInfoLayout;
    private ImageView appIconView;
    private ViewGroup lockView;
    private PasswordView passwordView;
    private PatternView patternView;
    private LinearLayout adContainer;
    private AdManager adManager;
    private PasswordListener passwordListener;
    private PatternListener patternListener;

    private ImageButton moreButton;                 // More button
    private LinearLayout askUserLayout;

    private LinearLayout callerLayout;
    private TextView callerNameText;
    private TextView callerNumberText;

    private AdPreferences adPreferences;
    /**
     * Set only while the binding made in initFromIntent is connected; onUnlockSuccess skips the
     * unlock call while it is null, as when the lock guards this app itself.
     */
    private BaseLockService lockManager;
    private Intent launchIntent;

    private DisplayState state = DisplayState.HIDDEN;
    /**
     * Number of characters the keypad waits for before judging a wrong entry: the stored password
     * length, plus 4 for a time password.
     */
    private int passwordLength = 0;

    /**
     * Dot display for entered digits, created by showPasswordView; it is null before that and
     * after onDestroy, so the keypad callbacks check it first.
     */
    private PasswordTextView passwordTextView;
    private long timestamp = 0;
    private boolean isVisible = false;
    private AppPreferences prefs;

    /**
     * Switches AppInfoLoadTask into caller mode, which looks up contactNumber in the contacts and
     * shows the caller block.
     */
    private boolean showContactInfo = false;
    private String contactNumber;
    private String contactName;
    private Bitmap contactPhoto;
    private String appName;
    private Drawable appIcon;
    private ApplicationInfo appInfo;

    /**
     * From EXTRA_OPEN_MAIN; when true, a successful unlock starts MainActivity before finishing,
     * and it is cleared again in onDestroy.
     */
    boolean openMainOnFinish = false;
    /**
     * Set by identifyListener.onFinished after a failed or timed-out scan and consumed by
     * onCompleted, which then schedules another identify.
     */
    private boolean retryFingerprint = false;
    /**
     * Stops startIdentify from starting a second Samsung Pass identify while one is running;
     * cleared in both onFinished and onCompleted.
     */
    private boolean isIdentifying = false;

    /**
     * Cancellation handle for FingerprintManagerCompat.authenticate; startCompatFingerprint
     * replaces it once it is canceled, because a canceled signal can't start a new session, and
     * onDestroy cancels it and sets it to null.
     */
    private CancellationSignal cancelSignal = new CancellationSignal();

    /**
     * Callback for the FingerprintManagerCompat path: success unlocks, an unrecognised finger
     * shakes and vibrates while the session goes on, and an error cancels the session.
     */
    private final FingerprintManagerCompat.AuthenticationCallback authCallback = new FingerprintManagerCompat.AuthenticationCallback() {
        @Override
        public void onAuthenticationError(int errMsgId,
                                          CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
            // cancelSignal is null after onDestroy, and this check covers an error that arrives
            // then.
            if (cancelSignal != null) {
                cancelSignal.cancel();
            }
        }

        @Override
        public void onAuthenticationSucceeded(
                FingerprintManagerCompat.AuthenticationResult result) {
            Log.d(logTag,"MarshmallowFingerprint onAuthenticationSucceeded");
            onUnlockSuccess();
        }

        @Override
        public void onAuthenticationFailed() {
            // Exceptions from the shake are logged and not thrown out of the callback.
            try {
                shakeAndVibrate();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private Spass spass;
    private SpassFingerprint spassFingerprint;
    /**
     * Handles message code 1001, the only code sent to it, by calling startIdentify again. Both
     * the 100 ms retry after onCompleted and the 1000 ms retry after an IllegalStateException
     * arrive here, and each sender first removes any pending 1001, so at most one retry is queued.
     */
    Handler retryHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == 1001) {
                startIdentify();
            }
            return false;
        }
    });
    /**
     * Samsung Pass result listener: onFinished decides the outcome and onCompleted acts on it, so
     * a retry is scheduled only after the SDK reports the identify session done.
     */
    private SpassFingerprint.IdentifyListener identifyListener = new SpassFingerprint.IdentifyListener() {
        @Override
        public void onFinished(int eventStatus) {
            isIdentifying = false;
            // 0: fingerprint identified
            if (eventStatus == 0) {
                // A retry may still be queued from an earlier failure; removing it keeps
                // startIdentify from running again after the unlock.
                if (retryHandler.hasMessages(1001)) {
                    retryHandler.removeMessages(1001);
                }
                onUnlockSuccess();
            } else if (eventStatus == 12
                    || eventStatus == 16) {
                // Failed attempt: retry after completion
                retryFingerprint = true;
                try {
                    shakeAndVibrate();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (eventStatus == 4) {
                // Timeout: retry after completion
                retryFingerprint = true;
            }
        }

        @Override
        public void onReady() {

        }

        @Override
        public void onStarted() {

        }

        @Override
        public void onCompleted() {
            isIdentifying = false;
            // The flag is reset before scheduling, so one failure produces one retry.
            if (retryFingerprint) {
                retryFingerprint = false;
                if (retryHandler.hasMessages(1001)) {
                    retryHandler.removeMessages(1001);
                }
                Message retryMessage = retryHandler
                        .obtainMessage();
                retryMessage.what = 1001;
                // The retry runs 100 ms later through the handler instead of inside this callback.
                retryHandler.sendMessageDelayed(retryMessage,
                        100);
            }
        }
    };

    /**
     * Last recovery mail sender created by the email dialog's send button.
     */
    private EmailRecoverySender emailSender;
    /**
     * Successful sends, counted across every email dialog this activity opens.
     */
    private int emailSendCount = 0;

    /**
     * Builds the forgot-password dialog. The send button mails a reset code to the stored
     * authentication email, and the OK button accepts either the stored recovery code or that
     * reset code, then opens ChangePasswordActivity.
     */
    private Dialog createEmailDialog(final Context context) {
        final AppPreferences appPrefs = new AppPreferences(context);

        final String email = appPrefs.getString(R.string.pref_key_authetication_email);

        final String recoveryCode = appPrefs.getString(R.string.pref_key_recovery_code);

        // The themed wrapper styles only the dialog; its content view is inflated with the plain
        // context's inflater.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.DialogLockScreen);

        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // The listeners start as null and the real handlers are attached in onShow, so a wrong
        // code can keep the dialog open instead of closing it automatically.
        builder.setPositiveButton(R.string.okay, null);
        builder.setNegativeButton(R.string.cancel, null);

        View dialogView = inflater.inflate(R.layout.dialog_auth_email, null);
        builder.setView(dialogView);

        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.dialog_title_forgot_password);

        TextView txtSupport = (TextView) dialogView.findViewById(R.id.txtSupport);
        txtSupport.setText(String.format(context.getResources().getString(R.string.any_question_contact_us_s), context.getResources().getString(R.string.application_email)));

        final TextView tvEmail = (TextView) dialogView.findViewById(R.id.tv_email);

        // True means the next send creates a fresh reset code; false means one was already created
        // and mailed, so the code entry step is shown at once.
        final boolean createNewResetCode = appPrefs.getBoolean(R.string.pref_key_is_create_new_reset_code, R.bool.pref_def_is_create_new_reset_code);

        final Button sendButton = (Button) dialogView.findViewById(R.id.btn_send_mail);

        final LinearLayout step2Layout = (LinearLayout) dialogView.findViewById(R.id.layoutStep2);

        if (!createNewResetCode) {
            step2Layout.setVisibility(View.VISIBLE);
        }

        // Sends only when there is a connected network; with no active network, or one that is not
        // connected, the button text reports the network as unavailable and nothing is sent.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ConnectivityManager conMgr = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
                    if (netInfo == null) {
                        if (sendButton != null) {
                            sendButton.setText(R.string.network_is_not_avaiable);
                        }
                        return;
                    }
                    if (netInfo.isConnected()) {

                        String resetCode;
                        // A new code is generated and stored once and the flag is cleared, so
                        // later sends reuse the same code until a successful reset sets the flag
                        // back to true.
                        if (createNewResetCode) {
                            resetCode = AppPreferences.generateResetCode(context);
                            appPrefs.putValue(R.string.pref_key_reset_code, resetCode)
                                    .apply();

                            appPrefs.putValue(R.string.pref_key_is_create_new_reset_code, false).apply();
                        } else {
                            resetCode = appPrefs.getString(R.string.pref_key_reset_code);
                        }

                        emailSender = new EmailRecoverySender(context, email, resetCode);
                        emailSender.send();
                        emailSender.setCallback(new EmailRecoverySender.RecoveryCallback() {

                            @Override
                            public void onResult(int result) {
                                try {
                                    // Result 1 counts as success: the button shows a sent message
                                    // and is disabled, and the code entry step is revealed. Any
                                    // other result enables the button again with a retry message.
                                    if (result == 1) {
                                        emailSendCount++;
                                        if (emailSendCount >= 1) {
                                            sendButton.setText(LockServiceActivity.this.context.getResources().getString(R.string.an_email_sent));
                                            sendButton.setEnabled(false);
                                            if (step2Layout != null) {
                                                step2Layout.setVisibility(View.VISIBLE);
                                            }
                                            return;
                                        }
                                    }
                                    sendButton.setEnabled(true);
                                    sendButton.setText(context.getResources().getString(R.string.fail_press_to_retry));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                        // Runs right after the send starts, so the button shows the sending state
                        // and can't be pressed again until the callback updates it.
                        sendButton.setText(context.getResources().getString(R.string.sending));
                        sendButton.setEnabled(false);
                    } else {
                        if (sendButton != null) {
                            sendButton.setText(R.string.network_is_not_avaiable);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Masks the email's local part except its first and last characters. For example, a
        // six-letter local part puts '@' at index 6, so indices 1 to 4 become '*'. When '@' is at
        // index 2 or less, or missing (-1), the address is shown unmasked.
        if (email != null) {
            try {
                char[] emailChars = email.toCharArray();
                int atIndex = email.indexOf("@");
                if (atIndex > 2) {
                    for (int i = 1; i < atIndex - 1; i++) {
                        emailChars[i] = '*';
                    }
                    tvEmail.setText(String.valueOf(emailChars));
                } else {
                    tvEmail.setText(email);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                tvEmail.setText("");
            }
        } else {
            // With no stored email there is nowhere to send, so sending is disabled.
            tvEmail.setText("");
            sendButton.setEnabled(false);
        }

        final EditText text = (EditText) dialogView.findViewById(R.id.et_auth_number);

        final AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        // An AlertDialog's buttons exist only after it is shown, so the click handlers are
        // attached here; replacing the positive listener also stops the dialog from closing on a
        // wrong code.
        dialog.setOnShowListener(new Dialog.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no stored recovery code, every entry is rejected, including a valid
                        // reset code.
                        if (text.getText() == null || recoveryCode == null) {
                            shake(LockServiceActivity.this.context, text, 2, 0);

                            return;
                        }

                        String oldResetCode = appPrefs.getString(R.string.pref_key_reset_code);

                        // Either code is accepted: the stored recovery code or the emailed reset
                        // code, which is read fresh from preferences on each click.
                        if (!text.getText().toString().equals(recoveryCode)
                                && !text.getText().toString().equals(oldResetCode)) {
                            shake(LockServiceActivity.this.context, text, 2, 0);
                        } else {
                            // On success the lock is hidden through LockService and the create-new
                            // flag is set, so the next forgot request mails a new code; then the
                            // password change screen opens with freshly loaded options.
                            dialog.dismiss();
                            LockService.startHideAction(context, lockedPackage);
                            appPrefs.putValue(R.string.pref_key_is_create_new_reset_code, true).apply();
                            Intent intent = new Intent(context, ChangePasswordActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            LockOptions options = new LockOptions(context);
                            intent.putExtra(LockService.EXTRA_OPTIONS, options);
                            context.startActivity(intent);
                        }
                    }
                });

                Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Shows the More menu anchored at view with one of the two forgot-password entries: a plain
     * click passes false for the email route and a long press passes true for the recovery-code
     * route. The anchor stays selected until the menu is dismissed.
     */
    private void showPopupMenu(final View view, boolean isSuperForgot) {
        Context wrapper = new ContextThemeWrapper(this, R.style.MyPopupMenu);

        PopupMenu popup = new PopupMenu(wrapper, view);
        view.setSelected(true);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_locker_more, popup.getMenu());

        // Show either the normal or the super forgot password entry
        MenuItem forgotPasswordItem = popup.getMenu().findItem(R.id.action_forgot_password);
        MenuItem superForgotPasswordItem = popup.getMenu().findItem(R.id.action_super_forgot_password);
        if (!isSuperForgot) {
            forgotPasswordItem.setVisible(true);
            superForgotPasswordItem.setVisible(false);
        } else {
            forgotPasswordItem.setVisible(false);
            superForgotPasswordItem.setVisible(true);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Every item click is reported as handled, including ids this switch does not
                // match.
                switch (item.getItemId()) {
                    case R.id.action_forgot_password:
                        showForgotPasswordDialog();
                        break;
                    case R.id.action_super_forgot_password:
                        showSuperForgotDialog();
                        break;
                }
                return true;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                view.setSelected(false);
            }
        });
        popup.show();
    }


    /**
     * Keypad callbacks: only entered, deleted and error events act, and each first checks
     * passwordTextView because onDestroy clears it.
     */
    private class PasswordListenerImpl implements PasswordListener {

        @Override
        public void onPasswordStarted() {

        }

        @Override
        public void onPasswordCancelled() {

        }

        @Override
        public void onPasswordEntered(String key) {
            // Ignore input after the views were released
            if (passwordTextView == null) {
                return;
            }
            checkPassword(key);
        }

        @Override
        public void onPasswordDeleted() {
            if (passwordTextView != null) {
                passwordTextView.clear();
            }
        }

        @Override
        public void onPasswordError() {
            if (passwordTextView != null) {
                passwordTextView.setError(true);
            }
        }

        @Override
        public void onPasswordReset() {

        }

        @Override
        public void onPasswordSubmitted() {

        }
    }

    /**
     * Failure count for the lifetime of this activity; onAccessFail increments it and sends it
     * with every failure broadcast.
     */
    private int wrongAttempts = 0;

    /**
     * Appends the first character of each key press to passwordTextView and compares the whole
     * entry. A match unlocks at once; a shorter non-match waits for more digits; a non-match of
     * full length or longer shakes, vibrates and marks the field as an error. Example: with stored
     * '1234', the entry '12' waits, '1235' fails and '1234' unlocks.
     */
    private void checkPassword(String key) {
        passwordTextView.append(key.charAt(0));
        String passwordString = passwordTextView.getText();

        if (!options.timePassword) {
            if (passwordString.equals(options.password)) {
                onUnlockSuccess();
                return;
            } else if (passwordString.length() < passwordLength) {
                return;
            } else {
                try {
                    shakeAndVibrate();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                passwordTextView.setError(true);
            }
        } else {
            if (!options.timePassword) {
                return;
            }
            // Time password mode: the expected entry is the stored password followed by the
            // current hour and minute, which make up the four extra characters added to
            // passwordLength.
            final Calendar calendar = Calendar.getInstance();
            int hours;
            // The hour follows the device's clock style. In 12-hour mode Calendar.HOUR gives 0 at
            // noon and midnight, and that is shown as 12. Example: password '1234' at 09:05 on a
            // 24-hour clock expects '1234' followed by the two-digit hour and minute, '0905'; at
            // 00:30 on a 12-hour clock the hour part is 12.
            if (DateFormat.is24HourFormat(this)) {
                hours = calendar.get(Calendar.HOUR_OF_DAY);
            } else {
                hours = calendar.get(Calendar.HOUR);
                if (hours == 0) {
                    hours = 12;
                }
            }
            final int minute = calendar.get(Calendar.MINUTE);
            String correctPassword = options.password;

            String currentTime = SystemUtils.formatTwoDigits(hours) + SystemUtils.formatTwoDigits(minute);

            // Password followed by the current hour and minute
            if ((correctPassword + currentTime).equals(passwordString)) {
                onUnlockSuccess();
                return;
            } else if (passwordString.length() < passwordLength) {
                return;
            } else {
                try {
                    shakeAndVibrate();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                passwordTextView.setError(true);
            }
        }

    }

    /**
     * Sets the footer text and its fingerprint icon. Without a custom message the text comes from
     * options.getFooterMessage; with one it comes from the stored lock message. Each '%s' is
     * replaced by appName, so 'Unlock %s' becomes 'Unlock Camera', and an empty result hides the
     * footer.
     */
    private void updateLockMessage(boolean fingerPrint) {
        if (options == null) {
            return;
        }
        if (footerText == null) return;
        // Stored on options so getFooterMessage can pick the text for the current fingerprint state.
        options.fingerprint = fingerPrint;
        String lockMessage;
        if (!options.customMessage) {
            lockMessage = options.getFooterMessage(context, options.customMessage);
        } else {
            lockMessage = prefs.getString(R.string.pref_key_lock_message);
        }

        if (!TextUtils.isEmpty(lockMessage)) {
            footerText.setVisibility(View.VISIBLE);
            footerText.setText(lockMessage.replace("%s", appName));
        } else {
            footerText.setVisibility(View.GONE);
        }
        // The fingerprint icon is shown only with the built-in message; relative compound
        // drawables need API 17, so older devices get no icon.
        if (fingerPrint && !options.customMessage) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_fingerprint);
                footerText.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
            }
        } else {
            // Clears any icon left by an earlier call, for example after FingerprintCheckTask
            // switches the footer to non-fingerprint mode.
            footerText.setCompoundDrawables(null, null, null, null);

        }
    }

    /**
     * Low-resolution preview of the saved background; it is shown until BackgroundLoadTask
     * delivers the full image, which then recycles it.
     */
    private Bitmap scaledBitmap;

    // Scale background.
    private boolean applyScaledBackground(int divideFactor) {
        // Shows the overlay at options.overlayAlpha percent and a background decoded at
        // 1/divideFactor of the screen size. Returns false when decoding throws or returns null,
        // and no image is set in that case.
        try {
            backgroundOverlay.setVisibility(View.VISIBLE);
            // overlayAlpha is a percentage, so 40 becomes 0.4f.
            ViewCompat.setAlpha(backgroundOverlay, options.overlayAlpha / 100f);
            scaledBitmap = loadScaledBitmap(divideFactor);
            if (scaledBitmap == null) {
                return false;
            } else {
                backgroundView.setImageBitmap(scaledBitmap);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }


    /**
     * Sensor landscape, which allows either landscape direction, exists from Gingerbread on; older
     * versions fall back to fixed landscape.
     */
    @SuppressLint("InlinedApi")
    private static int getLandscapeOrientation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        else
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    // Show dialog super forgot password
    private Dialog createSuperForgotDialog(final Context context) {
        // Builds the recovery-code dialog, which shows the device's ANDROID_ID and accepts only
        // the stored recovery code. Unlike the email dialog, it sends nothing and leaves the
        // reset-code flag alone.
        final AppPreferences appPrefs = new AppPreferences(context);
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.DialogLockScreen);
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String recoveryCode = appPrefs.getString(R.string.pref_key_recovery_code);

        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        builder.setPositiveButton(R.string.okay, null);
        builder.setNegativeButton(R.string.cancel, null);

        View dialogView = inflater.inflate(R.layout.dialog_super_auth, null);
        builder.setView(dialogView);

        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.dialog_title_super_forgot_password);

        TextView tvAndroidID = (TextView) dialogView.findViewById(R.id.tv_android_id);

        tvAndroidID.setText("Android ID: " + androidId);


        final EditText text = (EditText) dialogView.findViewById(R.id.et_super_auth_number);

        final AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnShowListener(new Dialog.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no text or no stored recovery code the click does nothing, without
                        // the shake used for a wrong code.
                        if (text.getText() == null || recoveryCode == null) {
                            return;
                        }

                        if (text.getText().toString().equals(recoveryCode)) {
                            dialog.dismiss();
                            LockService.startHideAction(context, lockedPackage);
                            Intent intent = new Intent(context, ChangePasswordActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            LockOptions options = new LockOptions(context);
                            intent.putExtra(LockService.EXTRA_OPTIONS, options);
                            context.startActivity(intent);
                        } else {
                            shake(LockServiceActivity.this.context, text, 2, 0);
                        }
                    }
                });
                Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
        return dialog;
    }

    // Loads the full-resolution custom background in a background thread

    private class BackgroundLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Decodes the saved background at full screen size (divide factor 1) off the main thread;
         * if decoding throws, backgroundBitmap stays null and onPostExecute keeps the preview.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Load bitmap from internal
            try {
                backgroundBitmap = loadScaledBitmap(1);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (backgroundBitmap == null) return;

            // Activity may already be destroyed
            if (mainHandler == null) return;
            // Bitmap must be set in the Main thread
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        backgroundView.setImageBitmap(backgroundBitmap);
                        backgroundOverlay.setVisibility(View.VISIBLE);
                        ViewCompat.setAlpha(backgroundOverlay, options.overlayAlpha / 100f);
                        // The preview is recycled only after the full bitmap is set on the view,
                        // so the view never draws a recycled bitmap.
                        if (scaledBitmap != null) {
                            scaledBitmap.recycle();
                            scaledBitmap = null;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // onDestroy may already have cleared the view, hence the null check before
                        // the default image is set.
                        if (backgroundView != null) {
                            backgroundView.setImageResource(R.drawable.bg_locker_default);
                        }
                    }
                }
            });


        }
    }

    /**
     * Reads the file 'background' in the app's files directory and passes
     * BitmapUtils.decodeSampledBitmap the screen size divided by divideFactor; for example, factor
     * 10 on a 1080x1920 screen asks for 108x192.
     */
    private Bitmap loadScaledBitmap(int divideFactor) {
        File file = new File(getFilesDir(), "background");
        Log.d("LockerPerformance", "path customized bg = " + file.getAbsoluteFile());
        Point size = SystemUtils.getScreenSize(windowManager.getDefaultDisplay());
        size.x /= divideFactor; // Downscale
        size.y /= divideFactor;
        return BitmapUtils.decodeSampledBitmap(file, size);
    }

    /**
     * Replaces the lock area with the numeric keypad and adds the dot display to infoLayout.
     * patternView is set to null so late pattern callbacks are ignored. passwordLength is fixed
     * here from the stored password, plus 4 for time passwords, and options.lockType is set to 1.
     */
    private final boolean showPasswordView() {
        lockView.removeAllViews();
        patternView = null;

        LayoutInflater inflater = LayoutInflater.from(this);

        // Layout password text view
        LinearLayout passwordTextviewLayout = (LinearLayout) inflater.inflate(R.layout.view_lock_number_textview, null);
        passwordTextView = (PasswordTextView) passwordTextviewLayout.findViewById(R.id.passwordTextView);
        infoLayout.addView(passwordTextviewLayout);

        passwordView = (PasswordView) inflater.inflate(R.layout.view_lock_number, null);

        lockView.addView(passwordView);
        passwordView.setListener(passwordListener);
        passwordView.setOkButtonVisibility(View.VISIBLE);

        passwordView.setRandomPasswordKey(options.randomKeys);
        passwordView.setTactileFeedbackEnabled(options.tactileFeedback);

        passwordLength = options.password.length();

        if (options.timePassword) {
            passwordLength += 4;
        }

        // Set length
        passwordTextView.setup(passwordLength, options.passwordStyle);

        passwordView.setSwitchButtons(true);
        passwordView.setButtonStyle(options.style);

        passwordView.setVisibility(View.VISIBLE);
        options.lockType = 1;
        return true;
    }

    /**
     * Replaces the lock area with the pattern grid, inflated directly into lockView and then
     * looked up there. passwordView is set to null; grid size, style, invisible mode and haptics
     * come from options, and lockType becomes 2.
     */
    private final boolean showPatternView() {
        lockView.removeAllViews();
        passwordView = null;
        LayoutInflater.from(this).inflate(R.layout.view_lock_pattern, lockView, true);
        patternView = (PatternView) lockView.findViewById(R.id.patternView);
        patternView.setOnPatternListener(patternListener);
        patternView.setTactileFeedbackEnabled(options.tactileFeedback);
        patternView.setInvisibleMode(options.invisiblePattern);
        patternView.setSize(options.patternSize);
        patternView.setPatternStyle(options.style);
        patternView.enableInput();
        patternView.setVisibility(View.VISIBLE);
        options.lockType = 2;
        return true;

    }

    /**
     * Only cleared and detected patterns act; a detected pattern is judged in checkPattern.
     */
    private class PatternListenerImpl implements PatternListener {

        @Override
        public void onPatternStarted() {

        }

        @Override
        public void onPatternProgress(List<PatternCell> pattern) {

        }

        @Override
        public void onPatternCleared() {
            // Ignore input after the views were released
            if (patternView == null) return;

            patternView.clearPattern();
            patternView.setDisplayMode(PatternDisplayMode.Correct);
        }

        @Override
        public void onPatternDetected(List<PatternCell> pattern) {
            checkPattern();
        }
    }

    /**
     * Compares the drawn pattern's string form with the stored one. A mismatch shows the wrong
     * state and clears the grid after 600 ms; it is counted as a failure only when the string is
     * longer than one character.
     */
    private void checkPattern() {
        // Ignore input after the views were released
        if (patternView == null) {
            return;
        }

        String patternString = patternView.getPatternString();

        if (patternString.equals(options.pattern)) {
            onUnlockSuccess();
        } else {
            patternView.setDisplayMode(PatternDisplayMode.Wrong);
            patternView.clearPatternDelayed(600L);
            if (footerText != null && patternString.length() > 1) {
                onAccessFail();
            }
        }
    }

    /**
     * Must run after setContentView, because every view comes from findViewById on that layout.
     * The More button opens the menu on click and on long press, and the listener objects created
     * here are attached later by showPasswordView and showPatternView.
     */
    private void initViews() {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        rootView = (RelativeLayout) findViewById(R.id.lock_root_view);
        containerView = (RelativeLayout) findViewById(R.id.lock_container);
        backgroundView = (ImageView) findViewById(R.id.lock_iv_background);
        backgroundOverlay = (ImageView) findViewById(R.id.lock_iv_background_overlay);
        backgroundOverlay.setVisibility(View.GONE);
        appInfoLayout = (LinearLayout) findViewById(R.id.appInfo);
        callerLayout = (LinearLayout) findViewById(R.id.layout_caller);
        callerNameText = (TextView) findViewById(R.id.txtCallerName);
        callerNumberText = (TextView) findViewById(R.id.txtCallerNumber);
        infoLayout = (LinearLayout) findViewById(R.id.lock_info_linear);
        titleText = (TextView) findViewById(R.id.lock_tv_title);
        footerText = (TextView) findViewById(R.id.lock_tv_footer);
        appIconView = (ImageView) findViewById(R.id.lock_iv_app_icon);
        lockView = (ViewGroup) findViewById(R.id.lock_lockview);

        moreButton = (ImageButton) findViewById(R.id.btnMore);
        moreButton.setOnClickListener(this);
        moreButton.setOnLongClickListener(this);

        askUserLayout = (LinearLayout) findViewById(R.id.layoutAskUser);
        askUserLayout.setOnClickListener(this);

        passwordListener = new PasswordListenerImpl();
        patternListener = new PatternListenerImpl();

    }

    /**
     * Does nothing while the stored 'time_show_locker' value is below 10. After that, ads load
     * only when SystemUtils.isSignatureValid returns false and 'dont_show_ads' is not set; any
     * earlier AdManager is paused and destroyed before a new one loads into the ad container.
     */
    private void loadAds() {
        if (adPreferences.getLong("time_show_locker") < 10L) {
            return;
        }

        if (!SystemUtils.isSignatureValid(context)) {
            if (adPreferences != null) {
                boolean dontShowAd = adPreferences.getBoolean("dont_show_ads");
                if (dontShowAd) {
                    return;
                }
            }


            adContainer = (LinearLayout) findViewById(R.id.lock_ad_container);
            adContainer.setVisibility(View.VISIBLE);
            if (adManager != null) {
                adManager.pause();
                adManager.destroy();
            }
            adManager = new AdManager(this, adContainer);
            adManager.load();
            adManager.show();
        }
    }

    /**
     * Loads preferences and LockOptions, reads the target package and the open-main flag, and sets
     * the requested orientation. Returns false and sets nothing when there is no launch intent.
     */
    private boolean initFromIntent() {
        if (launchIntent == null) {
            return false;
        }

        prefs = new AppPreferences(this);

        options = new LockOptions(this);

        lockedPackage = launchIntent.getStringExtra(LockService.EXTRA_TARGET_PACKAGE);

        // Bound only to tell AppLockService that another app was unlocked. Flag 0 never creates
        // the service.
        if (!getPackageName().equals(lockedPackage)) {
            bindService(new Intent(this, AppLockService.class), serviceConnection, 0);
        }

        openMainOnFinish = launchIntent.getBooleanExtra(LockService.EXTRA_OPEN_MAIN, false);
        // When the locker was opened on the way into MainActivity, the lock service is started if
        // locking is on and the service is not already running.
        if (openMainOnFinish) {
            boolean lockStatus = prefs.getBoolean(R.string.pref_key_lock_status, R.bool.pref_def_lock_status);

            if (lockStatus) {
                boolean isServiceRunning = AppLockService.isServiceRunning(this, AppLockService.class);
                if (!isServiceRunning) {
                    AppLockService.startService(this, AppLockService.class);
                }
            }
        }

        setRequestedOrientation(resolveOrientation());

        return true;
    }

    /**
     * Runs after initViews and loads the background first. On OutOfMemoryError or any exception it
     * returns before app info, ads, the lock view and fingerprint are set up. Otherwise it starts
     * app info loading on a task, moves the container below the status bar, picks the lock view by
     * lockType and starts the fingerprint check when it is enabled.
     */
    private void setupLayout() {
        try {
            long start = System.currentTimeMillis();
            loadBackground();

            Log.d("LockerPerformance", "Time load background = " + (System.currentTimeMillis() - start));
        } catch (OutOfMemoryError ex) {
            Log.w(logTag, "OutOfMemoryError setting background");
            return;
        } catch (Exception ex) {
            Log.w(logTag, "Exception");
            return;
        }

        SystemUtils.executeTask(new AppInfoLoadTask(), (Void[]) null);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(containerView.getLayoutParams());
        // The top margin equals the status bar height, so the content starts below the bar.
        params.topMargin = SystemUtils.getStatusBarHeight(this);
        containerView.setLayoutParams(params);


        loadAds();

        // 1: password, 2: pattern
        switch (options.lockType) {
            case 1:
                showPasswordView();
                break;
            case 2:
                showPatternView();
                break;
        }

        moreButton.setVisibility(View.VISIBLE);
        Drawable drawable = ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_more_locker, null);
        moreButton.setImageDrawable(drawable);

        // Offer the overlay permission screen when it is not granted
        if (!SystemUtils.canDrawOverlays(context)) {
            askUserLayout.setVisibility(View.VISIBLE);
        }

        if (options.fingerprint) {
            Log.d(logTag, "options.fingerPrint = " + options.fingerprint);
            SystemUtils.executeTask(new FingerprintCheckTask(), (Void[]) null);
        }
    }

    /**
     * Tries Samsung Pass first; any exception falls back to FingerprintManagerCompat, except for
     * the system UI package, which returns 0. If the fallback also throws, fingerprint is switched
     * off in preferences and 0 is returned. A result of 0 makes onPostExecute redraw the footer in
     * non-fingerprint form.
     */
    private class FingerprintCheckTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                initSamsungFingerprint();
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    // For the system UI package the compat fallback is skipped and the footer
                    // drops its fingerprint form.
                    if ("com.android.systemui".equals(lockedPackage)) {
                        return 0;
                    }
                    startCompatFingerprint();
                } catch (Exception ex1) {
                    ex.printStackTrace();
                    AppPreferences prefs = new AppPreferences(context);
                    prefs.putValue(R.string.pref_key_finger_print, false)
                            .apply();
                    return 0;
                }
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Any result other than 0 leaves the footer as AppInfoLoadTask set it.
            if (result != 0) {
                return;
            }

            try {
                updateLockMessage(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Looks up the locked app's icon and label off the main thread, then shows them. The
     * incoming-call package uses the phone app's icon with an incoming-call label, and the system
     * UI package gets its own label. A lookup failure is only logged, and the post step shows
     * whatever was loaded before it.
     */
    private class AppInfoLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if ("vnnewsolutions.android.imcommingcall".equals(lockedPackage)) {
                    appInfo = SystemUtils.getAppInfo("com.android.phone", context);
                    appIcon = appInfo.loadIcon(getPackageManager());
                    appName = getResources().getString(R.string.incomming_call);

                } else if ("com.android.systemui".equals(lockedPackage)) {
                    appInfo = SystemUtils.getAppInfo(lockedPackage, context);
                    appIcon = appInfo.loadIcon(getPackageManager());
                    appName = getResources().getString(R.string.applist_app_sysui);
                } else {
                    appInfo = SystemUtils.getAppInfo(lockedPackage, context);
                    appIcon = appInfo.loadIcon(getPackageManager());
                    appName = appInfo.loadLabel(getPackageManager()).toString();
                }

                // Caller mode resolves contactNumber through PhoneLookup. The first matching row
                // gives the display name and contact id, and that contact's photo is decoded if
                // there is one; with no match, the unknown-number label is used.
                if (showContactInfo) {


                    String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};
                    Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri
                            .encode(contactNumber));
                    Cursor cursor = context.getContentResolver().query(contactUri, projection, null,
                            null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));

                        contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

                        Uri contactContentUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactID));
                        InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactContentUri);
                        if (inputStream != null) {
                            contactPhoto = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                        }
                    } else {
                        contactName = context.getResources().getString(R.string.unknow_number);
                    }
                    // Closed whether or not a row matched.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {

                // In caller mode a contact photo takes priority over the app icon.
                if (showContactInfo) {
                    callerLayout.setVisibility(View.VISIBLE);

                    callerNameText.setText(contactName);
                    callerNumberText.setText(SystemUtils.formatPhoneNumber(contactNumber));

                    if (contactPhoto != null) {
                        appIconView.setImageBitmap(contactPhoto);
                    } else if (appIcon != null) {
                        SystemUtils.setBackgroundCompat(appIconView, appIcon);
                    }
                } else {
                    if (appIcon != null) {
                        SystemUtils.setBackgroundCompat(appIconView, appIcon);
                    }
                }

                if (options.showAppName) {
                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText(appName);
                } else {
                    titleText.setVisibility(View.GONE);
                }
                // The header fades in over 300 ms. The footer is updated last, once appName is
                // set, because updateLockMessage puts appName into the text.
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                animation.setDuration(300);
                animation.setFillEnabled(false);
                appInfoLayout.startAnimation(animation);

                updateLockMessage(options.fingerprint);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    // Samsung Pass fingerprint; throws when the SDK is not supported
    private void initSamsungFingerprint() throws SsdkUnsupportedException {
        // One Spass instance is kept across calls. Identify starts only when the device's
        // fingerprint feature is enabled and a finger is registered; otherwise the method returns
        // normally and no fingerprint session runs.
        if (spass == null) {
            spass = new Spass();
        }
        spass.initialize(this);

        if (spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT)) {
            spassFingerprint = new SpassFingerprint(this);
            if (spassFingerprint.hasRegisteredFinger()) {
                startIdentify();
                Log.d(logTag, "startIdentifyFingerPrint()");
            }
        }
    }

    /**
     * Without fingerprint hardware or an enrolled finger, fingerprint is turned off in preferences
     * and nothing starts. Otherwise authenticate runs with no crypto object and no handler and
     * reports to authCallback, using a fresh signal if the old one was canceled.
     */
    private void startCompatFingerprint() {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(this);
        if (!fingerprintManager.isHardwareDetected()
                || !fingerprintManager.hasEnrolledFingerprints()) {
            AppPreferences prefs = new AppPreferences(this);
            prefs.putValue(R.string.pref_key_finger_print, false)
                    .apply();
            return;
        }
        if (cancelSignal.isCanceled()) {
            cancelSignal = new CancellationSignal();
        }
        fingerprintManager.authenticate(null, 0, cancelSignal, authCallback, null);
    }

    /**
     * Counts and reports a failure through onAccessFail and vibrates for 30 ms; does nothing at
     * all once onDestroy has cleared footerText.
     */
    private void shakeAndVibrate() {
        if (footerText != null) {
            onAccessFail();
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null)
                vibrator.vibrate(30);
        }
    }

    /**
     * Starts a Samsung Pass identify unless one is running or the SDK objects are gone.
     * SpassInvalidStateException shows the too-many-tries toast and stops. IllegalStateException
     * cancels any identify in progress and queues a retry through retryHandler in 1000 ms.
     */
    private void startIdentify() {
        if (isIdentifying) {
            return;
        }

        if (spassFingerprint == null) return;
        if (identifyListener == null) return;

        try {
            // Set before starting, so a second call during the session returns early.
            isIdentifying = true;
            spassFingerprint.startIdentify(identifyListener);
        } catch (SpassInvalidStateException ex) {
            ex.printStackTrace();
            Toast.makeText(this, R.string.finger_print_message_max_try_time, Toast.LENGTH_LONG).show();
            return;
        } catch (IllegalStateException ex) {
            try {
                spassFingerprint.cancelIdentify();
            } catch (IllegalStateException ex2) {
                ex2.printStackTrace();
            }
            if (retryHandler.hasMessages(1001)) {
                retryHandler.removeMessages(1001);
            }
            Message retryMessage = retryHandler.obtainMessage();
            retryMessage.what = 1001;
            retryHandler.sendMessageDelayed(retryMessage, 1000);
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chooses the background from options.background in a fixed order: seven flat colours, the
     * saved image, the system wallpaper, blur, transparent, and otherwise the default drawable.
     * Values are compared with string resources, so a null or unknown value reaches the default.
     */
    private void loadBackground() {
        if (backgroundView == null) {
            return;
        }
        Resources resources = getResources();
        String blurValue = getString(R.string.pref_val_bg_blur);
        String blueValue = getString(R.string.pref_val_bg_blue);
        String darkBlueValue = getString(R.string.pref_val_bg_dark_blue);
        String greenValue = getString(R.string.pref_val_bg_green);
        String purpleValue = getString(R.string.pref_val_bg_purple);
        String redValue = getString(R.string.pref_val_bg_red);
        String orangeValue = getString(R.string.pref_val_bg_orange);
        String turquoiseValue = getString(R.string.pref_val_bg_turquoise);

        // Any earlier image is cleared first, so a colour choice shows through the view's
        // background colour.
        backgroundView.setImageBitmap(null);
        if (blueValue.equals(options.background)) {
            backgroundView.setBackgroundColor(resources.getColor(R.color.flat_blue));
        } else if (darkBlueValue.equals(options.background)) {
            backgroundView.setBackgroundColor(resources.getColor(R.color.flat_dark_blue));
        } else if (greenValue.equals(options.background)) {
            backgroundView.setBackgroundColor(resources.getColor(R.color.flat_green));
        } else if (purpleValue.equals(options.background)) {
            backgroundView.setBackgroundColor(resources.getColor(R.color.flat_purple));
        } else if (redValue.equals(options.background)) {
            backgroundView.setBackgroundColor(resources.getColor(R.color.flat_red));
        } else if (turquoiseValue.equals(options.background)) {
            backgroundView.setBackgroundColor(resources.getColor(R.color.flat_turquoise));
        } else if (orangeValue.equals(options.background)) {
            backgroundView.setBackgroundColor(resources.getColor(R.color.flat_orange));
        } else if (isSavedImageBackground()) {
            long startTime = System.currentTimeMillis();
            try {
                // Shows a 1/10 preview now and swaps in the full image when BackgroundLoadTask
                // finishes.
                startBackgroundLoad();
            } catch (Exception ex) {
                backgroundView.setImageResource(R.drawable.bg_locker_default);
                ex.printStackTrace();
            }
            Log.d("BGPerformance", "Custom bg performance time = " + (System.currentTimeMillis() - startTime));
        } else if (isSystemBackground()) {
            long startTime = System.currentTimeMillis();
            try {
                // An exception here is ignored, and the view keeps whatever was set before it.
                backgroundDrawable = SystemUtils.getWallpaperDrawable(this);
                backgroundView.setImageDrawable(backgroundDrawable);
                backgroundOverlay.setVisibility(View.VISIBLE);
                ViewCompat.setAlpha(backgroundOverlay, options.overlayAlpha / 100f);
            } catch (Exception ex) {
            }
            Log.e("BGPerformance", "Custom bg performance time = " + (System.currentTimeMillis() - startTime));

        } else if (blurValue.equals(options.background)) {
            long startTime = System.currentTimeMillis();
            try {
                applyBlurBackground();
            } catch (Exception ex) {
                backgroundView.setImageResource(R.drawable.bg_locker_default);
                ex.printStackTrace();
            }
            Log.e("BGPerformance", "Blur performance time = " + (System.currentTimeMillis() - startTime));
        } else if (isTransparentBackground()) {
            // Transparent mode sets no image, only the tinted overlay.
            backgroundOverlay.setVisibility(View.VISIBLE);
            ViewCompat.setAlpha(backgroundOverlay, options.overlayAlpha / 100f);
        } else {
            long startTime = System.currentTimeMillis();
            backgroundView.setImageResource(R.drawable.bg_locker_default);
            Log.e("BGPerformance", "default bg performance time = " + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * 'saved_image' is compared as a literal, while the other choices come from string resources.
     */
    private boolean isSavedImageBackground() {
        return "saved_image".equals(options.background);
    }

    private boolean isSystemBackground() {
        String systemValue = getResources().getString(R.string.pref_val_bg_system);
        return systemValue.equals(options.background);
    }

    private boolean isTransparentBackground() {
        String transparentValue = getResources().getString(R.string.pref_val_bg_transparent);
        return transparentValue.equals(options.background);
    }

    /**
     * Shakes the footer and broadcasts LOCKER_ACCESS_FAIL with the app name and the running
     * failure count; the count is incremented before it is attached, so the third failure sends 3.
     */
    private void onAccessFail() {
        shake(getApplicationContext(), footerText, 2, 0);

        Intent intent = new Intent("com.vnnewsolutions.intent.action.LOCKER_ACCESS_FAIL");
        intent.putExtra("app_name", appName);
        wrongAttempts++;
        intent.putExtra("incorrect_times", wrongAttempts);
        sendBroadcast(intent);
    }

    /**
     * The success broadcast has no extras and is sent before the package is unlocked.
     */
    private void broadcastSuccess() {
        // Broadcast event
        Intent intent = new Intent("com.vnnewsolutions.intent.action.LOCKER_ACCESS_SUCCESS");

        sendBroadcast(intent);
    }

    /**
     * Connection for the binding made in initFromIntent and undone in onDestroy under the same
     * package check; it hands onUnlockSuccess the AppLockService instance through LocalBinder.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires AppLockService's binder to be its LocalBinder.
            lockManager = ((AppLockService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            lockManager = null;
        }
    };

    // Called to unlock
    private void onUnlockSuccess() {
        // Both branches end in finish; the MainActivity branch first starts that activity with
        // CLEAR_TOP and showLockScreenKey set to false.
        broadcastSuccess();

        // The locked app stays unlocked until AppLockService locks it again.
        if (lockManager != null) {
            lockManager.unlockPackage(lockedPackage);
        }

        if (openMainOnFinish) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(MainActivity.showLockScreenKey, false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            finish();
            return;
        }

        finish();
    }

    /**
     * Maps options.orientation to an ActivityInfo orientation. Portrait, landscape and auto-rotate
     * are matched against string resources, and any other value, including null, gives
     * UNSPECIFIED.
     */
    private int resolveOrientation() {
        String portraitValue = getString(R.string.pref_val_orientation_portrait);
        String autoRotateValue = getString(R.string.pref_val_orientation_auto_rotate);
        String landscapeValue = getString(R.string.pref_val_orientation_landscape);
        if (portraitValue.equals(options.orientation)) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (landscapeValue.equals(options.orientation)) {
            return getLandscapeOrientation();
        } else if (autoRotateValue.equals(options.orientation)) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        }
        //fallback to current behaviour
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /**
     * The full-size task is queued first and the 1/10 preview is set right away. The task's
     * onPostExecute runs on the main thread after this call returns, so the preview is already set
     * when the task recycles it. Returns whether the preview loaded.
     */
    private boolean startBackgroundLoad() {
        // Load background in background
        SystemUtils.executeTask(new BackgroundLoadTask(), (Void[]) null);
        return applyScaledBackground(10);
    }

    /**
     * Wallpaper drawable used for the system background choice.
     */
    private Drawable backgroundDrawable;

    /**
     * Full-resolution saved background from BackgroundLoadTask; recycled in onDestroy.
     */
    private Bitmap backgroundBitmap;

    /**
     * Last bitmap produced by applyBlurBackground; recycled in onDestroy.
     */
    private Bitmap blurredBitmap = null;

    /**
     * Builds a blurred background after layout. The work is posted to the view so it has a size;
     * it pixelates the view using the app icon view's current background, then on the next
     * pre-draw takes the drawing cache, shrinks it 80 times per side (a 1080x1920 view gives
     * 13x24) and blurs it with radius 7. Always returns true; failures are logged or fall back to
     * the default drawable.
     */
    private boolean applyBlurBackground() {
        backgroundOverlay.setVisibility(View.GONE);

        backgroundView.post(new Runnable() {

            @Override
            public void run() {
                try {
                    blurredBitmap = BitmapUtils.pixelate(backgroundView, appIconView.getBackground());
                    blurredBitmap = BitmapUtils.createThumbnail(blurredBitmap);
                    backgroundView.setImageBitmap(blurredBitmap);
                    backgroundView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                        public boolean onPreDraw() {
                            // The listener is removed first so this pass runs once; returning true
                            // lets the current draw go ahead.
                            backgroundView.getViewTreeObserver().removeOnPreDrawListener(this);
                            backgroundView.buildDrawingCache();

                            blurredBitmap = backgroundView.getDrawingCache();
                            try {
                                blurredBitmap = Bitmap.createScaledBitmap(blurredBitmap,
                                        backgroundView.getMeasuredWidth() / 80, backgroundView.getMeasuredHeight()
                                                / 80, true);
                                blurredBitmap = BlurUtils.fastBlur(blurredBitmap, 7, true);
                                backgroundView.setImageBitmap(blurredBitmap);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return true;
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (backgroundView != null) {
                        backgroundView.setImageResource(R.drawable.bg_locker_default);
                    }
                }
            }
        });
        return true;
    }

    private void showForgotPasswordDialog() {
        Dialog dialog = createEmailDialog(LockServiceActivity.this);
        dialog.show();
    }

    private void showSuperForgotDialog() {
        Dialog dialog = createSuperForgotDialog(LockServiceActivity.this);
        dialog.show();
    }

    /**
     * @param context    Context.
     * @param view       View. Must be edittext or text view.
     * @param dpDistance Shake distance in dp.
     * @param step       Current shake step.
     */
    @SuppressLint("NewApi")
    public void shake(final Context context, final TextView view, final float dpDistance, final int step) {
        // Animates translationX in 50 ms steps through +d, -d, +d, -d, +d and back to 0, starting
        // each step when the previous one ends; step 6 ends the chain. Callers start at step 0
        // with 2 dp. Nothing runs below Honeycomb.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        if (step == 6) {
            view.clearAnimation();
            return;
        }
        // Create animator
        AnimatorSet set = new AnimatorSet();
        // With one value, ofFloat animates from the current translation to this target, so each
        // step starts where the last one stopped.
        set.playTogether(ObjectAnimator.ofFloat(view, "translationX",
                SystemUtils.dpToPx(dpDistance, context)));
        set.setDuration(50);
        // add listener to restart animation if we are not finished
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Reverse the shake by negating our dpDistance
                shake(context, view, (step == 4) ? 0f
                        : -dpDistance, step + 1);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        // start the animation
        set.start();
    }

    /**
     * Created in onCreate and cleared in onDestroy; BackgroundLoadTask treats null as a destroyed
     * activity and skips its post.
     */
    private Handler mainHandler;

    @Override
    public void finish() {
        super.finish();
        // The exit animation is applied after super.finish, as overridePendingTransition requires;
        // a value of 0 means no custom animation.
        if (options.exitAnim != 0) {
            overridePendingTransition(0, options.exitAnim);
        }
    }

    @Override
    public void onBackPressed() {
        // Back starts the home screen and super is not called, so this activity isn't finished by
        // the back key.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btnMore:
                showPopupMenu(view, false);
                break;
            case R.id.layoutAskUser:
                try {
                    // Opens the system overlay permission screen for this package; if the screen
                    // is missing, the error is only logged.
                    Intent drawOverlaysSettings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(drawOverlaysSettings);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order is required: initFromIntent builds options before the enter animation reads
        // them, setContentView comes before the findViewById calls in initViews, and initViews
        // comes before setupLayout, which uses those views.
        super.onCreate(savedInstanceState);
        context = this;

        Log.d(logTag, "onCreate");
        adPreferences = new AdPreferences(this);

        mainHandler = new Handler();

        launchIntent = getIntent();
        initFromIntent();

        if (options.enterAnim != 0) {
            overridePendingTransition(options.enterAnim, 0);
        }

        setContentView(R.layout.layout_alias_locker);

        initViews();

        setupLayout();
    }

    @Override
    protected void onDestroy() {
        // Releases everything inside one try block, so an exception part way through is logged and
        // the remaining steps are skipped. Views and listeners are set to null, and the null
        // checks in the callbacks and tasks depend on that.
        super.onDestroy();
        Log.d(logTag, "onDestroy()");
        openMainOnFinish = false;
        try {

            if (adPreferences != null) {
                adPreferences = null;
            }

            // Unbinds under the same condition that initFromIntent used for the bind.
            if (!getPackageName().equals(lockedPackage)) {
                unbindService(serviceConnection);
            }

            if (lockManager != null) {
                lockManager = null;
            }

            // Pending retries are removed before cancelling, so retryHandler doesn't restart
            // identify after destruction.
            if (spassFingerprint != null) {
                if (retryHandler.hasMessages(1001)) {
                    retryHandler.removeMessages(1001);
                }

                try {
                    spassFingerprint.cancelIdentify();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }

                if (spassFingerprint != null) {
                    spassFingerprint = null;
                }

                if (spass != null) {
                    spass = null;
                }
            }

            // Cancelling ends any FingerprintManagerCompat session that is still listening.
            if (cancelSignal != null) {
                cancelSignal.cancel();
                cancelSignal = null;
            }

            if (prefs != null) {
                prefs = null;
            }

            if (inAnimation != null) {
                inAnimation = null;
            }

            if (outAnimation != null) {
                outAnimation = null;
            }

            if (patternView != null) {
                patternView.setOnPatternListener(null);
                patternView.release();
                patternView = null;
            }

            if (passwordView != null) {
                passwordView.setListener(null);
                passwordView = null;
            }

            if (passwordTextView != null) {
                passwordTextView = null;
            }

            if (infoLayout != null) {
                infoLayout = null;
            }

            if (backgroundOverlay != null) {
                backgroundOverlay = null;
            }

            // The view's image is detached before the bitmaps are recycled, so the view holds no
            // recycled bitmap.
            if (backgroundView != null) {
                backgroundView.setImageBitmap(null);
                backgroundView.setImageDrawable(null);
                SystemUtils.setBackgroundCompat(backgroundView, null);

                if (backgroundBitmap != null) {
                    backgroundBitmap.recycle();
                    backgroundBitmap = null;
                }

                if (blurredBitmap != null) {
                    blurredBitmap.recycle();
                    blurredBitmap = null;
                }

                backgroundView = null;
            }


            if (moreButton != null) {
                moreButton.setImageDrawable(null);
                SystemUtils.setBackgroundCompat(moreButton, null);
                moreButton = null;
            }

            if (appIcon != null) {
                appIcon = null;
            }

            if (appInfo != null) {
                appInfo = null;
            }

            if (contactPhoto != null) {
                contactPhoto.recycle();
                contactPhoto = null;
            }
            if (contactName != null) {
                contactName = null;
            }

            if (appIconView != null) {
                SystemUtils.setBackgroundCompat(appIconView, null);
                appIconView = null;
            }

            if (adContainer != null) {
                adContainer.removeAllViews();
            }

            if (adManager != null) {
                adManager.destroy();
                adContainer = null;
            }

            if (containerView != null) {
                containerView = null;
            }

            if (lockView != null) {
                lockView = null;
            }

            if (passwordListener != null) {
                passwordListener = null;
            }

            if (patternListener != null) {
                patternListener = null;
            }

            if (footerText != null) {
                footerText = null;
            }

            if (titleText != null) {
                titleText = null;
            }

            if (windowManager != null) {
                windowManager = null;
            }
            if (layoutParams != null) {
                layoutParams = null;
            }

            if (options != null) {
                options = null;
            }

            if (mainHandler != null) {
                mainHandler = null;
            }

            Runtime.getRuntime().gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Never consumes keys, so they go on to normal handling.
        return false;
    }

    @Override
    public boolean onLongClick(View view) {
        // A long press opens the menu in recovery-code mode.
        showPopupMenu(view, true);
        // The long press is consumed, so the plain click's menu does not open over this one.
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new launch intent is only logged; options and lockedPackage keep the values read from
        // the first intent.
        super.onNewIntent(intent);

        Log.d(logTag, "onNewIntent");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(logTag, "onPause()");
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

}
