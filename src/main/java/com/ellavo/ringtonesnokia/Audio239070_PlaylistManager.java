/*
 * Handles LOAD, EXPAND, SAVE and CANCEL intent actions one at a time on the IntentService worker
 * thread and announces each result by broadcast. LOAD reads a stored playlist and refuses it if it
 * is older than the allowed age. EXPAND builds a new playlist from the current one plus tracks
 * listed in string-array resources, and SAVE writes the current playlist to a named file. The
 * static currentPlaylist links these jobs: it is filled by LOAD and EXPAND and read by EXPAND and
 * SAVE. Each step is recorded in SharedPreferences for the static status queries, and CANCEL is
 * intercepted in onStartCommand so the worker's running task sees it.
 */
package com.ellavo.ringtonesnokia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass to asynchronously read playlist files,
 * expand them and save them back to storage.
 */
public class Audio239070_PlaylistManager extends IntentService {
    /**
     * Mirrors the persisted status. broadcastError and the NOT_LOADED broadcast report this field,
     * and onDestroy reads it to avoid cancelling a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the main thread, in onStartCommand and onDestroy, sets these tasks to
     * cancelled while the worker thread is using them.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistStorage storage;
    /**
     * Raised by CANCEL. LOAD tests it once the load returns, and EXPAND tests it before reading
     * resources.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each intent and hands a playlist from one job to the next.
     */
    private static Playlist currentPlaylist;

    public Audio239070_PlaylistManager() {
        super("Audio239070_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the loaded playlist only if storage neither failed nor was cancelled and the age
     * check passes. Otherwise it returns null, with status holding NOT_FOUND, STALE, ERROR_LOADING
     * or the earlier LOADING. A maximum age of zero or less skips the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.hasFailed() && !storage.isCancelled()) {
                    // Example: a limit of 3600000 ms (1 h) and a file written 2 h ago give a
                    // staleness of 7200000, which is over the limit, so the result is STALE. A
                    // clock set behind the file time makes staleness negative, which is also
                    // STALE.
                    long staleness = now - storage.lastModified;
                    if ((maxAgeMilliseconds > 0) && ((staleness < 0) || (staleness > maxAgeMilliseconds))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch precedes the IOException one because FileNotFoundException extends
                // it. Reversing them would report a missing file as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN until some instance has stored a status. valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.ellavo.ringtonesnokia.Audio239070.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED on success. A null playlist, an
     * absent or empty filename, or an IOException ends in ERROR_SAVING plus an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage == null) {
                return;
            }
            try {
                // lets the IOException handler below compile, as save declares no checked exception
                if (false) {
                    throw (IOException) null;
                }
                storage.save(this, filename);
                // Because the status stays SAVING until save returns, onDestroy does not cancel
                // this storage during the write.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ellavo.ringtonesnokia.Audio239070.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit blocks until the preference is written, so a readStatus call that runs after this
     * sees the update.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.ellavo.ringtonesnokia.Audio239070.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so setStatus must run first, as it does at
     * every call here. Extras whose argument is null are omitted.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ellavo.ringtonesnokia.Audio239070.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Depend only on the stored status, so they answer the same way whether or not the service is
     * running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While SAVING, the storage task is spared, so a save that is under way completes.
        // Otherwise, running or pending storage is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
        }
        if ((builder != null) && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // An absent or empty filename gives ERROR_LOADING at once. Otherwise loadPlaylist
            // runs, and its null or non-null result selects PLAYLIST_NOT_LOADED, with the left
            // status, or PLAYLIST_LOADED.
            if ("com.ellavo.ringtonesnokia.Audio239070.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME");
                // Zero or a negative value disables the age limit.
                long maximumStalenessMilliseconds = intent.getLongExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // default 24 hr
                if ((filename != null) && !"".equals(filename)) {
                    // CANCEL can be handled on the main thread during this call, so the flag and
                    // the task states are re-checked afterwards. A cancelled load yields
                    // CANCELLED_LOADING even if a playlist was obtained.
                    Playlist playlist = loadPlaylist(filename, maximumStalenessMilliseconds);
                    // Make sure we didn't get cancelled while loading
                    if (!cancelled && ((storage == null) || !storage.isCancelled()) && ((builder == null) || !builder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Tell listeners that loading succeeded
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.ellavo.ringtonesnokia.Audio239070.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sendBroadcast, so receivers reading
                                // getCurrentPlaylist find the loaded playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Tell listeners that loading the playlist failed
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ellavo.ringtonesnokia.Audio239070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.ellavo.ringtonesnokia.Audio239070.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist = null;
                // Without a currentPlaylist there is nothing to expand. The job reports
                // ERROR_EXPANDING with an ERROR broadcast that carries no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist draft = currentPlaylist;
                if (draft != null) {
                    String playlistId = draft.id;
                    // The extras are resource ids of string arrays. If one is absent, the id 0 is
                    // used and getStringArray throws Resources.NotFoundException.
                    int filesResource = intent.getIntExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResource = intent.getIntExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResource = intent.getIntExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResource = intent.getIntExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME");
                    // A null FILENAME is not equal to the empty string, so the save can still be
                    // requested, and savePlaylist then fails with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Cancellation is tested here before any resource is read. After building,
                    // only the builder's own cancelled state is tested.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, draft.id);
                        return;
                    } else if (draft != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Metadata comes from the draft and tracks from the four resource
                            // arrays, so the result keeps the draft's id and title.
                            builder = new Playlist.PlaylistBuilder(draft.id, draft.title);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResource);
                                String[] titles = resources.getStringArray(titlesResource);
                                String[] descriptions = resources.getStringArray(descriptionsResource);
                                String[] types = resources.getStringArray(typesResource);
                                builder.version = draft.version;
                                builder.author = draft.author;
                                builder.description = draft.description;
                                builder.category = draft.category;
                                playlist = builder.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A builder cancelled while building causes the built playlist to be dropped,
                    // with CANCELLED_EXPANDING reported instead.
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // Tell listeners that expanding succeeded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ellavo.ringtonesnokia.Audio239070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs immediately on this worker thread, so the same intent moves the
                            // status through EXPANDED, SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ellavo.ringtonesnokia.Audio239070.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the playlist currently held in the static field. A null playlist or an
                // unusable filename produces ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME");
                Playlist draft = currentPlaylist;
                savePlaylist(draft, filename);
            } else if ("com.ellavo.ringtonesnokia.Audio239070.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * When this service receives an Intent to cancel loading or expanding a playlist,
     * cancels the running work and invokes {@code #stopSelf()} to stop the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread for every incoming intent before IntentService queues it,
        // which lets CANCEL stop a job the worker is already running. super still queues the
        // CANCEL intent, and its later onHandleIntent branch is empty.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ellavo.ringtonesnokia.Audio239070.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping triggers onDestroy, which cancels any storage or builder task still
                // running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
