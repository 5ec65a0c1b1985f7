package com.renrenex.preferhythm;

public final class R {
	private R() {
	}
}
