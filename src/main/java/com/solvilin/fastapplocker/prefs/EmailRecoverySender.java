package com.solvilin.fastapplocker.prefs;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.applock.applockmaster.appsecurity.R;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends the password reset code to the recovery email through SMTP. The server, sender, subject
 * and body come from values/mail.xml. The send runs on its own thread; the result reaches the
 * callback on the main thread: 1 = sent, 0 = failed. A result that arrives before the callback
 * is set is kept and delivered when it is set.
 */
public class EmailRecoverySender {

    public interface RecoveryCallback {
        void onResult(int result);
    }

    private final Context context;
    private final String email;
    private final String code;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Touched on the main thread only.
    private RecoveryCallback callback;
    private Integer result;

    public EmailRecoverySender(Context context, String email, String code) {
        this.context = context;
        this.email = email;
        this.code = code;
    }

    public void send() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int sent = sendMail();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        result = sent;
                        deliverResult();
                    }
                });
            }
        }).start();
    }

    public void setCallback(RecoveryCallback callback) {
        this.callback = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliverResult();
            }
        });
    }

    private void deliverResult() {
        if (callback != null && result != null) {
            int pendingResult = result;
            result = null;
            callback.onResult(pendingResult);
        }
    }

    private int sendMail() {
        Resources res = context.getResources();
        Properties props = new Properties();
        props.put("mail.smtp.host", res.getString(R.string.recovery_smtp_host));
        props.put("mail.smtp.port", String.valueOf(res.getInteger(R.integer.recovery_smtp_port)));
        props.put("mail.smtp.connectiontimeout", "10000");
        props.put("mail.smtp.timeout", "10000");
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress(res.getString(R.string.recovery_mail_from)));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(email));
            message.setSubject(res.getString(R.string.recovery_mail_subject));
            message.setText(res.getString(R.string.recovery_mail_body, code));
            Transport.send(message);
            return 1;
        } catch (MessagingException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
