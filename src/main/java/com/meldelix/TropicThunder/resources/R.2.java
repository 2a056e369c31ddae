package com.meldelix.TropicThunder.resources;

public final class R {
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f050005;
        private bool() {}
    }
    public static final class drawable {
        public static final int app_icon=0x7f080062;
        public static final int notification_icon=0x7f080224;
        private drawable() {}
    }
    public static final class id {
        public static final int dialog_no=0x7f0a00e0;
        public static final int dialog_remember_preference=0x7f0a00e1;
        public static final int dialog_text=0x7f0a00e2;
        public static final int dialog_yes=0x7f0a00e3;
        public static final int notification_expanded_image_only=0x7f0a02cd;
        public static final int notification_expanded_image_only_image=0x7f0a02ce;
        public static final int notification_expanded_image_with_text=0x7f0a02cf;
        public static final int notification_expanded_image_with_text_image=0x7f0a02d0;
        public static final int notification_expanded_image_with_text_text=0x7f0a02d1;
        public static final int notification_image_only=0x7f0a02d2;
        public static final int notification_image_only_image=0x7f0a02d3;
        public static final int notification_image_with_text=0x7f0a02d4;
        public static final int notification_image_with_text_image=0x7f0a02d5;
        public static final int notification_image_with_text_text=0x7f0a02d6;
        public static final int notification_text_only=0x7f0a02d9;
        public static final int notification_text_only_content_text=0x7f0a02da;
        public static final int notification_text_only_title_text=0x7f0a02db;
        private id() {}
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f0b000b;
        private integer() {}
    }
    public static final class layout {
        public static final int notification_expanded_image_only=0x7f0d00cf;
        public static final int notification_expanded_image_with_text=0x7f0d00d0;
        public static final int notification_image_only=0x7f0d00d1;
        public static final int notification_image_with_text=0x7f0d00d2;
        public static final int notification_text_only=0x7f0d00e0;
        public static final int reporter_dialog=0x7f0d00e4;
        private layout() {}
    }
    public static final class string {
        public static final int client_id=0x7f12003a;
        public static final int facebook_app_id=0x7f1200b0;
        public static final int facebook_client_token=0x7f1200b1;
        public static final int ga_trackingId=0x7f1200b7;
        public static final int txt_confirmation_message=0x7f120162;
        public static final int txt_dialog_no=0x7f120163;
        public static final int txt_dialog_remember=0x7f120164;
        public static final int txt_dialog_title=0x7f120165;
        public static final int txt_dialog_yes=0x7f120166;
        public static final int version=0x7f120167;
        private string() {}
    }
    public static final class style {
        public static final int NotificationContent=0x7f13014f;
        public static final int NotificationTitle=0x7f130150;
        private style() {}
    }
    private R() {}
}
