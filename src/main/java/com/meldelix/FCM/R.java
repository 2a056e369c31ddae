package com.meldelix.FCM;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131886114;
        public static int default_web_client_id = 2131886188;
        public static int firebase_database_url = 2131886269;
        public static int gcm_defaultSenderId = 2131886272;
        public static int google_api_key = 2131886273;
        public static int google_app_id = 2131886274;
        public static int google_crash_reporting_api_key = 2131886275;
        public static int google_storage_bucket = 2131886276;
        public static int project_id = 2131886431;
    }
}
