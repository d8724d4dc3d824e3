/*
 * A full-view guide that fills an intro text with the application name and fades its inner
 * container out when the root view is touched or a key is pressed. When the fade ends it tells its
 * listener the guide was dismissed. The listener is called from the animation's end, so it must be
 * set before the user can touch the view or press a key.
 */
package com.solvilin.fastapplocker.ui;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvilin.fastapplocker.lock.LockService;

import com.applock.applockmaster.appsecurity.R;

public class UsageStatsGuideView extends RelativeLayout {

    private Context context;
    private OnDismissListener listener;
    private LinearLayout container;

    public UsageStatsGuideView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        context = getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_usage_stats_guide, this);

        RelativeLayout rootView = (RelativeLayout) findViewById(R.id.root_view);
        // Returning false leaves the touch unconsumed, and the fade starts as soon as the event
        // reaches this listener.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideWithAnimation();
                return false;
            }
        });

        TextView txtIntroduce = (TextView) findViewById(R.id.txt_introduce);
        txtIntroduce.setText(String.format(
                getResources().getString(R.string.usage_stats_guide_introduce),
                getResources().getString(R.string.application_name)));

        // The container is the view that fades, kept so hideWithAnimation can start the animation
        // on it.
        container = (LinearLayout) findViewById(R.id.container);
    }

    /**
     * The fade lasts 300 ms whatever duration the animation resource sets. Fill is enabled, so the
     * container keeps its faded end state, and only the end of the animation reports the
     * dismissal.
     */
    private void hideWithAnimation() {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        animation.setDuration(300);
        animation.setFillEnabled(true);
        animation.setDetachWallpaper(false);
        animation.setAnimationListener(new LockService.AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                listener.onDismissed();
            }
        });
        container.startAnimation(animation);
    }

    /**
     * Every key event is consumed so it goes no further; only the down half of a press starts the
     * fade, which gives one fade per press.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d("DevLog", "an back key roi nhe");
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        hideWithAnimation();
        return true;
    }

    public void setListener(OnDismissListener listener) {
        this.listener = listener;
    }

    public interface OnDismissListener {
        public void onDismissed();
    }

}
