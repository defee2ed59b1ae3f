/*
 * Runs playlist jobs (load from a file, expand with tracks from string-array resources, save to a
 * file) one intent at a time on the IntentService worker thread, and reports each result as a
 * broadcast. The LOAD, EXPAND and SAVE handlers share the static currentPlaylist: LOAD and EXPAND
 * replace it on success, while EXPAND and SAVE read it, so a LOAD or setCurrentPlaylist must come
 * before them. Every step records a PlaylistStatus through setStatus, which mirrors it into shared
 * preferences so the static readStatus helpers can query progress from any Context. A CANCEL
 * intent is acted on in onStartCommand, outside the queue, by flagging the running loader and
 * expander.
 */
package com.ellavo.ringtonesnokia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ellavo.ringtonesnokia.Playlist.PlaylistBuilder;
import com.ellavo.ringtonesnokia.Playlist.PlaylistStorage;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>IntentService to load, expand and save playlists.</p>
 */
public class Audio239059_PlaylistManager extends IntentService {

    /**
     * Updated only through setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
     * its name, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the storage task of the latest load or save; each call replaces it, and onStartCommand
     * and onDestroy mark it cancelled from another thread.
     */
    private volatile PlaylistStorage loader;
    /**
     * Builder of the latest EXPAND; it stays set afterwards, so later LOAD cancellation checks
     * still see its state.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and never cleared in this instance, so every job this instance
     * handles later also reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return Audio239059_PlaylistManager.currentPlaylist;
    }

    /**
     * <p>Load a playlist from a file.</p>
     *
     * @param filename the filename of the playlist
     * @param ttl max age (ttl) of the playlist file in millisecs
     * @return the loaded playlist, or null if it couldn't be loaded or is too old
     */
	private Playlist loadPlaylist(String filename, long ttl) {
		Playlist playlist = null;

		try {
            loader = new PlaylistStorage();
            if (loader == null) {
                return playlist;
            }

            // Taken before the load so the age is measured against the moment loading started.
            long nowTime = System.currentTimeMillis();
			loader.load(Audio239059_PlaylistManager.this, filename);

            if (!loader.isCancelled() && !loader.hasFailed()) { //only read if opening was neither cancelled nor failed

                // Example: a file modified 90000000 ms ago with the default ttl of 86400000 gives
                // age > ttl, so the status is STALE and null is returned; a timestamp in the
                // future gives a negative age and is also treated as stale.
                long age = nowTime - loader.lastModified;
                if (ttl > 0 && (age < 0 || age > ttl)) { //a non-positive ttl disables the age check

                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only reached for a fresh file; a cancelled or failed load skips both
                    // branches and leaves the status at whatever the caller set, LOADING in
                    // onHandleIntent.
                    playlist = loader.toPlaylist(Audio239059_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
		} catch (FileNotFoundException e) {
			// FileNotFoundException extends IOException, so it has to be caught first to report
			// NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
    
    /**
     * Reads the persisted status rather than the field, so it works from any Context without a
     * running service; it returns UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefsRead = ctx.getSharedPreferences("com.ellavo.ringtonesnokia.Audio239059.PlaylistManager", ctx.MODE_PRIVATE);
        if (prefsRead != null && prefsRead.contains("STATUS")) {
            s = PlaylistStatus.valueOf(prefsRead.getString("STATUS", s.name()));
        }
        return s;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio239059_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * <p>Save a playlist to a file.</p>
     *
     * @param playlist the playlist to save
     * @param filename the filename of the playlist
     */
	private void savePlaylist(Playlist playlist, String filename) {

        // Starts true so that a null playlist or a null or empty filename falls through to the
        // error broadcast below.
        boolean error = true;
        if (playlist !=null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistStorage(playlist);
            if (loader == null) {
                return;
            }
            // Cleared only once the input is valid; the catch block sets it again if the write
            // throws.
            error = false;

            try {

                loader.save(Audio239059_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction("com.ellavo.ringtonesnokia.Audio239059.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", filename);
                // Sent only after SAVED is stored, so a receiver that calls readStatus sees the
                // final state.
                sendBroadcast(i);

            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        // The error broadcast carries the filename when it is non-null, so an EXPAND that asks to
        // save without a filename ends here with ERROR_SAVING.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}

    /**
     * commit writes synchronously, so the new status is in preferences before the next step runs
     * or broadcasts.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        SharedPreferences prefsRW = getSharedPreferences("com.ellavo.ringtonesnokia.Audio239059.PlaylistManager", Context.MODE_PRIVATE);
        if (prefsRW != null) {
            SharedPreferences.Editor settingsEditor = prefsRW.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("STATUS", status.name());
                settingsEditor.commit();
            }
        }
    }

	/**
	 * The STATUS extra comes from the current field, so callers set the error status first; null
	 * filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {

        Intent i = new Intent();
        i.setAction("com.ellavo.ringtonesnokia.Audio239059.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }

    /**
     * These helpers and isLoadingOrExpanding and isSavingOrExpanding all go through readStatus, so
     * they reflect the last committed status.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.LOADING ||
                s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.SAVING ||
                s == PlaylistStatus.EXPANDING;
    }

    public Audio239059_PlaylistManager() {
        super("Audio239059_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; only a load or the builder is flagged cancelled when
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = PlaylistStorage.TaskState.CANCELLED; //flag the running file operation as cancelled
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intentHandle) {

        if (intentHandle == null) {
            return;
        }
        String action = intentHandle.getAction();

        if ("com.ellavo.ringtonesnokia.Audio239059.PlaylistManager.action.LOAD".equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            String filename = intentHandle.getStringExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME");
            // The default max age is 86400000 ms, which is 24 hours; pass 0 or less to skip the
            // age check.
            long ttl = intentHandle.getLongExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // The status is set to LOADING first, then immediately replaced by ERROR_LOADING so
            // the error broadcast reports it.
            if (filename == null || "".equals(filename)) {

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, ttl);

            // Checked after loading, so a CANCEL that arrives mid-load is reported even if a
            // playlist was read; a cancelled builder left from an earlier EXPAND also counts.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                             (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

            } else {

                if (playlist != null) {

                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.ellavo.ringtonesnokia.Audio239059.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending so receivers of PLAYLIST_LOADED can fetch it with
                        // getCurrentPlaylist.
                        Audio239059_PlaylistManager.currentPlaylist = playlist;
                        i.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }

                } else {
                    Intent i = new Intent();
                    i.setAction("com.ellavo.ringtonesnokia.Audio239059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason from loadPlaylist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING when the loader failed without an exception.
                    i.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(i);
                }
            }

        } else if ("com.ellavo.ringtonesnokia.Audio239059.PlaylistManager.action.EXPAND".equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on whatever playlist the last LOAD or setCurrentPlaylist left; with
            // none, it goes straight to the ERROR_EXPANDING branch at the end.
            Playlist sourcePlaylist = currentPlaylist;
            String sourcePlaylistId = null;

            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            String saveAsFilename = null;
            boolean saveExpandedPlaylist = false;
            Playlist expandedPlaylist = null;

            if (sourcePlaylist != null) {

                sourcePlaylistId = sourcePlaylist.id;
                // Each resource id defaults to 0 when the extra is absent.
                filesResId = intentHandle.getIntExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intentHandle.getIntExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intentHandle.getIntExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intentHandle.getIntExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                saveAsFilename = intentHandle.getStringExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME");
                // Saving needs both the flag extra and a filename that is not empty; a missing
                // filename still passes this test and fails later in savePlaylist.
                saveExpandedPlaylist = !"".equals(saveAsFilename) && intentHandle.getBooleanExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Checked before the build, so an earlier CANCEL stops expansion without touching
                // resources.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;

                } else if (sourcePlaylist != null) {

                    Resources res = getResources();
                    if (res != null) {

                        // The new playlist keeps the source id and title, and the lines below copy
                        // the remaining metadata so only the tracks differ.
                        expander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {

                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = sourcePlaylist.description;
                            expander.author = sourcePlaylist.author;
                            expander.category = sourcePlaylist.category;
                            expander.version = sourcePlaylist.version;

                            // addTracks returns the builder itself, so build runs on the same
                            // instance that a CANCEL may flag meanwhile.
                            expandedPlaylist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A CANCEL during the build is reported even if build returned a playlist, and the
                // expanded result is then dropped.
                if (expander != null && expander.isCancelled()) { //expanding playlist cancelled

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);

                } else {

                    if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {

                            Intent i = new Intent();
                            i.setAction("com.ellavo.ringtonesnokia.Audio239059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before broadcasting, so a later SAVE
                            // intent writes the expanded version.
                            Audio239059_PlaylistManager.currentPlaylist = expandedPlaylist;
                            i.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(i);
                        }

                        // Runs after the EXPANDED broadcast, so receivers first see EXPANDED and
                        // then SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, saveAsFilename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }

            } else {

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if ("com.ellavo.ringtonesnokia.Audio239059.PlaylistManager.action.SAVE".equals(action)) {

            // Set before savePlaylist so onDestroy already sees SAVING and does not cancel this
            // save; invalid input then turns it into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intentHandle.getStringExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME"));

        } else if ("com.ellavo.ringtonesnokia.Audio239059.PlaylistManager.action.CANCEL".equals(action)) {
            //cancelling is handled in onStartCommand
        }
    }

	@Override
	public int onStartCommand(Intent intentHandle, int flags, int startId) {
        if (intentHandle != null) {

            String action = intentHandle.getAction();

            if ("com.ellavo.ringtonesnokia.Audio239059.PlaylistManager.action.CANCEL".equals(action)) {

                // onStartCommand runs on the main thread while the worker may be busy, which is
                // why cancelling is done here; the job in progress sees these flags through its
                // checks.
                cancelled = true;

                if (loader != null) {
                    loader.state = PlaylistStorage.TaskState.CANCELLED; //flag the running file operation as cancelled
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service; its onDestroy then also cancels a builder that is still
                // pending or running.
                stopSelf();
            }
        }
        // The super call still queues the intent, including CANCEL, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intentHandle, flags, startId);
	}

}
