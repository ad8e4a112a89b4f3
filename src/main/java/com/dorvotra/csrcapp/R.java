package com.dorvotra.csrcapp;

public final class R {
    public static final class anim {
        public static final int fade = 0x7f040000;
        public static final int frame = 0x7f040001;
        public static final int hold = 0x7f040002;
        public static final int in_left = 0x7f040003;
        public static final int in_right = 0x7f040004;
        public static final int in_top = 0x7f040005;
        public static final int out_bottom = 0x7f040006;
        public static final int out_left = 0x7f040007;
        public static final int out_right = 0x7f040008;
        public static final int pull_arrow_down = 0x7f040009;
        public static final int pull_arrow_up = 0x7f04000a;
        public static final int update_loading_progressbar_anim = 0x7f04000b;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int result_view = 0x7f070000;
        public static final int viewfinder_mask = 0x7f070001;
        public static final int possible_result_points = 0x7f070002;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f080000;
        public static final int activity_vertical_margin = 0x7f080001;
        public static final int pciture_view_pager_margin = 0x7f080002;
        public static final int picture_action_bar_button_margin = 0x7f080003;
        public static final int picture_action_bar_height = 0x7f080004;
        public static final int picture_reload_text_size = 0x7f080005;
        public static final int picture_album_title_text_size = 0x7f080006;
        public static final int picture_count_text_size = 0x7f080007;
        public static final int picture_album_view_margin = 0x7f080008;
        public static final int picture_album_view_margin_bottom = 0x7f080009;
        public static final int picture_album_text_margin = 0x7f08000a;
        public static final int picture_album_column_margin = 0x7f08000b;
        public static final int picture_album_top_margin = 0x7f08000c;
        public static final int picture_album_item_title_height = 0x7f08000d;
        public static final int picture_action_bar_page_index_text_size = 0x7f08000e;
        public static final int picture_user_guide_margin = 0x7f08000f;
        public static final int picture_loading_text_top_margin = 0x7f080010;
        public static final int picture_pull_to_refresh_loading_text_size = 0x7f080011;
        public static final int picture_pull_to_refresh_last_update_time_text_size = 0x7f080012;
        public static final int picture_pull_to_refresh_last_update_time_top_margin = 0x7f080013;
        public static final int picture_pull_to_refresh_footer_height = 0x7f080014;
    }
    public static final class drawable {
        public static final int cancel = 0x7f020008;
        public static final int change = 0x7f020009;
        public static final int changecam = 0x7f02000a;
        public static final int close = 0x7f02000b;
        public static final int default_ptr_rotate = 0x7f02000c;
        public static final int img_return = 0x7f020010;
        public static final int manmask = 0x7f020011;
        public static final int mm_title_back_btn = 0x7f020012;
        public static final int mm_title_back_focused = 0x7f020013;
        public static final int mm_title_back_normal = 0x7f020014;
        public static final int mm_title_back_pressed = 0x7f020015;
        public static final int mmtitle_bg_alpha = 0x7f020016;
        public static final int ok = 0x7f020017;
        public static final int photoback = 0x7f020018;
        public static final int radio_border = 0x7f020019;
        public static final int record = 0x7f02001a;
        public static final int richpush_btn_selector = 0x7f02001b;
        public static final int stop = 0x7f02001d;
        public static final int takephoto = 0x7f02001e;
        public static final int xsearch_loading = 0x7f02001f;
        public static final int xsearch_msg_pull_arrow_down = 0x7f020020;
        public static final int a1 = 0x7f020000;
        public static final int a2 = 0x7f020001;
        public static final int a3 = 0x7f020002;
        public static final int a4 = 0x7f020003;
        public static final int a5 = 0x7f020004;
        public static final int a6 = 0x7f020005;
        public static final int a7 = 0x7f020006;
        public static final int a8 = 0x7f020007;
        public static final int ic_launcher = 0x7f02000d;
        public static final int ic_richpush_actionbar_back = 0x7f02000e;
        public static final int ic_richpush_actionbar_divider = 0x7f02000f;
        public static final int splash = 0x7f02001c;
    }
    public static final class id {
        public static final int auto_focus = 0x7f090000;
        public static final int decode = 0x7f090001;
        public static final int decode_failed = 0x7f090002;
        public static final int decode_succeeded = 0x7f090003;
        public static final int encode_failed = 0x7f090004;
        public static final int encode_succeeded = 0x7f090005;
        public static final int launch_product_query = 0x7f090006;
        public static final int quit = 0x7f090007;
        public static final int restart_preview = 0x7f090008;
        public static final int return_scan_result = 0x7f090009;
        public static final int search_book_contents_failed = 0x7f09000a;
        public static final int search_book_contents_succeeded = 0x7f09000b;
        public static final int gridview = 0x7f09000c;
        public static final int webview = 0x7f09000d;
        public static final int about_version_code = 0x7f09000e;
        public static final int split = 0x7f09000f;
        public static final int preview_view = 0x7f090010;
        public static final int viewfinder_view = 0x7f090011;
        public static final int include1 = 0x7f090012;
        public static final int button_back = 0x7f090013;
        public static final int textview_title = 0x7f090014;
        public static final int surfaceview = 0x7f090015;
        public static final int changeCamera = 0x7f090016;
        public static final int textView1 = 0x7f090017;
        public static final int ImageButton01 = 0x7f090018;
        public static final int maskview = 0x7f090019;
        public static final int showPhoto = 0x7f09001a;
        public static final int start = 0x7f09001b;
        public static final int usePhoto = 0x7f09001c;
        public static final int reTry = 0x7f09001d;
        public static final int tipText = 0x7f09001e;
        public static final int actionbarLayoutId = 0x7f09001f;
        public static final int imgRichpushBtnBack = 0x7f090020;
        public static final int tvRichpushTitle = 0x7f090022;
        public static final int imgView = 0x7f090021;
        public static final int imageView1 = 0x7f090023;
        public static final int textViewInfo = 0x7f090024;
        public static final int textViewTitle = 0x7f090025;
        public static final int backMask = 0x7f090026;
        public static final int loadingIv = 0x7f090027;
        public static final int loadingTv = 0x7f090028;
        public static final int pull_to_load_footer_content = 0x7f090029;
        public static final int pull_to_load_footer_progressbar = 0x7f09002a;
        public static final int pull_to_load_footer_hint_textview = 0x7f09002b;
        public static final int pull_to_refresh_header_content = 0x7f09002c;
        public static final int pull_to_refresh_header_text = 0x7f09002d;
        public static final int pull_to_refresh_header_hint_textview = 0x7f09002e;
        public static final int pull_to_refresh_header_arrow = 0x7f09002f;
        public static final int pull_to_refresh_header_progressbar = 0x7f090030;
        public static final int pull_to_refresh_last_update_time_text = 0x7f090031;
        public static final int pull_to_refresh_header_time = 0x7f090032;
        public static final int stop = 0x7f090033;
        public static final int recOk = 0x7f090034;
        public static final int recCancel = 0x7f090035;
        public static final int imageButton1 = 0x7f090036;
        public static final int imageButton2 = 0x7f090037;
        public static final int txt_reload = 0x7f090038;
    }
    public static final class layout {
        public static final int activity_capture = 0x7f030000;
        public static final int activity_title = 0x7f030001;
        public static final int iden_photo = 0x7f030002;
        public static final int jpush_richpush_actionbar_layout = 0x7f030003;
        public static final int powerapp_notifybar = 0x7f030004;
        public static final int progress_dialog = 0x7f030005;
        public static final int pull_to_load_footer = 0x7f030006;
        public static final int pull_to_refresh_header = 0x7f030007;
        public static final int pull_to_refresh_header2 = 0x7f030008;
        public static final int record_video = 0x7f030009;
    }
    public static final class raw {
        public static final int beep = 0x7f060000;
    }
    public static final class string {
        public static final int app_name = 0x7f0a0016;
        public static final int action_settings = 0x7f0a0017;
        public static final int app_code = 0x7f0a001b;
        public static final int default_sleep = 0x7f0a001c;
        public static final int index = 0x7f0a001d;
        public static final int idphotoTitle = 0x7f0a001e;
        public static final int buglyid = 0x7f0a001f;
        public static final int hardwaregui = 0x7f0a0020;
        public static final int softinput_resize = 0x7f0a0021;
        public static final int longclick = 0x7f0a0022;
        public static final int errpage = 0x7f0a0023;
        public static final int pushmsg_center_no_more_msg = 0x7f0a0000;
        public static final int pushmsg_center_pull_up_text = 0x7f0a0001;
        public static final int pushmsg_center_pull_down_text = 0x7f0a0002;
        public static final int pushmsg_center_pull_release_text = 0x7f0a0003;
        public static final int pushmsg_center_pull_down_update_time = 0x7f0a0004;
        public static final int pushmsg_center_load_more_ongoing_text = 0x7f0a0005;
        public static final int xsearch_loading = 0x7f0a0006;
        public static final int picture_load_image_failed = 0x7f0a0007;
        public static final int picture_image_loading = 0x7f0a0008;
        public static final int pull_to_refresh_header_hint_normal = 0x7f0a0009;
        public static final int pull_to_refresh_header_hint_normal2 = 0x7f0a000a;
        public static final int pull_to_refresh_header_hint_ready = 0x7f0a000b;
        public static final int pull_to_refresh_header_hint_loading = 0x7f0a000c;
        public static final int pull_to_refresh_header_last_time = 0x7f0a000d;
        public static final int pull_to_refresh_footer_hint_ready = 0x7f0a000e;
        public static final int pull_to_refresh_refreshing_label = 0x7f0a000f;
        public static final int pull_to_refresh_no_more_data = 0x7f0a0010;
        public static final int pull_to_refresh_network_error = 0x7f0a0011;
        public static final int picture_save_succeed = 0x7f0a0012;
        public static final int picture_save_fail = 0x7f0a0013;
        public static final int picture_next_album = 0x7f0a0014;
        public static final int picture_previous_album = 0x7f0a0015;
        public static final int push_url = 0x7f0a0018;
        public static final int push_ip = 0x7f0a0019;
        public static final int push_port = 0x7f0a001a;
        public static final int titleBackColor = 0x7f0a0024;
    }
    public static final class style {
        public static final int activityTheme = 0x7f0b0000;
    }
    public static final class xml {
        public static final int service = 0x7f050000;
    }
}
