/*
 * A background service that loads a playlist file, expands the loaded playlist with tracks named
 * in string-array resources, and saves it, answering every request with a broadcast. LOAD fills
 * the static currentPlaylist, EXPAND replaces it with a built copy and can save it, and SAVE
 * writes it to a file, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist. setStatus
 * keeps the current PlaylistStatus in a field and in SharedPreferences, where the static getters
 * let other components poll it. CANCEL is handled in onStartCommand, on the main thread, by
 * setting a flag and cancelling the storage or builder task that onHandleIntent checks after its
 * work.
 */
package com.ellavo.ringtonesnokia;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists.
 *
 */
public class Audio239066_PlaylistManager extends IntentService {
    /**
     * Actions matched in onHandleIntent; any other action is ignored.
     */
    public    static final String ACTION_LOAD       = "com.ellavo.ringtonesnokia.Audio239066.PlaylistManager.action.LOAD";
    public    static final String ACTION_EXPAND     = "com.ellavo.ringtonesnokia.Audio239066.PlaylistManager.action.EXPAND";
    public    static final String ACTION_SAVE       = "com.ellavo.ringtonesnokia.Audio239066.PlaylistManager.action.SAVE";
    public    static final String ACTION_CANCEL     = "com.ellavo.ringtonesnokia.Audio239066.PlaylistManager.action.CANCEL";

    /**
     * Outgoing broadcasts; NOT_LOADED and ERROR add the status name under EXTRA_STATUS.
     */
    public static final String BROADCAST_LOADED     = "com.ellavo.ringtonesnokia.Audio239066.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = "com.ellavo.ringtonesnokia.Audio239066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED   = "com.ellavo.ringtonesnokia.Audio239066.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED      = "com.ellavo.ringtonesnokia.Audio239066.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR      = "com.ellavo.ringtonesnokia.Audio239066.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys read from requests and written into broadcasts; EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID identify which file or playlist a result is about.
     */
    public static final String EXTRA_FILENAME                 = "com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID              = "com.ellavo.ringtonesnokia.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE                  = "com.ellavo.ringtonesnokia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID             = "com.ellavo.ringtonesnokia.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID            = "com.ellavo.ringtonesnokia.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.ellavo.ringtonesnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID       = "com.ellavo.ringtonesnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.ellavo.ringtonesnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS                   = "com.ellavo.ringtonesnokia.PlaylistManager.extra.STATUS";

    /**
     * Where setStatus persists the status name and getStoredStatus reads it.
     */
    public static final String STATUS_SHARED_PREFS_NAME       = "com.ellavo.ringtonesnokia.Audio239066.PlaylistManager";
    public static final String STATUS_SHARED_PREFS_KEY        = "STATUS";

    /**
     * Millisecond age limit used by LOAD when EXTRA_MAX_AGE is absent; 0 or less in the request
     * disables the check.
     */
    public static final long   DEFAULT_MAX_AGE                = 86400000;


