package garbedor.myeongseomarket;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int scale_base_height = 2130837695;
        public static int scale_base_width = 2130837696;
        public static int scale_height = 2130837697;
        public static int scale_left = 2130837698;
        public static int scale_textsize = 2130837699;
        public static int scale_top = 2130837700;
        public static int scale_width = 2130837701;
    }

    public static final class color {
        private color() {}

        public static int com_kakao_account_button_background = 2130968614;
        public static int com_kakao_brown = 2130968615;
        public static int com_kakao_button_background_press = 2130968616;
        public static int com_kakao_button_text_press = 2130968617;
        public static int com_kakao_cancel_button_background = 2130968618;
    }

    public static final class dimen {
        private dimen() {}

        public static int com_kakao_padding = 2131034187;
        public static int com_kakao_profile_property_margin = 2131034188;
        public static int com_kakao_profile_property_text = 2131034189;
    }

    public static final class drawable {
        private drawable() {}

        public static int dialog_button_selector = 2131099732;
        public static int ic_launcher = 2131099733;
        public static int icon = 2131099734;
        public static int icon_push = 2131099735;
        public static int paw_1 = 2131099748;
        public static int paw_1x = 2131099749;
        public static int paw_2 = 2131099750;
        public static int paw_2x = 2131099751;
        public static int paw_3 = 2131099752;
        public static int paw_3x = 2131099753;
        public static int paw_4 = 2131099754;
        public static int paw_4x = 2131099755;
        public static int paw_5 = 2131099756;
        public static int paw_5x = 2131099757;
        public static int popup_close = 2131099758;
        public static int popup_close_off = 2131099759;
        public static int popupbutton_selector = 2131099760;
        public static int save_selector = 2131099761;
    }

    public static final class id {
        private id() {}

        public static int action_settings = 2131165206;
        public static int button = 2131165218;
        public static int clear = 2131165225;
        public static int dialog_bt_no = 2131165235;
        public static int dialog_bt_yes = 2131165236;
        public static int image = 2131165252;
        public static int includeLayout = 2131165253;
        public static int link = 2131165259;
        public static int send = 2131165293;
        public static int tb_push = 2131165325;
        public static int tb_sound = 2131165326;
        public static int tb_vibration = 2131165327;
        public static int text = 2131165310;
        public static int webview = 2131165323;
        public static int webview_Xml = 2131165324;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131296284;
        public static int custom_dialog = 2131296285;
        public static int web1 = 2131296296;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361831;
        public static int com_kakao_alert_appKey = 2131361832;
        public static int com_kakao_alert_install_kakaotalk = 2131361833;
        public static int dialog_no = 2131361835;
        public static int dialog_title = 2131361836;
        public static int dialog_yes = 2131361837;
        public static int firebase_database_url = 2131361842;
        public static int gcm_defaultSenderId = 2131361843;
        public static int google_api_key = 2131361844;
        public static int google_app_id = 2131361845;
        public static int google_crash_reporting_api_key = 2131361846;
        public static int google_storage_bucket = 2131361847;
        public static int hello_world = 2131361848;
        public static int kakao_app_key = 2131361849;
        public static int kakao_scheme = 2131361850;
        public static int kakaolink_appbutton = 2131361851;
        public static int kakaolink_applink = 2131361852;
        public static int kakaolink_host = 2131361853;
        public static int kakaolink_text = 2131361854;
        public static int kakaolink_webbutton = 2131361855;
        public static int kakaolink_weblink = 2131361856;
        public static int project_id = 2131361857;
        public static int reset_message = 2131361864;
        public static int save = 2131361865;
        public static int send_message = 2131361867;
        public static int setting = 2131361868;
        public static int setting_alram = 2131361869;
        public static int setting_sound = 2131361870;
        public static int setting_vibration = 2131361871;
        public static int use_text = 2131361873;
    }

    public static final class style {
        private style() {}

        public static int AppBaseTheme = 2131427333;
        public static int AppTheme = 2131427334;
        public static int Dialog = 2131427490;
        public static int Theme_DialogFullScreen = 2131427595;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] ScalableLayout = { 2130837695, 2130837696, 2130837697,
                                               2130837698, 2130837699, 2130837700, 2130837701 };
        public static int ScalableLayout_scale_base_height = 0;
        public static int ScalableLayout_scale_base_width = 1;
        public static int ScalableLayout_scale_height = 2;
        public static int ScalableLayout_scale_left = 3;
        public static int ScalableLayout_scale_textsize = 4;
        public static int ScalableLayout_scale_top = 5;
        public static int ScalableLayout_scale_width = 6;
    }
}
