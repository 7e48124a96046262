package io.norvinia.wechatkf;

public final class R {
	private R() {
	}
}
