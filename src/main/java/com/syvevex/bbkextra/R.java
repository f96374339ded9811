package com.syvevex.bbkextra;

public final class R {
    public static final class attr {
        public static final int adSize = 2130771968;
        public static final int adSizes = 2130771969;
        public static final int adUnitId = 2130771970;
        public static final int buyButtonAppearance = 2130772007;
        public static final int buyButtonHeight = 2130772004;
        public static final int buyButtonText = 2130772006;
        public static final int buyButtonWidth = 2130772005;
        public static final int cameraBearing = 2130771978;
        public static final int cameraTargetLat = 2130771979;
        public static final int cameraTargetLng = 2130771980;
        public static final int cameraTilt = 2130771981;
        public static final int cameraZoom = 2130771982;
        public static final int circleCrop = 2130771976;
        public static final int environment = 2130772001;
        public static final int fragmentMode = 2130772003;
        public static final int fragmentStyle = 2130772002;
        public static final int imageAspectRatioAdjust = 2130771974;
        public static final int imageAspectRatio = 2130771975;
        public static final int mapType = 2130771977;
        public static final int maskedWalletDetailsBackground = 2130772010;
        public static final int maskedWalletDetailsButtonBackground = 2130772012;
        public static final int maskedWalletDetailsButtonTextAppearance = 2130772011;
        public static final int maskedWalletDetailsHeaderTextAppearance = 2130772009;
        public static final int maskedWalletDetailsLogoImageType = 2130772014;
        public static final int maskedWalletDetailsLogoTextColor = 2130772013;
        public static final int maskedWalletDetailsTextAppearance = 2130772008;
        public static final int metaButtonBarButtonStyle = 2130771972;
        public static final int metaButtonBarStyle = 2130771971;
        public static final int scale_base_height = 2130771992;
        public static final int scale_base_width = 2130771991;
        public static final int scale_height = 2130771997;
        public static final int scale_left = 2130771995;
        public static final int scale_textsize = 2130771993;
        public static final int scale_top = 2130771994;
        public static final int scale_width = 2130771996;
        public static final int textview_wrapcontent_direction = 2130771998;
        public static final int textview_wrapcontent_resizesurrounded = 2130771999;
        public static final int theme = 2130772000;
        public static final int uiCompass = 2130771983;
        public static final int uiRotateGestures = 2130771984;
        public static final int uiScrollGestures = 2130771985;
        public static final int uiTiltGestures = 2130771986;
        public static final int uiZoomControls = 2130771987;
        public static final int uiZoomGestures = 2130771988;
        public static final int useViewLifecycle = 2130771989;
        public static final int zOrderOnTop = 2130771990;
        public static final int windowTransitionStyle = 2130771973;
    }
    public static final class bool {
        public static final int ga_autoActivityTracking = 0x7f050000;
        public static final int ga_reportUncaughtExceptions = 0x7f050001;
        public static final int useGoogleAnalytics = 0x7f050002;
        public static final int useInApp = 0x7f050003;
    }
    public static final class color {
        public static final int black_overlay=0x7f060000;
        public static final int common_action_bar_splitter=0x7f060001;
        public static final int common_signin_btn_dark_text_default=0x7f060002;
        public static final int common_signin_btn_dark_text_disabled=0x7f060003;
        public static final int common_signin_btn_dark_text_focused=0x7f060004;
        public static final int common_signin_btn_dark_text_pressed=0x7f060005;
        public static final int common_signin_btn_default_background=0x7f060006;
        public static final int common_signin_btn_light_text_default=0x7f060007;
        public static final int common_signin_btn_light_text_disabled=0x7f060008;
        public static final int common_signin_btn_light_text_focused=0x7f060009;
        public static final int common_signin_btn_light_text_pressed=0x7f06000a;
        public static final int wallet_bright_foreground_disabled_holo_light=0x7f06000b;
        public static final int wallet_bright_foreground_holo_dark=0x7f06000c;
        public static final int wallet_bright_foreground_holo_light=0x7f06000d;
        public static final int wallet_dim_foreground_disabled_holo_dark=0x7f06000e;
        public static final int wallet_dim_foreground_holo_dark=0x7f06000f;
        public static final int wallet_dim_foreground_inverse_disabled_holo_dark=0x7f060010;
        public static final int wallet_dim_foreground_inverse_holo_dark=0x7f060011;
        public static final int wallet_highlighted_text_holo_dark=0x7f060012;
        public static final int wallet_highlighted_text_holo_light=0x7f060013;
        public static final int wallet_hint_foreground_holo_dark=0x7f060014;
        public static final int wallet_hint_foreground_holo_light=0x7f060015;
        public static final int wallet_holo_blue_light=0x7f060016;
        public static final int wallet_link_text_light=0x7f060017;
        public static final int common_signin_btn_text_dark=0x7f060018;
        public static final int common_signin_btn_text_light=0x7f060019;
        public static final int wallet_primary_text_holo_light=0x7f06001a;
        public static final int wallet_secondary_text_holo_dark=0x7f06001b;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080000;
        public static final int activity_vertical_margin=0x7f080001;
    }
    public static final class drawable {
        public static final int android_store_page_background=0x7f020000;
        public static final int back_app_purchase=0x7f020001;
        public static final int blank_icon=0x7f020002;
        public static final int blue_progressbar=0x7f020003;
        public static final int button_back=0x7f020004;
        public static final int button_flashcard=0x7f020005;
        public static final int button_games=0x7f020006;
        public static final int button_info=0x7f020007;
        public static final int button_mirror=0x7f020008;
        public static final int button_pause=0x7f020009;
        public static final int button_playall=0x7f02000a;
        public static final int button_qna=0x7f02000b;
        public static final int button_speaker=0x7f02000c;
        public static final int buy=0x7f02000d;
        public static final int buy_app_purchase=0x7f02000e;
        public static final int buy_app_purchase2=0x7f02000f;
        public static final int close=0x7f020010;
        public static final int common_full_open_on_phone=0x7f020011;
        public static final int common_ic_googleplayservices=0x7f020012;
        public static final int common_signin_btn_icon_dark=0x7f020013;
        public static final int common_signin_btn_icon_disabled_dark=0x7f020014;
        public static final int common_signin_btn_icon_disabled_focus_dark=0x7f020015;
        public static final int common_signin_btn_icon_disabled_focus_light=0x7f020016;
        public static final int common_signin_btn_icon_disabled_light=0x7f020017;
        public static final int common_signin_btn_icon_focus_dark=0x7f020018;
        public static final int common_signin_btn_icon_focus_light=0x7f020019;
        public static final int common_signin_btn_icon_light=0x7f02001a;
        public static final int common_signin_btn_icon_normal_dark=0x7f02001b;
        public static final int common_signin_btn_icon_normal_light=0x7f02001c;
        public static final int common_signin_btn_icon_pressed_dark=0x7f02001d;
        public static final int common_signin_btn_icon_pressed_light=0x7f02001e;
        public static final int common_signin_btn_text_dark=0x7f02001f;
        public static final int common_signin_btn_text_disabled_dark=0x7f020020;
        public static final int common_signin_btn_text_disabled_focus_dark=0x7f020021;
        public static final int common_signin_btn_text_disabled_focus_light=0x7f020022;
        public static final int common_signin_btn_text_disabled_light=0x7f020023;
        public static final int common_signin_btn_text_focus_dark=0x7f020024;
        public static final int common_signin_btn_text_focus_light=0x7f020025;
        public static final int common_signin_btn_text_light=0x7f020026;
        public static final int common_signin_btn_text_normal_dark=0x7f020027;
        public static final int common_signin_btn_text_normal_light=0x7f020028;
        public static final int common_signin_btn_text_pressed_dark=0x7f020029;
        public static final int common_signin_btn_text_pressed_light=0x7f02002a;
        public static final int hippopotamus_tile=0x7f02002b;
        public static final int ic_launcher=0x7f02002c;
        public static final int ic_plusone_medium_off_client=0x7f02002d;
        public static final int ic_plusone_small_off_client=0x7f02002e;
        public static final int ic_plusone_standard_off_client=0x7f02002f;
        public static final int ic_plusone_tall_off_client=0x7f020030;
        public static final int icon=0x7f020031;
        public static final int leftarrow=0x7f020032;
        public static final int main_logo=0x7f020033;
        public static final int missingimage_rect=0x7f020034;
        public static final int no_wifi_icon=0x7f020035;
        public static final int phoneme_circle=0x7f020036;
        public static final int powered_by_google_dark=0x7f020037;
        public static final int powered_by_google_light=0x7f020038;
        public static final int radio_off=0x7f020039;
        public static final int radio_on_green=0x7f02003a;
        public static final int radio_states_green=0x7f02003b;
        public static final int radio_text=0x7f02003c;
        public static final int restore_app_purchase=0x7f02003d;
        public static final int splash=0x7f02003e;
        public static final int star=0x7f02003f;
        public static final int subscribe_app_purchase=0x7f020040;
        public static final int subscribe_app_purchase2=0x7f020041;
        public static final int sync=0x7f020042;
        public static final int video_title_background=0x7f020043;
    }
    public static final class id {
        public static final int action_settings=0x7f07004e;
        public static final int adFragment=0x7f07003d;
        public static final int adView=0x7f07003f;
        public static final int adjust_height=0x7f070003;
        public static final int adjust_width=0x7f070002;
        public static final int backButton=0x7f070022;
        public static final int background=0x7f07001d;
        public static final int base=0x7f070033;
        public static final int baseView=0x7f07001b;
        public static final int book_now=0x7f070013;
        public static final int btnCancel=0x7f070044;
        public static final int btnLogin=0x7f070045;
        public static final int buyButton=0x7f07000d;
        public static final int buyLabel=0x7f07004f;
        public static final int button_key=0x7f070017;
        public static final int buy_now=0x7f070012;
        public static final int buy_with_google=0x7f070011;
        public static final int camera=0x7f070028;
        public static final int checked=0x7f070049;
        public static final int classic=0x7f070014;
        public static final int close=0x7f070047;
        public static final int collectionView=0x7f07003c;
        public static final int controller=0x7f070018;
        public static final int firstLine=0x7f070048;
        public static final int flashcardButton=0x7f07002f;
        public static final int fullVideoButton=0x7f07002e;
        public static final int gameButton=0x7f070030;
        public static final int grayscale=0x7f070015;
        public static final int headerView=0x7f070034;
        public static final int holo_dark=0x7f070008;
        public static final int holo_light=0x7f070009;
        public static final int hybrid=0x7f070007;
        public static final int icon=0x7f07003e;
        public static final int image=0x7f070046;
        public static final int infoBtn=0x7f070036;
        public static final int infoButton=0x7f070031;
        public static final int largeImageButton=0x7f070021;
        public static final int large_image_tile=0x7f07001f;
        public static final int linearLayout1=0x7f070043;
        public static final int listView=0x7f070020;
        public static final int loginBtn=0x7f070035;
        public static final int match_parent=0x7f07000f;
        public static final int message=0x7f070040;
        public static final int mirrorButton=0x7f070024;
        public static final int monochrome=0x7f070016;
        public static final int none=0x7f070001;
        public static final int normal=0x7f070004;
        public static final int notPurchasedFilterBtn=0x7f07003b;
        public static final int pauseButton=0x7f07002c;
        public static final int production=0x7f07000a;
        public static final int progressBar=0x7f07004d;
        public static final int progressbar=0x7f070027;
        public static final int purchasedFilterBtn=0x7f07003a;
        public static final int questionButton=0x7f070029;
        public static final int sandbox=0x7f07000b;
        public static final int satellite=0x7f070005;
        public static final int scalableView=0x7f07001c;
        public static final int scoller_tile=0x7f07001e;
        public static final int secondLine=0x7f07004a;
        public static final int selectionDetails=0x7f07000e;
        public static final int slide=0x7f070000;
        public static final int speakerButton=0x7f070023;
        public static final int standard_radio_group=0x7f070037;
        public static final int stateView=0x7f07004c;
        public static final int store_tile=0x7f07002b;
        public static final int strict_sandbox=0x7f07000c;
        public static final int syncedFilterBtn=0x7f070039;
        public static final int terrain=0x7f070006;
        public static final int textView=0x7f07004b;
        public static final int title=0x7f070038;
        public static final int topicText=0x7f070025;
        public static final int topic_index=0x7f070019;
        public static final int topic_key=0x7f07001a;
        public static final int txtPassword=0x7f070042;
        public static final int txtUsername=0x7f070041;
        public static final int videoView=0x7f070026;
        public static final int videoViewVP=0x7f07002d;
        public static final int video_overlay=0x7f070032;
        public static final int webview=0x7f07002a;
        public static final int wrap_content=0x7f070010;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f090000;
    }
    public static final class layout {
        public static final int activity_bbkflashcard_page=0x7f030001;
        public static final int activity_bbkgame_page=0x7f030002;
        public static final int activity_bbkinfo_page=0x7f030003;
        public static final int activity_bbkstore=0x7f030004;
        public static final int activity_bbkvideo_player_page=0x7f030005;
        public static final int activity_bbkvideo_title=0x7f030006;
        public static final int bbkvideo_library=0x7f030007;
        public static final int button_layout=0x7f030008;
        public static final int fragment_ad=0x7f030009;
        public static final int login_dialog=0x7f03000a;
        public static final int splashview_layout=0x7f03000b;
        public static final int store_item_layout=0x7f03000c;
        public static final int test=0x7f03000d;
        public static final int video_list_layout=0x7f03000e;
    }
    public static final class menu {
        public static final int bbkstore=0x7f0c0001;
    }
    public static final class raw {
        public static final int app_info=0x7f040000;
        public static final int correct=0x7f040001;
        public static final int finished=0x7f040002;
        public static final int gtm_analytics=0x7f040003;
        public static final int layouts=0x7f040004;
        public static final int package_info=0x7f040005;
        public static final int response_device_connect=0x7f040006;
        public static final int response_get_students=0x7f040007;
        public static final int response_sync_data=0x7f040008;
        public static final int test_json=0x7f040009;
        public static final int wrong=0x7f04000a;
    }
    public static final class string {
        public static final int APP_VARIATION=0x7f0a0000;
        public static final int Cancel=0x7f0a0001;
        public static final int IAP_productId=0x7f0a0002;
        public static final int Login=0x7f0a0003;
        public static final int accept=0x7f0a0004;
        public static final int action_settings=0x7f0a0005;
        public static final int ad_unit_id=0x7f0a0006;
        public static final int allow=0x7f0a0007;
        public static final int appid_lower=0x7f0a0009;
        public static final int application_error=0x7f0a000a;
        public static final int application_title=0x7f0a000b;
        public static final int buy=0x7f0a000c;
        public static final int buy_button=0x7f0a000d;
        public static final int check_license=0x7f0a000e;
        public static final int check_resource_name=0x7f0a000f;
        public static final int checking_license=0x7f0a0010;
        public static final int common_android_wear_notification_needs_update_text=0x7f0a0011;
        public static final int common_android_wear_update_text=0x7f0a0012;
        public static final int common_android_wear_update_title=0x7f0a0013;
        public static final int common_google_play_services_enable_button=0x7f0a0014;
        public static final int common_google_play_services_enable_text=0x7f0a0015;
        public static final int common_google_play_services_enable_title=0x7f0a0016;
        public static final int common_google_play_services_error_notification_requested_by_msg=0x7f0a0017;
        public static final int common_google_play_services_install_button=0x7f0a0018;
        public static final int common_google_play_services_install_text_phone=0x7f0a0019;
        public static final int common_google_play_services_install_text_tablet=0x7f0a001a;
        public static final int common_google_play_services_install_title=0x7f0a001b;
        public static final int common_google_play_services_invalid_account_text=0x7f0a001c;
        public static final int common_google_play_services_invalid_account_title=0x7f0a001d;
        public static final int common_google_play_services_needs_enabling_title=0x7f0a001e;
        public static final int common_google_play_services_network_error_text=0x7f0a001f;
        public static final int common_google_play_services_network_error_title=0x7f0a0020;
        public static final int common_google_play_services_notification_needs_installation_title=0x7f0a0021;
        public static final int common_google_play_services_notification_needs_update_title=0x7f0a0022;
        public static final int common_google_play_services_notification_ticker=0x7f0a0023;
        public static final int common_google_play_services_sign_in_failed_text=0x7f0a0024;
        public static final int common_google_play_services_sign_in_failed_title=0x7f0a0025;
        public static final int common_google_play_services_unknown_issue=0x7f0a0026;
        public static final int common_google_play_services_unsupported_date_text=0x7f0a0027;
        public static final int common_google_play_services_unsupported_text=0x7f0a0028;
        public static final int common_google_play_services_unsupported_title=0x7f0a0029;
        public static final int common_google_play_services_update_button=0x7f0a002a;
        public static final int common_google_play_services_update_text=0x7f0a002b;
        public static final int common_google_play_services_update_title=0x7f0a002c;
        public static final int common_open_on_phone=0x7f0a002d;
        public static final int common_signin_button_text=0x7f0a002e;
        public static final int common_signin_button_text_long=0x7f0a002f;
        public static final int commono_google_play_services_api_unavailable_text=0x7f0a0030;
        public static final int create_calendar_message=0x7f0a0031;
        public static final int create_calendar_title=0x7f0a0032;
        public static final int decline=0x7f0a0033;
        public static final int dont_allow=0x7f0a0034;
        public static final int down_string=0x7f0a0035;
        public static final int dummy_button=0x7f0a0036;
        public static final int dummy_content=0x7f0a0037;
        public static final int ga_trackingId=0x7f0a0038;
        public static final int hello_world=0x7f0a0039;
        public static final int login_title=0x7f0a003a;
        public static final int password=0x7f0a003b;
        public static final int play_string=0x7f0a003c;
        public static final int quit_button=0x7f0a003d;
        public static final int retry_button=0x7f0a003e;
        public static final int store_picture_message=0x7f0a003f;
        public static final int store_picture_title=0x7f0a0040;
        public static final int title_activity_bbkflashcard_page=0x7f0a0042;
        public static final int title_activity_bbkgame_page=0x7f0a0043;
        public static final int title_activity_bbkinfo_page=0x7f0a0044;
        public static final int title_activity_bbkstore=0x7f0a0045;
        public static final int title_activity_bbkvideo_library=0x7f0a0046;
        public static final int title_activity_bbkvideo_player_page=0x7f0a0047;
        public static final int title_activity_bbkvideo_title=0x7f0a0048;
        public static final int unlicensed_dialog_body=0x7f0a004a;
        public static final int unlicensed_dialog_retry_body=0x7f0a004b;
        public static final int unlicensed_dialog_title=0x7f0a004c;
        public static final int up_string=0x7f0a004d;
        public static final int username=0x7f0a004e;
        public static final int wallet_buy_button_place_holder=0x7f0a004f;
    }
    public static final class style {
        public static final int AppTheme=0x7f0b0000;
        public static final int ButtonBar=0x7f0b0001;
        public static final int ButtonBarButton=0x7f0b0002;
        public static final int FullscreenTheme=0x7f0b0003;
        public static final int Theme_IAPTheme=0x7f0b0004;
        public static final int WalletFragmentDefaultButtonTextAppearance=0x7f0b0005;
        public static final int WalletFragmentDefaultDetailsHeaderTextAppearance=0x7f0b0006;
        public static final int WalletFragmentDefaultDetailsTextAppearance=0x7f0b0007;
        public static final int WalletFragmentDefaultStyle=0x7f0b0008;
    }
    public static final class styleable {
        public static final int[] AdsAttrs = {
            0x7f010000, 0x7f010001, 0x7f010002
        };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] ButtonBarContainerTheme = {
            0x7f010003, 0x7f010004
        };
        public static final int ButtonBarContainerTheme_metaButtonBarStyle = 0;
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 1;
        public static final int[] CustomWalletTheme = {
            0x7f010005
        };
        public static final int CustomWalletTheme_windowTransitionStyle = 0;
        public static final int[] LoadingImageView = {
            0x7f010006, 0x7f010007, 0x7f010008
        };
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_circleCrop = 2;
        public static final int[] MapAttrs = {
            0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 
            0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011, 0x7f010012, 
            0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016
        };
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_uiCompass = 6;
        public static final int MapAttrs_uiRotateGestures = 7;
        public static final int MapAttrs_uiScrollGestures = 8;
        public static final int MapAttrs_uiTiltGestures = 9;
        public static final int MapAttrs_uiZoomControls = 10;
        public static final int MapAttrs_uiZoomGestures = 11;
        public static final int MapAttrs_useViewLifecycle = 12;
        public static final int MapAttrs_zOrderOnTop = 13;
        public static final int MapAttrs_mapType = 0;
        public static final int[] ScalableLayout = {
            0x7f010017, 0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b, 
            0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f01001f
        };
        public static final int ScalableLayout_scale_base_width = 0;
        public static final int ScalableLayout_scale_base_height = 1;
        public static final int ScalableLayout_scale_textsize = 2;
        public static final int ScalableLayout_scale_top = 3;
        public static final int ScalableLayout_scale_left = 4;
        public static final int ScalableLayout_scale_width = 5;
        public static final int ScalableLayout_scale_height = 6;
        public static final int ScalableLayout_textview_wrapcontent_direction = 7;
        public static final int ScalableLayout_textview_wrapcontent_resizesurrounded = 8;
        public static final int[] WalletFragmentOptions = {
            0x7f010020, 0x7f010021, 0x7f010022, 0x7f010023
        };
        public static final int WalletFragmentOptions_theme = 0;
        public static final int WalletFragmentOptions_environment = 1;
        public static final int WalletFragmentOptions_fragmentStyle = 2;
        public static final int WalletFragmentOptions_fragmentMode = 3;
        public static final int[] WalletFragmentStyle = {
            0x7f010024, 0x7f010025, 0x7f010026, 0x7f010027, 0x7f010028, 
            0x7f010029, 0x7f01002a, 0x7f01002b, 0x7f01002c, 0x7f01002d, 
            0x7f01002e
        };
        public static final int WalletFragmentStyle_buyButtonHeight = 0;
        public static final int WalletFragmentStyle_buyButtonWidth = 1;
        public static final int WalletFragmentStyle_buyButtonText = 2;
        public static final int WalletFragmentStyle_buyButtonAppearance = 3;
        public static final int WalletFragmentStyle_maskedWalletDetailsTextAppearance = 4;
        public static final int WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance = 5;
        public static final int WalletFragmentStyle_maskedWalletDetailsBackground = 6;
        public static final int WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance = 7;
        public static final int WalletFragmentStyle_maskedWalletDetailsButtonBackground = 8;
        public static final int WalletFragmentStyle_maskedWalletDetailsLogoTextColor = 9;
        public static final int WalletFragmentStyle_maskedWalletDetailsLogoImageType = 10;
    };
}
