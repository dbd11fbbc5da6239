package com.dorrono.seesay;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}

        public static int show_more_checkin = 2131034129;
        public static int show_more_settings = 2131034130;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2131230935;
        public static int ic_stat_notify = 2131230963;
        public static int jump_badge = 2131230975;
        public static int jump_bg = 2131230976;
    }

    public static final class id {
        private id() {}

        public static int ic_org_select_chevron = 2131296584;
        public static int jump_app_name_tv = 2131296609;
        public static int jump_background_iv = 2131296610;
        public static int jump_badge_iv = 2131296611;
        public static int jump_banner_bg_ll = 2131296612;
        public static int jump_copy_write = 2131296619;
        public static int jump_selected_org_container = 2131296625;
        public static int jump_selected_org_tv = 2131296626;
    }

    public static final class layout {
        private layout() {}

        public static int fragment_ecjump = 2131492946;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
    }

    public static final class string {
        private string() {}

        public static int PRODUCT = 2131886157;
        public static int app_name = 2131886241;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131886294;
        public static int default_web_client_id = 2131886318;
        public static int firebase_database_url = 2131886387;
        public static int gcm_defaultSenderId = 2131886390;
        public static int google_api_key = 2131886391;
        public static int google_app_id = 2131886392;
        public static int google_crash_reporting_api_key = 2131886393;
        public static int google_storage_bucket = 2131886395;
        public static int project_id = 2131886589;
        public static int short_display_name = 2131886638;
        public static int url_scheme = 2131886721;
        public static int url_scheme_secondary = 2131886722;
    }
}