    /**
     * Read by broadcastError, the NOT_LOADED broadcast and onDestroy; volatile because the worker
     * thread writes it and the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by onStartCommand, so every later LOAD or EXPAND in this instance is
     * treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it survives the service instance; setCurrentPlaylist lets other code supply it.
     */
    private static Playlist currentPlaylist;
    /**
     * Latest storage task, reachable from onStartCommand and onDestroy so either can mark it
     * cancelled.
     */
    private volatile Playlist.PlaylistStorage playlistStore;
    /**
     * Latest EXPAND builder, reachable from the main thread for cancellation.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;



    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio239066_PlaylistManager() {
        super("Audio239066_PlaylistManager");
    }









    /**
     * Returns a playlist only when loading succeeds and passes the age check, otherwise null; a
     * cancelled or failed store leaves status unchanged, so the caller's LOADING remains.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist pl = null;
        long now = 0;

        playlistStore = new Playlist.PlaylistStorage();


        if (playlistStore != null) {
            try {
                // Time is read before loading so read time does not add to the age.
                now = System.currentTimeMillis();
                playlistStore.load(this, fileName);

                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Reject playlists older than the given maximum age
                    long playlistAgeMS = now - playlistStore.lastModified;

                    // Example: now 8,000, lastModified 2,000 gives an age of 6,000; a limit of
                    // 10,000 accepts it as FRESH, a limit of 4,000 makes it STALE, and a limit of
                    // 0 skips the test.
                    if (maxAgeMilliSecs > 0 && (playlistAgeMS < 0 || playlistAgeMS > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Handled before the general IOException because it is a subclass, giving a
                // missing file its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }



    /**
     * Returns UNKNOWN when nothing was stored; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences playlistManagerPreferences = contextWrapper.getSharedPreferences(
                STATUS_SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (playlistManagerPreferences != null &&
                playlistManagerPreferences.contains(STATUS_SHARED_PREFS_KEY)) {
            storedStatus = PlaylistStatus.valueOf(
                    playlistManagerPreferences.getString(STATUS_SHARED_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Used by SAVE and by EXPAND with saving requested; on success it sends SAVED with the file
     * name, and a null playlist, a null or empty name, or an IOException ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The new task replaces playlistStore, so a CANCEL during the write marks it
            // cancelled, while onDestroy skips it when status is SAVING.
            playlistStore = new Playlist.PlaylistStorage(playlist);

            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);


                Intent pIntent = new Intent();
                pIntent.setAction(BROADCAST_SAVED);
                pIntent.addCategory(Intent.CATEGORY_DEFAULT);
                pIntent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(pIntent);

                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Shared by the invalid-input case and the caught IOException, since success returns
        // early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }















    /**
     * commit writes synchronously, so pollers of getStoredStatus see the new value at once; status
     * must be set before any broadcast that reports it.
     */
    @SuppressLint("ApplySharedPref")
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        SharedPreferences playlistManagerPreferences = getSharedPreferences(
                STATUS_SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (playlistManagerPreferences != null) {
            SharedPreferences.Editor editor = playlistManagerPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_SHARED_PREFS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Only non-null identifiers are attached, so an ERROR broadcast may carry neither a file name
     * nor a playlist ID.
     */
    private void broadcastError(String fileName, String playlistId) {
        // Send error broadcast
        Intent eIntent = new Intent();
        eIntent.setAction(BROADCAST_ERROR);
        eIntent.addCategory(Intent.CATEGORY_DEFAULT);
        eIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            eIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            eIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(eIntent);
    }

    /**
     * Read the persisted status rather than the field, so they work from any ContextWrapper
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
        return (storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
        return (storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING);
    }







    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // No cancellation is applied to the storage task while status is SAVING, so an ongoing
        // save is not flagged at shutdown.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before queuing, letting a CANCEL act while another intent is still
     * in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Leads to onDestroy, which cancels any task still pending or running.
            stopSelf();
        }
        // IntentService still queues the CANCEL intent, and its onHandleIntent branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }



    /**
     * Handles queued intents one at a time on the worker thread, so requests run in the order
     * sent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                        // Stays the reported status when loadPlaylist returns null without setting
                        // another.
                        setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

                if (fileName != null && !"".equals(fileName)) {
                    Playlist p = null;
                    p = loadPlaylist(fileName, maxAge);

                    // A cancelled flag, storage task or leftover builder yields CANCELLED_LOADING
                    // and an error broadcast, discarding any loaded playlist.
                    if (!cancelled && !(playlistStore != null && playlistStore.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled())) {
                if (p != null) {
                    if (p != null) {
                        Intent pIntent = new Intent();
                        pIntent.setAction(BROADCAST_LOADED);
                        pIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so receivers can read it via
                        // getCurrentPlaylist.
                        currentPlaylist = p;
                        pIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(pIntent);
                    }
                } else {
                    Intent pIntent = new Intent();
                    pIntent.setAction(BROADCAST_NOT_LOADED);
                    pIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    pIntent.putExtra(EXTRA_STATUS, status.name());
                    pIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(pIntent);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(fileName, null);
            }
        } else {
                // Reached for a null or empty file name; only a null name is left out of the
                // broadcast.
                setStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(fileName, null);
            }
            }

            else if (ACTION_EXPAND.equals(action)) {
                        setStatus(PlaylistStatus.EXPANDING);

                // Without a current playlist the request fails with ERROR_EXPANDING and an error
                // broadcast with no identifiers.
                Playlist p = currentPlaylist;
                if (p != null) {
                final String basePlaylistId = p.id;
                // All four resource IDs must be present, because the default 0 makes
                // getStringArray throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns saving off; a null name keeps the flag, and savePlaylist
                // then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        ("".equals(fileName)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist.PlaylistBuilder pb = null;

                // Returns early, so this error is the only reply.
                if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, p.id);
                    p = null;
                    return;

                } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before work starts so a CANCEL on the main
                            // thread can reach it.
                            playlistExpander = new Playlist.PlaylistBuilder(p.id, p.title);

                            if (playlistExpander != null) {
                                String[] newFileNames = resources.getStringArray(filesResId);
                                String[] newTitles = resources.getStringArray(titlesResId);
                                String[] newDescriptions = resources.getStringArray(descsResId);
                                String[] newTrackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = p.description;
                                playlistExpander.author = p.author;
                                playlistExpander.category = p.category;
                                playlistExpander.version = p.version;
                                // The builder already holds the current playlist's id, title and
                                // copied metadata before the resource tracks are added.
                                pb = playlistExpander.addTracks(newFileNames, newTitles, newDescriptions, newTrackTypes);
                                p = pb.build();
                            } else {
                                p = null;
                            }
                        }
                        else
                            p = null;
                }

                // Checked before success, so a cancelled builder reports CANCELLED_EXPANDING even
                // if build produced a playlist; basePlaylistId keeps the original ID for the
                // error.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, basePlaylistId);

                } else if (p != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                    if (p != null) {
                        Intent pIntent = new Intent();
                        pIntent.setAction(BROADCAST_EXPANDED);
                        pIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers see the expanded playlist.
                        currentPlaylist = p;
                        pIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

                        sendBroadcast(pIntent);
                    }

                    // Runs after the EXPANDED broadcast, so receivers get EXPANDED first and then
                    // SAVED or ERROR.
                    if (saveAfterExpanding) {
                        savePlaylist(p, fileName);
                    }
                } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, basePlaylistId);
                }
                } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                        // savePlaylist repeats SAVING for valid inputs and reports ERROR_SAVING
                        // otherwise.
                        setStatus(PlaylistStatus.SAVING);

                Playlist p = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, fileName);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
                ;
            }

        }
    }
}
