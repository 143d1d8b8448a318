package com.pellerel.android;

public final class R {
    public static final class color {
        public static int n9_notification_green = 0x7f02000b;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_n9_tile = 0x7f040015;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0000;
        public static int connect = 0x7f0a0013;
        public static int device_limit_reached = 0x7f0a0014;
        public static int disconnect = 0x7f0a0015;
        public static int gcm_defaultSenderId = 0x7f0a0017;
        public static int google_api_key = 0x7f0a0018;
        public static int google_app_id = 0x7f0a0019;
        public static int google_crash_reporting_api_key = 0x7f0a001a;
        public static int google_storage_bucket = 0x7f0a001b;
        public static int profile_ready = 0x7f0a001c;
        public static int project_id = 0x7f0a001d;
        public static int secret_hint = 0x7f0a001e;
        public static int server_hint = 0x7f0a001f;
        public static int vpn_notification_connected = 0x7f0a0021;
        public static int vpn_notification_connecting = 0x7f0a0022;
        public static int vpn_notification_reconnecting = 0x7f0a0023;
        public static int vpn_notification_stopped = 0x7f0a0024;
        public static int vpn_notification_title = 0x7f0a0025;

        private string() {
        }
    }

    public static final class style {
        public static int N9Theme = 0x7f0b0000;

        private style() {
        }
    }

    private R() {
    }
}
