package uts.sdk.modules.xpdAndroidCompat;

public final class R {
	private R() {
	}
}
