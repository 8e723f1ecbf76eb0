package welvilin.game.com;

public final class R {
    public static final class style {
        public static final int ACPLDialog = 2131230720;
        public static final int CodeFont = 2131230721;
        public static final int Theme_AppLauncher = 2131230722;
        public static final int Theme_UMDefault = 2131230723;
        public static final int Theme_UMDialog = 2131230724;
        public static final int umeng_socialize_action_bar_item_im = 2131230725;
        public static final int umeng_socialize_action_bar_item_tv = 2131230726;
        public static final int umeng_socialize_action_bar_itemlayout = 2131230727;
        public static final int umeng_socialize_divider = 2131230728;
        public static final int umeng_socialize_edit_padding = 2131230729;
        public static final int umeng_socialize_list_item = 2131230730;
        public static final int umeng_socialize_popup_dialog = 2131230731;
    }


    public static final class string {
        public static final int app_name = 2131165184;

        public static final int common_cancel = 2131165185;
        public static final int common_sure = 2131165186;
        public static final int common_title = 2131165187;
        public static final int customer_phone_title = 2131165188;
        public static final int customer_qq_title = 2131165189;
        public static final int data_exception = 2131165190;
        public static final int decrypt_exception = 2131165191;
        public static final int encrypt_exception = 2131165192;
        public static final int get_pay_method_failed = 2131165193;
        public static final int get_pay_status_failed = 2131165194;
        public static final int get_servers_failure = 2131165195;
        public static final int get_token_failed = 2131165196;
        public static final int init_tips = 2131165197;
        public static final int invalid_token = 2131165198;
        public static final int kindly_remind = 2131165199;
        public static final int net_work_not_available = 2131165200;
        public static final int pay_failure = 2131165201;
        public static final int pay_info = 2131165202;
        public static final int pay_success = 2131165203;
        public static final int pay_system_id_empty = 2131165204;
        public static final int return_error_data = 2131165205;
        public static final int server_connection_exception = 2131165206;
        public static final int umeng_example_home_btn_plus = 2131165207;
        public static final int umeng_socialize_cancel_btn_str = 2131165208;
        public static final int umeng_socialize_content_hint = 2131165209;
        public static final int umeng_socialize_female = 2131165210;
        public static final int umeng_socialize_mail = 2131165211;
        public static final int umeng_socialize_male = 2131165212;
        public static final int umeng_socialize_send_btn_str = 2131165213;
        public static final int umeng_socialize_share = 2131165214;
        public static final int umeng_socialize_sina = 2131165215;
        public static final int umeng_socialize_sms = 2131165216;
        public static final int umeng_socialize_text_add_custom_platform = 2131165217;
        public static final int umeng_socialize_text_alipay_key = 2131165218;

        public static final int umeng_socialize_text_dingding_key = 2131165219;
        public static final int umeng_socialize_text_douban_key = 2131165220;
        public static final int umeng_socialize_text_dropbox_key = 2131165221;
        public static final int umeng_socialize_text_evernote_key = 2131165222;
        public static final int umeng_socialize_text_facebook_key = 2131165223;
        public static final int umeng_socialize_text_facebookmessager_key = 2131165224;
        public static final int umeng_socialize_text_flickr_key = 2131165225;
        public static final int umeng_socialize_text_foursquare_key = 2131165226;
        public static final int umeng_socialize_text_googleplus_key = 2131165227;
        public static final int umeng_socialize_text_instagram_key = 2131165228;

        public static final int umeng_socialize_text_kakao_key = 2131165229;
        public static final int umeng_socialize_text_laiwangdynamic_key = 2131165230;
        public static final int umeng_socialize_text_line_key = 2131165231;
        public static final int umeng_socialize_text_linkedin_key = 2131165232;
        public static final int umeng_socialize_text_more_key = 2131165233;
        public static final int umeng_socialize_text_pinterest_key = 2131165234;
        public static final int umeng_socialize_text_pocket_key = 2131165235;
        public static final int umeng_socialize_text_qq_key = 2131165236;
        public static final int umeng_socialize_text_qq_zone_key = 2131165237;
        public static final int umeng_socialize_text_renren_key = 2131165238;
        public static final int umeng_socialize_text_sina_key = 2131165239;

