/*
 * Stand-in for the resource class of a repackaged appcompat library (libpro.newss.v7.appcompat)
 * that is not served. It holds only the names the app's code uses; each one is the id of the app
 * resource of the kind its caller needs (a layout, menu, anim, bool, integer or drawable), not of
 * the kind its nested class is named after.
 */
package libpro.newss.v7.appcompat;

public final class R {
    private R() {}

    public static final class id {
        public static final int top = com.applock.applockmaster.appsecurity.R.layout.activity_main;
        public static final int end = com.applock.applockmaster.appsecurity.R.layout.activity_change_password;
        public static final int beginning = com.applock.applockmaster.appsecurity.R.layout.activity_change_background;
        public static final int never = com.applock.applockmaster.appsecurity.R.layout.activity_hide_icon;
        public static final int search_bar = com.applock.applockmaster.appsecurity.R.layout.fragment_main_tabs;
        public static final int middle = com.applock.applockmaster.appsecurity.R.layout.view_accessibility_guide;
        public static final int collapseActionView = com.applock.applockmaster.appsecurity.R.layout.view_usage_stats_guide;
        public static final int always = com.applock.applockmaster.appsecurity.R.layout.view_rate_overlay;
        public static final int checkbox = com.applock.applockmaster.appsecurity.R.layout.dialog_edit_dial_code;
        public static final int action_mode_bar = com.applock.applockmaster.appsecurity.R.layout.dialog_notice_text;
    }

    public static final class integer {
        public static final int abc_config_activityShortDur = com.applock.applockmaster.appsecurity.R.menu.menu_locker_more;
    }

    public static final class attr {
        public static final int backgroundSplit = com.applock.applockmaster.appsecurity.R.anim.fade_in;
        public static final int itemPadding = com.applock.applockmaster.appsecurity.R.anim.fade_out;
    }

    public static final class anim {
        public static final int abc_slide_out_top = com.applock.applockmaster.appsecurity.R.bool.pref_def_dial_launch_had_tried;
        public static final int abc_slide_in_bottom = com.applock.applockmaster.appsecurity.R.bool.pref_def_browser_launch_had_tried;
    }

    public static final class color {
        public static final int background_floating_material_light = com.applock.applockmaster.appsecurity.R.integer.password_grid_columns;
    }

    public static final class style {
        public static final int Platform_V25_AppCompat = com.applock.applockmaster.appsecurity.R.drawable.ic_notification_lock;
        public static final int Base_Animation_AppCompat_Dialog = com.applock.applockmaster.appsecurity.R.drawable.ic_widget_lock_on;
        public static final int Base_AlertDialog_AppCompat_Light = com.applock.applockmaster.appsecurity.R.drawable.ic_widget_lock_off;
        public static final int Base_TextAppearance_AppCompat_Widget_ActionBar_Menu = com.applock.applockmaster.appsecurity.R.drawable.ic_entrance_tried;
        public static final int Base_AlertDialog_AppCompat = com.applock.applockmaster.appsecurity.R.drawable.ic_entrance_not_tried;
        public static final int Base_TextAppearance_AppCompat_Widget_Button_Inverse = com.applock.applockmaster.appsecurity.R.drawable.ic_fingerprint;
        public static final int TextAppearance_AppCompat_Notification_Time = com.applock.applockmaster.appsecurity.R.drawable.ic_more_locker;
        public static final int TextAppearance_AppCompat_Notification_Media = com.applock.applockmaster.appsecurity.R.drawable.ic_arrow_back;
        public static final int TextAppearance_AppCompat_SearchResult_Subtitle = com.applock.applockmaster.appsecurity.R.drawable.bg_toast_lock_hint;
        public static final int TextAppearance_AppCompat_Display4 = com.applock.applockmaster.appsecurity.R.drawable.anim_rate_five_stars;
        public static final int TextAppearance_AppCompat_Light_Widget_PopupMenu_Small = com.applock.applockmaster.appsecurity.R.drawable.tab_sub_main_indicator_selector;
        public static final int TextAppearance_AppCompat_Medium = com.applock.applockmaster.appsecurity.R.drawable.tab_ic_apps_selector;
        public static final int TextAppearance_AppCompat_Menu = com.applock.applockmaster.appsecurity.R.drawable.tab_ic_locker_selector;
        public static final int TextAppearance_AppCompat_Notification_Line2 = com.applock.applockmaster.appsecurity.R.drawable.tab_ic_settings_selector;
        public static final int TextAppearance_AppCompat_Medium_Inverse = com.applock.applockmaster.appsecurity.R.drawable.tab_ic_more_selector;
        public static final int Base_V21_Theme_AppCompat = com.applock.applockmaster.appsecurity.R.drawable.bg_locker_default;
        public static final int Base_V23_Theme_AppCompat = com.applock.applockmaster.appsecurity.R.drawable.ic_bg_pick_image;
        public static final int Base_Theme_AppCompat = com.applock.applockmaster.appsecurity.R.drawable.bg_thumb_blur;
        public static final int Base_V23_Theme_AppCompat_Light = com.applock.applockmaster.appsecurity.R.drawable.bg_thumb_wallpaper_app;
        public static final int TextAppearance_AppCompat_Caption = com.applock.applockmaster.appsecurity.R.drawable.thumb_password_style_0;
        public static final int TextAppearance_AppCompat = com.applock.applockmaster.appsecurity.R.drawable.thumb_pattern_style_0;
        public static final int TextAppearance_AppCompat_Display1 = com.applock.applockmaster.appsecurity.R.drawable.thumb_password_style_1;
        public static final int TextAppearance_AppCompat_Body1 = com.applock.applockmaster.appsecurity.R.drawable.thumb_pattern_style_1;
        public static final int TextAppearance_AppCompat_Display2 = com.applock.applockmaster.appsecurity.R.drawable.thumb_password_style_2;
        public static final int TextAppearance_AppCompat_Body2 = com.applock.applockmaster.appsecurity.R.drawable.thumb_pattern_style_2;
        public static final int TextAppearance_AppCompat_Display3 = com.applock.applockmaster.appsecurity.R.drawable.thumb_password_style_3;
        public static final int TextAppearance_AppCompat_Button = com.applock.applockmaster.appsecurity.R.drawable.thumb_pattern_style_3;
    }
}
