/*
 * Shows a list of audio tracks in a RecyclerView and drives a bound player service, a cache
 * service and a playlist-manager service from it. onCreate either builds the playlist at once from
 * resource arrays or, when Playlist.isExpandable says the arrays can be expanded, asks the
 * playlist manager to load a saved JSON copy. PlaylistManagerReceiver then swaps the loaded or
 * expanded playlist in, hands it to the service and refreshes the adapter. onStart binds the
 * player service and registers three receivers, and onStop undoes both and saves an expandable
 * playlist when the manager is idle. Row taps play through playTrackAt, while ringtone,
 * notification and alarm requests pass a write-settings check and a storage-permission check
 * before applyAsSound, with the choice held in pendingRequestCode and pendingItemIndex while the
 * system prompts are open.
 */
package com.ellavo.ringtonesnokia;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener for the transport buttons and the row click and row context-menu
 * callbacks of PlaylistAdapter. refreshAdapter passes this activity into the adapter's
 * constructor, so rows report back to onItemClick and onCreateContextMenu.
 */
public class Audio239033 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Looked up in onCreate. playTrackAt, onClick, the reset menu action and AudioServiceReceiver
     * call getAdapter on it without a null check, so they assume onCreate has already run.
     */
    protected RecyclerView recyclerView;

    /**
     * Shared by refreshAdapter, which scrolls to the saved row, and saveListPosition, which
     * records the first fully visible row under the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;

    private static boolean cacheEnabled = true;
    /**
     * Static, so one resolver serves every instance; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentActivityResolver parentResolver = new AndromoActivity.ParentActivityResolver();
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop. bindRequested is
     * raised before bindService returns, so onStart does not bind again while a connection is
     * still pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * These five switches are only read in this class. The first four gate both adding a
     * context-menu entry in onCreateContextMenu and acting on it in onContextItemSelected.
     * shareActionEnabled decides whether the options-menu share item stays.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist can be expanded and
     * is carried through the instance state bundle.
     */
    private boolean needRefreshAction;
    /**
     * Set from Playlist.isExpandable in onCreate, or restored from the bundle. onRestart and
     * onStop only talk to the playlist manager when it is true.
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever of onServiceConnected or refreshAdapter first has both a playlist and a
     * service starts track 0 and clears the flag. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Raised by onRetainCustomNonConfigurationInstance and cleared in onPause. While it is raised,
     * onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;
    /**
     * The refresh options item, or null when the menu was built without it. startRefreshProgress
     * and stopRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private SetRingtoneReceiver setRingtoneReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Last text shown in the track_title view, kept here so onSaveInstanceState can store it and
     * onCreate can show it again.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheStateTask cacheStateTask;
    private AudioCacheHolder cacheHolder;
    /**
     * Records a request to show refresh progress that arrived before refreshMenuItem existed.
     * onCreateOptionsMenu replays it, and it survives recreation through the bundle.
     */
    private boolean progressPending;
    /**
     * Replaced in onStart by the value PodcastPreferences returns.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It stays null until
     * the connection completes, so callers test it before use.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. The download and delete actions fall back to starting
     * AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * One Toast is created lazily and reused by setRepeatMode. A new repeat message replaces the
     * text of the one already on screen instead of queuing another.
     */
    private Toast toast = null;
    private int unsetValueA = 0xDfffffff;
    private int unsetValueB = 0xDfffffff;
    /**
     * Flipped on every run of blinkTimer; it decides which visibility the next run applies to
     * currentTimeView.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread. Runnables posted from task callbacks therefore
     * run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Inflated each time dialog 2 is created. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog should be visible. The dialog's OK and cancel listeners
     * clear it, and onCreate restores it from the bundle.
     */
    boolean showingTrackInfo;
    /**
     * The task fetching info for gettingTrackItem. Cancelling the progress dialog or destroying
     * the activity cancels it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Content of the track-info dialog. onPrepareDialog hides the matching section when a field is
     * null or empty, and all six fields go into the bundle.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. It is stored as a parcelable so a recreated activity knows
     * a fetch was under way, and onPrepareDialog reads it for dialog 3.
     */
    AudioItem gettingTrackItem;
    /**
     * Vertical scroll of the description area, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Written by the remote task's error callback and compared by isNewBadHtml; saved in the
     * bundle under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * -1 means not yet resolved. onCreate resolves it once through AppInfo, and the share actions
     * pass it to AppInfo.getAppName.
     */
    int appId = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index, carried across the
     * write-settings screen and the storage permission prompt. -1 means nothing is pending; the
     * listeners and result callbacks reset both to -1 once the request is applied or dropped.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Reconciles each cache-service entry of the playlist with the file system and with the
     * playback service in doInBackground. onPostExecute then refreshes the list on the UI thread
     * if any entry changed.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * Activity whose fields the task reads. It must be assigned before execute, because
         * doInBackground dereferences it at once.
         */
        Audio239033 host;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            // Raised by any write to the cache service below, and returned so onPostExecute knows
            // whether the list needs redrawing.
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task returns false.
            if (host.playlist != null && host.audioCacheService != null) {

                // Both preferences are read once per run, so every item in the loop is judged by
                // the same settings.
                boolean keepDownloaded = AudioPrefs.isKeepDownloaded();
                boolean autoDownload = AudioPrefs.shouldResumeQueued();

                if (host.audioService != null) {
                    // Decided once per run. When the service plays another playlist, a placeholder
                    // from AudioItem.empty() stands in for its current item; both branches that
                    // use currentTrack also require sameAsPlaylist.
                    boolean sameAsPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem currentItem = sameAsPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int nCount = host.playlist.size();
                    // The loop also checks isCancelled, so a cancel from onStop ends the scan
                    // between items.
                    for (int i = 0; i < nCount && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);

                            // Clear the flag if the downloaded file is no longer
                            // in the cache dir, or if downloads are not kept
                            if (host.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(fileName);
                                // The downloaded flag is cleared when downloads are not kept, when
                                // the uri is empty, or when the file at the cache path is gone.
                                // For example, with keepDownloaded on and the file present the
                                // flag stays; after the file is deleted, the next run clears it.
                                if (cacheItem.downloaded && (!keepDownloaded || host.audioCacheService == null || fileName == null || fileName.length() <= 0 ||
                                        !new File(host.audioCacheService.getFilePath(fileName)).exists())) {
                                    host.audioCacheService.setItemFlag(fileName, false);
                                    changed = true;
                                }

                                // Request download of tracks marked "queued"
                                CacheItem.CacheItemState state = cacheItem.state;

                                // Queued entries are only requested when the resume preference is
                                // on, and live streams and non-downloadable items are skipped. The
                                // arguments match the download-only menu action.
                                if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on anything other than the
                                    // service's current track is stale, so it is reset to STOPPED.
                                    if (!sameAsPlaylist || !currentTrack) {
                                        host.audioCacheService.setItemState(fileName, CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's state is copied to the cache
                            // for the current item of the service's playlist
                            if (sameAsPlaylist && currentTrack) {
                                // Runs whether or not the cache had an entry. Streaming is tested
                                // inside isPlaying, so a streaming track gets STREAMING rather
                                // than PLAYING. A service that is neither playing nor paused
                                // leaves the state alone.
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setItemState(fileName, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        host.audioCacheService.setItemState(fileName, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setItemState(fileName, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                // No audio service
                else {
                    // With no service there is no current track to compare against. Only the
                    // downloaded flag is checked, and playback states are left as they are.
                    int nCount = host.playlist.size();
                    for (int i = 0; i < nCount && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            // Clear the flag if the downloaded file is no longer
                            // in the cache dir
                            if (host.audioCacheService.hasItem(fileName)) {
                                if (host.audioCacheService.getItem(fileName).downloaded && (!keepDownloaded || host.audioCacheService == null || fileName == null || fileName.length() <= 0 ||
                                        !new File(host.audioCacheService.getFilePath(fileName)).exists()) == true) {
                                    host.audioCacheService.setItemFlag(fileName, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The task uses raw generics, so the result travels as an Object and onPostExecute
            // casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;
            // Skips the redraw if the task was cancelled, nothing changed, or the list is gone.
            if (!isCancelled() && changed.booleanValue() && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Connection for the player service, bound in onStart and playTrackAt. On connect it
     * reconciles this screen's playlist with whatever the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service, which is read here rather than
            // calling methods on the binder.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Set the playlist of the audio service
                // only if it doesn't have one
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // A service with no tracks adopts this playlist, with auto-play switched off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // If playlists are the same, use the service's
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // For the same playlist, the service's instance replaces the local one and the
                    // adapter is pointed at it, so the list shows the service's current index. A
                    // different playlist in the service is left alone.
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);

                }
                // If autoplay is pending, play the first track
                if (autoPlayPending) {
                    // Starts track 0 once the service is available, then clears the flag so a
                    // reconnect does not restart it.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The only assignment of audioCacheService. The context-menu actions use it directly
            // when it is present.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;

            // Passes this screen's cache data file name to the new cache service.
            audioCacheService.requestFile("Audio239033_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // The cache holder reference is dropped with the connection.
            cacheHolder = null;
        }
    };

    // Toggles the visibility of the current time text
    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // Applies the current flag and then flips it, so successive runs alternate between
            // visible and invisible. Nothing happens while the view has not been looked up.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Last step before applying a sound, which needs WRITE_EXTERNAL_STORAGE. The pending fields
     * are written first because the rationale dialog and the system prompt answer later, in the
     * dialog listeners or onRequestPermissionsResult, and those read them back. With the
     * permission already held it applies at once and clears them; a code other than 1, 2 or 3
     * applies nothing but still clears.
     */
    private void checkPermissionAndApply(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                // When the system advises a rationale, the request is made only after the user
                // confirms it. Declining or cancelling drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending code doubles as the permission request code,
                                        // so onRequestPermissionsResult can map the answer back to
                                        // a sound type.
                                        ActivityCompat.requestPermissions(Audio239033.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            // No explanation needed, we can request the permission.
            else {
                // No rationale is needed here. The request code is the sound type itself, for
                // example 2 for a notification sound.
                ActivityCompat.requestPermissions(this,
                        new String[]{WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        // Permission already granted
        else {
            // Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
            switch (requestCode) {
                case 1:
                    applyAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applyAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applyAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON copy of this playlist, passing
     * maxAgeMillisecs under the MAX_AGE_MILLISECS extra. onCreate passes 86400000 (24 hours)
     * unless track-info state is being restored, when it passes 0; onRestart passes 86400000. The
     * answer arrives later as a PlaylistManagerReceiver broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.ellavo.ringtonesnokia.Audio239033.PlaylistManager.action.LOAD", null,
                this, Audio239033_PlaylistManager.class);
        String fileName = "Audio239033_playlist.json";
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Called when a remote info lookup finishes. The task references are cleared at once, and the
     * dialog work is posted to handler so it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is the progress dialog. Removing it rather than dismissing it makes
                    // the next fetch create it afresh.
                    removeDialog(3);

                    // Null, or the instance TrackInfo2.empty() returns, yields a title-only
                    // dialog. The status block stays empty, so onPrepareDialog hides it.
                    if (info != null && info != TrackInfo2.empty()) {
                        String delimiter = System.getProperty("line.separator");
                        // With a song title, the dialog title is the item title, a blank line,
                        // then the song. For example, title "Radio" and song "Intro" give Radio,
                        // an empty line, then Intro, joined by the platform line separator.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + delimiter + delimiter + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String statusText = info.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);

                        // Five lines joined by the line separator: online status, current and
                        // unique listeners, peak, maximum and bitrate. Each line is formatted by
                        // its own string resource.
                        trackInfoShoutcast =
                                statusText + delimiter +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delimiter +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + delimiter +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + delimiter +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // A remote lookup yields no artist, album or year, so those sections are
                    // blanked and hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) reaches onPrepareDialog, which copies these fields into
                    // trackInfoView. The fields must therefore be set before this call.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the local playlist, then stores its enum name under
     * REPEAT_MODE. getRepeatMode reads that preference first, so the stored value is what later
     * code sees. A null or empty message shows no toast, which is how the options-menu items call
     * it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences sharedPrefs = getSharedPreferences("com.ellavo.ringtonesnokia.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the new mode is stored before this method
                // returns.
                sharedPrefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * One click listener serves both buttons, so callers switch on which to tell OK from Cancel.
     * The cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Builds the share text for an item: the title, then artist, album and year in parentheses,
     * then the uri for remote items, all wrapped by R.string.listening_to. Without a title, the
     * uri alone is used. A null item wraps an empty string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                text = trackTitle;

                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;

                hasArtist = trackArtist != null && trackArtist.length() > 0;
                hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                hasYear = trackYear != null && trackYear.length() > 0;

                // Present parts are comma-separated in artist, album, year order. For example,
                // artist "Band", no album and year "1999" give "Song (Band, 1999)"; an album alone
                // gives "Song (Album)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += trackArtist;
                        if (hasAlbum) {
                            text += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else {
                        if (hasAlbum) {
                            text += trackAlbum;
                            if (hasYear) {
                                text += ", " + trackYear;
                            }
                        } else if (hasYear) {
                            text += trackYear;
                        }
                    }
                    text += ")";
                }

                // Remote items add a space and then their uri after the title and parentheses.
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else {
                // With no title, the uri is the whole text and the remote suffix is not added.
                trackTitle = item.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Returns true when html is non-null and differs from lastBadHtml; null returns false.
     * onPrepareDialog calls it with the item uri to decide whether to start a remote lookup.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNew = false;

        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * From Build.VERSION_CODES.M on, the write-settings right is granted from a system screen, not
     * a runtime prompt. After the user confirms, this opens that screen for the package with
     * request code 50, and onActivityResult then resumes with checkPermissionAndApply. Declining
     * or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ellavo.ringtonesnokia"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Gives the service a playlist while keeping the service's place in it. If the service holds a
     * playlist that is not equal to the field but isSamePlaylist matches, the current index is
     * carried over. If it is a different list, the method returns and the service keeps its own.
     * PlaylistManagerReceiver assigns the field before calling, so the comparison is against the
     * new playlist.
     */
    private void setPlaylistForService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A different track list keeps the service's playlist
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is tried first. It is kept only if the new playlist has
                    // the service's current item at that same position.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // If the new playlist's item at that index isn't the current item,
                    // find the service's current item in the new playlist
                    if (currentIndex == -1
                            || !AudioItem.areSame(playlist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        // Otherwise the item is looked up by identity, then by uri. For example,
                        // if the service is on index 4 and the reloaded list moved that uri to
                        // index 6, indexOf or indexOfUri yields 6.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one the new list lacks, leaves the playlist's own current
                    // index unchanged.
                    if (playlist.isValidIndex(currentIndex))
                        playlist.setCurrentIndex(currentIndex);

                }
                // Copy the track positions from the service
                playlist.playbackPosition = audioService.getPlaybackPosition();
            }
            // Just before this, the playback position is copied from the service whenever it had a
            // playlist. The service then receives this playlist even if it held none.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
        }
    }

    /**
     * Stores the text for the bundle and shows it in track_title. The view is looked up again
     * whenever the field is null, because onStop and playTrackAt drop it.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen. The user can return without granting, so
        // the right is rechecked. The flow continues to the storage permission step only when a
        // request is still pending.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    checkPermissionAndApply(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls. Play always goes through the service with this playlist.
     * Previous and next only drive the service when it already plays this playlist; otherwise they
     * just move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    // The play intent carries the playlist's current index, or 0 without a
                    // playlist, so the service starts where the list points.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ellavo.ringtonesnokia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getSoundboardEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // When the service is on another playlist, or has none, previous only moves this
                // playlist's current index and redraws the rows; nothing plays.
                if (isPlayingCurrentPlaylist()) {
                    // If it's playing the current playlist,
                    // let it do normal operation
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    String message;
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                // If it's playing our current playlist,
                // let it do normal operation
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // Otherwise,
                else {
                    String message;
                    if (playlist != null) {
                        // MANUAL marks this advance as coming from the user.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? Playlist.ShuffleMode.SHUFFLE
                        : Playlist.ShuffleMode.SEQUENTIAL;

                String text = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? getString(R.string.audio_shuffle_is_on)
                        : getString(R.string.audio_shuffle_is_off);
            } else if (id == R.id.indicator_repeat) {
                String text;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap advances the cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and
                // the toast names the new mode.
                switch (repeatMode) {
                    case OFF:
                        text = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, text);
                        break;
                    case ONE_TRACK:
                        text = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);
                        break;
                    case ALL_TRACKS:
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, text);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;

        // The item id is the playlist index, as set in onCreateContextMenu; -1 is passed to
        // the superclass.
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            // The group id chooses the action, and onCreateContextMenu adds groups 1 to 4. Every
            // listed case marks the event consumed even when its action does nothing, so the
            // superclass does not see it.
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        // Setting a sound needs both rights: write-settings first, requested
                        // through requestWriteSettingsPermission when missing, then storage in
                        // checkPermissionAndApply.
                        if (canWriteSettings()) {
                            checkPermissionAndApply(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    consumed = true;
                    break;
                case 2: // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndApply(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    consumed = true;
                    break;
                case 3: // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndApply(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    consumed = true;
                    break;
                case 4: // share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                // Sends the text as a plain-text ACTION_SEND. When the built text
                                // is empty, it falls back to the app name.
                                String listeningTo = buildListeningText(audioItem);

                                if (listeningTo.length() == 0)
                                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    consumed = true;
                    break;
                case 6: // get track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackItem = audioItem;
                            // showDialog(3) opens the progress dialog, and onPrepareDialog for it
                            // starts the lookup for gettingTrackItem.
                            showDialog(3);
                        }
                    }
                    consumed = true;
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        // Live streams and items that are not downloadable are skipped. A bound
                        // cache service is called directly; otherwise the download goes to
                        // AudioCacheService as an intent. Case 11 passes autoplay true and case 12
                        // passes false.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ellavo.ringtonesnokia.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getSoundboardEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    consumed = true;
                    break;
                case 12: // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ellavo.ringtonesnokia.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // Cancel needs a bound cache service; this case has no intent
                            // fallback.
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    consumed = true;
                    break;
                case 19: // delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletes the cached file through the bound service or, without
                                // one, through a DELETE intent.
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                case 14: // play
                case 15:
                    // Groups 14 and 15 both start the chosen row.
                    playTrackAt(itemIndex);
                    getSoundboardEventName();
                    getActivityTitleForAnalytics();
                    consumed = true;
                    break;
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        boolean sameAsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause, stop and reset act only when the service plays this playlist and
                        // isCurrentIndex accepts the index.
                        boolean valid = sameAsPlaylist && playlist.isCurrentIndex(itemIndex);

                        if (sameAsPlaylist && valid) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    consumed = true;
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean sameAsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean valid = sameAsPlaylist && playlist.isCurrentIndex(itemIndex);

                        // Stop the item only if specified index matches
                        // the service's current item

                        if (sameAsPlaylist && valid) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    consumed = true;
                    break;
                case 18: // reset
                    // When the row is the service's current track, reset restarts the service's
                    // player and zeroes the cache entry's index. For any other row only the cache
                    // index is zeroed. With no cache service and a row that is not current,
                    // nothing changes and the list is not redrawn.
                    if (audioService != null && playlist != null) {
                        boolean sameAsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean valid = sameAsPlaylist && playlist.isCurrentIndex(itemIndex);
                        boolean needsRefresh = false;
                        // Reset the track in the service only if specified index matches
                        // the service's current item
                        if (sameAsPlaylist && valid) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayer();

                            needsRefresh = true;

                            if (audioCacheService != null) {
                                String fileName = playlist.getUri(itemIndex);
                                audioCacheService.setItemIndex(fileName, 0);
                            }
                        }
                        // Otherwise only zero out the cache item index
                        else if (audioCacheService != null) {
                            String fileName = playlist.getUri(itemIndex);
                            audioCacheService.setItemIndex(fileName, 0);
                            needsRefresh = true;
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    consumed = true;
                    break;
                default:
                    consumed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    /**
     * Builds the list and obtains the playlist. When the playlist manager is idle, an expandable
     * playlist is requested from the manager and a plain one is built at once from resource
     * arrays. When the manager is already working, the result is awaited through
     * PlaylistManagerReceiver. Saved state restores the track-info fields, the status text and the
     * refresh flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio239033_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the field starts at -1.
        if (appId == -1)
            appId = AppInfo.resolveAppId(this);

        boolean hasShowInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A recreated activity counts as showing info if the dialog was open or a fetch was
            // under way.
            hasShowInfo = showingTrackInfo;
            if (gettingTrackItem != null)
                hasShowInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // The manager is idle, so this screen decides how to get its playlist.
        if (!Audio239033_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239033_track_types, R.array.Audio239033_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86400000 ms (24 hours) on a normal start and 0 when track-info
                // state is being restored. Because hasShowInfo already includes showingTrackInfo,
                // the condition reduces to !hasShowInfo.
                startPlaylistLoad(!showingTrackInfo && !hasShowInfo ? 86400000L : 0L);
            } else {
                // Built directly from the parallel resource arrays of files, titles, descriptions
                // and types, with the fixed id and the repeat mode from preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio239033/playlist_721172_417767_239033";
                builder = builder.addTracks(this, R.array.Audio239033_track_files, R.array.Audio239033_track_titles,
                        R.array.Audio239033_track_descriptions, R.array.Audio239033_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();

                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // The manager is busy. A fresh start recomputes the flags and a restore keeps the
            // bundle's values. An expansion in progress shows refresh progress, deferred through
            // progressPending if the menu is not built yet.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio239033_track_types, R.array.Audio239033_track_files);
                needRefreshAction = expandable;
                playlistExpandable = expandable;
            }
            if (Audio239033_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // initialRotation lets onPause tell a rotation apart from leaving the screen.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            initialRotation = display.getRotation();

    }

    /**
     * Dialog 2 shows track info, and dialog 3 shows progress while the info is fetched. The
     * activity keeps created dialogs, so onPrepareDialog refreshes their content each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag keeps onSaveInstanceState from restoring a dialog the
                        // user closed.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3: { // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup. removeDialog discards
                        // this instance, so the next request creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // When enabled, the share item is forced into the toolbar with its icon; otherwise it is
        // removed.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share menu item completely
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set. A progress request that came
        // earlier is replayed now that the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops playback unless onRetainCustomNonConfigurationInstance ran since the last pause,
        // which marks a recreation that keeps the activity's state.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }

        // The lookup task is cancelled so its callback does not act on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.share: {
                // Prefers the service's now-playing text, ignoring the no_track placeholder, and
                // appends the uri of a remote current item. Otherwise it builds the text from the
                // playlist's current item, and as a last resort falls back to the app name.
                String listeningTo = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (listeningTo.length() > 0)
                                listeningTo += " ";
                            listeningTo += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);

                consumed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved first, so refreshAdapter can restore it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getSoundboardEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            // Repeat items count as handled only when a playlist is loaded; otherwise the
            // superclass gets them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            default:
                break;
        }
        // Unhandled items go to the superclass.
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops on pause only while the display rotation still equals the one onCreate
        // recorded. A changed rotation is treated as a recreation, and playback continues. For
        // example, if the screen started in rotation 0 and is paused in rotation 1, playback goes
        // on.
        if (audioService != null && audioService.isPlaying()) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        // The list position is saved on each pause so refreshAdapter can restore it later.
        saveListPosition();

        // Cleared here so that a later onDestroy without a new retain call stops playback.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills dialog 2 from the trackInfo fields. Each section (artist, album, year, status and
        // description) is shown with its heading and divider only when its text is non-empty, and
        // hidden with GONE otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to R.string.track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so the saved offset is applied after layout has
                        // given the description its height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for gettingTrackItem. Live streams use
            // RemoteTrackInfoTask, asset items open the asset and run AssetTrackInfoTask2, and
            // other items run AssetTrackInfoTask on the uri. Each successful path ends by showing
            // dialog 2.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the remote request and shows the title-only
                    // dialog at once.
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackItem = item;
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.RemoteInfoCallback() {
                            @Override
                            public final void onInfoLoaded(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onInfoError(String reason, int httpResponseCode) {
                                // Response codes -3 and -1 record the reason in lastBadHtml; other
                                // codes are ignored.
                                switch (httpResponseCode) {
                                    case -3:
                                    case -1:
                                        lastBadHtml = reason;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            // The progress dialog is removed before dialog 2 is shown, so the next
                            // lookup gets a new progress dialog.
                            removeDialog(3);
                            gettingTrackItem = null;
                            trackInfoTitle = item.title;

                            // A null result still shows a dialog with the title and description.
                            if (trackInfo != null) {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }

                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            trackInfoTask = null;
                            showDialog(2);
                        }
                    };

                    if (item.isAsset()) {
                        AssetTrackInfoTask2 task = new AssetTrackInfoTask2(callback);
                        trackInfoTask = task;

                        try {

                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // Assets under a folder are opened by the joined path. Folder "sounds"
                            // and uri "a.mp3" give "sounds/a.mp3"; a null or empty folder uses the
                            // uri alone.
                            String path = folder == null || "".equals(folder) ? fileName : folder + "/" + fileName;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup ends and a dialog with
                            // only the title and description is posted to the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        gettingTrackItem = null;
                                        trackInfoTask = null;

                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Without an item there is nothing to look up. The removal and toast are posted,
                // so they run after onPrepareDialog returns.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio239033.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current repeat mode
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        // Checks the repeat submenu entry for the stored mode. Any mode other than ONE_TRACK or
        // ALL_TRACKS checks the off entry.
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubmenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatModeSubmenu.findItem(repeatMenuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Answers the storage permission prompt for codes 1 to 3 using the saved pendingItemIndex;
        // a cancelled prompt returns empty arrays and applies nothing. The pending fields are
        // cleared after every result, including codes passed to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Other requests..
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
        // expansion and a SAVED one a reload with max age 86400000 ms; other statuses do nothing.
        if (playlistExpandable) {
            AdBannerHelper.refresh();

            PlaylistStatus playlistStatus = Audio239033_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Don't stop the service playback if we destroy the activity
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save everything we need to restore the current
     * activity's state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the track-info state so onCreate can reopen the dialog or know a fetch was
        // running. The scroll offset is only captured while the dialog is showing, and onCreate
        // reads 0 when it is absent.
        if (gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a changed preference takes effect the next time the screen
        // becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start; bindRequested blocks a second bind while the first is pending. The
        // START intent carries player type 1.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.ellavo.ringtonesnokia.soundboard.action.START", null,
                    this, SoundboardService.class);
            intent.putExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 1);

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null. onStop unregisters it and sets
        // the field to null, so the next onStart registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.ellavo.ringtonesnokia.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.ellavo.ringtonesnokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ellavo.ringtonesnokia.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ellavo.ringtonesnokia.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ellavo.ringtonesnokia.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.ellavo.ringtonesnokia.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ellavo.ringtonesnokia.Audio239033.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.ellavo.ringtonesnokia.Audio239033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ellavo.ringtonesnokia.Audio239033.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ellavo.ringtonesnokia.Audio239033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ellavo.ringtonesnokia.Audio239033.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, playlistFilter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when leaving the screen, unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Audio239033_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbind the service
        if (serviceBound || bindRequested) {
            // Unbinds whenever a bind was requested, even if the connection never completed, and
            // resets both flags for the next onStart.
            unbindService(playerConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Get rid of references to views
        trackTitleView = null;

        // View references are dropped here; setStatusText looks trackTitleView up again when
        // needed.
        seekBar = null;

        // Collapses the refresh action and clears any deferred progress request.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int bodyTextColor) {
        // -1 means no palette color, so the previous color is kept.
        if (paletteColor != -1)
            toolbarColor = paletteColor;
    }

    @Override
    protected void onUserLeaveHint() {
        // When the user leaves the screen, playback stops unless the activity is being recreated.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, the playlist exists, the index is valid,
     * the item is not a live stream and, for a ringtone, that the device has telephony. The first
     * failure shows a toast. On success, SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type, and reports back by broadcast to SetRingtoneReceiver.
     */
    private void applyAsSound(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException. applyAsSound only passes those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
        }
        return name;
    }

    /**
     * Lower-cases the prefix and appends the suffix, giving "soundboard_event".
     */
    private static String getSoundboardEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Starts a playlist expansion. An empty playlist with the fixed id and the current modes is
     * registered as the manager's current playlist. The intent names the four resource arrays to
     * expand into it and asks for a save afterwards. The local playlist shadows the field, which
     * keeps the old list until PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ellavo.ringtonesnokia.Audio239033.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio239033_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio239033/playlist_721172_417767_239033";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Playlist playlist = builder.build();
        Audio239033_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239033_track_files);
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239033_track_titles);
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239033_track_descriptions);
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239033_track_types);
        String fileName = "Audio239033_playlist.json";
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the saved row, defaulting to 0.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio239033));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // Restore the saved list position

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {

                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // A pending autoplay starts track 0 when the service is stopped, or paused on another
            // playlist. A service that is playing, or paused on this playlist, is left alone, and
            // the flag is cleared either way.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean sameAsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Start autoplay, if it was pending

                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused() && !sameAsPlaylist) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Marks itemIndex as current. When the adapter has an item there and the service is bound, it
     * hands the service this playlist and sends a play intent for that index. Without a service,
     * only the index changes.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(itemIndex);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.ellavo.ringtonesnokia.extra.TRACK_INDEX", itemIndex);
                startService(intent);

                // Dropped so setStatusText looks the view up again.
                trackTitleView = null;

                // If the connection is not up yet, the play intent is also used to bind, and
                // playerConnection finishes the setup.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (itemIndex >= 0) {
            playTrackAt(itemIndex);

            getSoundboardEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        // Each entry uses the row index as its item id and a group id that onContextItemSelected
        // switches on. The ringtone entry also needs telephony, matching the check in
        // applyAsSound.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // The stored REPEAT_MODE preference wins, defaulting to OFF; valueOf throws
        // IllegalArgumentException for a stored string that names no constant. The playlist, the
        // service or OFF are only consulted when the preferences object is null.
        SharedPreferences sharedPrefs = getSharedPreferences("com.ellavo.ringtonesnokia.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            String repeatModeKey = "REPEAT_MODE";
            String defaultRepeatMode = Playlist.RepeatMode.OFF.name();

            String strRepeatMode = sharedPrefs.getString(repeatModeKey, defaultRepeatMode);
            repeatMode = Playlist.RepeatMode.valueOf(strRepeatMode);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == RecyclerView.NO_POSITION)
                scrollIndex = 0;

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // False when either the service or the playlist is missing.
        return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ellavo.ringtonesnokia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private static final String WRITE_EXTERNAL_STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Updates the seek bar and time text from the service and, while it plays, reposts itself on
     * the seek bar every 1000 ms. Once playback stops, the chain ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);

                        if (currentTimeView != null)
                            currentTimeView.setText(TimeFormatter.format(seekPosition));
                    } else {
                        // A position of -1 is passed to the bar unchanged, and the time text shows
                        // 0:00.
                        seekBar.setProgress(seekPosition);

                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);

                        if (currentTimeView != null)
                            currentTimeView.setText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Expands the refresh action view if the menu item exists; otherwise it stores the request in
     * progressPending for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Build.VERSION_CODES.M there is no runtime check, so it returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE, as on devices
        // without a cellular radio, returns false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void savePlaylist() {
        // The playlist reaches the manager through setCurrentPlaylist rather than the intent; only
        // the file name travels as an extra.
        Intent intent = new Intent("com.ellavo.ringtonesnokia.Audio239033.PlaylistManager.action.SAVE", null,
                this, Audio239033_PlaylistManager.class);

        String fileName = "Audio239033_playlist.json";
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", fileName);
        Audio239033_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * -1 until onCreate reads the display.
     */
    private int initialRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio239033_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the player service broadcasts registered in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to broadcasts while the service
            // is playing the current playlist
            if (isPlayingCurrentPlaylist()) {
                // Any state change redraws the rows, so the play indicators follow the service.
                if ("com.ellavo.ringtonesnokia.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.STATE");
                    int type = intent.getIntExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 0);
                    // Refresh the list so indicators get shown or hidden
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.ellavo.ringtonesnokia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                }
                else if ("com.ellavo.ringtonesnokia.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the seek bar and time text only while the seek bar is
                    // present; a missing extra reads as 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.ellavo.ringtonesnokia.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
                else if ("com.ellavo.ringtonesnokia.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.ellavo.ringtonesnokia.broadcast.ERROR".equals(action)) {
                    // An error message replaces the status text in the title view.
                    String errorMessage = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager's results for this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellavo.ringtonesnokia.Audio239033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it compares the service with the
                // previous playlist. A service without a playlist counts as the same.
                boolean sameAsPlaylist = audioService != null ? audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist) : false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist arrives through the manager's static current playlist, and
                // this screen's repeat and shuffle modes are reapplied to it.
                Playlist currentPlaylist = Audio239033_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistForService(playlist);

                    refreshAdapter();
                    // After a load, the playlist is saved again.
                    savePlaylist();

                    // If the service had no playlist or the same one,
                    // re-set the service's playlist
                    if (sameAsPlaylist) {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 1;
                    }
                }
            }
            // Not loaded, so expand it
            else if ("com.ellavo.ringtonesnokia.Audio239033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There was nothing saved to load, so the manager is asked to build the playlist
                // from resources.
                expandPlaylist();
            } else if ("com.ellavo.ringtonesnokia.Audio239033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, but without the save, because expandPlaylist asked the
                // manager to save after expanding; refresh progress then stops.
                boolean sameAsPlaylist =
                        audioService != null
                                ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)
                                : false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio239033_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistForService(playlist);

                    refreshAdapter();

                    // If the service had no playlist or the same one,
                    // re-set the service's playlist
                    if (sameAsPlaylist) {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 1;
                    }

                }
                stopRefreshProgress();
            } else if ("com.ellavo.ringtonesnokia.Audio239033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ellavo.ringtonesnokia.Audio239033.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING has a reaction, which stops refresh progress. valueOf
                    // throws for a status name outside PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
