package com.brinoto.csp.ymxq;

public final class R {
    private R() {}

    public static final class anim {
        public static int push_bottom_in = 2130772058;
        public static int push_bottom_out = 2130772059;

        private anim() {}
    }

    public static final class color {
        public static int black = 2131034153;
        public static int colorAccent = 2131034167;
        public static int colorPrimary = 2131034168;
        public static int colorPrimaryDark = 2131034169;
        public static int white = 2131034887;

        private color() {}
    }

    public static final class drawable {
        public static int bg_dialog_download = 2131165274;
        public static int bg_splash = 2131165275;
        public static int ic_launcher_background = 2131165474;
        public static int ic_launcher_foreground = 2131165475;
        public static int icon_back = 2131165486;
        public static int look = 2131165488;
        public static int pg_download = 2131165537;
        public static int progress_bg = 2131165538;
        public static int ps_ic_placeholder = 2131165573;
        public static int shape_policy_prompt_bg = 2131165603;
        public static int shape_progress = 2131165604;

        private drawable() {}
    }

    public static final class id {
        public static int iv = 2131231095;
        public static int iv_back = 2131231116;
        public static int progressBar = 2131231287;
        public static int splash_container = 2131231392;
        public static int superWebLayout = 2131231416;
        public static int superweb_load_img = 2131231417;
        public static int superweb_progress = 2131231418;
        public static int superweb_webview = 2131231419;
        public static int svga_img = 2131231423;
        public static int tv_cancel = 2131231549;
        public static int tv_content = 2131231552;
        public static int tv_photo = 2131231568;
        public static int tv_progress = 2131231569;
        public static int tv_result = 2131231570;
        public static int tv_retry = 2131231571;
        public static int tv_sure = 2131231573;
        public static int tv_take = 2131231574;
        public static int tv_title = 2131231575;
        public static int vp_image = 2131231638;
        public static int webView = 2131231640;
        public static int webview = 2131231642;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427357;
        public static int activity_splash = 2131427358;
        public static int activity_web = 2131427359;
        public static int activity_webview = 2131427360;
        public static int activity_x5_webview = 2131427361;
        public static int dialog_browse_images = 2131427379;
        public static int dialog_download = 2131427380;
        public static int dialog_download_result = 2131427381;
        public static int dialog_policy_prompt = 2131427382;
        public static int dialog_prompt = 2131427383;
        public static int dialog_select = 2131427384;
        public static int item_grallery_image = 2131427443;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        public static int icon_logo = 2131492866;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689503;
        public static int confirm = 2131689532;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_WebTest = 2131755125;
        public static int BottomDialog = 2131755285;
        public static int BottomDialogAnimation = 2131755286;
        public static int LauncherTheme = 2131755338;
        public static int NormalCloseDialog = 2131755358;
        public static int NormalDialog = 2131755359;
        public static int PromptDialog = 2131755383;
        public static int Theme_WebTest = 2131755655;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int bd_file_paths = 2131886081;
        public static int data_extraction_rules = 2131886082;
        public static int file_paths = 2131886083;
        public static int gdt_file_path = 2131886086;
        public static int mb_provider_paths = 2131886087;
        public static int pangle_file_paths = 2131886088;
        public static int sigmob_provider_paths = 2131886090;

        private xml() {}
    }
}
