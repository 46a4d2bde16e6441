package com.norneVio.AppLovin;

public final class R {
    public static final class attr {
        public static final int adSize = 2130772001;
        public static final int adSizes = 2130772002;
        public static final int adUnitId = 2130772003;
        public static final int buttonSize = 2130772180;
        public static final int circleCrop = 2130772156;
        public static final int colorScheme = 2130772181;
        public static final int imageAspectRatio = 2130772155;
        public static final int imageAspectRatioAdjust = 2130772154;
        public static final int scopeUris = 2130772182;
    }
    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131558649;
        public static final int common_google_signin_btn_text_dark_default = 2131558452;
        public static final int common_google_signin_btn_text_dark_disabled = 2131558453;
        public static final int common_google_signin_btn_text_dark_focused = 2131558454;
        public static final int common_google_signin_btn_text_dark_pressed = 2131558455;
        public static final int common_google_signin_btn_text_light = 2131558650;
        public static final int common_google_signin_btn_text_light_default = 2131558456;
        public static final int common_google_signin_btn_text_light_disabled = 2131558457;
        public static final int common_google_signin_btn_text_light_focused = 2131558458;
        public static final int common_google_signin_btn_text_light_pressed = 2131558459;
        public static final int mz_ad_icon_background_color = 2131558540;
        public static final int mz_ad_icon_background_color_night = 2131558541;
        public static final int mz_ad_image_background_color = 2131558542;
        public static final int mz_ad_image_background_color_night = 2131558543;
        public static final int mz_ad_label_background_color = 2131558544;
        public static final int mz_ad_label_background_color_night = 2131558545;
        public static final int mz_ad_label_text_color = 2131558546;
        public static final int mz_ad_label_text_color_black = 2131558547;
        public static final int mz_ad_label_text_color_night = 2131558548;
        public static final int mz_ad_label_text_color_white = 2131558549;
        public static final int mz_ad_label_view_bg_color_black = 2131558550;
        public static final int mz_ad_label_view_bg_color_white = 2131558551;
        public static final int mz_ad_skip = 2131558552;
        public static final int mz_ad_skip_text_color = 2131558553;
        public static final int mz_ad_title_background_color = 2131558554;
        public static final int mz_ad_title_background_color_night = 2131558555;
        public static final int mz_ad_title_text_color = 2131558556;
        public static final int mz_ad_title_text_color_night = 2131558557;
    }
    public static final class dimen {
        public static final int mz_ad_icon_alpha = 2131296528;
        public static final int mz_ad_icon_alpha_night = 2131296529;
        public static final int mz_ad_icon_radius = 2131296530;
        public static final int mz_ad_image_alpha = 2131296531;
        public static final int mz_ad_image_alpha_night = 2131296532;
        public static final int mz_ad_image_radius = 2131296533;
        public static final int mz_ad_label_alpha = 2131296534;
        public static final int mz_ad_label_alpha_night = 2131296535;
        public static final int mz_ad_label_close_size = 2131296536;
        public static final int mz_ad_label_height = 2131296537;
        public static final int mz_ad_label_height_new = 2131296538;
        public static final int mz_ad_label_radius = 2131296539;
        public static final int mz_ad_label_text_margin_right = 2131296540;
        public static final int mz_ad_label_text_size = 2131296541;
        public static final int mz_ad_label_text_size_new = 2131296542;
        public static final int mz_ad_label_view_close_margin_left = 2131296543;
        public static final int mz_ad_label_view_close_size = 2131296544;
        public static final int mz_ad_label_view_padding = 2131296545;
        public static final int mz_ad_label_width = 2131296546;
        public static final int mz_ad_skip_corner = 2131296547;
        public static final int mz_ad_skip_height = 2131296548;
        public static final int mz_ad_skip_text_size = 2131296549;
        public static final int mz_ad_skip_width = 2131296550;
        public static final int mz_ad_title_alpha = 2131296551;
        public static final int mz_ad_title_alpha_night = 2131296552;
        public static final int mz_ad_title_text_size = 2131296553;
        public static final int mz_ad_title_text_size_no_unit = 2131296554;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837638;
        public static final int common_google_signin_btn_icon_dark = 2130837639;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837640;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837641;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837642;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837643;
        public static final int common_google_signin_btn_icon_light = 2130837644;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837645;
        public static final int common_google_signin_btn_icon_light_focused = 2130837646;
        public static final int common_google_signin_btn_icon_light_normal = 2130837647;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837648;
        public static final int common_google_signin_btn_text_dark = 2130837649;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837650;
        public static final int common_google_signin_btn_text_dark_focused = 2130837651;
        public static final int common_google_signin_btn_text_dark_normal = 2130837652;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837653;
        public static final int common_google_signin_btn_text_light = 2130837654;
        public static final int common_google_signin_btn_text_light_disabled = 2130837655;
        public static final int common_google_signin_btn_text_light_focused = 2130837656;
        public static final int common_google_signin_btn_text_light_normal = 2130837657;
        public static final int common_google_signin_btn_text_light_pressed = 2130837658;
        public static final int mz_ad_close_black = 2130837964;
        public static final int mz_ad_close_white = 2130837965;
        public static final int mz_ad_default_img = 2130837966;
        public static final int mz_ad_default_img_night = 2130837967;
        public static final int mz_ad_download = 2130837968;
        public static final int mz_ad_label_bg_black = 2130837969;
        public static final int mz_ad_label_bg_white = 2130837970;
        public static final int mz_ad_label_shape = 2130837971;
        public static final int mz_ad_progress_bar = 2130837972;
        public static final int mz_ad_skip = 2130837973;
        public static final int mz_ad_toast_bg = 2130837974;
    }
    public static final class id {
        public static final int adjust_height = 2131624057;
        public static final int adjust_width = 2131624058;
        public static final int auto = 2131624067;
        public static final int dark = 2131624068;
        public static final int icon_only = 2131624064;
        public static final int light = 2131624069;
        public static final int mz_ad_close = 2131624024;
        public static final int mz_ad_container = 2131624025;
        public static final int mz_ad_flipper = 2131624026;
        public static final int mz_ad_icon = 2131624027;
        public static final int mz_ad_image = 2131624028;
        public static final int mz_ad_label = 2131624029;
        public static final int mz_ad_label_view = 2131624030;
        public static final int mz_ad_skip = 2131624031;
        public static final int mz_ad_title = 2131624032;
        public static final int none = 2131624042;
        public static final int standard = 2131624065;
        public static final int toast_complete = 2131624813;
        public static final int toast_text = 2131624814;
        public static final int wide = 2131624066;
    }
    public static final class integer {
        public static final int google_play_services_version = 2131689475;
    }
    public static final class layout {
        public static final int mz_ad_banner = 2130968841;
        public static final int mz_ad_interstitial_dialog = 2130968842;
        public static final int mz_ad_label_view = 2130968843;
        public static final int mz_ad_splash = 2130968844;
        public static final int mz_ad_toast_layout = 2130968845;
        public static final int mz_ad_view_left_icon_right_title = 2130968846;
        public static final int mz_ad_view_left_title_right_icon = 2130968847;
        public static final int mz_ad_view_only_image = 2130968848;
        public static final int mz_ad_view_only_title = 2130968849;
        public static final int mz_ad_view_title_image = 2130968850;
        public static final int mz_ad_view_up_image_down_title = 2130968851;
    }
    public static final class string {
        public static final int accept = 2131230739;
        public static final int common_google_play_services_enable_button = 2131230758;
        public static final int common_google_play_services_enable_text = 2131230759;
        public static final int common_google_play_services_enable_title = 2131230760;
        public static final int common_google_play_services_install_button = 2131230761;
        public static final int common_google_play_services_install_text = 2131230762;
        public static final int common_google_play_services_install_title = 2131230763;
        public static final int common_google_play_services_notification_ticker = 2131230764;
        public static final int common_google_play_services_unknown_issue = 2131230765;
        public static final int common_google_play_services_unsupported_text = 2131230766;
        public static final int common_google_play_services_update_button = 2131230767;
        public static final int common_google_play_services_update_text = 2131230768;
        public static final int common_google_play_services_update_title = 2131230769;
        public static final int common_google_play_services_updating_text = 2131230770;
        public static final int common_google_play_services_wear_update_text = 2131230771;
        public static final int common_open_on_phone = 2131230772;
        public static final int common_signin_button_text = 2131230773;
        public static final int common_signin_button_text_long = 2131230774;
        public static final int create_calendar_message = 2131230775;
        public static final int create_calendar_title = 2131230776;
        public static final int debug_menu_ad_information = 2131230777;
        public static final int debug_menu_creative_preview = 2131230778;
        public static final int debug_menu_title = 2131230779;
        public static final int debug_menu_troubleshooting = 2131230780;
        public static final int decline = 2131230781;
        public static final int mz_ad_label_close = 2131231341;
        public static final int mz_ad_label_text = 2131231342;
        public static final int mz_ad_skip = 2131231343;
        public static final int store_picture_message = 2131230785;
        public static final int store_picture_title = 2131230786;
    }
    public static final class style {
        public static final int MzAdAppBaseTheme = 2131362020;
        public static final int MzAdDialog = 2131362021;
        public static final int MzAdLabel = 2131362022;
        public static final int MzAdTitle = 2131362023;
        public static final int Theme_IAPTheme = 2131362095;
    }
    public static final class styleable {
        public static final int[] AdsAttrs = { 2130772001, 2130772002, 2130772003 };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = { 2130772154, 2130772155, 2130772156 };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = { 2130772180, 2130772181, 2130772182 };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
