package com.google.android.gms.identity;

public final class R
{

    public static final class attr
    {

        public static final int buttonSize = 0x7f010054;
        public static final int circleCrop = 0x7f01003f;
        public static final int colorScheme = 0x7f010055;
        public static final int imageAspectRatio = 0x7f01003e;
        public static final int imageAspectRatioAdjust = 0x7f01003d;
        public static final int scopeUris = 0x7f010056;
    }

    public static final class color
    {

        public static final int common_action_bar_splitter = 0x7f0e0012;
        public static final int common_google_signin_btn_text_dark = 0x7f0e006a;
        public static final int common_google_signin_btn_text_dark_default = 0x7f0e0013;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f0e0014;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f0e0015;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f0e0016;
        public static final int common_google_signin_btn_text_light = 0x7f0e006b;
        public static final int common_google_signin_btn_text_light_default = 0x7f0e0017;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f0e0018;
        public static final int common_google_signin_btn_text_light_focused = 0x7f0e0019;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f0e001a;
        public static final int common_plus_signin_btn_text_dark = 0x7f0e006c;
        public static final int common_plus_signin_btn_text_dark_default = 0x7f0e001b;
        public static final int common_plus_signin_btn_text_dark_disabled = 0x7f0e001c;
        public static final int common_plus_signin_btn_text_dark_focused = 0x7f0e001d;
        public static final int common_plus_signin_btn_text_dark_pressed = 0x7f0e001e;
        public static final int common_plus_signin_btn_text_light = 0x7f0e006d;
        public static final int common_plus_signin_btn_text_light_default = 0x7f0e001f;
        public static final int common_plus_signin_btn_text_light_disabled = 0x7f0e0020;
        public static final int common_plus_signin_btn_text_light_focused = 0x7f0e0021;
        public static final int common_plus_signin_btn_text_light_pressed = 0x7f0e0022;
    }

    public static final class drawable
    {

        public static final int common_full_open_on_phone = 0x7f020040;
        public static final int common_google_signin_btn_icon_dark = 0x7f020041;
        public static final int common_google_signin_btn_icon_dark_disabled = 0x7f020042;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f020043;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f020044;
        public static final int common_google_signin_btn_icon_dark_pressed = 0x7f020045;
        public static final int common_google_signin_btn_icon_light = 0x7f020046;
        public static final int common_google_signin_btn_icon_light_disabled = 0x7f020047;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f020048;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f020049;
        public static final int common_google_signin_btn_icon_light_pressed = 0x7f02004a;
        public static final int common_google_signin_btn_text_dark = 0x7f02004b;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f02004c;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f02004d;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f02004e;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f02004f;
        public static final int common_google_signin_btn_text_light = 0x7f020050;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f020051;
        public static final int common_google_signin_btn_text_light_focused = 0x7f020052;
        public static final int common_google_signin_btn_text_light_normal = 0x7f020053;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f020054;
        public static final int common_ic_googleplayservices = 0x7f020055;
        public static final int common_plus_signin_btn_icon_dark = 0x7f020056;
        public static final int common_plus_signin_btn_icon_dark_disabled = 0x7f020057;
        public static final int common_plus_signin_btn_icon_dark_focused = 0x7f020058;
        public static final int common_plus_signin_btn_icon_dark_normal = 0x7f020059;
        public static final int common_plus_signin_btn_icon_dark_pressed = 0x7f02005a;
        public static final int common_plus_signin_btn_icon_light = 0x7f02005b;
        public static final int common_plus_signin_btn_icon_light_disabled = 0x7f02005c;
        public static final int common_plus_signin_btn_icon_light_focused = 0x7f02005d;
        public static final int common_plus_signin_btn_icon_light_normal = 0x7f02005e;
        public static final int common_plus_signin_btn_icon_light_pressed = 0x7f02005f;
        public static final int common_plus_signin_btn_text_dark = 0x7f020060;
        public static final int common_plus_signin_btn_text_dark_disabled = 0x7f020061;
        public static final int common_plus_signin_btn_text_dark_focused = 0x7f020062;
        public static final int common_plus_signin_btn_text_dark_normal = 0x7f020063;
        public static final int common_plus_signin_btn_text_dark_pressed = 0x7f020064;
        public static final int common_plus_signin_btn_text_light = 0x7f020065;
        public static final int common_plus_signin_btn_text_light_disabled = 0x7f020066;
        public static final int common_plus_signin_btn_text_light_focused = 0x7f020067;
        public static final int common_plus_signin_btn_text_light_normal = 0x7f020068;
        public static final int common_plus_signin_btn_text_light_pressed = 0x7f020069;
        public static final int ic_plusone_medium_off_client = 0x7f0200a7;
        public static final int ic_plusone_small_off_client = 0x7f0200a8;
        public static final int ic_plusone_standard_off_client = 0x7f0200a9;
        public static final int ic_plusone_tall_off_client = 0x7f0200aa;
    }

