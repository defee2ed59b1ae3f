/*
 * Holds a screen's sounds in a fixed, read-only list, with a current index that previous and next
 * move according to the repeat mode. PlaylistBuilder turns a screen's parallel resource arrays
 * into a Playlist and can be cancelled from another thread. PlaylistStorage writes a Playlist to a
 * JSON file in private storage and reads it back, with load called before toPlaylist. Both helpers
 * record their progress in a volatile TaskState.
 */
package com.ellavo.ringtonesnokia;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of sounds and its current index. The items are fixed when it is built; the
 * index and the modes may change on any thread.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** MANUAL: a user's prev/next. AUTOMATIC: the player moves on when a track ends. */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	public enum PlaylistSource { MANUAL }

	public String id;
	public String title;
	public String description;
	public String category;
	public String version;
	public String author;
	public PlaylistSource source;
	public String className;
	/** Asset sub-folder of the items, or null: an asset's path is folder + "/" + uri. */
	public String folder;
	public volatile RepeatMode repeatMode = RepeatMode.OFF;
	public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public volatile int playbackPosition;

	private final List<AudioItem> items;
	/**
	 * -1 means no track is selected; otherwise the value is always a valid index into items, since
	 * every setter checks it.
	 */
	private volatile int currentIndex = -1;

	private Playlist(List<AudioItem> items) {
		this.items = Collections.unmodifiableList(items);
	}

	/**
	 * A list is expandable when some entry is served over the network: the playlist manager then
	 * builds it in the background, saves it, and the user may refresh it. A list of app assets is
	 * built at once.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < files.length; i++) {
			// Missing type entries count as null, so the types array may be shorter than files.
			// One non-asset entry is enough to return true.
			if (AudioItem.TrackType.parse(i < types.length ? types[i] : null, files[i]) != AudioItem.TrackType.ASSET) {
				return true;
			}
		}
		return false;
	}

	/** Called before the screens compare their list with the service's; nothing to prepare. */
	public static void prepare() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Accepts -1 (none) or a valid index; anything else is ignored. */
	public void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		// A negative index never matches, so -1 is never reported as the current track.
		return index >= 0 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Matches by AudioItem.isSameAs rather than equals and returns the first match.
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Steps forward; past the last item it wraps only under ALL_TRACKS. Returns whether it moved. */
	public boolean next(AdvanceReason reason) {
		int index = currentIndex;
		// With three items, from -1, 0 or 1 it moves one step. From 2 it goes to 0 under
		// ALL_TRACKS and otherwise stays, returning false. An empty list never moves.
		if (index + 1 < items.size()) {
			currentIndex = index + 1;
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = 0;
		}
		return currentIndex != index;
	}

	/** Steps back; before the first item it wraps only under ALL_TRACKS. Returns whether it moved. */
	public boolean previous() {
		int index = currentIndex;
		// From -1 (nothing selected) it goes to the first item under any repeat mode. From 0 it
		// wraps to the last item only under ALL_TRACKS.
		if (index > 0) {
			currentIndex = index - 1;
		} else if (index == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
		} else if (index == -1 && !items.isEmpty()) {
			currentIndex = 0;
		}
		return currentIndex != index;
	}

	public boolean isSamePlaylist(Playlist other) {
		// Two lists without an id are never the same, even when both ids are null.
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isEqualTo(Object other) {
		// Identity only: two playlists with equal fields are still different.
		return this == other;
	}

	/** Builds a playlist from the four parallel arrays of a screen. */
	public static class PlaylistBuilder {
		public String id;
		public String title;
		public String description;
		public String category;
		public String version;
		public String author;
		public String className;
		public PlaylistSource source = PlaylistSource.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Shared with cancel(), which may be called from another thread while build runs.
		 */
		private volatile PlaylistStorage.TaskState state = PlaylistStorage.TaskState.PENDING;

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The files array sets the item count. Shorter titles, descriptions or types arrays
			// leave the missing fields null, and a null type is resolved by TrackType.parse
			// together with the file.
			for (int i = 0; i < files.length; i++) {
				AudioItem item = new AudioItem();
				item.uri = files[i];
				item.title = i < titles.length ? titles[i] : null;
				item.description = i < descriptions.length ? descriptions[i] : null;
				item.type = AudioItem.TrackType.parse(i < types.length ? types[i] : null, files[i]);
				items.add(item);
			}
			return this;
		}

		/** The playlist, or null when the builder was cancelled first. */
		public Playlist build() {
			if (state == PlaylistStorage.TaskState.CANCELLED) {
				return null;
			}
			state = PlaylistStorage.TaskState.RUNNING;
			// The items are copied, so tracks added to the builder later do not change a playlist
			// already built.
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.category = category;
			playlist.version = version;
			playlist.author = author;
			playlist.source = source;
			playlist.className = className;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// Checked a second time so that a cancel arriving while the fields are copied still
			// yields null.
			if (state == PlaylistStorage.TaskState.CANCELLED) {
				return null;
			}
			state = PlaylistStorage.TaskState.DONE;
			return playlist;
		}

		public void cancel() {
			state = PlaylistStorage.TaskState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistStorage.TaskState.CANCELLED;
		}

		public boolean isRunning() {
			return state == PlaylistStorage.TaskState.RUNNING;
		}

		public boolean isPending() {
			return state == PlaylistStorage.TaskState.PENDING;
		}
	}

	/** Saves a playlist to, and loads it from, a JSON file in the app's private storage. */
	public static class PlaylistStorage {
		public enum TaskState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so that a cancel set from another thread is seen. finish never replaces
		 * CANCELLED.
		 */
		public volatile TaskState state = TaskState.PENDING;
		/** When the file was saved, in ms since the epoch. */
		public long lastModified;
		private Playlist playlist;
		/**
		 * The parsed file kept by load for toPlaylist, which therefore needs a successful load
		 * first.
		 */
		private JSONObject loaded;

		public PlaylistStorage() {
		}

		public PlaylistStorage(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; FileNotFoundException when it doesn't exist, IOException when it can't be read. */
		public void load(Context context, String filename) throws IOException {
			state = TaskState.RUNNING;
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
				loaded = new JSONObject(bytes.toString("UTF-8"));
				// A file without lastModified fails as unreadable, like any other JSON error.
				lastModified = loaded.getLong("lastModified");
			} catch (JSONException e) {
				finish(TaskState.FAILED);
				throw new IOException("Unreadable playlist " + filename, e);
			} catch (IOException e) {
				finish(TaskState.FAILED);
				throw e;
			} finally {
				in.close();
			}
			finish(TaskState.DONE);
		}

		/** The playlist read by load. */
		public Playlist toPlaylist(Context context) throws IOException {
			try {
				JSONArray array = loaded.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					AudioItem item = new AudioItem();
					item.uri = json.getString("uri");
					// An unknown type, repeat or shuffle name makes valueOf throw
					// IllegalArgumentException, which is reported below as an unreadable playlist.
					item.type = AudioItem.TrackType.valueOf(json.getString("type"));
					item.title = text(json, "title");
					item.description = text(json, "description");
					item.artist = text(json, "artist");
					item.album = text(json, "album");
					item.year = text(json, "year");
					items.add(item);
				}
				Playlist result = new Playlist(items);
				result.id = text(loaded, "id");
				result.title = text(loaded, "title");
				result.description = text(loaded, "description");
				result.category = text(loaded, "category");
				result.version = text(loaded, "version");
				result.author = text(loaded, "author");
				String source = text(loaded, "source");
				result.source = source == null ? null : PlaylistSource.valueOf(source);
				result.className = text(loaded, "className");
				result.folder = text(loaded, "folder");
				result.repeatMode = RepeatMode.valueOf(loaded.getString("repeatMode"));
				result.shuffleMode = ShuffleMode.valueOf(loaded.getString("shuffleMode"));
				// A saved index outside the item list is ignored, leaving the playlist with no
				// current track.
				result.setCurrentIndex(loaded.getInt("currentIndex"));
				return result;
			} catch (JSONException e) {
				throw new IOException("Unreadable playlist", e);
			} catch (IllegalArgumentException e) {
				throw new IOException("Unreadable playlist", e);
			}
		}

		/** Writes the playlist through a temporary file, stamped with the current time. */
		public void save(Context context, String filename) throws IOException {
			state = TaskState.RUNNING;
			try {
				JSONObject json = new JSONObject();
				// Kept both in this object and in the file; load reads it back into the same
				// field.
				lastModified = System.currentTimeMillis();
				json.put("lastModified", lastModified);
				// org.json drops a key whose value is put as null, so unset fields are absent from
				// the file and come back as null through text().
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("category", playlist.category);
				json.put("version", playlist.version);
				json.put("author", playlist.author);
				json.put("source", playlist.source == null ? null : playlist.source.name());
				json.put("className", playlist.className);
				json.put("folder", playlist.folder);
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("currentIndex", playlist.getCurrentIndex());
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("uri", item.uri).put("type", item.type.name())
							.put("title", item.title).put("description", item.description)
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				json.put("items", array);
				File target = context.getFileStreamPath(filename);
				// The JSON is written to a ".tmp" sibling and renamed over the target, so a failed
				// write or rename leaves the previous file in place.
				File temporary = new File(target.getPath() + ".tmp");
				FileOutputStream out = new FileOutputStream(temporary);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				if (!temporary.renameTo(target)) {
					throw new IOException("Unable to write " + target);
				}
			} catch (JSONException e) {
				finish(TaskState.FAILED);
				throw new IOException("Unable to write the playlist", e);
			} catch (IOException e) {
				finish(TaskState.FAILED);
				throw e;
			}
			finish(TaskState.DONE);
		}

		private void finish(TaskState result) {
			// A cancel made while the work runs is kept, so callers still see CANCELLED after the
			// load or save ends.
			if (state != TaskState.CANCELLED) {
				state = result;
			}
		}

		private static String text(JSONObject json, String key) {
			// isNull is true both for a missing key and for a JSON null, so either gives null. Any
			// other value comes back as a string.
			return json.isNull(key) ? null : json.optString(key);
		}

		public boolean isPending() {
			return state == TaskState.PENDING;
		}

		public boolean isRunning() {
			return state == TaskState.RUNNING;
		}

		public boolean isCancelled() {
			return state == TaskState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == TaskState.FAILED;
		}
	}
}
