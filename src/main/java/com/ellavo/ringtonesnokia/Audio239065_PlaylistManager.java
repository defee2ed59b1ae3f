/*
 * A background service that handles LOAD, EXPAND, SAVE and CANCEL intents and reports each outcome
 * with a broadcast. LOAD reads a playlist file through PlaylistStorage, rejects it if it is too
 * old, and publishes it in the static currentPlaylist. EXPAND takes that playlist, adds tracks
 * listed in string-array resources through PlaylistBuilder, replaces currentPlaylist with the
 * result and can then save it. SAVE writes currentPlaylist to a named file. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, where the static getters read it so
 * other components can poll progress. EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist
 * call, and CANCEL acts in onStartCommand by setting a flag and cancelling the active storage or
 * builder task.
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
public class Audio239065_PlaylistManager extends IntentService {
    /**
     * Request actions compared against getAction() in onHandleIntent; an intent with any other
     * action falls through every branch and is ignored.
     */
    public    static final String ACTION_LOAD       = "com.ellavo.ringtonesnokia.Audio239065.PlaylistManager.action.LOAD";
    public    static final String ACTION_EXPAND     = "com.ellavo.ringtonesnokia.Audio239065.PlaylistManager.action.EXPAND";
    public    static final String ACTION_SAVE       = "com.ellavo.ringtonesnokia.Audio239065.PlaylistManager.action.SAVE";
    public    static final String ACTION_CANCEL     = "com.ellavo.ringtonesnokia.Audio239065.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts, each sent with CATEGORY_DEFAULT; NOT_LOADED and ERROR carry EXTRA_STATUS,
     * the name of the status at the moment of sending.
     */
    public static final String BROADCAST_LOADED     = "com.ellavo.ringtonesnokia.Audio239065.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = "com.ellavo.ringtonesnokia.Audio239065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED   = "com.ellavo.ringtonesnokia.Audio239065.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED      = "com.ellavo.ringtonesnokia.Audio239065.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR      = "com.ellavo.ringtonesnokia.Audio239065.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used in both directions: EXTRA_FILENAME, for example, names the file in LOAD and
     * SAVE requests and is echoed back in LOADED, NOT_LOADED, SAVED and, when non-null, ERROR
     * broadcasts.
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
     * SharedPreferences file and key under which setStatus stores the status name and
     * getStoredStatus reads it back.
     */
    public static final String STATUS_SHARED_PREFS_NAME       = "com.ellavo.ringtonesnokia.Audio239065.PlaylistManager";
    public static final String STATUS_SHARED_PREFS_KEY        = "STATUS";

    /**
     * Age limit in milliseconds that LOAD applies when the intent has no EXTRA_MAX_AGE; a request
     * can pass 0 or a negative value to turn the age check off.
     */
    public static final long   DEFAULT_MAX_AGE                = 86400000;


    /**
     * Latest status of this instance, read by broadcastError, the NOT_LOADED broadcast and
     * onDestroy; volatile because the worker thread writes it while onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand on a CANCEL intent and never cleared, so any LOAD or EXPAND
     * handled later by the same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance; LOAD and EXPAND replace it on
     * success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * The storage task most recently created by loadPlaylist or savePlaylist, kept in a field so
     * onStartCommand and onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistStorage playlistStore;
    /**
     * The builder created by the latest EXPAND, kept so a cancel request can reach it while it
     * works.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;



    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio239065_PlaylistManager() {
        super("Audio239065_PlaylistManager");
    }









    /**
     * Returns the playlist only if the store was neither cancelled nor failed and the age check
     * passes; otherwise null, with status STALE, NOT_FOUND or ERROR_LOADING, or left at the
     * caller's LOADING when the store reports cancellation or failure.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        long now;
        Playlist pl = null;

        playlistStore = new Playlist.PlaylistStorage();
        if (playlistStore != null) {
            try {
                // The time is taken before load, so the time spent reading does not count toward
                // the playlist's age.
                now = System.currentTimeMillis();
                playlistStore.load(this, fileName);

                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Reject playlists older than the given maximum age
                    long playlistAgeMS = now - playlistStore.lastModified;
                    // A limit of 0 or less disables the check. Example: now 10,000 and
                    // lastModified 3,000 give an age of 7,000; with a limit of 5,000 the result is
                    // STALE and null. A negative age, from a modification time in the future, is
                    // also rejected.
                    if (maxAgeMilliSecs > 0 && (playlistAgeMS < 0 || playlistAgeMS > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }

                return pl;
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }














    /**
     * Sets the field and persists the name with commit, which writes synchronously, so
     * getStoredStatus called right after sees the new value; the lint suppression covers commit
     * over apply. Callers that broadcast the status must call this first.
     */
    @SuppressLint("ApplySharedPref")
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences playlistManagerPreferences = getSharedPreferences(STATUS_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistManagerPreferences != null) {
            SharedPreferences.Editor editor = playlistManagerPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_SHARED_PREFS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }



    /**
     * Sends BROADCAST_ERROR with the current status name and attaches only the identifiers that
     * are non-null, so a receiver may get neither a file name nor a playlist ID.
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








    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The storage task is marked cancelled only while pending or running and only when status
        // is not SAVING, so a save in progress is not flagged at shutdown.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            // Cancel any pending file store operation
            playlistStore.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }



    // ---------------------------------------------------------------------------------------------
    // <editor-fold desc="Status Getters">
    // ---------------------------------------------------------------------------------------------

    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when the key was never written; a stored string that is not a
        // PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPreferences = contextWrapper.getSharedPreferences(STATUS_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistManagerPreferences != null && playlistManagerPreferences.contains(STATUS_SHARED_PREFS_KEY)) {
            storedStatus = PlaylistStatus.valueOf(playlistManagerPreferences.getString(STATUS_SHARED_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }

    /**
     * These helpers read the persisted status rather than the field, so any component with a
     * ContextWrapper can call them without a service instance.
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller seed the playlist that EXPAND and SAVE work on without sending LOAD.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }


    // </editor-fold>
    // ---------------------------------------------------------------------------------------------



    // ---------------------------------------------------------------------------------------------
    // <editor-fold desc="Intent Handler">
    // ---------------------------------------------------------------------------------------------


    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE sent in
        // that order run in that order and EXPAND sees what LOAD stored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted before validation, so LOADING stays the reported status when
                // loadPlaylist returns null without setting another.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

                if (fileName != null && !"".equals(fileName)) {
                    Playlist p = loadPlaylist(fileName, maxAge);

                    // Don't send broadcast if the service has been cancelled
                    if (!cancelled && !(playlistStore != null && playlistStore.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled())) {
                        if (p != null) {
                            if (p != null) {
                                Intent pIntent = new Intent();
                                pIntent.setAction(BROADCAST_LOADED);
                                pIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before sending, so a receiver calling
                                // getCurrentPlaylist finds the new playlist.
                                currentPlaylist = p;
                                pIntent.putExtra(EXTRA_FILENAME, fileName);
                                sendBroadcast(pIntent);
                            }
                        } else {
                            // Playlist could not be loaded - send broadcast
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
                    // No filename supplied - send error broadcast
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null name is left out of the error broadcast, while an empty one is
                    // attached as is, since broadcastError skips only null.
                    broadcastError(fileName, null);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // With no playlist from an earlier LOAD, EXPAND or setCurrentPlaylist, the request
                // ends with ERROR_EXPANDING and an error broadcast carrying no identifiers.
                Playlist p = currentPlaylist;
                if (p != null) {
                    final String basePlaylistId = p.id;

                    // The four IDs name string-array resources passed together to addTracks; a
                    // missing extra yields 0, which getStringArray rejects with
                    // Resources.NotFoundException, so all four must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off; a null one keeps the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(fileName)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist.PlaylistBuilder pb = null;

                    // The early return skips every later broadcast, so this error is the only
                    // reply.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        p = null;
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before tracks are added, so a CANCEL arriving on
                            // the main thread during addTracks or build can reach it.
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
                                // The copied metadata and the constructor arguments give the
                                // builder the current playlist's id, title, description, author,
                                // category and version before the new tracks are added.
                                pb = playlistExpander.addTracks(newFileNames, newTitles, newDescriptions, newTrackTypes);

                                p = pb.build();
                            } else
                                p = null;
                        } else
                            p = null;
                    }

                    // Cancellation is checked first, so a cancelled builder reports
                    // CANCELLED_EXPANDING even when build returned a playlist; basePlaylistId is
                    // used because p may have been reassigned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Send intent
                        if (p != null) {
                            Intent pIntent = new Intent();
                            pIntent.setAction(BROADCAST_EXPANDED);
                            pIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers see the expanded
                            // playlist; the EXPANDED broadcast carries only its ID.
                            currentPlaylist = p;
                            pIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            sendBroadcast(pIntent);
                        }

                        // Saving runs on this worker thread after the EXPANDED broadcast, so
                        // receivers get EXPANDED first and then SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(p, fileName);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    // No playlist to expand - send error broadcast
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid; with no current
                // playlist or no file name it goes straight to ERROR_SAVING.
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


    // </editor-fold>
    // ---------------------------------------------------------------------------------------------




    // ---------------------------------------------------------------------------------------------
    // <editor-fold desc="Implement Saving">
    // ---------------------------------------------------------------------------------------------


    private void savePlaylist(Playlist playlist, String fileName) {
        // Writes the playlist and reports SAVED with the file name; a null playlist, a null or
        // empty name, or an IOException leads to ERROR_SAVING and an error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistStore means a CANCEL during the save marks this task cancelled,
            // though onDestroy leaves it alone while status is SAVING.
            playlistStore = new Playlist.PlaylistStorage(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                // Send broadcast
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

        // Reached from both the invalid-input check and the caught IOException, because the
        // success path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL acts while another intent
     * is still being handled instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel intent
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag, the storage state and the builder's cancel are the three signals
            // onHandleIntent checks after loading or expanding.
            cancelled = true;

            // Cancel any file store operation
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Asks the system to stop the service, which leads to onDestroy cancelling any task
            // still pending or running.
            stopSelf();
        }
        // The CANCEL intent is still handed to IntentService, which queues it; its branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    // </editor-fold>
    // ---------------------------------------------------------------------------------------------
}
