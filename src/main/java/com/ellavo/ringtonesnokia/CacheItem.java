package com.ellavo.ringtonesnokia;

/** One entry of the audio cache, keyed by its uri in the map. */
public class CacheItem {
    /** The names are the wire format of the STATUS_CHANGE broadcast and of the saved map. */
    public enum CacheItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** Where to start playing, in ms. */
    public int index;
    public CacheItemState state = CacheItemState.NONE;
    /** The local file. */
    public String path = "";
    /** Set once the file has been downloaded. */
    public boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem copy = new CacheItem();
        copy.index = index;
        copy.state = state;
        copy.path = path;
        copy.downloaded = downloaded;
        return copy;
    }
}
