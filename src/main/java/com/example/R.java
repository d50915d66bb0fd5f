package com.example;

/**
 * Generated resource ID registry.
 */
public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int black      = 0x7f020002;
        public static int purple_200 = 0x7f020007;
        public static int purple_500 = 0x7f020008;
        public static int purple_700 = 0x7f020009;
        public static int teal_200   = 0x7f02000a;
        public static int teal_700   = 0x7f02000b;
        public static int white      = 0x7f02000e;
    }

    public static final class drawable {
        private drawable() {}
        public static int ibla_market_icon_1790929820139 = 0x7f040000;
        public static int ic_launcher_background         = 0x7f040007;
        public static int ic_launcher_foreground         = 0x7f040008;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static int app_name          = 0x7f090001;
        public static int store_url         = 0x7f09005d;
        public static int nav_back          = 0x7f09004c;
        public static int nav_forward       = 0x7f09004d;
        public static int nav_home          = 0x7f09004e;
        public static int nav_refresh       = 0x7f090050;
        public static int nav_share         = 0x7f090051;
        public static int nav_open_browser  = 0x7f09004f;
        public static int retry             = 0x7f090056;
        public static int secure_connection = 0x7f090057;
        public static int connection_error_title = 0x7f09000c;
        public static int connection_error_desc  = 0x7f09000b;
        public static int loading_store     = 0x7f090012;
    }

    public static final class style {
        private style() {}
        public static int Theme_MyApplication = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules            = 0x7f0c0000;
        public static int data_extraction_rules   = 0x7f0c0001;
    }
}
