package ovh.maestro.stagelink;

public final class R {
	private R() {
	}

	public static final class animator {
		public static int splash_icon_scale = 2130771968;

		private animator() {}
	}

	public static final class color {
		public static int stagelink_accent = 2130903046;
		public static int stagelink_accent2 = 2130903047;
		public static int stagelink_accent_text = 2130903048;
		public static int stagelink_background = 2130903049;
		public static int stagelink_danger = 2130903050;
		public static int stagelink_muted = 2130903051;
		public static int stagelink_panel = 2130903052;
		public static int stagelink_panel2 = 2130903053;
		public static int stagelink_text = 2130903054;

		private color() {}
	}

	public static final class drawable {
		public static int avd_splash_icon = 2131034112;
		public static int ic_launcher_background = 2131034121;
		public static int ic_launcher_foreground = 2131034122;
		public static int splash_icon_shape = 2131034137;

		private drawable() {}
	}

	public static final class mipmap {
		public static int ic_launcher = 2131296256;

		private mipmap() {}
	}

	public static final class string {
		public static int app_name = 2131361795;
		public static int btn_audio_muted = 2131361796;
		public static int btn_audio_on = 2131361797;
		public static int btn_connect = 2131361798;
		public static int btn_disconnect = 2131361799;
		public static int btn_discover = 2131361800;
		public static int btn_discovering = 2131361801;
		public static int btn_keyboard = 2131361802;
		public static int btn_send_file = 2131361803;
		public static int btn_send_folder = 2131361804;
		public static int clipboard_received = 2131361812;
		public static int clipboard_sent = 2131361813;
		public static int dialog_btn_cancel = 2131361818;
		public static int dialog_btn_validate = 2131361819;
		public static int dialog_pairing_message = 2131361820;
		public static int dialog_pairing_title = 2131361821;
		public static int discovered_server_row = 2131361822;
		public static int discovery_none_found = 2131361823;
		public static int error_invalid_port = 2131361825;
		public static int file_cannot_open = 2131361826;
		public static int file_cannot_read = 2131361827;
		public static int file_not_paired = 2131361828;
		public static int file_receive_failed = 2131361829;
		public static int file_received = 2131361830;
		public static int file_rejected = 2131361831;
		public static int file_send_failed = 2131361832;
		public static int file_send_progress = 2131361833;
		public static int file_sending = 2131361834;
		public static int file_sent = 2131361835;
		public static int folder_empty = 2131361836;
		public static int folder_sent = 2131361837;
		public static int ip_label = 2131361840;
		public static int pairing_approved = 2131361909;
		public static int pairing_denied = 2131361910;
		public static int pairing_in_progress = 2131361911;
		public static int pairing_initial = 2131361912;
		public static int pairing_invalid_code = 2131361913;
		public static int pairing_needs_code = 2131361914;
		public static int pairing_retry_prompt = 2131361915;
		public static int port_label = 2131361916;
		public static int status_closed_by_server = 2131361925;
		public static int status_connected = 2131361926;
		public static int status_connecting = 2131361927;
		public static int status_connection_lost = 2131361928;
		public static int status_disconnected = 2131361929;

		private string() {}
	}

	public static final class style {
		public static int Theme_App_Starting = 2131427344;
		public static int Theme_StageLink = 2131427348;

		private style() {}
	}
}
