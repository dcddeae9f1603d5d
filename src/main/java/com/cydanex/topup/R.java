package com.cydanex.topup;

public final class R {
    public static final class attr {
        public static final int circleCrop = 0x7f010002;
        public static final int imageAspectRatio = 0x7f010001;
        public static final int imageAspectRatioAdjust = 0x7f010000;
    }
    public static final class color {
        public static final int common_action_bar_splitter = 0x7f080000;
        public static final int common_signin_btn_dark_text_default = 0x7f080001;
        public static final int common_signin_btn_dark_text_disabled = 0x7f080002;
        public static final int common_signin_btn_dark_text_focused = 0x7f080003;
        public static final int common_signin_btn_dark_text_pressed = 0x7f080004;
        public static final int common_signin_btn_default_background = 0x7f080005;
        public static final int common_signin_btn_light_text_default = 0x7f080006;
        public static final int common_signin_btn_light_text_disabled = 0x7f080007;
        public static final int common_signin_btn_light_text_focused = 0x7f080008;
        public static final int common_signin_btn_light_text_pressed = 0x7f080009;
        public static final int common_signin_btn_text_dark = 0x7f08000a;
        public static final int common_signin_btn_text_light = 0x7f08000b;
    }
    public static final class dimen {
        public static final int widget_margin = 0x7f070000;
    }
    public static final class drawable {
        public static final int ais = 0x7f020000;
        public static final int appwidget_bg = 0x7f020001;
        public static final int appwidget_bg_clickable = 0x7f020002;
        public static final int appwidget_bg_focused = 0x7f020003;
        public static final int appwidget_bg_pressed = 0x7f020004;
        public static final int appwidget_button_center = 0x7f020005;
        public static final int appwidget_button_left = 0x7f020006;
        public static final int appwidget_button_right = 0x7f020007;
        public static final int appwidget_dark_bg = 0x7f020008;
        public static final int appwidget_dark_bg_clickable = 0x7f020009;
        public static final int appwidget_dark_bg_focused = 0x7f02000a;
        public static final int appwidget_dark_bg_pressed = 0x7f02000b;
        public static final int appwidget_inner_focused_c = 0x7f02000c;
        public static final int appwidget_inner_focused_l = 0x7f02000d;
        public static final int appwidget_inner_focused_r = 0x7f02000e;
        public static final int appwidget_inner_pressed_c = 0x7f02000f;
        public static final int appwidget_inner_pressed_l = 0x7f020010;
        public static final int appwidget_inner_pressed_r = 0x7f020011;
        public static final int cellphone = 0x7f020012;
        public static final int common_full_open_on_phone = 0x7f020013;
        public static final int common_ic_googleplayservices = 0x7f020014;
        public static final int common_signin_btn_icon_dark = 0x7f020015;
        public static final int common_signin_btn_icon_disabled_dark = 0x7f020016;
        public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f020017;
        public static final int common_signin_btn_icon_disabled_focus_light = 0x7f020018;
        public static final int common_signin_btn_icon_disabled_light = 0x7f020019;
        public static final int common_signin_btn_icon_focus_dark = 0x7f02001a;
        public static final int common_signin_btn_icon_focus_light = 0x7f02001b;
        public static final int common_signin_btn_icon_light = 0x7f02001c;
        public static final int common_signin_btn_icon_normal_dark = 0x7f02001d;
        public static final int common_signin_btn_icon_normal_light = 0x7f02001e;
        public static final int common_signin_btn_icon_pressed_dark = 0x7f02001f;
        public static final int common_signin_btn_icon_pressed_light = 0x7f020020;
        public static final int common_signin_btn_text_dark = 0x7f020021;
        public static final int common_signin_btn_text_disabled_dark = 0x7f020022;
        public static final int common_signin_btn_text_disabled_focus_dark = 0x7f020023;
        public static final int common_signin_btn_text_disabled_focus_light = 0x7f020024;
        public static final int common_signin_btn_text_disabled_light = 0x7f020025;
        public static final int common_signin_btn_text_focus_dark = 0x7f020026;
        public static final int common_signin_btn_text_focus_light = 0x7f020027;
        public static final int common_signin_btn_text_light = 0x7f020028;
        public static final int common_signin_btn_text_normal_dark = 0x7f020029;
        public static final int common_signin_btn_text_normal_light = 0x7f02002a;
        public static final int common_signin_btn_text_pressed_dark = 0x7f02002b;
        public static final int common_signin_btn_text_pressed_light = 0x7f02002c;
        public static final int dtac = 0x7f02002d;
        public static final int happy = 0x7f02002e;
        public static final int ic_launcher = 0x7f02002f;
        public static final int shape = 0x7f020030;
        public static final int sim = 0x7f020031;
        public static final int topup_widget_full = 0x7f020032;
        public static final int topup_widget_icon = 0x7f020033;
        public static final int topup_widget_large = 0x7f020034;
        public static final int topup_widget_large2 = 0x7f020035;
        public static final int topup_widget_small = 0x7f020036;
        public static final int truemoveh = 0x7f020037;
        public static final int widget_preview_dark = 0x7f020038;
        public static final int widget_preview_light = 0x7f020039;
    }
    public static final class id {
        public static final int adjust_height = 0x7f0a0000;
        public static final int adjust_width = 0x7f0a0001;
        public static final int buttonUpdate = 0x7f0a0014;
        public static final int checkBoxAutoUpdate = 0x7f0a0015;
        public static final int frameLayoutAppWidget = 0x7f0a001b;
        public static final int imageView = 0x7f0a001c;
        public static final int imageViewCarrier = 0x7f0a0005;
        public static final int none = 0x7f0a0002;
        public static final int relativeLayout = 0x7f0a0016;
        public static final int relativeLayoutBalance = 0x7f0a000d;
        public static final int relativeLayoutErrorSmall = 0x7f0a0024;
        public static final int relativeLayoutLastUpdated = 0x7f0a0011;
        public static final int relativeLayoutPhoneInfo = 0x7f0a001f;
        public static final int relativeLayoutPhoneInfoSmall = 0x7f0a0025;
        public static final int relativeLayoutPhoneNumber = 0x7f0a000a;
        public static final int relativelayoutError = 0x7f0a001d;
        public static final int textView = 0x7f0a0007;
        public static final int textView2 = 0x7f0a0008;
        public static final int textView3 = 0x7f0a000b;
        public static final int textView4 = 0x7f0a000e;
        public static final int textView5 = 0x7f0a0010;
        public static final int textView6 = 0x7f0a0012;
        public static final int textViewAccessServiceEnabled = 0x7f0a0003;
        public static final int textViewBalance = 0x7f0a000f;
        public static final int textViewBalanceLabel = 0x7f0a0021;
        public static final int textViewBuildLabel = 0x7f0a0019;
        public static final int textViewBuildNumber = 0x7f0a001a;
        public static final int textViewCarrier = 0x7f0a0006;
        public static final int textViewCurrency = 0x7f0a0023;
        public static final int textViewError = 0x7f0a001e;
        public static final int textViewLastUpdated = 0x7f0a0013;
        public static final int textViewMajorError = 0x7f0a0004;
        public static final int textViewPhoneNumber = 0x7f0a000c;
        public static final int textViewSimSerial = 0x7f0a0009;
        public static final int textViewVersion = 0x7f0a0018;
        public static final int textViewVersionLabel = 0x7f0a0017;
        public static final int textViewWidgetBalance = 0x7f0a0022;
        public static final int textViewWidgetPhoneNumber = 0x7f0a0020;
    }
    public static final class integer {
        public static final int google_play_services_version = 0x7f090000;
    }
    public static final class layout {
        public static final int main = 0x7f030000;
        public static final int topup_appwidget = 0x7f030001;
        public static final int topup_appwidget_small = 0x7f030002;
    }
    public static final class raw {
        public static final int gtm_analytics = 0x7f050000;
    }
    public static final class string {
        public static final int app_name = 0x7f060020;
        public static final int auth_google_play_services_client_facebook_display_name = 0x7f060021;
        public static final int auth_google_play_services_client_google_display_name = 0x7f060022;
        public static final int common_android_wear_notification_needs_update_text = 0x7f060000;
        public static final int common_android_wear_update_text = 0x7f060001;
        public static final int common_android_wear_update_title = 0x7f060002;
        public static final int common_google_play_services_api_unavailable_text = 0x7f060003;
        public static final int common_google_play_services_enable_button = 0x7f060004;
        public static final int common_google_play_services_enable_text = 0x7f060005;
        public static final int common_google_play_services_enable_title = 0x7f060006;
        public static final int common_google_play_services_error_notification_requested_by_msg = 0x7f060007;
        public static final int common_google_play_services_install_button = 0x7f060008;
        public static final int common_google_play_services_install_text_phone = 0x7f060009;
        public static final int common_google_play_services_install_text_tablet = 0x7f06000a;
        public static final int common_google_play_services_install_title = 0x7f06000b;
        public static final int common_google_play_services_invalid_account_text = 0x7f06000c;
        public static final int common_google_play_services_invalid_account_title = 0x7f06000d;
        public static final int common_google_play_services_needs_enabling_title = 0x7f06000e;
        public static final int common_google_play_services_network_error_text = 0x7f06000f;
        public static final int common_google_play_services_network_error_title = 0x7f060010;
        public static final int common_google_play_services_notification_needs_update_title = 0x7f060011;
        public static final int common_google_play_services_notification_ticker = 0x7f060012;
        public static final int common_google_play_services_sign_in_failed_text = 0x7f060013;
        public static final int common_google_play_services_sign_in_failed_title = 0x7f060014;
        public static final int common_google_play_services_unknown_issue = 0x7f060015;
        public static final int common_google_play_services_unsupported_text = 0x7f060016;
        public static final int common_google_play_services_unsupported_title = 0x7f060017;
        public static final int common_google_play_services_update_button = 0x7f060018;
        public static final int common_google_play_services_update_text = 0x7f060019;
        public static final int common_google_play_services_update_title = 0x7f06001a;
        public static final int common_google_play_services_updating_text = 0x7f06001b;
        public static final int common_google_play_services_updating_title = 0x7f06001c;
        public static final int common_open_on_phone = 0x7f06001d;
        public static final int common_signin_button_text = 0x7f06001e;
        public static final int common_signin_button_text_long = 0x7f06001f;
        public static final int ga_trackingId = 0x7f060023;
        public static final int gcm_defaultSenderId = 0x7f060024;
    }
    public static final class styleable {
        /** Attributes that can be used with a LoadingImageView */
        public static final int[] LoadingImageView = {
                0x7f010000, 0x7f010001, 0x7f010002
        };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    }
    public static final class xml {
        public static final int global_tracker = 0x7f040000;
        public static final int serviceconfig = 0x7f040001;
        public static final int topup_appwidget_info = 0x7f040002;
    }
}
