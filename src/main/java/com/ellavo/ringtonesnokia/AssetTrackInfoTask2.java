/*
 * Reads an asset's artist, album and year off the UI thread through AssetTrackInfoTask.read, then
 * hands the result to the callback on the main thread; the result is null when the tags can't be
 * read.
 */
package com.ellavo.ringtonesnokia;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.IOException;

/** Reads the tags of an app asset; closes its descriptor. */
public class AssetTrackInfoTask2 extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoLoader {
	private final TrackInfoCallback callback;

	public AssetTrackInfoTask2(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		// The finally closes the descriptor even when reading fails, so the task takes ownership
		// of it once it runs.
		try {
			return AssetTrackInfoTask.read(params[0], null);
		} finally {
			try {
				params[0].close();
			} catch (IOException e) {
				// nothing more to release
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
