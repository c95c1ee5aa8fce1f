package com.nortafen.api;

public final class R {

	private R() {
	}
}
