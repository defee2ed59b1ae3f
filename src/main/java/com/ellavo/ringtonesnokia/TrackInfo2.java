package com.ellavo.ringtonesnokia;

/** A stream server's stats: its status line "current,status,peak,max,unique,bitrate,song title". */
public class TrackInfo2 {
	private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Not 0 while the stream is up. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	public TrackInfo2(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** The one instance that stands for "no stats"; compared by identity. */
	public static TrackInfo2 empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
