/*
 * Shows a settings screen with a switch that hides or shows the launcher icon, plus controls for
 * trying each alternative entrance: dialing a stored code, opening a web address in a browser, or
 * going to the home screen for a widget. onCreate reads the hide flag, the dial code and three
 * tried-flags from AppPreferences, fills the views, and then wires up the switch and buttons.
 * While all three tried-flags are false, turning the switch on is refused and the notice is shaken
 * into view. Otherwise the choice is stored and passed to AppPreferences.setLauncherIconHidden.
 * The dial code is edited in a dialog that saves it and refreshes the field when it closes, and
 * the phone permissions are requested at the end of onCreate.
 */
package com.solvilin.fastapplocker.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.prefs.SystemUtils;

/**
 * Lets the user hide the launcher icon. Hiding is only allowed once at least one
 * other entrance (dialer code, browser or widget) has been tried.
 */
public class HideIconActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set to this activity in onCreate; showIme, createDialerCodeDialog's inflater lookup and the
     * permission rationale check all cast it back to Activity, so it must stay an activity.
     */
    private Context context;
    private Toolbar toolbar;
    private LinearLayout rootLayout;

    private SwitchCompat hideIconSwitch;

    private LinearLayout noticeLayout;
    private EditText dialerCodeInput;
    private ImageButton editDialerCodeButton;
    private ImageView dialerTriedImage;
    private TextView dialerTriedText;
    private Button tryDialerButton;
    private ImageView widgetTriedImage;
    private TextView widgetTriedText;
    private Button tryWidgetButton;
    private Button tryWebButton;
    private ImageView browserTriedImage;
    private TextView browserTriedText;

    private AppPreferences prefs;
    private InputMethodManager inputMethodManager;

    /**
     * Read once in onCreate from preferences; setLauncherIconHidden needs at least one of the
     * three to be true before it allows hiding, and updateTriedIndicators draws the
     * tried/not-tried views from them.
     */
    private boolean dialerHadTried;
    private boolean browserHadTried;
    private boolean widgetHadTried;

    /**
     * Asks for the permissions the incoming-call lock (PhonecallReceiver) and the dial-code
     * entrance (OutgoingCallReceiver) need; the answer arrives in onRequestPermissionsResult with
     * request code 500.
     */
    private void setupExtras() {
        // If either permission is missing, both are requested together; with both already granted
        // nothing happens.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS}, 500);
        }
    }

    //the method to process when change the state of the SwitchButton
    private void setLauncherIconHidden(final boolean hide) {
        // Called from the switch listener with the new checked state.
        if (hide) {
            // Refusal path: with no entrance tried, the switch is turned back off and the notice
            // is shown and shaken. Unchecking fires the switch listener again, which re-enters
            // this method with hide false, so false is stored and the icon is set shown before the
            // return here.
            if (!dialerHadTried && !browserHadTried && !widgetHadTried) {
                hideIconSwitch.setChecked(false);
                noticeLayout.setVisibility(View.VISIBLE);
                shakeView(context, noticeLayout, 2F, 0);
                return;
            } else {
                //store hide state
                prefs.putValue(R.string.pref_key_hide_launcher_icon, true);
            }
        } else {
            prefs.putValue(R.string.pref_key_hide_launcher_icon, false);
        }

        // Both branches that reach this point have queued a value; apply commits it before the
        // icon state is changed below.
        prefs.apply();

        //process hide or show launcher icon
        AppPreferences.setLauncherIconHidden(context, hide);
    }

    private void loadDialerCode() {
        // Falls back to the default dial code resource when none is stored; createDialerCodeDialog
        // and onClick read the same key with the same default.
        String dialCode = prefs.getString(R.string.pref_key_dial_launch_number, R.string.pref_def_dial_launch_number);

        dialerCodeInput.setText(dialCode);
    }

    /**
     * refresh display of the views
     */
    private void updateTriedIndicators() {
        // display the tag dialer, browser and widget state
        if (dialerHadTried) {
            // Only onCreate calls updateTriedIndicators, so these views reflect the flags as
            // loaded there.
            dialerTriedImage.setImageResource(R.drawable.ic_entrance_tried);
            dialerTriedText.setText(R.string.already_tried);
        } else {
            dialerTriedImage.setImageResource(R.drawable.ic_entrance_not_tried);
            dialerTriedText.setText(R.string.never_tried);
        }

        if (browserHadTried) {
            browserTriedImage.setImageResource(R.drawable.ic_entrance_tried);
            browserTriedText.setText(R.string.already_tried);
        } else {
            browserTriedImage.setImageResource(R.drawable.ic_entrance_not_tried);
            browserTriedText.setText(R.string.never_tried);
        }

        if (widgetHadTried) {
            widgetTriedImage.setImageResource(R.drawable.ic_entrance_tried);
            widgetTriedText.setText(R.string.already_tried);
        } else {
            widgetTriedImage.setImageResource(R.drawable.ic_entrance_not_tried);
            widgetTriedText.setText(R.string.never_tried);
        }
    }

    /**
     * Builds the dialog but does not show it; onClick shows the returned dialog.
     */
    public Dialog createDialerCodeDialog(Context context) {
        String dialCode = prefs.getString(R.string.pref_key_dial_launch_number, R.string.pref_def_dial_launch_number);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The passed context is cast to Activity, so callers must pass an activity; onClick passes
        // this one.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        final View editView = inflater.inflate(R.layout.dialog_edit_dial_code, null);
        builder.setView(editView);
        // 设定标题
        TextView tv_title = (TextView) editView.findViewById(R.id.tv_title);
        tv_title.setText(R.string.pref_tit_dialog_dial_launch);
        final EditText editText = (EditText) editView.findViewById(R.id.edt_name);
        // 弹出软键盘
        showIme(editText);
        builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Input is trimmed and stored as is; an empty entry is saved as an empty code.
                String enteredCode = editText.getText().toString().trim();
                prefs.putValue(R.string.pref_key_dial_launch_number, enteredCode);
                prefs.apply();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(true);

        // 先用当前号码填充内容，为方便修改
        editText.setText(dialCode);
        // Selecting the whole prefilled code lets the first keystroke replace it.
        editText.setSelection(0, dialCode.length());


        // 对话框关闭后刷新显示的号码
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // Runs after OK, Cancel and outside touches alike, so dialerCodeInput mirrors the
                // stored code whenever the dialog closes.
                loadDialerCode();
            }
        });
        return dlg;
    }

    //执行摇动效果
    @SuppressLint("NewApi")
    public void shakeView(final Context context, final LinearLayout view, final float offset, final int step) {
        //android3.0以下的版本直接返回不执行此效果
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }
        //如果执行完成毕，并退出方法
        if (step == 6) {
            // Six 50 ms moves make up the shake. Called with offset 2 and step 0 from
            // setLauncherIconHidden, it moves to +2dp, -2dp, +2dp, -2dp, +2dp and -2dp over steps
            // 0 to 5, about 300 ms in all, and step 6 ends the chain here.
            view.clearAnimation();
            return;
        }
        //定义动画集合来处理视图的动画效果
        AnimatorSet set = new AnimatorSet();
        //偏移量,单位为dp，把dp转换成像素
        float targetX = SystemUtils.dpToPx(offset, context);
        //加入动画效果界面
        set.playTogether(ObjectAnimator.ofFloat(view, "translationX", targetX));
        //设置50毫秒的动画效果
        set.setDuration(50);
        //监听动画效果
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                //迭代调用此方法。其中，step+1表示执行下一步；如果step等于5，则offset为0，否则为反向的offset。
                shakeView(context, view, (step == 5) ? 0 : -offset, step + 1);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        //动画开始
        set.start();
    }

    @Override
    public void onBackPressed() {
        // Only delegates, so Back behaves as the default and closes the screen.
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Dispatches the four buttons registered in onCreate by view id; any other id does
        // nothing.
        Intent intent;
        String uri;
        switch (v.getId()) {
            case R.id.btn_edit_dialer_code:
                Dialog dialog = createDialerCodeDialog(context);
                dialog.show();
                break;
            case R.id.btn_try_dialer:
                // Uri.encode escapes characters such as '#' that would otherwise be read as URI
                // syntax, so the dialer receives the stored code intact.
                uri = "tel:" + Uri.encode(prefs.getString(R.string.pref_key_dial_launch_number,
                        R.string.pref_def_dial_launch_number));
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(uri));
                startActivity(intent);
                break;
            case R.id.btn_try_widget:
                // Opens the home screen, where the user can reach a widget; NEW_TASK starts the
                // home activity outside this app's task.
                intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.btn_try_web:
                // The web address comes from a string resource and opens in whichever app handles
                // ACTION_VIEW for it.
                uri = context.getResources().getString(R.string.hide_icon_message_from_browser_web_address);
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uri));
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hide_icon);

        // context must be assigned first, because AppPreferences, the input method lookup and the
        // color lookup below all use it.
        context = HideIconActivity.this;
        prefs = new AppPreferences(context);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.locker_head_text_color));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        // Any failure while installing the toolbar as the action bar is swallowed, and the screen
        // continues to load.
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable throwable) {
            // just silent
        }

        rootLayout = (LinearLayout) findViewById(R.id.root_view);

        hideIconSwitch = (SwitchCompat) findViewById(R.id.switch_hide_applock);
        // The stored state is applied before the listener is attached, so restoring it does not
        // run setLauncherIconHidden.
        boolean hideIcon = prefs.getBoolean(R.string.pref_key_hide_launcher_icon,
                R.bool.pref_def_hide_launcher_icon);
        hideIconSwitch.setChecked(hideIcon);
        hideIconSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setLauncherIconHidden(isChecked);
            }
        });

        noticeLayout = (LinearLayout) findViewById(R.id.layout_notice);
        TextView noticeText = (TextView) findViewById(R.id.txt_notice);
        ImageView arrowImage = (ImageView) findViewById(R.id.arrow);

        // The arrow and text are null-checked, so the notice layout may leave them out.
        if (arrowImage != null) {
            arrowImage.setVisibility(View.GONE);
        }
        if (noticeText != null) {
            noticeText.setText(R.string.hide_icon_try_at_least_one_entrance);
        }

        dialerCodeInput = (EditText) findViewById(R.id.edt_dialer_code);
        editDialerCodeButton = (ImageButton) findViewById(R.id.btn_edit_dialer_code);

        dialerTriedImage = (ImageView) findViewById(R.id.img_dialer_had_tried);
        dialerTriedText = (TextView) findViewById(R.id.txt_dialer_had_tried);
        tryDialerButton = (Button) findViewById(R.id.btn_try_dialer);

        tryWidgetButton = (Button) findViewById(R.id.btn_try_widget);
        widgetTriedImage = (ImageView) findViewById(R.id.img_widget_had_tried);
        widgetTriedText = (TextView) findViewById(R.id.txt_widget_had_tried);

        tryWebButton = (Button) findViewById(R.id.btn_try_web);
        browserTriedImage = (ImageView) findViewById(R.id.img_browser_had_tried);
        browserTriedText = (TextView) findViewById(R.id.txt_browser_had_tried);

        // get whether had try enter AppLock by dialer or browser or widgets
        dialerHadTried = prefs.getBoolean(R.string.pref_key_dial_launch_had_tried, R.bool.pref_def_dial_launch_had_tried);
        browserHadTried = prefs.getBoolean(R.string.pref_key_browser_launch_had_tried, R.bool.pref_def_browser_launch_had_tried);
        widgetHadTried = prefs.getBoolean(R.string.pref_key_widget_had_tried, R.bool.pref_def_widget_launch_had_tried);
        //init views
        loadDialerCode();
        // Both calls run after every view field and tried-flag above is assigned, because they
        // read them.
        updateTriedIndicators();

        editDialerCodeButton.setOnClickListener(this);
        tryDialerButton.setOnClickListener(this);
        tryWidgetButton.setOnClickListener(this);
        tryWebButton.setOnClickListener(this);

        // The request comes last, after rootLayout exists, since onRequestPermissionsResult
        // anchors its Snackbar to it.
        setupExtras();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's back arrow set in onCreate; it closes this screen
        // before the event is passed on.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 500:
                // Only grantResults[0] is tested, which is READ_PHONE_STATE as ordered in the
                // request from setupExtras; an empty array, as when the request is interrupted,
                // counts as denied.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // True means the user declined but may be asked again, so the Snackbar action
                    // repeats the request. Otherwise the system will no longer show the dialog, as
                    // after "don't ask again", and the action opens this app's details page in
                    // system settings instead.
                    if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.READ_PHONE_STATE)) {
                        Snackbar
                                .make(rootLayout, R.string.launch_from_dialer_need_phone_permission, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.okay, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        setupExtras();
                                    }
                                })
                                .show();
                    } else {
                        Snackbar
                                .make(rootLayout, R.string.app_permission_denied, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.nav_settings, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent i = new Intent();
                                        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        i.setData(Uri.fromParts("package", getPackageName(), null));
                                        startActivityForResult(i, 500);
                                    }
                                })
                                .show();
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    public void showIme(final View view) {
        // Delays 300 ms before asking for the keyboard, so the dialog holding the view is shown
        // before the request is made.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Flags 0 ask for the keyboard without forcing it; the null checks skip
                        // the request if either reference is missing.
                        if (context != null && view != null) {
                            inputMethodManager.showSoftInput(view, 0);
                        }
                    }
                });
            }
        }, 300);
    }
}
