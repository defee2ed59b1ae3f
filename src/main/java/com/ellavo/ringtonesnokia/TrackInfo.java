package com.ellavo.ringtonesnokia;

/** The tags of a sound; each may be null or empty. */
public class TrackInfo {
	public final String artist;
	public final String album;
	public final String year;

	public TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
