package com.welbenor.app;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int flavor_is_chat = 2130837504;

        private bool() {
        }
    }

    public static final class color {
        public static int brand = 2130903042;
        public static int page = 2130903056;
        public static int splash_bottom = 2130903057;
        public static int splash_top = 2130903058;

        private color() {
        }
    }

    public static final class drawable {
        public static int easygo_splash_icon = 2131034131;
        public static int ic_ed_call = 2131034134;
        public static int ic_ed_call_end = 2131034135;
        public static int mp_capsule_bg = 2131034136;
        public static int splash_portrait = 2131034149;
        public static int splash_window = 2131034150;

        private drawable() {
        }
    }

    public static final class id {
        public static int mpBack = 2131099703;
        public static int mpCapsule = 2131099704;
        public static int mpClose = 2131099705;
        public static int mpMore = 2131099706;
        public static int mpNav = 2131099707;
        public static int mpProgress = 2131099708;
        public static int mpTitle = 2131099709;
        public static int mpWeb = 2131099710;
        public static int progress = 2131099716;
        public static int splash = 2131099719;
        public static int web = 2131099739;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_inapp_browser = 2131230720;
        public static int activity_main = 2131230721;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_background = 2131296257;
        public static int ic_launcher_foreground = 2131296258;
        public static int ic_launcher_round = 2131296259;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int isrg_root_x1 = 2131361793;
        public static int isrg_root_x2 = 2131361794;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131427328;
        public static int asset_statements = 2131427329;
        public static int flavor_apk_url_1 = 2131427358;
        public static int flavor_apk_url_2 = 2131427359;
        public static int flavor_name_en = 2131427360;
        public static int flavor_name_zh = 2131427361;
        public static int flavor_ua_prefix = 2131427362;
        public static int flavor_ver_url_1 = 2131427363;
        public static int flavor_ver_url_2 = 2131427364;
        public static int flavor_ver_url_3 = 2131427365;
        public static int flavor_web_ua_tag = 2131427366;
        public static int gcm_defaultSenderId = 2131427367;
        public static int google_api_key = 2131427368;
        public static int google_app_id = 2131427369;
        public static int google_crash_reporting_api_key = 2131427370;
        public static int google_storage_bucket = 2131427371;
        public static int home_url = 2131427372;
        public static int project_id = 2131427373;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_WelbeNor = 2131492869;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131623936;

        private xml() {
        }
    }
}