    public static final class id
    {

        public static final int adjust_height = 0x7f0f0016;
        public static final int adjust_width = 0x7f0f0017;
        public static final int auto = 0x7f0f0020;
        public static final int dark = 0x7f0f0021;
        public static final int icon_only = 0x7f0f001d;
        public static final int light = 0x7f0f0022;
        public static final int none = 0x7f0f000e;
        public static final int normal = 0x7f0f000a;
        public static final int standard = 0x7f0f001e;
        public static final int wide = 0x7f0f001f;
        public static final int wrap_content = 0x7f0f0025;
    }

    public static final class integer
    {

        public static final int google_play_services_version = 0x7f0c000b;
    }

    public static final class raw
    {

        public static final int gtm_analytics = 0x7f070001;
    }

    public static final class string
    {

        public static final int auth_google_play_services_client_facebook_display_name = 0x7f080072;
        public static final int auth_google_play_services_client_google_display_name = 0x7f080073;
        public static final int common_android_wear_notification_needs_update_text = 0x7f08000d;
        public static final int common_android_wear_update_text = 0x7f08000e;
        public static final int common_android_wear_update_title = 0x7f08000f;
        public static final int common_google_play_services_api_unavailable_text = 0x7f080010;
        public static final int common_google_play_services_enable_button = 0x7f080011;
        public static final int common_google_play_services_enable_text = 0x7f080012;
        public static final int common_google_play_services_enable_title = 0x7f080013;
        public static final int common_google_play_services_error_notification_requested_by_msg = 0x7f080014;
        public static final int common_google_play_services_install_button = 0x7f080015;
        public static final int common_google_play_services_install_text_phone = 0x7f080016;
        public static final int common_google_play_services_install_text_tablet = 0x7f080017;
        public static final int common_google_play_services_install_title = 0x7f080018;
        public static final int common_google_play_services_invalid_account_text = 0x7f080019;
        public static final int common_google_play_services_invalid_account_title = 0x7f08001a;
        public static final int common_google_play_services_needs_enabling_title = 0x7f08001b;
        public static final int common_google_play_services_network_error_text = 0x7f08001c;
        public static final int common_google_play_services_network_error_title = 0x7f08001d;
        public static final int common_google_play_services_notification_needs_update_title = 0x7f08001e;
        public static final int common_google_play_services_notification_ticker = 0x7f08001f;
        public static final int common_google_play_services_sign_in_failed_text = 0x7f080020;
        public static final int common_google_play_services_sign_in_failed_title = 0x7f080021;
        public static final int common_google_play_services_unknown_issue = 0x7f080022;
        public static final int common_google_play_services_unsupported_text = 0x7f080023;
        public static final int common_google_play_services_unsupported_title = 0x7f080024;
        public static final int common_google_play_services_update_button = 0x7f080025;
        public static final int common_google_play_services_update_text = 0x7f080026;
        public static final int common_google_play_services_update_title = 0x7f080027;
        public static final int common_google_play_services_updating_text = 0x7f080028;
        public static final int common_google_play_services_updating_title = 0x7f080029;
        public static final int common_open_on_phone = 0x7f08002a;
        public static final int common_signin_button_text = 0x7f08002b;
        public static final int common_signin_button_text_long = 0x7f08002c;
    }

    public static final class style
    {
    }

    public static final class styleable
    {

        public static final int LoadingImageView_circleCrop = 0x00000002;
        public static final int LoadingImageView_imageAspectRatio = 0x00000001;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0x00000000;
        public static final int SignInButton_buttonSize = 0x00000000;
        public static final int SignInButton_colorScheme = 0x00000001;
        public static final int SignInButton_scopeUris = 0x00000002;
        public static final int LoadingImageView[] = {
            0x7f01003d, 0x7f01003e, 0x7f01003f
        };
        public static final int SignInButton[] = {
            0x7f010054, 0x7f010055, 0x7f010056
        };

    }

}
