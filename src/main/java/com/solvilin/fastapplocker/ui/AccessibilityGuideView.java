/*
 * A full-view guide that inflates its layout into itself, fills a message with the application
 * name, and hands control back through one listener when the user taps its button or presses a
 * key. Both paths call the listener directly, so it has to be set before the view can receive a
 * tap or a key.
 */
package com.solvilin.fastapplocker.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.applock.applockmaster.appsecurity.R;

public class AccessibilityGuideView extends RelativeLayout {

    private Context context;
    private OnGotItListener listener;

    public AccessibilityGuideView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        context = getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_accessibility_guide, this);

        TextView txtName = (TextView) findViewById(R.id.txtName);
        // The message resource is a format string whose placeholder receives the application name.
        txtName.setText(String.format(
                getResources().getString(R.string.accessibility_dialog_message),
                getResources().getString(R.string.application_name)));

        Button btn_got_it = (Button) findViewById(R.id.btn_got_it);
        btn_got_it.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onGotIt();
            }
        });

    }

    /**
     * Every key event is consumed, so keys do not reach views behind this one; only the down half
     * of a press calls onGotIt, so one press reports once rather than twice.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        listener.onGotIt();
        return true;
    }

    public void setListener(OnGotItListener listener) {
        this.listener = listener;
    }

    public interface OnGotItListener {
        public void onGotIt();
    }

}
