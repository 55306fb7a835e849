package com.draviren.camchecker;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_app = 0x7f0800bd;
        public static int ic_close = 0x7f0800c4;
        public static int ic_fullscreen = 0x7f0800c5;
        public static int ic_notification = 0x7f0800c6;
        public static int ic_play = 0x7f0800c7;
        public static int ic_record = 0x7f0800c8;
        public static int ic_record_pause = 0x7f0800c9;
        public static int ic_record_stop = 0x7f0800ca;
        public static int ic_refresh = 0x7f0800cb;
        public static int ic_site_link = 0x7f0800cc;
        public static int site_bongacams = 0x7f0800da;
        public static int site_cam4 = 0x7f0800db;
        public static int site_camsoda = 0x7f0800dc;
        public static int site_chaturbate = 0x7f0800dd;
        public static int site_flirt4free = 0x7f0800de;
        public static int site_livejasmin = 0x7f0800df;
        public static int site_myfreecams = 0x7f0800e0;
        public static int site_streamate = 0x7f0800e1;
        public static int site_stripchat = 0x7f0800e2;

        private drawable() {}
    }

    public static final class id {
        public static int refresh_icon_animator = 0x7f0a00b7;

        private id() {}
    }

    public static final class layout {
        public static int video_player = 0x7f0d0033;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int gcm_defaultSenderId = 0x7f10006b;
        public static int google_api_key = 0x7f10006c;
        public static int google_app_id = 0x7f10006d;
        public static int google_crash_reporting_api_key = 0x7f10006e;
        public static int google_storage_bucket = 0x7f10006f;
        public static int project_id = 0x7f100070;

        private string() {}
    }

    public static final class style {
        public static int Theme_CamChecker = 0x7f11012a;
        public static int Theme_CamChecker_Base = 0x7f11012b;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f130000;
        public static int network_security_config = 0x7f130001;

        private xml() {}
    }
}
