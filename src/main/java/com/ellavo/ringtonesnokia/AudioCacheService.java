/*
 * Keeps an in-memory map of audio downloads keyed by URI and hands the slow work to other services
 * by intent: FileDownloader fetches files, AudioCacheSaver writes the map to a named cache file,
 * and AudioCacheLoader reads one back. Downloads and deletes are started through the public
 * methods or the onStartCommand actions. Three inner receivers turn the results of those services
 * into map updates and into broadcasts under the AudioCache action prefix. The fields
 * loadedFileName, savingFileName, loadingFileName and pendingFileName track which cache file is
 * active, which save or load is outstanding, and which load waits for a save. onCreate registers
 * the receivers, and onDestroy saves the loaded file and sets cacheMap to null, after which the
 * holder methods return defaults.
 */
package com.ellavo.ringtonesnokia;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.ellavo.ringtonesnokia.CacheItem.CacheItemState;
import com.ellavo.ringtonesnokia.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheHolder by passing each holder call to cacheMap. When cacheMap is null,
 * after onDestroy, queries return empty values (CacheItem.empty(), "", NONE or false) and setters
 * do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheHolder {
    /**
     * Optional callback that gets each item status change from cacheMap's listener, right after
     * the STATUS_CHANGE broadcast for the same change.
     */
    private AudioCacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the cache file whose contents are in cacheMap. It is set only when a LOADED result
     * matches loadingFileName. While it is empty, requestFile loads at once and onDestroy saves
     * nothing.
     */
    private String loadedFileName = "";
    private boolean saving;
    /**
     * Name of the outstanding save. saveCache refuses a second save with the same name, and the
     * saver receiver ignores results for any other name. Every saver result resets it to "".
     */
    private String savingFileName;
    private boolean loading;
    /**
     * Name of the outstanding load, used by loadCache and the loader receiver just as
     * savingFileName is used for saves.
     */
    private String loadingFileName;
    /**
     * Cache file to load once the save of the current loaded file ends; requestFile sets it.
     */
    private String pendingFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private final Handler handler = new Handler();
    /**
     * Only AudioCacheMap instances are ever assigned here, which makes the casts to AudioCacheMap
     * below hold whenever the field is non-null.
     */
    private AudioCacheHolder cacheMap = new AudioCacheMap();

    /**
     * The RECEIVER_NOT_EXPORTED flag exists only from API 33 (TIRAMISU). It keeps other apps'
     * broadcasts from reaching these receivers, so older releases fall back to the two-argument
     * form.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * Hands a snapshot of the whole map to AudioCacheSaver, and the outcome comes back through
     * AudioCacheSaverReceiver. A null or empty name or a null map does nothing. A name equal to
     * the save in progress is ignored until that save reports back.
     */
    private void saveCache(final String filename) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFileName)) {
            final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            intent.putExtra("com.ellavo.ringtonesnokia.extra.AUDIO_CACHE", (AudioCacheMap)cacheMap);
            intent.putExtra("com.ellavo.ringtonesnokia.extra.FILENAME", filename);
            // The state is set before startService so that a repeat call made before the result
            // arrives is rejected by the check above.
            saving = true;
            savingFileName = filename;
            startService(intent);
        }
    }

    @Override
    public final CacheItem getItem(String uri) {
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(final AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setItemIndex(String uri, int index) {
        if (cacheMap != null)
            cacheMap.setItemIndex(uri, index);
    }

    @Override
    public final void setItemStateAt(String uri, int index, CacheItemState state) {
        if (cacheMap != null)
            cacheMap.setItemStateAt(uri, index, state);
    }

    @Override
    public final void setItemState(String uri, CacheItemState state) {
        if (cacheMap != null)
            cacheMap.setItemState(uri, state);
    }

    @Override
    public final void setItemPath(String uri, String path) {
        if (cacheMap != null)
            cacheMap.setItemPath(uri, path);
    }

    @Override
    public final void setItemFlag(String uri, boolean flag) {
        if (cacheMap != null)
            cacheMap.setItemFlag(uri, flag);
    }

    /**
     * Returns true in two cases: the item is cached and its file still exists, so ALREADY_IN_CACHE
     * is broadcast instead of downloading; or storage is writable and a request went to
     * FileDownloader. It returns false for a null or empty uri, a null map, or storage that can't
     * be written. With overwrite true the cache check is skipped, so the file is fetched again to
     * a newly created path.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoplay) {
        boolean result = false;
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // The cached flag alone is not enough. If the file is gone from storage, control falls
            // through and the file is downloaded again.
            if (!overwrite && cacheMap.isCached(uri)) {
                final String filePath = cacheMap.getFilePath(uri);
                if ((new File(filePath)).exists()) {
                    // The ALREADY_IN_CACHE broadcast carries the same FROM_URI, TO_PATH and
                    // AUTOPLAY extras as the DOWNLOADED broadcast, so a receiver can treat both
                    // alike.
                    cacheMap.setItemState(uri, CacheItemState.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.ellavo.ringtonesnokia.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", uri);
                    intent.putExtra("com.ellavo.ringtonesnokia.extra.TO_PATH", filePath);
                    intent.putExtra("com.ellavo.ringtonesnokia.extra.AUTOPLAY", autoplay);
                    this.sendBroadcast(intent);
                    return true;
                }
            }
            // The result here reflects only whether storage can be written. Whether the download
            // itself succeeds arrives later as a FileDownloader broadcast.
            result = AudioPrefs.isStorageWritable();
            if (result) {
                // Update the cache map
                cacheMap.setItemState(uri, CacheItemState.QUEUED);

                // Create the selected directory, if needed
                (new File(cacheMap.getCacheDirectory())).mkdirs();

                // Create a destination path
                final String destinationPath = cacheMap.createFilePath(uri);

                cacheMap.setItemPath(uri, destinationPath);

                // Pass the request to the background service to download the file
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", uri);
                intent.putExtra("com.ellavo.ringtonesnokia.extra.TO_PATH", cacheMap.getFilePath(uri));
                intent.putExtra("com.ellavo.ringtonesnokia.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ellavo.ringtonesnokia.extra.AUTOPLAY", autoplay);
                // FileDownloader is always told not to overwrite. The caller's overwrite flag only
                // decides whether the cache check above is skipped.
                intent.putExtra("com.ellavo.ringtonesnokia.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.ellavo.ringtonesnokia.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
            }
        }
        return result;
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE. It is used for saver
     * and loader errors and for downloader errors that came without a message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.ellavo.ringtonesnokia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ellavo.ringtonesnokia.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status is sent as the enum constant's name, so a receiver can turn it back with
     * CacheItemState.valueOf.
     */
    final void broadcastStatusChange(final String uri, final CacheItemState status) {
        final Intent intent = new Intent();
        intent.setAction("com.ellavo.ringtonesnokia.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ellavo.ringtonesnokia.extra.STATUS", status.name());
        intent.putExtra("com.ellavo.ringtonesnokia.extra.FILE", uri);
        this.sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String uri) {
        return cacheMap != null && cacheMap.hasItem(uri);
    }

    @Override
    public final boolean isCached(String uri) {
        return cacheMap != null && cacheMap.isCached(uri);
    }

    @Override
    public final CacheItemState getStatus(String uri) {
        return cacheMap != null ? cacheMap.getStatus(uri) : CacheItemState.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        return cacheMap != null ? cacheMap.getFilePath(uri) : "";
    }

    @Override
    public final String getFileName(String uri) {
        return cacheMap != null ? cacheMap.getFileName(uri) : "";
    }

    @Override
    public final String createFilePath(String uri) {
        return cacheMap != null ? cacheMap.createFilePath(uri) : "";
    }

    /**
     * Starts AudioCacheLoader for the named file, and AudioCacheLoaderReceiver later swaps in the
     * loaded map. A repeat request for the load already outstanding is ignored. Clearing a
     * matching pendingFileName stops the saver receiver from starting the same load a second time.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(loadingFileName)) {
            final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.ellavo.ringtonesnokia.extra.FILENAME", filename);
            loading = true;
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingFileName)) pendingFileName = "";
        }
    }

    /**
     * Makes filename the active cache file, and it must not be null. Example: with nothing loaded,
     * requestFile("a.dat") loads a.dat at once. With a.dat loaded, requestFile("b.dat") marks
     * b.dat as pending and saves a.dat. When the SAVED, CANCELLED or ERROR result for a.dat
     * arrives, the load of b.dat starts. Calling requestFile("a.dat") again only clears any
     * pending name.
     */
    public final void requestFile(String filename) {
        if (filename.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(filename);
            } else if (!filename.equals(loadedFileName)) {
                pendingFileName = filename;
                saveCache(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    /**
     * Only an item in the DOWNLOADING state gets a CANCEL action sent to FileDownloader.
     * FileDownloaderReceiver then sets the item to CANCELLED when the downloader's CANCELLED
     * broadcast arrives. Other states are left as they are.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItemState status = cacheMap.getStatus(uri);
            if (status != CacheItemState.QUEUED) {
                if (status == CacheItemState.DOWNLOADING) {
                    // This constructor sets the action and a null data URI, and names
                    // FileDownloader as the explicit target component.
                    Intent intent = new Intent("com.ellavo.ringtonesnokia.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", uri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true when storage can be written and the uri is cached; the actual delete result
     * comes later as a DELETED or ERROR broadcast. It also returns true when the stored path is
     * empty, in which case nothing is done.
     */
    public final boolean deleteFile(final String uri) {
        boolean result = false;
        if (cacheMap != null && uri != null && uri.length() > 0) {
            result = AudioPrefs.isStorageWritable();
            if (result) {
                /* Next make sure the uri is cached. */
                result = cacheMap.isCached(uri);
                if (result) {
                    final String path = cacheMap.getFilePath(uri);
                    if (path != null && path.length() > 0) {
                        final File deleteThisFile = new File(path);
                        // If the file is already gone, the item is reset at once, and no DELETED
                        // broadcast is sent.
                        if (!deleteThisFile.exists()) {
                            // Looks like the file has already been deleted.
                            // Reset the cache item.
                            cacheMap.setItemFlag(uri, false);
                            cacheMap.setItemState(uri, CacheItemState.READY);
                        } else {
                            // Continue processing the delete request.
                            // The callback keeps this map, since onDestroy may clear the field first.
                            final AudioCacheHolder map = cacheMap;
                            // Create a delete file task to do the work in the background.
                            FileDeleteTask deleteFileTask = new FileDeleteTask(new FileDeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        // Reset the cache item.
                                        map.setItemFlag(uri, false);
                                        map.setItemState(uri, CacheItemState.READY);

                                        final Intent intent = new Intent();
                                        intent.setAction("com.ellavo.ringtonesnokia.AudioCache.broadcast.DELETED");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", uri);
                                        intent.putExtra("com.ellavo.ringtonesnokia.extra.TO_PATH", path);
                                        AudioCacheService.this.sendBroadcast(intent);
                                    } else {
                                        // Broadcast an error message
                                        String message = getString(R.string.unable_to_delete_file, path);
                                        final Intent intent = new Intent();
                                        intent.setAction("com.ellavo.ringtonesnokia.AudioCache.broadcast.ERROR");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.ellavo.ringtonesnokia.extra.ERROR_MESSAGE", message);
                                        intent.putExtra("com.ellavo.ringtonesnokia.extra.FILE", uri);
                                        AudioCacheService.this.sendBroadcast(intent);
                                    }
                                }
                            });
                            // The task is given the path captured above, not a path looked up
                            // again when it runs.
                            deleteFileTask.execute(path);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * A single CANCELLED broadcast serves both cancelled saves and cancelled loads. Only the
     * FILENAME extra, the cache file name, comes with it.
     */
    final void broadcastCancelled(String value) {
        final Intent intent = new Intent();
        intent.setAction("com.ellavo.ringtonesnokia.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ellavo.ringtonesnokia.extra.FILENAME", value);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A null map or the shared AudioCacheMap.EMPTY constant is replaced by a fresh map, so the
        // listener below is never set on the shared constant.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap();
        }

        // Each status change is both broadcast as STATUS_CHANGE and passed to the outside listener
        // if one is set. The loader receiver attaches the same forwarding listener to each map it
        // loads.
        cacheMap.setListener(new AudioCacheListener() {
            @Override
            public void onStatusChanged(String source, CacheItemState value) {
                AudioCacheService.this.broadcastStatusChange(source, value);
                if (AudioCacheService.this.listener != null)
                    AudioCacheService.this.listener.onStatusChanged(source, value);
            }
        });

        // The null checks mean each receiver is created and registered at most once per service
        // instance, and onDestroy unregisters and nulls all three.
        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.ellavo.ringtonesnokia.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ellavo.ringtonesnokia.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ellavo.ringtonesnokia.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ellavo.ringtonesnokia.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.ellavo.ringtonesnokia.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ellavo.ringtonesnokia.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ellavo.ringtonesnokia.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                // The save and load tracking is reset only when the matching receiver is newly
                // registered, so no old name blocks the first save or load.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.ellavo.ringtonesnokia.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ellavo.ringtonesnokia.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ellavo.ringtonesnokia.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null. START and SET_ITEM only make sure the
        // service is running.
        String action = intent.getAction();
        if (action.equals("com.ellavo.ringtonesnokia.AudioCache.action.START")) {
            // Nothing to do for this action.
        } else if (action.equals("com.ellavo.ringtonesnokia.AudioCache.action.SAVE_CACHE")) {
            String value = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.FILENAME");
            if (value == null || value.length() == 0) {
                // Save and load use the same default name, so a cache saved without a name is read
                // back by a load without a name.
                value = "com.ellavo.ringtonesnokia_cache.dat"; // Default Filename
            }
            saveCache(value);
        } else if (action.equals("com.ellavo.ringtonesnokia.AudioCache.action.LOAD_CACHE")) {
            String value = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.FILENAME");
            if (value == null || value.length() == 0) {
                value = "com.ellavo.ringtonesnokia_cache.dat"; // Default Filename
            }
            loadCache(value);
        } else if (action.equals("com.ellavo.ringtonesnokia.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        } else if (action.equals("com.ellavo.ringtonesnokia.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ellavo.ringtonesnokia.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ellavo.ringtonesnokia.extra.AUTOPLAY", false);
            // The boolean from download is dropped here, so clients started by intent learn the
            // outcome only from broadcasts.
            download(uri, overwrite, autoplay);
        } else if (action.equals("com.ellavo.ringtonesnokia.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.FROM_URI");
            deleteFile(uri);
        }
        // With START_NOT_STICKY the system does not recreate a killed service unless there is a
        // new start intent, so no sticky restart delivers a null intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so this instance never gets the result of the
        // final save below. Clearing savingFileName beforehand keeps saveCache from rejecting that
        // save as a duplicate of one still outstanding.
        if (downloaderReceiver != null) {
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // If no cache file was ever loaded, loadedFileName is "" and saveCache does nothing.
        saveCache(loadedFileName);
        if (cacheMap != null)
            cacheMap.setListener((AudioCacheListener)null);
        // Any later holder call gets defaults. The deleteFile callback keeps its own reference to
        // the map, so a delete still finishing can still update it.
        cacheMap = null;
    }

    /**
     * Turns FileDownloader broadcasts into map updates and AudioCache broadcasts. A uri that the
     * current map has no item for is ignored, for example after a loaded map has replaced the one
     * the download was started on.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellavo.ringtonesnokia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Get the filename
                final String uri = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cacheMap.hasItem(uri)) {
                    final String destination = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.TO_PATH");

                    // Update the cache map
                    cacheMap.setItemState(uri, CacheItemState.DOWNLOADING);

                    // Broadcast the result
                    final Intent result = new Intent();
                    result.setAction("com.ellavo.ringtonesnokia.AudioCache.broadcast.DOWNLOADING");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", uri);
                    result.putExtra("com.ellavo.ringtonesnokia.extra.TO_PATH", destination);
                    AudioCacheService.this.sendBroadcast(result);
                }
            }
            if ("com.ellavo.ringtonesnokia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Get the filename
                final String uri = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cacheMap.hasItem(uri)) {
                    final String destination = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.TO_PATH");

                    // Update the cache map
                    cacheMap.setItemFlag(uri, true);
                    cacheMap.setItemState(uri, CacheItemState.DOWNLOADED);

                    // Check autoplay flag
                    boolean autoplay = intent.getBooleanExtra("com.ellavo.ringtonesnokia.extra.AUTOPLAY", false);

                    // Broadcast the result
                    final Intent result = new Intent();
                    result.setAction("com.ellavo.ringtonesnokia.AudioCache.broadcast.DOWNLOADED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", uri);
                    result.putExtra("com.ellavo.ringtonesnokia.extra.TO_PATH", destination);
                    result.putExtra("com.ellavo.ringtonesnokia.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(result);
                }
            } else if ("com.ellavo.ringtonesnokia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Get the filename
                final String uri = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cacheMap.hasItem(uri)) {

                    // Update the cache map
                    cacheMap.setItemState(uri, CacheItemState.CANCELLED);
                }
            } else if ("com.ellavo.ringtonesnokia.FileDownloader.broadcast.ERROR".equals(action)) {
                // Get the filename
                final String uri = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cacheMap.hasItem(uri)) {

                    // Update the cache map
                    cacheMap.setItemState(uri, CacheItemState.ERROR);

                    // Broadcast the result
                    String message = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.ERROR_MESSAGE");
                    // A non-empty message is passed on with the uri as FILE. Otherwise the generic
                    // error goes out with an empty FILE extra.
                    if (message != null && message.length() > 0) {
                        final Intent result = new Intent();
                        result.setAction("com.ellavo.ringtonesnokia.AudioCache.broadcast.ERROR");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra("com.ellavo.ringtonesnokia.extra.ERROR_MESSAGE", message);
                        result.putExtra("com.ellavo.ringtonesnokia.extra.FILE", uri);
                        AudioCacheService.this.sendBroadcast(result);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Handles SAVED, CANCELLED and ERROR the same way: one broadcast, then clearing the save
     * state, then starting any pending load. A result whose filename does not match savingFileName
     * is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ellavo.ringtonesnokia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.FILENAME");

                // Is this the result of the current save operation?
                if (filename != null && filename.equals(savingFileName)) {

                    // Broadcast the result
                    final Intent result = new Intent();
                    result.setAction("com.ellavo.ringtonesnokia.AudioCache.broadcast.SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.ellavo.ringtonesnokia.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(result);

                    saving = false;
                    savingFileName = "";

                    // The pending load starts whatever the save's outcome, so a failed or
                    // cancelled save still lets requestFile switch files.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ellavo.ringtonesnokia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.FILENAME");

                // Is this the result of the current save operation?
                if (filename != null && filename.equals(savingFileName)) {

                    // Broadcast the result
                    AudioCacheService.this.broadcastCancelled(filename);

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ellavo.ringtonesnokia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.FILENAME");

                // Is this the result of the current save operation?
                if (filename != null && filename.equals(savingFileName)) {

                    // Broadcast the result
                    AudioCacheService.this.broadcastError();

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Only a result whose name matches loadingFileName is acted on. On CANCELLED or ERROR,
     * cacheMap and loadedFileName stay as they were, so the earlier map stays in use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ellavo.ringtonesnokia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.FILENAME");

                // Is this the result of the current load operation?
                if (filename != null && filename.equals(loadingFileName)) {
                    loadedFileName = filename;
                    // The whole map is replaced, including any download states held in the old
                    // one. Downloader results for uris the new map lacks are then ignored by
                    // FileDownloaderReceiver.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.ellavo.ringtonesnokia.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // Attach the status listener to the loaded cache map.
                    cacheMap.setListener(new AudioCacheListener() {
                        @Override
                        public void onStatusChanged(String source, CacheItemState value) {
                            AudioCacheService.this.broadcastStatusChange(source, value);
                            if (AudioCacheService.this.listener != null)
                                AudioCacheService.this.listener.onStatusChanged(source, value);
                        }
                    });

                    // Broadcast the result
                    final Intent result = new Intent();
                    result.setAction("com.ellavo.ringtonesnokia.AudioCache.broadcast.LOADED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.ellavo.ringtonesnokia.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(result);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.ellavo.ringtonesnokia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.FILENAME");

                // Is this the result of the current load operation?
                if (filename != null && filename.equals(loadingFileName)) {

                    // Broadcast the result
                    AudioCacheService.this.broadcastCancelled(filename);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.ellavo.ringtonesnokia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.FILENAME");

                // Is this the result of the current load operation?
                if (filename != null && filename.equals(loadingFileName)) {
                    // Broadcast the result
                    AudioCacheService.this.broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
