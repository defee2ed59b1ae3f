package com.ellavo.ringtonesnokia;

import android.content.Context;

/** The player settings of the sound screens. */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
