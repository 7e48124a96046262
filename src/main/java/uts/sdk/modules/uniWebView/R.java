package uts.sdk.modules.uniWebView;

public final class R {
	private R() {
	}

	public static final class string {
		private string() {
		}

		public static int uniappx_webview_certificate_continue = 2131755228;
		public static int uniappx_webview_choose_an_action = 2131755229;
		public static int uniappx_webview_no_camera_permission = 2131755230;
		public static int uniappx_webview_no_location_permission = 2131755231;
		public static int uniappx_webview_safety_warning = 2131755232;
	}
}
