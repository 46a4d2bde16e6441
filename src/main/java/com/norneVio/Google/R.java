package com.norneVio.Google;

public final class R {
	public static final class style {

		public static final int Theme_IAPTheme = 2131362095;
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

		public static final int store_picture_message = 2131230785;

		public static final int store_picture_title = 2131230786;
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
	}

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

	public static final class integer {

		public static final int google_play_services_version = 2131689475;
	}

	public static final class id {

		public static final int adjust_height = 2131624057;

		public static final int adjust_width = 2131624058;

		public static final int auto = 2131624067;

		public static final int dark = 2131624068;

		public static final int icon_only = 2131624064;

		public static final int light = 2131624069;

		public static final int none = 2131624042;

		public static final int standard = 2131624065;

		public static final int wide = 2131624066;
	}

	public static final class styleable {

		public static final int[] AdsAttrs = { 2130772001, 2130772002,
				2130772003 };

		public static final int AdsAttrs_adSize = 0;

		public static final int AdsAttrs_adSizes = 1;

		public static final int AdsAttrs_adUnitId = 2;

		public static final int[] LoadingImageView = { 2130772154, 2130772155,
				2130772156 };

		public static final int LoadingImageView_circleCrop = 2;

		public static final int LoadingImageView_imageAspectRatio = 1;

		public static final int LoadingImageView_imageAspectRatioAdjust = 0;

		public static final int[] SignInButton = { 2130772180, 2130772181,
				2130772182 };

		public static final int SignInButton_buttonSize = 0;

		public static final int SignInButton_colorScheme = 1;

		public static final int SignInButton_scopeUris = 2;
	}
}
