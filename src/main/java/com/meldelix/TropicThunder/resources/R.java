package com.meldelix.TropicThunder.resources;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

		public static int ga_trackingId = 2131886270;
		public static int facebook_app_id = 2131886263;
		public static int facebook_client_token = 2131886264;
		public static int version = 2131886446;
		public static int client_id = 2131886145;
		public static int txt_dialog_title = 2131886444;
		public static int txt_confirmation_message = 2131886441;
		public static int txt_dialog_remember = 2131886443;
		public static int txt_dialog_yes = 2131886445;
		public static int txt_dialog_no = 2131886442;
    }

    public static final class integer {
        private integer() {}

		public static int google_play_services_version = 2131427339;
    }
    
    public static final class id {
        private id() {}

		public static int notification_text_only = 2131362523;
		public static int notification_image_only = 2131362516;
		public static int notification_image_with_text = 2131362518;
		public static int notification_expanded_image_only = 2131362511;
		public static int notification_expanded_image_with_text = 2131362513;

		public static int notification_text_only_content_text = 2131362524;
		public static int notification_text_only_title_text = 2131362525;

		public static int notification_image_only_image = 2131362517;

		public static int notification_image_with_text_text = 2131362520;
		public static int notification_image_with_text_image = 2131362519;

		public static int notification_expanded_image_only_image = 2131362512;

		public static int notification_expanded_image_with_text_text = 2131362515;
		public static int notification_expanded_image_with_text_image = 2131362514;

		public static int dialog_text = 2131362018;
		public static int dialog_remember_preference = 2131362017;
		public static int dialog_no = 2131362016;
		public static int dialog_yes = 2131362019;
    }

    public static final class style {
        private style() {}

		public static int NotificationTitle = 2131951953;
		public static int NotificationContent = 2131951952;
    }

    public static final class bool {
        private bool() {}

		public static int ga_autoActivityTracking = 2131034117;
    }

    public static final class layout {
        private layout() {}

		public static int notification_text_only = 2131558627;
		public static int notification_image_only = 2131558612;
		public static int notification_image_with_text = 2131558613;
		public static int notification_expanded_image_only = 2131558610;
		public static int notification_expanded_image_with_text = 2131558611;
		public static int reporter_dialog = 2131558631;
    }

    public static final class drawable {
        private drawable() {}

		public static int app_icon = 2131230818;
		public static int notification_icon = 2131231274;
    }
}
