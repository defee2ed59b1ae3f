package com.ellavo.ringtonesnokia;

/** The GPU texture limits, recorded by MaxTextureSizeLinearLayout on its first hardware draw. */
public final class TextureLimits {
	public static int maxWidth = 2048;
	public static int maxHeight = 2048;

	private TextureLimits() {
	}
}
