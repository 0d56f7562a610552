package com.evmevel.app;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int white = 0x7f0502f1;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f0700a0;
        public static int ic_launcher_background = 0x7f0700a1;
        public static int ic_launcher_foreground = 0x7f0700a2;
        public static int ic_launcher_round = 0x7f0700a3;
        public static int ic_evmevel_brand_icon = 0x7f0700ac;
        public static int evmevel_logo = 0x7f0700f8;

        private drawable() {}
    }

    public static final class id {
        public static int footer_text = 0x7f0800c5;
        public static int logo = 0x7f0800f4;
        public static int main = 0x7f0800f6;
        public static int version_text = 0x7f0801e4;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_splash = 0x7f0b001d;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int gcm_defaultSenderId = 0x7f100040;
        public static int google_api_key = 0x7f100041;
        public static int google_app_id = 0x7f100042;
        public static int google_crash_reporting_api_key = 0x7f100043;
        public static int google_storage_bucket = 0x7f100044;
        public static int logo_desc = 0x7f100048;
        public static int project_id = 0x7f1000b2;
        public static int version_label = 0x7f1000ba;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f11000b;
        public static int Base_Theme_Evmevel = 0x7f110079;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;

        private xml() {}
    }
}
