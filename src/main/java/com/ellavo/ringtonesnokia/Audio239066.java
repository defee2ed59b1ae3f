/*
 * Runs a soundboard screen that lists a playlist of audio tracks, plays them through a bound
 * playback service, and lets the user save a track as a ringtone, notification or alarm sound,
 * share it, or view its track info. The playlist is either built at once from resource arrays or
 * loaded and expanded in the background by Audio239066_PlaylistManager, which reports back through
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the playback service and registers
 * three receivers, and onStop undoes both, so broadcast handling happens only between those calls.
 * The playlist, playback service and cache service references are shared state that every callback
 * null-checks, because each arrives asynchronously and in no fixed order. Saving a sound is a
 * chain of permission steps that carries the request through pendingRequestCode and
 * pendingPosition until the last step hands the track to SetRingtoneService.
 */
package com.ellavo.ringtonesnokia;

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

public class Audio239066 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    private static boolean dialogShown = true;
    /**
     * Static, so every instance of this activity shares one navigation helper; isParentReachable
     * is the only place that queries it.
     */
    private static AndromoActivity.ParentActivityResolver parentResolver = new AndromoActivity.ParentActivityResolver();

    /**
     * -1 marks the app's label id as not loaded yet; onCreate fills it from AppInfo, and both share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int appId = -1;

    // request codes used for requesting/acquiring permissions
    private static final int REQUEST_SAVE_RINGTONE = 1;
    /**
     * Each code is both the request code sent to the system and a case label in
     * requestSavePermission and onRequestPermissionsResult, so the three values must stay
     * distinct.
     */
    private static final int REQUEST_SAVE_NOTIFICATION = 2;
    private static final int REQUEST_SAVE_ALARM = 3;
    /**
     * Passed to startActivityForResult when opening the system write-settings screen;
     * onActivityResult matches it to resume a pending save.
     */
    private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;

    // context menu groups
    private static final int AUDIO_MENU_GROUP_SAVE_AS_RINGTONE = 1;
    /**
     * Group ids tell onContextItemSelected which action an entry means, while each entry's item id
     * carries the playlist position it was built for, so the two ids must not be swapped.
     */
    private static final int AUDIO_MENU_GROUP_SAVE_AS_NOTIFICATION = 2;
    private static final int AUDIO_MENU_GROUP_SAVE_AS_ALARM = 3;
    private static final int AUDIO_MENU_GROUP_SHARE_AUDIO = 4;
    private static final int AUDIO_MENU_GROUP_SHOW_TRACK_INFO = 6;
    private static final int AUDIO_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int AUDIO_MENU_GROUP_DOWNLOAD = 12;
    private static final int AUDIO_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_MENU_GROUP_PLAY_AUDIO = 14;
    private static final int AUDIO_MENU_GROUP_PLAY_STREAM = 15;
    private static final int AUDIO_MENU_GROUP_PAUSE = 16;
    private static final int AUDIO_MENU_GROUP_STOP = 17;
    private static final int AUDIO_MENU_GROUP_RESET_CACHE_ITEM = 18;
    private static final int AUDIO_MENU_GROUP_DELETE_MP3 = 19;

    // saved requests for performing tasks; used for requesting/acquiring permissions
    private int pendingRequestCode = -1;
    /**
     * -1 in both fields means no save is pending. pendingPosition holds the playlist position of
     * the track to save; the ringtone type is derived from the request code when the save finally
     * runs.
     */
    private int pendingPosition = -1;


    /**
     * Last text written by setTrackTitle; saved as StatusText so onCreate can show it again after
     * the activity is recreated.
     */
    private String statusText;

    // dialog showing the track info
    final static int DIALOG_TRACK_INFO = 2;
    // progress dialog shown while getting the track info
    final static int DIALOG_GET_TRACK_INFO = 3;

    /**
     * The running track-info loader, kept so the progress dialog's cancel listener and onDestroy
     * can cancel it; cleared once results are applied.
     */
    TrackInfoLoader infoTask;
    /**
     * Track whose info is being fetched; onPrepareDialog reads it to start the fetch, and it is
     * saved as a parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Compared with a track uri by isNewBadHtml; when the two match, a live stream's remote lookup
     * is skipped and empty info is shown at once.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open; cleared by the dialog's button and cancel listeners and
     * saved with instance state.
     */
    boolean showingTrackInfo;
    /**
     * Content view inflated once per created info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view, restored with a posted scrollTo after the
     * description text is set.
     */
    int trackInfoScrollY;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // AsyncTask for updating cache status
    private CacheStatusTask cacheStatusTask;

    /**
     * Overwritten in every onStart from PodcastPreferences, so this initial STREAM value only
     * holds before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * When set, the next service connection or playlist refresh starts track 0 and then clears the
     * flag; onCreate resets it to false on every creation.
     */
    private boolean autoPlayPending;
    /**
     * Becomes true in onRetainCustomNonConfigurationInstance and false again in onPause, so
     * onDestroy and onUserLeaveHint can tell a configuration change from a real exit and leave
     * playback running.
     */
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps its refresh action; set for expandable playlists and saved
     * across recreation as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Refresh action found in onCreateOptionsMenu; null before the menu is built or when the
     * refresh action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh-progress request made while refreshMenuItem was still null; onCreateOptionsMenu
     * replays it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource track list must be expanded by the playlist manager instead of built
     * in place; decides between the two playlist paths in onCreate, onStop and onRestart.
     */
    private boolean playlistExpandable;

    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private boolean cacheBound;
    private AudioCacheHolder cacheHolder;
    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback, while serviceBindRequested is set as soon as
     * bindService is called, so onStart and playTrack don't bind a second time before the first
     * callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These flags gate the context-menu entries and the toolbar share action; all start true and
     * no code in this class changes them.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Visibility blinkTask applies next to the current-time text; flipped on every run.
     */
    private boolean indicatorVisible = false;

    /**
     * Set from onToolbarSwatchReady unless the swatch color is -1.
     */
    private int toolbarColor;

    /**
     * One Toast reused by setRepeatMode, so repeated taps replace the shown text instead of
     * queueing a new toast each time.
     */
    private Toast toast = null;

    private int notificationFlags = -536870913;
    private int lastNotificationFlags = -536870913;

    /**
     * Created while the activity is constructed, so posted Runnables run on the main thread;
     * track-info results are moved onto it before the dialogs are touched.
     */
    private final Handler handler = new Handler();

    // display rotation when the activity was created
    private int startRotation = -1;

    /**
     * Reconciles playlists when the playback service connects. If the service already holds the
     * same list, its instance replaces ours so index and play state match; if it holds no list or
     * an empty one, ours is handed over; a different non-empty list is left playing untouched.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            isSeekBarEnabled();
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // Adopting svcPlaylist puts the activity, the adapter and the service on one
                    // object, so index changes made by the service show up in the list rows.
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                // An autoplay that was requested before the service connected is served here,
                // starting from the first track.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, its cache is loaded from Audio239066_cache.dat; on
     * disconnect cacheHolder is dropped along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.loadCache("Audio239066_cache.dat");
            isAutoPlayEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHolder = null;
            isAutoPlayEnabled();
        }
    };

    // toggles the visibility of the current time text
    private BlinkHandler blinkTask = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // Each run applies indicatorVisible and then flips it: starting from false, the first
            // run hides the text, the second shows it, the third hides it again, which makes the
            // time blink.
            if (timeCurrentView != null) {
                if (indicatorVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                indicatorVisible = !indicatorVisible;
            }
        }
    });

    // updates the seek bar once a second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the service position, mirrors it on the seek bar and the time label, and
            // reposts itself after 1000 ms only while the service is playing, so the loop ends by
            // itself on pause or stop and must be posted again to restart.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is still written to the bar as is, but the label shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
                else {
                    isSeekBarEnabled();
                }
            }
        }
    };

    /**
     * Reconciles each playlist item's cache entry with what is on disk and what the service plays,
     * off the main thread. activity must be assigned before execute, since doInBackground
     * dereferences it at once. The Boolean result tells onPostExecute whether rows need redrawing.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio239066 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean didChange = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepPersisted = AudioPrefs.isKeepDownloaded();
                boolean autoResume = AudioPrefs.shouldResumeQueued();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item is compared instead, so no
                    // item of this list counts as now playing.
                    AudioItem nowPlayingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
                        // Cancellation is polled once per item, so cancel(true) from onStop ends
                        // the loop at the next track rather than mid-update.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean equalsNowPlaying = item.isSameAs(nowPlayingItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry counts as persisted only if keeping files
                                    // is enabled and the cached file exists; for example, with
                                    // keepPersisted false every downloaded entry is marked
                                    // not downloaded and didChange becomes true.
                                    boolean isPersisted = (keepPersisted && activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists());
                                    if (!isPersisted) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        didChange = true;
                                    }
                                }

                                CacheItem.CacheItemState state = cacheItem.state;
                                boolean isPlaying = (state == CacheItem.CacheItemState.PLAYING
                                        || state == CacheItem.CacheItemState.STREAMING);
                                // With resume enabled, a QUEUED entry is downloaded again, but
                                // only for downloadable items that aren't live streams; the false,
                                // false arguments are the same ones the plain download menu action
                                // uses.
                                boolean doResume = autoResume && (state == CacheItem.CacheItemState.QUEUED);
                                if (doResume) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (isPlaying) {
                                    // An entry still marked PLAYING or STREAMING is reset to
                                    // STOPPED unless it is the very item the service plays from
                                    // this playlist.
                                    if (playingThisPlaylist && equalsNowPlaying) {
                                        // keep playing
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
                                        didChange = true;
                                    }
                                }
                            }
                            // The now-playing item takes its state from the service whether or not
                            // it had a cache entry: STREAMING or PLAYING while playing, PAUSED
                            // while paused; a stopped service leaves whatever was set above.
                            if (playingThisPlaylist && equalsNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STREAMING);
                                        didChange = true;
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.PLAYING);
                                        didChange = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.PAUSED);
                                    didChange = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a connected playback service only the persistence check runs; stored
                    // play states are left as they are.
                    for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean isPersisted = (keepPersisted && activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists());
                                    if (!isPersisted) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        didChange = true;
                                    }
                                }

                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            // Boxed into Object because the task uses raw AsyncTask types; onPostExecute casts it
            // back.
            return new Boolean(didChange);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean didChange = (Boolean)result;
            // A cancelled task never redraws, so rows refresh only after a completed run that
            // changed at least one entry.
            if (!isCancelled() && didChange) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ellavo.ringtonesnokia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the results of the playlist manager's background load, expand, save and error steps
     * to this screen and to the playback service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ellavo.ringtonesnokia.Audio239066.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // resetService is computed before playlist is replaced, because it compares the
                // service's list with the old one; a service holding no playlist counts too.
                boolean resetService = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist == null ? true : svcPlaylist.isSamePlaylist(playlist)) {
                        resetService = true;
                    }
                }
                // The manager's playlist gets the modes read now from preferences, so the user's
                // repeat choice survives a reload from file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio239066_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current position over to the new object when both
                    // describe the same list, then hands the new object to the service.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Only the LOADED path saves right away; the EXPANDED path below doesn't,
                    // because expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();

                    if (audioService != null && playlist != null && resetService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    isIndicatorsEnabled();
                    isSeekBarEnabled();
                    isAutoPlayEnabled();
                }
            }
            else if ("com.ellavo.ringtonesnokia.Audio239066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the track list is expanded from resources
                // instead, which shows refresh progress until PLAYLIST_EXPANDED or ERROR arrives.
                expandPlaylist();
            }
            else if ("com.ellavo.ringtonesnokia.Audio239066.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resetService = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist == null ? true : svcPlaylist.isSamePlaylist(playlist)) {
                        resetService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio239066_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (audioService != null && playlist != null && resetService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    isAutoPlayEnabled();
                }

                // Refresh progress is hidden once expansion finishes, whether or not the manager
                // returned a playlist.
                hideRefreshProgress();
            }
            else if ("com.ellavo.ringtonesnokia.Audio239066.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ellavo.ringtonesnokia.Audio239066.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String playlistStatus = intent.getStringExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws IllegalArgumentException for a status name that isn't a
                    // PlaylistStatus constant; only ERROR_EXPANDING leads to any action.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // respond to broadcasts from AudioService only while it plays this playlist
            final String action = intent.getAction();
            // Broadcasts are dropped unless the service holds this screen's list, so rows, seek
            // bar and title only follow this playlist.
            if (isPlayingThisPlaylist()) {
                if ("com.ellavo.ringtonesnokia.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.STATE");
                    final int type = intent.getIntExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 0);
                    // Rows are redrawn wholesale so each item picks up its new player state from
                    // the adapter.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.ellavo.ringtonesnokia.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int position = intent.getIntExtra("com.ellavo.ringtonesnokia.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String formatted = TimeFormatter.format(position);
                        // The time view is looked up lazily, as in setCurrentTimeText, in case it
                        // wasn't found yet.
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(formatted);
                        }
                    }
                    else {
                        isSeekBarEnabled();
                    }
                }
                else if ("com.ellavo.ringtonesnokia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();
                }
                else if ("com.ellavo.ringtonesnokia.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.ellavo.ringtonesnokia.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // The error text replaces the track title and, through setTrackTitle, is
                        // also kept in statusText for recreation.
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Sets up the list, restores track-info and refresh state, then obtains the playlist in one of
     * three ways: wait for a playlist manager run already in progress, ask the manager to load the
     * stored expandable playlist, or build the playlist right away from resource arrays. The first
     * two deliver their result later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio239066_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.resolveAppId(this);
        }

        boolean autoGettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling LastBad7Html must match the one in onSaveInstanceState exactly, or
            // the value is lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved GettingTrackInfo item means a fetch was under way; it becomes pendingItem so
            // onPrepareDialog can start the fetch again.
            autoGettingTrackInfo = (pendingItem = savedInstanceState.getParcelable("GettingTrackInfo")) != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;

        // When the manager is idle the playlist is requested here; otherwise its running load or
        // expansion broadcasts the result to the receiver registered in onStart.
        if (!Audio239066_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239066_track_types, R.array.Audio239066_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, unless the info
                // dialog is showing or its info is being fetched, in which case 0 is passed.
                loadPlaylistWithMaxAge( (!showingTrackInfo && !autoGettingTrackInfo) ? (24 * 60 * 60 * 1000) : 0);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same id, so built and expanded playlists of this screen
                // share one identity.
                builder.id = "Audio239066/playlist_721172_417767_239066";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio239066_track_files, R.array.Audio239066_track_titles, R.array.Audio239066_track_descriptions, R.array.Audio239066_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the saved flags were already restored
                // above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio239066_track_types, R.array.Audio239066_track_files);
            }
            if (Audio239066_PlaylistManager.isExpanding(this)) {
                // Shows progress on the refresh action, or defers it until onCreateOptionsMenu has
                // found that action.
                showRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBannerHelper.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation at creation lets onPause tell a rotation from a real departure; it
            // stays -1 if no display is available.
            startRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. The activity caches a built dialog per id, so content is
     * filled on every show in onPrepareDialog rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the info dialog by button or by cancel clears
                            // showingTrackInfo, so onSaveInstanceState no longer records it as
                            // open.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                    // Indeterminate progress shown while track info loads; the load itself starts
                    // in onPrepareDialog each time the dialog is shown.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog cancels the load and removes the dialog so the
                            // next request builds a fresh one; with no running task the cancel
                            // only dismisses it.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        }
                    });
                }
                break;
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Builds share text for one item: its title, then whichever of artist, album and year are
     * present in parentheses joined by commas, then a shareable uri. For example, title Bell with
     * artist Mono, year 2001 and no album gives Bell (Mono, 2001), which is then wrapped by the
     * listening_to string.
     */
    private String buildListeningLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            label = item.title;
            if (label == null || label.length() == 0) {
                // A missing title falls back to the uri alone, without the extras, and to an empty
                // label when the uri is empty as well.
                label = (item.uri != null && item.uri.length() > 0) ? item.uri : "";
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            label += album;
                            if (hasYear) {
                                label += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                label += year;
                            }
                        }
                    }
                    label += ")";
                }
                // The uri is appended only when the item reports it as shareable, separated by a
                // space from any text before it.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * First step of saving a sound: records the request, then either saves at once when storage
     * write permission is held, shows a rationale dialog first, or asks the system directly. The
     * position comes from the context menu and is passed on to saveAsRingtoneType.
     */
    private void requestSavePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system request is only sent after the user accepts;
            // declining or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String description = getString(R.string.file_save_permission_request);
                showPermissionDialog(description, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The system answer arrives in onRequestPermissionsResult, which
                                // saves the track stored in pendingPosition.
                                ActivityCompat.requestPermissions(Audio239066.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else {
                // Asked with requestCode so onRequestPermissionsResult can pick the matching
                // ringtone type when the grant comes back.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission already held: the request code maps straight to a RingtoneManager type;
            // an unknown code saves nothing but still clears the pending request.
            switch (requestCode) {
                case REQUEST_SAVE_RINGTONE: {
                    saveAsRingtoneType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_SAVE_NOTIFICATION: {
                    saveAsRingtoneType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_SAVE_ALARM: {
                    saveAsRingtoneType(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the stored JSON playlist if it is no older than maxAge
     * milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.ellavo.ringtonesnokia.Audio239066.PlaylistManager.action.LOAD", null, this, Audio239066_PlaylistManager.class);
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", "Audio239066_playlist.json");
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Final step for live-stream info: clears the task fields at once, then, on the handler's
     * thread, removes the progress dialog, fills the info fields and shows DIALOG_TRACK_INFO.
     * Artist, album and year are always blank for streams.
     */
    private void onTrackInfoReady(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // The comparison with TrackInfo2.empty() is by reference, so the empty result
                    // produced for a uri matching lastBadHtml shows only title and description,
                    // with no server block.
                    if (info != null && info != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A non-empty song title goes below the item title after a blank line, for
                        // example Radio, an empty line, then the current song.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero online value counts as online; zero shows the offline text.
                        String onlineStatus = info.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = onlineStatus + nl
                                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                                            + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                                            + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Explains the need, then on acceptance opens the system write-settings screen for this
     * package; onActivityResult picks the pending request up again when the user returns.
     * Declining or cancelling forgets the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        String description = getString(R.string.write_settings_permission_request);
        showPermissionDialog(description, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ellavo.ringtonesnokia"));
                        startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    private void showPermissionDialog(String description, DialogInterface.OnClickListener yesClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(description).setPositiveButton(android.R.string.ok, yesClickListener).setNegativeButton(android.R.string.cancel, yesClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True for a non-null string that differs from lastBadHtml; a null argument counts as not new,
     * and with lastBadHtml still null any non-null uri is new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * This check and the three below return false without side effects, so calls to them elsewhere
     * in the class change nothing.
     */
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return false;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    private static boolean isIndicatorsEnabled() {
        return false;
    }

    /**
     * Hands a new playlist object to the service while keeping the service's place. If the
     * service's list differs from the current one but is the same list as newPlaylist, its current
     * index is carried over, or, when that index no longer points at the item being played, the
     * item is searched in newPlaylist by identity and then by uri. A service list that is another
     * list entirely makes the method return without touching the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int idx = svcPlaylist.getCurrentIndex();
                    // Example: the service's index is 4 but the item it plays sits at index 2 of
                    // newPlaylist; the mismatch triggers the search and newPlaylist's current
                    // index becomes 2.
                    if (idx == -1 || !AudioItem.areSame(newPlaylist.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            idx = newPlaylist.indexOf(item);
                            if (idx == -1) {
                                idx = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            idx = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }
                // The service state is copied even when the two lists were already equal.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * The share action is forced onto the toolbar; the refresh action is kept only when
     * needRefreshAction is set, and a progress request made before the menu existed is replayed
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Records text in statusText before touching the view, so it is saved even when the title view
     * isn't in the layout yet.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Plays the track at index: marks it current in the local playlist, gives the whole playlist
     * to the service with caching off, and sends the play action with TRACK_INDEX. The item is
     * taken from the adapter, so nothing plays when the adapter is missing, the index has no item,
     * or the service hasn't connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? ((PlaylistAdapter) adapter).getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ellavo.ringtonesnokia.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so the next setTrackTitle looks the title view up again.
            trackTitleView = null;
            // The play intent doubles as the bind intent; serviceBindRequested keeps onStart from
            // binding again before the connection callback.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands the track at position to SetRingtoneService after checks in this order: external
     * storage mounted, playlist present, valid index, not a live stream, and telephony available
     * when a ringtone is wanted. Each failed check shows a long toast instead. type must be one of
     * the three RingtoneManager types, since ringtoneTypeName throws for anything else.
     */
    private void saveAsRingtoneType(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else {
                        // a ringtone can't be set on devices without telephony
                        if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        else {
                            // The service receives the item, the playlist folder and the type; it
                            // answers with RINGTONE_SET or ERROR broadcasts, which
                            // SetRingtoneReceiver is registered for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String str;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                str = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                str = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                str = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return str;
    }

    /**
     * Evaluates to soundboard_event; every caller in this class discards the value.
     */
    private String getAnalyticsEventName() {
        return ("Soundboard" + "_event").toLowerCase();
    }

    /**
     * Starts a background expansion of the resource track list. An empty playlist with this
     * screen's id, modes and class name is set as the manager's current playlist first, and the
     * intent carries the resource array ids plus SAVE_AFTER_EXPANDING so the result is also
     * written to the JSON file. Completion comes back as PLAYLIST_EXPANDED or ERROR, and refresh
     * progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ellavo.ringtonesnokia.Audio239066.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239066_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio239066/playlist_721172_417767_239066";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio239066_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239066_track_files);
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239066_track_titles);
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239066_track_descriptions);
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239066_track_types);
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", "Audio239066_playlist.json");
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Binds playlist to the list, creating the adapter on the first call and afterwards only
     * swapping its playlist, then scrolls to the row saved by saveListIndex, 0 if none was saved.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239066);
                recyclerView.setAdapter(adapter);
            }
            else {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter)adapter).setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                int idx = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(idx);
                }
            }

            // A pending autoplay starts track 0 only if the service is stopped, or paused on
            // another list; a service paused on this list is left alone. The flag is cleared
            // either way.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop are sent to the service as
     * actions; previous and next go to the service only while it holds this list, and otherwise
     * just move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or 0 without a playlist.
                    intent.putExtra("com.ellavo.ringtonesnokia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, two
                // taps from OFF reach ALL_TRACKS, each step confirmed by a short toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Dispatches entries built by onCreateContextMenu: the group id picks the action and the item id
     * is the playlist position. An item id of -1 or an unknown group goes to the superclass; every
     * known group returns true even when its guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case AUDIO_MENU_GROUP_SAVE_AS_RINGTONE: {
                    if (showRingtoneMenu) {
                        // Saving needs two grants in sequence: write-settings first, through
                        // requestWriteSettingsPermission and onActivityResult, then storage write
                        // through requestSavePermission.
                        if (canWriteSettings()) {
                            requestSavePermission(REQUEST_SAVE_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SAVE_RINGTONE, position);
                        }
                    }
                    break;
                }
                case AUDIO_MENU_GROUP_SAVE_AS_NOTIFICATION: {
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestSavePermission(REQUEST_SAVE_NOTIFICATION, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SAVE_NOTIFICATION, position);
                        }
                    }
                    break;
                }
                case AUDIO_MENU_GROUP_SAVE_AS_ALARM: {
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestSavePermission(REQUEST_SAVE_ALARM, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SAVE_ALARM, position);
                        }
                    }
                    break;
                }
                case AUDIO_MENU_GROUP_SHARE_AUDIO: {
                    if (showShareMenu) {
                        String text = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                text = buildListeningLabel(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                                }
                            }
                            else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (text != null) {
                            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case AUDIO_MENU_GROUP_SHOW_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Download-and-play sends autoplay true; without a bound cache service the same
                // request goes out as a DOWNLOAD intent to AudioCacheService.
                case AUDIO_MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ellavo.ringtonesnokia.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case AUDIO_MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                                // This break leaves the whole switch, so the intent below is only
                                // sent when the cache service isn't bound.
                                break;
                            }
                            Intent intent = new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ellavo.ringtonesnokia.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                }
                case AUDIO_MENU_GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case AUDIO_MENU_GROUP_PLAY_AUDIO: {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case AUDIO_MENU_GROUP_PLAY_STREAM: {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case AUDIO_MENU_GROUP_PAUSE: {
                    // Pause and stop act only when the position is the current track of the list
                    // the service holds; other rows are ignored.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case AUDIO_MENU_GROUP_STOP: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // Resetting the current track also resets the player; in both branches the cached
                // progress for that uri goes back to 0, and rows are redrawn only if something was
                // reset.
                case AUDIO_MENU_GROUP_RESET_CACHE_ITEM: {
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setItemIndex(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemIndex(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case AUDIO_MENU_GROUP_DELETE_MP3: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                                // Same early exit as for DOWNLOAD: the DELETE intent is only sent
                                // when the cache service isn't bound.
                                break;
                            }
                            Intent intent = new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Share text comes from the active service's now-playing text, unless it is empty or equals
     * the no_track string, followed by the current item's shareable uri; without an active service
     * the local current item's label is used; if all of that is empty, the app label is shared.
     * For example, now-playing text Song and a shareable uri U give listening_to(Song), a space
     * and U.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String shareString = "";
                boolean isPlaying = audioService != null && audioService.hasCurrentTrack();
                if (isPlaying) {
                    shareString = audioService.getNowPlayingText();
                    if (shareString != null && shareString.length() > 0 && !shareString.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, shareString);
                    }
                    else {
                        shareString = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String trackUri = currentItem.uri;
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += trackUri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareString = buildListeningLabel(playlist.getCurrentItem());
                }
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding so refreshPlaylistView can scroll
                // back to it afterwards.
                saveListIndex();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        // Items that leave handled false, including both shuffle entries, fall through to the
        // superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback when the activity pauses without a rotation change: created at ROTATION_0 and
     * paused at ROTATION_0 stops it, paused at ROTATION_90 keeps it playing. The list position is
     * saved and retainingInstance is cleared for the next cycle.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // stop playback unless the activity is only being rotated
        if (audioService != null && audioService.isPlaying()) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (startRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }

        saveListIndex();

        retainingInstance = false;
    }

    /**
     * Runs before every show of a managed dialog. For the info dialog it copies the stored fields
     * into the view, hiding the heading, divider and text of every empty section; for the progress
     * dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descTextView != null) {
                        descTextView.setText(trackInfoDescription);
                        descTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new description text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descTextView != null) {
                        descTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            // Live streams use a remote lookup unless their uri matches lastBadHtml, in which case
            // empty info is shown at once; other items read tag data from an asset file or from
            // their uri.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    boolean newBadHtml = isNewBadHtml(item.uri);
                    if (!newBadHtml) {
                        onTrackInfoReady(item, TrackInfo2.empty());
                    }
                    else {
                        pendingItem = item;
                        RemoteTrackInfoTask.RemoteInfoCallback callback = new RemoteTrackInfoTask.RemoteInfoCallback() {
                            @Override
                            public void onInfoLoaded(TrackInfo2 info) {
                                onTrackInfoReady(item, info);
                            }
                            @Override
                            public void onInfoError(String html, int errorCode) {
                                // remember the page that could not be parsed
                                switch (errorCode) {
                                    case -3:
                                    case -1: {
                                        lastBadHtml = html;
                                        break;
                                    }
                                }
                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                else {
                    pendingItem = item;
                    // Does for tagged files what onTrackInfoReady does for streams, taking artist,
                    // album and year from the tag data and leaving the server block empty.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            pendingItem = null;
                            trackInfoTitle = item.title;
                            if (info != null) {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            }
                            else {
                                trackInfoArtist = ""; trackInfoAlbum = ""; trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            infoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask2 task = new AssetTrackInfoTask2(callback);
                        infoTask = task;
                        try {
                            String relativeFileName = item.uri;
                            String folder = playlist.folder;
                            // Assets are opened relative to the playlist folder, for example
                            // folder sounds with uri bell.mp3 gives sounds/bell.mp3; a null or
                            // empty folder uses the uri alone.
                            String filename = (folder == null || "".equals(folder)) ? relativeFileName : (folder + "/" + relativeFileName);
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            // If the asset can't be opened, the dialog still opens, showing only
                            // title and description.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        pendingItem = null;
                                        infoTask = null;
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                // Without a pending item the progress dialog is removed and an error toast shown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        Toast.makeText(Audio239066.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the repeat submenu entry matching the stored mode; OFF, or any other mode, keeps
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int idx = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        idx = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        idx = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem repeatCheck = repeatSubMenu.findItem(idx);
                if (repeatCheck != null) {
                    repeatCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves only when the first result is granted; an empty grantResults, as the system delivers
     * for an interrupted request, saves nothing. The pending request is cleared in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SAVE_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveAsRingtoneType(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SAVE_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveAsRingtoneType(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SAVE_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveAsRingtoneType(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * For expandable playlists, acts on the manager's stored status: EXPANDED triggers a new
     * expansion and SAVED a load with a one-day max age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBannerHelper.refresh();
            PlaylistStatus status = Audio239066_PlaylistManager.getStoredStatus(this);
            if (status != null) {
                if (status == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
                }
                else if (status == PlaylistStatus.SAVED) {
                    loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
                }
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

    /**
     * Marks a configuration change so onDestroy leaves playback running; onPause of the next cycle
     * clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state and refresh flags that onCreate reads back; the scroll
     * offset is taken from the live view so it reflects the latest position.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to SoundboardService unless already bound or a bind is
     * outstanding, and registers the service, ringtone and playlist-manager receivers once each.
     * onStop unregisters them and nulls the fields, which lets the next onStart register them
     * again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ellavo.ringtonesnokia.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 1);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ellavo.ringtonesnokia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ellavo.ringtonesnokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ellavo.ringtonesnokia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ellavo.ringtonesnokia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ellavo.ringtonesnokia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
               registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ellavo.ringtonesnokia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
               registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ellavo.ringtonesnokia.Audio239066.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ellavo.ringtonesnokia.Audio239066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ellavo.ringtonesnokia.Audio239066.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ellavo.ringtonesnokia.Audio239066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ellavo.ringtonesnokia.Audio239066.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
               registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters the receivers and drops cached views. Both bind flags are
     * reset only when a connection had completed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio239066_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A swatch of -1 leaves toolbarColor unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int headerColor) {
        if (swatchColor != -1) {
             toolbarColor = swatchColor;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stops playback when the user leaves the screen, for example with the home button, unless a
     * configuration change is being retained.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
    }

    /**
     * True when the service holds the same list as this screen, whether or not it is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE,
     * which getRepeatMode reads first. A null or empty toastMessage updates silently, as the
     * options-menu entries do.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ellavo.ringtonesnokia.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * The stored REPEAT_MODE name wins, with OFF when nothing is stored; valueOf throws for a name
     * that isn't a constant. The playlist and service fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.ellavo.ringtonesnokia.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns SEQUENTIAL, since the variable is set to it before the null check.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
               shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under listIndex in this activity's preferences;
     * NO_POSITION (-1), as with an empty list, is stored as 0.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == RecyclerView.NO_POSITION) {
                idx = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", idx);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canWrite = Settings.System.canWrite(this);
            return canWrite;
        }
        return true;
    }

    /**
     * A device reporting PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, has no telephony; this
     * gates the ringtone menu entry and the ringtone save.
     */
    private boolean isTelephonyAvailable() {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            final int phoneType = telephonyManager.getPhoneType();
            return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        // unknown, don't disable
        return true;
    }

    /**
     * With no refresh item yet, sets startProgressWhenReady so onCreateOptionsMenu replays the
     * request once the item exists; with the item present, acts on it and clears the flag.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    /**
     * The deferred request is cleared whether or not the refresh item exists.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist is passed through Audio239066_PlaylistManager.setCurrentPlaylist before the
     * SAVE intent starts, and the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ellavo.ringtonesnokia.Audio239066.PlaylistManager.action.SAVE", null, this, Audio239066_PlaylistManager.class);
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", "Audio239066_playlist.json");
        Audio239066_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A row tap plays the tapped track; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds the save and share entries for a valid position, using the position as item id; an
     * invalid position leaves the menu empty. The ringtone entry also needs telephony and uses
     * Menu.FIRST, which is 1 and so equals AUDIO_MENU_GROUP_SAVE_AS_RINGTONE.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && isTelephonyAvailable()) {
                menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(AUDIO_MENU_GROUP_SAVE_AS_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(AUDIO_MENU_GROUP_SAVE_AS_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(AUDIO_MENU_GROUP_SHARE_AUDIO, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio239066_activity_title);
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

    /**
     * Returning from the write-settings screen continues a saved request with the storage step if
     * the grant was given, and forgets it otherwise; only canWriteSettings decides, not the result
     * code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        requestSavePermission(pendingRequestCode, pendingPosition);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stops playback unless the instance is retained across a configuration change, cancels a
     * running info load, and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

}
