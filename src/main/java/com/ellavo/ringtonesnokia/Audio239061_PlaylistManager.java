/*
 * Loads playlists from files, expands them with tracks taken from string-array resources, and
 * saves them, handling one intent at a time on the IntentService worker thread and announcing
 * every outcome by broadcast. LOAD and EXPAND put their result into the static currentPlaylist,
 * which EXPAND and SAVE then read, so they depend on an earlier LOAD or setCurrentPlaylist. Each
 * step goes through setStatus, which keeps the status in a field and commits it to shared
 * preferences; the static readStatus helpers read it back from any Context. CANCEL is handled in
 * onStartCommand, which flags the active loader and expander without waiting for the queue.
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
public class Audio239061_PlaylistManager extends IntentService {

    /**
     * Changed only by setStatus; the ERROR and PLAYLIST_NOT_LOADED broadcasts read its name, so it
     * has to be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Storage task of the most recent load or save, replaced by each one; onStartCommand and
     * onDestroy can flag it cancelled from the main thread.
     */
    private volatile PlaylistStorage loader;
    /**
     * Builder created by the last EXPAND; it is kept afterwards, so the LOAD cancellation test
     * also looks at its state.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Set by CANCEL and never reset, so every job this instance handles afterwards also ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist survives service instances and is shared through getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return Audio239061_PlaylistManager.currentPlaylist;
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

            // Captured before loading so the file age is relative to the start of the load.
            long nowTime = System.currentTimeMillis();
			loader.load(Audio239061_PlaylistManager.this, filename);

            if (!loader.isCancelled() && !loader.hasFailed()) { //only read if opening was neither cancelled nor failed

                // Example: with ttl 86400000 and a file last modified 100000000 ms ago, age
                // exceeds ttl and the result is STALE with null; a future timestamp makes age
                // negative and is also stale.
                long age = nowTime - loader.lastModified;
                if (ttl > 0 && (age < 0 || age > ttl)) { //a non-positive ttl disables the age check

                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Reached only for a file within its age limit; if the loader was cancelled or
                    // failed, neither branch runs and the status set by the caller remains.
                    playlist = loader.toPlaylist(Audio239061_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
		} catch (FileNotFoundException e) {
			// Caught before IOException because FileNotFoundException is its subclass; otherwise a
			// missing file would report ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
    
    /**
     * Uses the persisted value, not the field, so any component can query it without a service
     * instance; UNKNOWN is returned until a status has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefsRead = ctx.getSharedPreferences("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager", ctx.MODE_PRIVATE);
        if (prefsRead != null && prefsRead.contains("STATUS")) {
            s = PlaylistStatus.valueOf(prefsRead.getString("STATUS", s.name()));
        }
        return s;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio239061_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * <p>Save a playlist to a file.</p>
     *
     * @param playlist the playlist to save
     * @param filename the filename of the playlist
     */
	private void savePlaylist(Playlist playlist, String filename) {

        // Begins true so that a null playlist or a null or empty filename goes to the error
        // broadcast at the end.
        boolean error = true;
        if (playlist !=null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistStorage(playlist);
            if (loader == null) {
                return;
            }
            // Reset only after validation; an IOException during the write sets it back to true.
            error = false;

            try {

                loader.save(Audio239061_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", filename);
                // Sent after SAVED has been committed, so readStatus agrees with the broadcast.
                sendBroadcast(i);

            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        // Includes the filename when one is present; an EXPAND that asks to save with no filename
        // arrives here and reports ERROR_SAVING.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}

    /**
     * commit is synchronous, so the status is stored before the next step or broadcast happens.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        SharedPreferences prefsRW = getSharedPreferences("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager", Context.MODE_PRIVATE);
        if (prefsRW != null) {
            SharedPreferences.Editor settingsEditor = prefsRW.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("STATUS", status.name());
                settingsEditor.commit();
            }
        }
    }

	/**
	 * STATUS is read from the field, so the error status must be set before calling; null filename
	 * or playlist id extras are omitted.
	 */
	private void broadcastError(String filename, String playlistId) {

        Intent i = new Intent();
        i.setAction("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager.broadcast.ERROR");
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
     * This and the other two status helpers rely on readStatus and so report the last committed
     * status.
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

    public Audio239061_PlaylistManager() {
        super("Audio239061_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish; only a load and the builder are flagged
        // cancelled on destroy.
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

        if ("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager.action.LOAD".equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            String filename = intentHandle.getStringExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME");
            // Defaults to 86400000 ms, that is 24 hours; a value of 0 or less turns the age check
            // off.
            long ttl = intentHandle.getLongExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // LOADING was just stored, and it is replaced with ERROR_LOADING before the error
            // broadcast reads it.
            if (filename == null || "".equals(filename)) {

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, ttl);

            // Tested after the load, so a CANCEL arriving during loading wins even if a playlist
            // was read; a cancelled builder from an earlier EXPAND also triggers it.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                             (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

            } else {

                if (playlist != null) {

                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so PLAYLIST_LOADED receivers can read it
                        // through getCurrentPlaylist.
                        Audio239061_PlaylistManager.currentPlaylist = playlist;
                        i.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }

                } else {
                    Intent i = new Intent();
                    i.setAction("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Gives the reason from loadPlaylist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING if the loader failed without throwing.
                    i.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(i);
                }
            }

        } else if ("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager.action.EXPAND".equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Expands the playlist left by the last LOAD or setCurrentPlaylist; if there is none,
            // the final else reports ERROR_EXPANDING without ids.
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
                // Every resource id is 0 when its extra is missing.
                filesResId = intentHandle.getIntExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intentHandle.getIntExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intentHandle.getIntExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intentHandle.getIntExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                saveAsFilename = intentHandle.getStringExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME");
                // Saving requires the flag extra and a filename that is not empty; a null filename
                // passes this test and is rejected inside savePlaylist.
                saveExpandedPlaylist = !"".equals(saveAsFilename) && intentHandle.getBooleanExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Checked before building, so a prior CANCEL ends the job before any resources are
                // read.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;

                } else if (sourcePlaylist != null) {

                    Resources res = getResources();
                    if (res != null) {

                        // Keeps the source id and title; the following lines copy description,
                        // author, category and version, so only the tracks change.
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

                            // addTracks returns the same builder, so build runs on the instance a
                            // CANCEL can flag meanwhile.
                            expandedPlaylist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Cancellation during the build takes priority over a returned playlist, which is
                // then discarded.
                if (expander != null && expander.isCancelled()) { //expanding playlist cancelled

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);

                } else {

                    if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {

                            Intent i = new Intent();
                            i.setAction("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before the broadcast, so a later SAVE
                            // writes the expanded one.
                            Audio239061_PlaylistManager.currentPlaylist = expandedPlaylist;
                            i.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(i);
                        }

                        // Runs after the EXPANDED broadcast, so receivers see EXPANDED first and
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

        } else if ("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager.action.SAVE".equals(action)) {

            // Stored before savePlaylist so onDestroy treats the job as a save and leaves it
            // running; bad input turns it into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intentHandle.getStringExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME"));

        } else if ("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager.action.CANCEL".equals(action)) {
            //cancelling is handled in onStartCommand
        }
    }

	@Override
	public int onStartCommand(Intent intentHandle, int flags, int startId) {
        if (intentHandle != null) {

            String action = intentHandle.getAction();

            if ("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager.action.CANCEL".equals(action)) {

                // onStartCommand runs on the main thread even while the worker is busy, so the
                // current job can observe these flags at its next check.
                cancelled = true;

                if (loader != null) {
                    loader.state = PlaylistStorage.TaskState.CANCELLED; //flag the running file operation as cancelled
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which also cancels a builder still
                // pending or running.
                stopSelf();
            }
        }
        // The parent still queues every intent, CANCEL included, and onHandleIntent ignores
        // CANCEL.
        return super.onStartCommand(intentHandle, flags, startId);
	}

}