        public static final int umeng_socialize_text_tencent_key = 2131165240;
        public static final int umeng_socialize_text_tumblr_key = 2131165241;
        public static final int umeng_socialize_text_twitter_key = 2131165242;
        public static final int umeng_socialize_text_vkontakte_key = 2131165243;
        public static final int umeng_socialize_text_waitting_share = 2131165244;
        public static final int umeng_socialize_text_weixin_circle_key = 2131165245;
        public static final int umeng_socialize_text_weixin_fav_key = 2131165246;
        public static final int umeng_socialize_text_weixin_key = 2131165247;
        public static final int umeng_socialize_text_wenxin_fav = 2131165248;
        public static final int umeng_socialize_text_whatsapp_key = 2131165249;
        public static final int umeng_socialize_text_ydnote_key = 2131165250;
        public static final int umeng_socialize_text_yixin_key = 2131165251;
        public static final int umeng_socialize_text_yixincircle_key = 2131165252;
        public static final int wifi_tips = 2131165253;
    }

    /**
     * mipmap下的资源，APP启动图标文件
     */
    public static final class mipmap {
        public static final int ic_launcher = 2131099648;
    }

    public static final class layout {
        public static final int socialize_share_menu_item = 2131034112;
        public static final int umeng_socialize_oauth_dialog = 2131034113;
    }

    public static final class id {
        public static final int progress_bar_parent = 2130968576;
        public static final int socialize_image_view = 2130968577;
        public static final int socialize_text_view = 2130968578;
        public static final int umeng_back = 2130968579;
        public static final int umeng_share_btn = 2130968580;
        public static final int umeng_socialize_follow = 2130968581;
        public static final int umeng_socialize_follow_check = 2130968582;
        public static final int umeng_socialize_titlebar = 2130968583;
        public static final int umeng_title = 2130968584;
        public static final int webView = 2130968585;
    }

    public static final class drawable {
        public static final int bg_splash = 2130903040;
        public static final int umeng_socialize_back_icon = 2130903041;
        public static final int umeng_socialize_btn_bg = 2130903042;
        public static final int umeng_socialize_copy = 2130903043;
        public static final int umeng_socialize_copyurl = 2130903044;
        public static final int umeng_socialize_delete = 2130903045;
        public static final int umeng_socialize_edit_bg = 2130903046;
        public static final int umeng_socialize_fav = 2130903047;
        public static final int umeng_socialize_menu_default = 2130903048;
        public static final int umeng_socialize_more = 2130903049;
        public static final int umeng_socialize_share_music = 2130903050;
        public static final int umeng_socialize_share_video = 2130903051;
        public static final int umeng_socialize_share_web = 2130903052;
        public static final int umeng_socialize_wechat = 2130903053;
        public static final int umeng_socialize_wxcircle = 2130903054;
    }

    public static final class dimen {
        public static final int alphabet_size = 2130837504;
        public static final int umeng_socialize_pad_window_height = 2130837505;
        public static final int umeng_socialize_pad_window_width = 2130837506;
    }

    public static final class color {
        public static final int umeng_socialize_color_group = 2130771968;
        public static final int umeng_socialize_comments_bg = 2130771969;
        public static final int umeng_socialize_divider = 2130771970;
        public static final int umeng_socialize_edit_bg = 2130771971;
        public static final int umeng_socialize_grid_divider_line = 2130771972;
        public static final int umeng_socialize_list_item_bgcolor = 2130771973;
        public static final int umeng_socialize_list_item_textcolor = 2130771974;
        public static final int umeng_socialize_shareactivity = 2130771975;
        public static final int umeng_socialize_shareactivitydefault = 2130771976;
        public static final int umeng_socialize_text_friends_list = 2130771977;
        public static final int umeng_socialize_text_share_content = 2130771978;
        public static final int umeng_socialize_text_time = 2130771979;
        public static final int umeng_socialize_text_title = 2130771980;
        public static final int umeng_socialize_text_ucenter = 2130771981;
        public static final int umeng_socialize_ucenter_bg = 2130771982;
        public static final int umeng_socialize_web_bg = 2130771983;
    }
}
