/*
 * Drives the password-recovery flows of the lock screen end to end under Robolectric: the emailed
 * reset code, retries when sending fails, the super-forgot recovery code on both the activity lock
 * and the overlay lock, and storing the recovery email from Settings. Each test seeds
 * AppPreferences, then reaches a LockServiceActivity through openLock, which starts MainActivity
 * and follows the activity it launches. forgot then taps or long-presses More and picks a popup
 * item, returning the dialog it opens. Sending mail finishes later, so waitForText polls the
 * button label while running the main looper.
 */
package com.solvilin.fastapplocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.applock.applockmaster.appsecurity.R;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.solvilin.fastapplocker.lock.AppLockService;
import com.solvilin.fastapplocker.lock.LockService;
import com.solvilin.fastapplocker.lock.LockServiceActivity;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.ui.ChangePasswordActivity;
import com.solvilin.fastapplocker.ui.MainActivity;
import com.solvilin.fastapplocker.ui.RetrievePasswordActivity;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    /**
     * The recipient the mail test expects, and the stored recovery email whenever a test passes it
     * to openLock.
     */
    private static final String EMAIL = "owner@example.com";
    private final Application app = RuntimeEnvironment.getApplication();

    // Job 6: forgot password -> send -> the mail reaches the local server -> its code opens ChangePasswordActivity.
    @Test
    public void emailedResetCodeOpensChangePassword() throws Exception {
        // GreenMail's SMTP test setup listens locally, and stopping it in the finally block frees
        // it even when an assertion fails.
        GreenMail server = new GreenMail(ServerSetupTest.SMTP);
        server.start();
        try {
            LockServiceActivity lock = openLock(EMAIL);
            AlertDialog dialog = forgot(lock, false);
            Button send = dialog.findViewById(R.id.btn_send_mail);
            // Before any send, the code entry step is hidden.
            assertEquals(View.GONE, dialog.findViewById(R.id.layoutStep2).getVisibility());
            send.performClick();
            // Blocks for up to ten seconds until one message arrives; false means nothing came.
            assertTrue(server.waitForIncomingEmail(10000, 1));
            MimeMessage mail = server.getReceivedMessages()[0];
            assertEquals(EMAIL, mail.getAllRecipients()[0].toString());
            // The first run of six digits in the body is taken as the reset code.
            Matcher code = Pattern.compile("\\d{6}").matcher(GreenMailUtil.getBody(mail));
            assertTrue(code.find());
            // The label changes only after the send finishes, so the test polls rather than
            // checking at once; the disabled button then blocks a second send.
            waitForText(send, app.getString(R.string.an_email_sent));
            assertFalse(send.isEnabled());
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.layoutStep2).getVisibility());

            ((EditText) dialog.findViewById(R.id.et_auth_number)).setText(code.group());
            // The positive button checks the typed code; a match starts ChangePasswordActivity
            // from the lock screen and sets the flag read below.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent next = shadowOf(lock).getNextStartedActivity();
            assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(new AppPreferences(app).getBoolean(R.string.pref_key_is_create_new_reset_code, false));
        } finally {
            server.stop();
        }
    }

    // Server down: the button comes back as a retry; later sends reuse the code; a wrong code shakes; no network.
    @Test
    public void failedSendRetriesAndWrongCodeIsRefused() throws Exception {
        // No GreenMail server runs in this test, so the send fails.
        LockServiceActivity lock = openLock(EMAIL);
        AlertDialog dialog = forgot(lock, false);
        Button send = dialog.findViewById(R.id.btn_send_mail);
        send.performClick();
        // Right after the click, before the failure comes back, the label reads as sending.
        assertEquals(app.getString(R.string.sending), send.getText().toString());
        waitForText(send, app.getString(R.string.fail_press_to_retry));
        assertTrue(send.isEnabled());
        // A reset code is stored even though the mail failed, and later sends must keep it.
        String reset = new AppPreferences(app).getString(R.string.pref_key_reset_code);
        assertNotNull(reset);
        dialog.dismiss();

        // Reopening the dialog after a send attempt shows the code entry step at once.
        dialog = forgot(lock, false);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layoutStep2).getVisibility());
        EditText field = dialog.findViewById(R.id.et_auth_number);
        // Types a six-digit code sure to differ from the stored one: ones if the stored code is
        // all zeros, zeros otherwise.
        field.setText("000000".equals(reset) ? "111111" : "000000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong code starts exactly one animation, the shake, and neither closes the dialog nor
        // starts an activity.
        assertEquals("the field shakes", 1, LockScreenTest.runningAnimations());
        // A second of looper time lets the shake end, leaving the field's offset back at zero.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0f, field.getTranslationX(), 0f);
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(lock).getNextStartedActivity());

        send = dialog.findViewById(R.id.btn_send_mail);
        send.performClick();
        waitForText(send, app.getString(R.string.fail_press_to_retry));
        // The failed resend leaves the stored code unchanged.
        assertEquals(reset, new AppPreferences(app).getString(R.string.pref_key_reset_code));
        // With no active network the click fails at once with the network message, with no wait.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        send.performClick();
        assertEquals(app.getString(R.string.network_is_not_avaiable), send.getText().toString());
    }

    // No recovery email: send is off. Super forgot (long press on More): Android ID shown, only the recovery code taken.
    @Test
    public void superForgotTakesOnlyTheRecoveryCode() throws Exception {
        // A known reset code, so the test can show the super-forgot dialog refuses it.
        new AppPreferences(app).putValue(R.string.pref_key_reset_code, "123456").apply();
        // Stored as the device's Android ID, which the dialog must show at the end of its label.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        LockServiceActivity lock = openLock(null);
        // Read after openLock, because the code typed later must be the one stored at that point.
        String recovery = new AppPreferences(app).getString(R.string.pref_key_recovery_code);
        // With no stored email, the send button is disabled.
        assertFalse(forgot(lock, false).findViewById(R.id.btn_send_mail).isEnabled());
        AlertDialog dialog = forgot(lock, true);
        assertTrue(((TextView) dialog.findViewById(R.id.tv_android_id)).getText().toString()
                .endsWith("a1b2c3d4"));
        EditText field = dialog.findViewById(R.id.et_super_auth_number);
        // The reset code is not accepted here, so nothing starts.
        field.setText("123456");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(shadowOf(lock).getNextStartedActivity());
        field.setText(recovery);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ChangePasswordActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.isShowing());
    }

    // The overlay lock's super forgot: the recovery code closes the dialog and hides the lock shown over the app.
    @Test
    public void overlaySuperForgotHidesTheLock() throws Exception {
        // Seeds a password and a known recovery code, then installs a launcher app for the overlay
        // to cover.
        new AppPreferences(app).putValue(R.string.pref_key_password, "1234").putValue(R.string.pref_key_recovery_code, "424242").apply();
        AppsTest.installLauncherApp("com.example.locked", "Locked");
        // Binding to AppLockService returns the binder of a real created service, so the overlay
        // lock can bind to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppLockService.class),
                Robolectric.buildService(AppLockService.class).create().get().onBind(null));
        // startCommand runs onStartCommand for the installed package, which puts the overlay on
        // screen.
        LockService overlay = Robolectric.buildService(LockService.class, LockService.newIntent(app, "com.example.locked")).create().startCommand(0, 1).get();
        WidgetsAndReceiversTest.overlayRoot(overlay).findViewById(R.id.btnMore).performLongClick();
        AppsTest.clickPopupItem(app.getString(R.string.menu_super_forgot_password));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_super_auth_number)).setText("424242");
        // This dialog accepts the code through its own OK button, not the alert's positive button.
        dialog.findViewById(R.id.btn_okay).performClick();
        assertFalse(dialog.isShowing());
        Intent hide = shadowOf(app).getNextStartedService();
        while (!LockService.ACTION_HIDE.equals(hide.getAction())) hide = shadowOf(app).getNextStartedService();
        assertEquals("com.example.locked", hide.getStringExtra(LockService.EXTRA_TARGET_PACKAGE));
        assertEquals(ChangePasswordActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // A finger's long press on More is consumed: the super forgot menu opens and no plain click's menu over it.
    @Test
    public void longPressOnMoreOpensOnlyTheSuperForgotMenu() throws Exception {
        // Sends real touch events rather than performLongClick, so the view's own long-press
        // timing decides the outcome.
        View more = openLock(null).findViewById(R.id.btnMore);
        long t = SystemClock.uptimeMillis();
        more.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advancing the clock past the long-press timeout fires the long press while the finger is
        // still down; the UP that follows must not count as a click.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        more.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        // Finding the super-forgot item shows the menu open is the long press's menu.
        AppsTest.clickPopupItem(app.getString(R.string.menu_super_forgot_password));
    }

    // RetrievePasswordActivity from Settings: shows the recovery code; a wrong email is refused, a valid or empty one stored.
    @Test
    public void recoveryEmailIsCheckedAndStored() throws Exception {
        // Opens RetrievePasswordActivity the way the Settings row does, with the intent
        // MainActivity starts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = HideIconTest.openFromSettings(main, R.string.pref_key_retrieve_password);
        assertEquals(RetrievePasswordActivity.class.getName(), intent.getComponent().getClassName());
        RetrievePasswordActivity screen = Robolectric.buildActivity(RetrievePasswordActivity.class, intent).setup().get();
        AppPreferences prefs = new AppPreferences(app);
        assertEquals(prefs.getString(R.string.pref_key_recovery_code),
                ((TextView) screen.findViewById(R.id.txt_recovery_code)).getText().toString());
        EditText input = screen.findViewById(R.id.edt_recovery_email);
        // An invalid address gets an error on the field, nothing is stored, and the screen stays
        // open.
        input.setText("not-an-email");
        screen.findViewById(R.id.btn_save_email).performClick();
        assertEquals(app.getString(R.string.retrieve_password_invalid_email), input.getError().toString());
        assertNull(prefs.getString(R.string.pref_key_authetication_email));
        assertFalse(screen.isFinishing());

        // A valid address is stored and the screen closes.
        input.setText(EMAIL);
        screen.findViewById(R.id.btn_save_email).performClick();
        assertEquals(EMAIL, prefs.getString(R.string.pref_key_authetication_email));
        assertTrue(screen.isFinishing());

        // A fresh screen with an empty field: the empty string is stored rather than refused.
        screen = Robolectric.buildActivity(RetrievePasswordActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.edt_recovery_email)).setText("");
        screen.findViewById(R.id.btn_save_email).performClick();
        assertEquals("", prefs.getString(R.string.pref_key_authetication_email));
    }

    /** Stores a password, opens the app as a user does and returns the lock screen it shows. */
    private LockServiceActivity openLock(String email) {
        // The password is stored before MainActivity is built, because the activity it starts is
        // checked to be the lock screen.
        AppPreferences prefs = new AppPreferences(app).putValue(R.string.pref_key_password, "1234");
        if (email != null) {
            prefs.putValue(R.string.pref_key_authetication_email, email);
        }
        prefs.apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reusing the intent MainActivity started gives the lock screen the same extras a user's
        // launch gives it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LockServiceActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LockServiceActivity.class, intent).setup().get();
    }

    /**
     * A plain click on More opens the forgot menu and a long press the super-forgot menu; the
     * chosen item's dialog must be the latest shown, and it is returned.
     */
    private AlertDialog forgot(LockServiceActivity lock, boolean superForgot) throws Exception {
        View more = lock.findViewById(R.id.btnMore);
        if (superForgot) {
            more.performLongClick();
        } else {
            more.performClick();
        }
        AppsTest.clickPopupItem(app.getString(superForgot ? R.string.menu_super_forgot_password : R.string.menu_forgot_password));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Polls for up to 15 seconds, sleeping 50 ms between rounds so background work can progress,
     * then runs whatever it posted to the main looper; after the timeout the final assert reports
     * the label actually shown.
     */
    private static void waitForText(TextView view, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!text.equals(view.getText().toString()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, view.getText().toString());
    }
}
