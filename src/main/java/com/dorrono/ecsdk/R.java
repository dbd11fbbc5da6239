package com.dorrono.ecsdk;

public final class R {

    private R() {
    }

    public static final class bool {
        public static int USE_LARGE_ICON_NOTIFICATION = 2131034115;

        private bool() {
        }
    }

    public static final class drawable {
        public static int NOTIFICATION_ICON = 2131230761;
        public static int LARGE_NOTIFICATION_ICON = 2131230760;

        public static int ic_launcher = 2131230935;
        public static int ic_stat_notify = 2131230963;

        public static int category_placeholder = 2131230877;
        public static int airport = 2131230842;
        public static int business = 2131230858;
        public static int city = 2131230878;
        public static int hospital = 2131230908;
        public static int school = 2131231072;
        public static int transit = 2131231077;

        private drawable() {
        }
    }

    public static final class integer {

        public static int BG_SEND_INTERVAL = 2131361792;

        private integer() {
        }
    }

    public static final class string {
        public static int app_name = 2131886241;
        public static int shared_prefs_prefix = 2131886637;

        public static int com_crashlytics_android_build_id = 2131886293;

        public static int airport = 2131886237;
        public static int business = 2131886254;
        public static int city = 2131886288;
        public static int city_improvement_district = 2131886289;
        public static int other = 2131886552;
        public static int health_care = 2131886397;
        public static int school = 2131886618;
        public static int transit = 2131886702;
        public static int not_available = 2131886548;
        public static int event_author_myself = 2131886370;
        public static int event_author_anonymous = 2131886369;

        public static int SEND_MEDIA_SERVICE = 2131886161;
        public static int SEND_MESSAGE_SERVICE = 2131886162;
        public static int LIST_MESSAGE_SERVICE = 2131886131;

        public static int text_retry = 2131886673;

        public static int nb_message_sending = 2131886536;
        public static int nb_open_to_view = 2131886542;
        public static int nb_message_sent = 2131886538;
        public static int nb_message_unable_send = 2131886539;

        public static int nb_message_call_911 = 2131886533;
        public static int nb_message_list_background = 2131886535;
        public static int nb_new_messages = 2131886541;
        public static int nb_new_escanner_messages = 2131886540;
        public static int nb_message_escanner_title = 2131886534;
        public static int nb_media_sending = 2131886531;
        public static int nb_media_sending_background = 2131886532;
        public static int nb_message_sending_background = 2131886537;

        private string() {
        }
    }

}
