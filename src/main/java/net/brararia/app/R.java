package net.brararia.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 0x7f050019;
        public static int brand = 0x7f050022;
    }

    public static final class drawable {
        private drawable() {}
        public static int dp_notification_logo = 0x7f07006a;
        public static int ic_notification = 0x7f070073;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_maskable = 0x7f0c0001;
    }

    public static final class raw {
        private raw() {}
        public static int dp_notification = 0x7f0d0000;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f110000;
        public static int shortcuts = 0x7f110002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
        public static int asset_statements = 0x7f0e001d;
        public static int connect_notifications = 0x7f0e0037;
        public static int connected = 0x7f0e0038;
        public static int connecting = 0x7f0e0039;
        public static int connection_failed = 0x7f0e003a;
        public static int device_connected = 0x7f0e003c;
        public static int device_not_connected = 0x7f0e003d;
        public static int disconnect_app = 0x7f0e003e;
        public static int disconnect_failed = 0x7f0e003f;
        public static int disconnected = 0x7f0e0040;
        public static int disconnecting = 0x7f0e0041;
        public static int gcm_defaultSenderId = 0x7f0e0046;
        public static int google_api_key = 0x7f0e0047;
        public static int google_app_id = 0x7f0e0048;
        public static int google_crash_reporting_api_key = 0x7f0e0049;
        public static int google_storage_bucket = 0x7f0e004a;
        public static int notification_setup = 0x7f0e004e;
        public static int open_portal = 0x7f0e004f;
        public static int permission_denied = 0x7f0e0050;
        public static int project_id = 0x7f0e0051;
        public static int registration_failed = 0x7f0e0052;
        public static int setup_title = 0x7f0e0054;
        public static int system_notification_settings = 0x7f0e0056;
    }
}
