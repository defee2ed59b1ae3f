package com.ellavo.ringtonesnokia;

/** A running track-info fetch; cancel(true) stops it before it calls back. */
public interface TrackInfoLoader {
	boolean cancel(boolean mayInterruptIfRunning);
}
