package com.ellavo.ringtonesnokia;

/** Gets a sound's tags on the UI thread, or null when they can't be read. */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
