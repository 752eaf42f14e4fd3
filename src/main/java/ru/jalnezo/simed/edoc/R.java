package ru.jalnezo.simed.edoc;

public final class R {

    public static final class color {
        public static int background = 2131034141;
        public static int black = 2131034146;
        public static int disabled = 2131034161;
        public static int error = 2131034162;
        public static int ic_launcher_background = 2131034169;
        public static int on_disabled = 2131034184;
        public static int on_error = 2131034185;
        public static int on_primary = 2131034186;
        public static int on_tertiary = 2131034187;
        public static int primary = 2131034188;
        public static int purple_200 = 2131034197;
        public static int purple_500 = 2131034198;
        public static int purple_700 = 2131034199;
        public static int secondary = 2131034202;
        public static int success = 2131034207;
        public static int surface = 2131034208;
        public static int teal_200 = 2131034215;
        public static int teal_700 = 2131034216;
        public static int tertiary = 2131034217;
        public static int text = 2131034218;
        public static int white = 2131034223;

        private color() {
        }
    }

    public static final class dimen {
        public static int button_corner_radius = 2131099729;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int app_bar_logo = 2131165263;
        public static int ic_check = 2131165284;
        public static int ic_cross = 2131165285;
        public static int ic_edit = 2131165286;
        public static int ic_file = 2131165287;
        public static int ic_refresh = 2131165288;
        public static int launcher_icon = 2131165290;
        public static int logo = 2131165291;

        private drawable() {
        }
    }

    public static final class integer {
        public static int ads_scroll_interval_secs = 2131296258;
        public static int poll_interval_secs = 2131296263;
        public static int sign_cancel_poll_interval_secs = 2131296264;
        public static int sign_cancelled_dialog_timeout_secs = 2131296265;
        public static int sign_success_dialog_timeout_secs = 2131296266;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int simplex48ruchain = 2131558400;

        private raw() {
        }
    }

    public static final class string {
        public static int access_token = 2131623963;
        public static int app_bar_name = 2131623965;
        public static int app_name = 2131623966;
        public static int server_url = 2131624045;
        public static int settings_default_password = 2131624046;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SiMedEdoc = 2131689750;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int network_security_config = 2131820546;

        private xml() {
        }
    }

    private R() {
    }
}
