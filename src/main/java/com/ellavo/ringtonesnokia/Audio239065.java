/*
 * Shows a list of audio tracks defined in resource arrays, plays them through a bound audio
 * service, and lets the user set a track as ringtone, notification sound or alarm sound, share it,
 * or view its details. Playlists either get built directly in onCreate or come from a playlist
 * manager service, which reports back by broadcast to PlaylistManagerReceiver; that receiver swaps
 * in the new playlist, syncs it into the audio service and redraws the RecyclerView. onStart binds
 * the service and registers three receivers, and onStop undoes both, so every handler that touches
 * audioService must cope with it being null. Setting a sound passes through a write-settings
 * dialog, a storage-permission step and then setAudioAs, with pendingRequestCode and
 * pendingPosition carrying the user's choice across system screens. Track details use two managed
 * dialogs: preparing the loading dialog starts a background lookup whose callback fills the
 * trackInfo fields and then shows the info dialog.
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
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu callback for PlaylistAdapter, which is built in refreshList with this activity
 * passed as all three listeners.
 */
public class Audio239065 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, 
        PlaylistAdapter.ItemContextListener {

    /**
     * Sentinel for "not set", compared against appId, playlist indexes, toolbar colors and
     * context-menu item ids.
     */
    private static final int _UNINITIALIZED = -1;
    /**
     * Managed-dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog;
     * the loading dialog's preparation starts the lookup that ends by showing the info dialog.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_LOADING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it, and its
     * value stays apart from the three codes below.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three codes serve three roles at once: context-menu group ids, permission request
     * codes and the pendingRequestCode value. requestStorageAndSet and onRequestPermissionsResult
     * map each one to a RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    
    private static boolean autoLoadEnabled = true;

    /**
     * Shared static helper that isParentReachable asks whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentActivityResolver navHelper = new AndromoActivity.ParentActivityResolver();

    /**
     * Filled in by serviceConnection once binding completes and set to null in onDestroy, so each
     * use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Assigned only by cacheServiceConnection; the download, cancel and delete handlers fall back
     * to intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheStateTask cacheStateTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text, saved with the instance state and reapplied by a
     * posted scroll when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by the lookup callbacks, read by onPrepareDialog to fill
     * the info dialog, and saved and restored so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; non-null while the loading dialog is up, and it is
     * saved so that a recreated activity can resume the lookup.
     */
    AudioItem gettingTrackItem;
    /**
     * Running detail lookup; kept so that onDestroy and the loading dialog's cancel listener can
     * cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Uri of the last live stream whose remote lookup failed with code -1 or -3; it is volatile
     * because the task callback writes it, and isNewBadHtml compares against it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays call for expansion by the playlist manager rather than a direct
     * build; this decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate and consulted by refreshList and onServiceConnected, which start
     * playing track 0 when it is true.
     */
    private boolean pendingAutoPlay;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause, so onDestroy and
     * onUserLeaveHint skip stopping playback during a configuration change.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null when the menu has not been created yet or the refresh item was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to start the refresh animation that arrived before the menu existed;
     * onCreateOptionsMenu honours it later.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open; it is cleared by the dialog's OK and cancel handlers and
     * saved so the dialog reopens after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheHolder cacheHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    
    /**
     * Display rotation seen in onCreate; onPause compares it with the current rotation to tell a
     * rotation change from leaving the screen.
     */
    private int lastRotation = -1;

    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding covers the window between
     * bindService and that callback, so onStart does not bind twice and onStop still unbinds.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Feature switches for the context menu and toolbar; onContextItemSelected checks them again
     * before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Next visibility state that blinkTask applies to the elapsed-time view.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity.
     */
    private final Handler handler = new Handler();
    /**
     * Resolved once in onCreate and used to fetch the app name for the share text fallback.
     */
    int appId = _UNINITIALIZED;
    /**
     * Ringtone request code and list position waiting for a permission or settings result; -1 in
     * both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by setRepeatMode, so rapid taps replace its text rather than queueing
     * new toasts.
     */
    private Toast toast = null;
    private int unusedFlagA = -536870913;
    private int unusedFlagB = -536870913;
    /**
     * Stores the toolbar color only when a real color is reported.
     */
    private int toolbarColor;
    /**
     * Last status message; it is saved with the instance state and reapplied to the title view in
     * onCreate.
     */
    private String statusText;
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio239065_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and a fixed theme name to the shared resolver.
        return navHelper.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // The value -1 means no swatch color was found, so the earlier toolbarColor is kept.
        if (color != _UNINITIALIZED) {
            this.toolbarColor = color;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio239065_activity_title);
        // The list has a fixed size and a vertical linear layout; refreshList later scrolls this
        // layout manager to the saved index.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // appId may already be set, so it is resolved only while it still holds the sentinel.
        if (this.appId == _UNINITIALIZED) {
            this.appId = AppInfo.resolveAppId(this);
        }

        boolean restored = false;
        boolean gettingInfo = false;
        // Restoring a saved state brings back the info dialog fields, any lookup in progress and
        // the refresh-menu flags. These keys must match those written in onSaveInstanceState
        // exactly, spelling included.
        if (savedInstanceState != null) {
            restored = true;
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved gettingTrackItem means the loading dialog was up, and that counts as showing
            // details when picking the load age below.
            if (this.gettingTrackItem != null) {
                gettingInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.pendingAutoPlay = false;
        // When the manager is already loading or expanding, its reply broadcast will deliver the
        // playlist, so no new request or direct build is started here.
        if (!Audio239065_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio239065_track_types, R.array.Audio239065_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // While the info dialog is open or loading, the load is asked for with a max age
                // of 0. Otherwise it is asked for with 86400000 ms, which is 24 hours.
                boolean showingDetails = this.showingTrackInfo || gettingInfo;
                this.schedulePlaylistLoad(!showingDetails ? 86400000L : 0L);
            } else {
                // A non-expandable list is built in place from the four track arrays under a fixed
                // id. isSamePlaylist checks elsewhere match on this id, and repeat and shuffle
                // come from the stored preferences.
                Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
                plb.id = "Audio239065/playlist_721172_417767_239065";
                plb = plb.addTracks(this, R.array.Audio239065_track_files, R.array.Audio239065_track_titles, R.array.Audio239065_track_descriptions, R.array.Audio239065_track_types);
                plb.source = Playlist.PlaylistSource.MANUAL;
                plb.shuffleMode = this.getShuffleMode();
                plb.repeatMode = this.getRepeatMode();
                plb.className = this.getClass().getName();
                this.playlist = plb.build();
                this.refreshList();
            }
        } else {
            // On a fresh start the expandable flag is recomputed, because no saved state supplied
            // it; on a restore the saved values above already apply.
            if (!restored) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio239065_track_types, R.array.Audio239065_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Restarts the spinner for an expansion that is still running, since the menu of the
            // previous instance is gone.
            if (Audio239065_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdBannerHelper.loadBanner(this, adLayout);

        // Records the starting rotation for the comparison in onPause.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Playback stops when the activity pauses with the same rotation it started with. A pause
        // that comes with a rotation change, where the rotation differs from lastRotation, leaves
        // the service playing.
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (this.lastRotation == rotation) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            }
        }

        // Saves the scroll position so that refreshList can restore it when the list is rebuilt.
        this.saveListIndex();
        // Cleared here because onRetainCustomNonConfigurationInstance runs after onPause during a
        // configuration change and sets it again before onDestroy.
        this.configChanging = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops playback when the activity is truly finishing; a configuration change keeps the
        // service playing.
        if (this.audioService != null && !this.configChanging && this.audioService.isPlaying()) {
            Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(serviceIntent);
        }

        // Cancels any detail lookup so that its callback cannot show dialogs on a destroyed
        // activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackItem = null;
        this.audioService = null;
    }

    protected void saveListIndex() {
        if (this.layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION, meaning no row is fully visible,
            // is stored as 0, so a restore scrolls to the top.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // commit writes synchronously, so the index is stored before any later
                    // refreshList reads it.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists a restart reloads the banner and re-checks the stored playlist
        // status: EXPANDED triggers a fresh expansion and SAVED a load with a 24-hour max age. Any
        // other status is left alone.
        if (this.playlistExpandable) {
            AdBannerHelper.refresh();

            PlaylistStatus status = Audio239065_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.schedulePlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean isPlayingThisPlaylist() {
        AudioService service = this.audioService;
        // True only when the bound service holds a playlist with the same id as this screen's
        // playlist; the receivers and the prev/next buttons use it to decide whether to drive the
        // service.
        return service != null && this.playlist != null && this.playlist.isSamePlaylist(service.getPlaylist());
    }

    /**
     * Handles playback broadcasts from the audio service, but only while that service plays this
     * screen's playlist, so broadcasts about other playlists change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio239065.this.isPlayingThisPlaylist()) {
                // A state change redraws every row, so play, pause and stop indicators in the
                // adapter follow the service.
                if ("com.ellavo.ringtonesnokia.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.STATE");
                    int type = intent.getIntExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Audio239065.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ellavo.ringtonesnokia.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the seek bar and the elapsed-time text; the time view
                    // is looked up lazily because onStop drops the cached views.
                    if (Audio239065.this.seekBar != null) {
                        int position = intent.getIntExtra("com.ellavo.ringtonesnokia.extra.SEEK_POSITION", 0);
                        Audio239065.this.seekBar.setProgress(position);
                        if (Audio239065.this.currentTimeView == null) {
                            Audio239065.this.currentTimeView = (TextView)Audio239065.this.findViewById(R.id.time_current);
                        }
                        if (Audio239065.this.currentTimeView != null) {
                            Audio239065.this.currentTimeView.setText(TimeFormatter.format(position));
                        }
                    }
                } else if ("com.ellavo.ringtonesnokia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                } else if ("com.ellavo.ringtonesnokia.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.ellavo.ringtonesnokia.broadcast.ERROR".equals(action)) {
                    // Service errors replace the status text, which is also kept for the instance
                    // state.
                    String errorMessage = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio239065.this.setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ellavo.ringtonesnokia.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the playlist manager's replies to the load, expand and save requests made by
     * schedulePlaylistLoad, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellavo.ringtonesnokia.Audio239065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced. It is true when the service is bound
                // and either has no playlist or already holds one with this playlist's id, so
                // loading never takes over a service that plays some other list.
                boolean autoPlay = Audio239065.this.audioService != null
                        && (Audio239065.this.audioService.getPlaylist() == null
                        || Audio239065.this.audioService.getPlaylist().isSamePlaylist(Audio239065.this.playlist));
                // The loaded playlist carries its saved modes, so the current preferences are
                // applied to it again.
                Playlist.RepeatMode repeatMode = Audio239065.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio239065.this.getShuffleMode();
                // The manager hands over the result through its static current playlist; a null
                // there leaves the screen unchanged.
                Playlist playlist = Audio239065_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio239065.this.playlist = playlist;
                    Audio239065.this.playlist.repeatMode = repeatMode;
                    Audio239065.this.playlist.shuffleMode = shuffleMode;
                    // Order matters: the service is synced first so the current index is settled,
                    // then the list is redrawn, then the playlist is saved back through the
                    // manager.
                    Audio239065.this.syncServicePlaylist(Audio239065.this.playlist);
                    Audio239065.this.refreshList();
                    Audio239065.this.savePlaylist();
                    if (autoPlay) {
                        Audio239065.this.audioService.setPlaylist(Audio239065.this.playlist);
                        Audio239065.this.audioService.playerType = 1;
                    }
                }
            } else if ("com.ellavo.ringtonesnokia.Audio239065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the list is built from scratch by
                // expansion; that reply arrives later as PLAYLIST_EXPANDED.
                Audio239065.this.expandPlaylist();
            } else if ("com.ellavo.ringtonesnokia.Audio239065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as for a load, except that nothing is saved here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean autoPlay = Audio239065.this.audioService != null
                        && (Audio239065.this.audioService.getPlaylist() == null
                        || Audio239065.this.audioService.getPlaylist().isSamePlaylist(Audio239065.this.playlist));
                Playlist.RepeatMode repeatMode = Audio239065.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio239065.this.getShuffleMode();
                Playlist playlist = Audio239065_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio239065.this.playlist = playlist;
                    Audio239065.this.playlist.repeatMode = repeatMode;
                    Audio239065.this.playlist.shuffleMode = shuffleMode;
                    Audio239065.this.syncServicePlaylist(Audio239065.this.playlist);
                    Audio239065.this.refreshList();
                    if (autoPlay) {
                        Audio239065.this.audioService.setPlaylist(Audio239065.this.playlist);
                        Audio239065.this.audioService.playerType = 1;
                    }
                }

                // The spinner is stopped even when no playlist came back.
                Audio239065.this.stopRefreshAnimation();
            } else if ("com.ellavo.ringtonesnokia.Audio239065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ellavo.ringtonesnokia.Audio239065.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds an enum constant name, and valueOf throws
                // IllegalArgumentException for any other name. Only ERROR_EXPANDING stops the
                // spinner.
                String status = intent.getStringExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio239065.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void stopRefreshAnimation() {
        MenuItem item = this.refreshMenuItem;
        if (item != null) {
            // Collapsing the refresh action view ends the spinner; the pending-start flag is
            // cleared as well so that a later menu rebuild does not restart it.
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * With no menu item yet, the request is remembered in progressWhenReady and honoured by
     * onCreateOptionsMenu once the menu exists.
     */
    private void startRefreshAnimation() {
        MenuItem item = this.refreshMenuItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache service's entries for this playlist in line with the
     * audio service's state. It returns TRUE when any entry changed, so that onPostExecute redraws
     * the list.
     */
    final class CacheStateTask extends AsyncTask {
        Audio239065 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result;
            // Both the playlist and a bound cache service are needed; without them the result is
            // false and nothing changes.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean keepDownloaded = AudioPrefs.isKeepDownloaded();
                boolean resumeQueued = AudioPrefs.shouldResumeQueued();
                if (this.activity.audioService != null) {
                    boolean isPlayingThis = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in for the current
                    // one, so isCurrent is false for every row.
                    AudioItem current = isPlayingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = this.activity.playlist.size();
                    result = false;
                    // The loop checks for cancellation on each row, so cancel(true) from onStop
                    // ends the pass early.
                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);

                            if (this.activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem item = this.activity.audioCacheService.getItem(fromUri);
                                // The cached item's flag is cleared unless unplayed downloads are
                                // to be kept and the cached file still exists. For example, with
                                // keepDownloaded on and the file present the flag stays. With it
                                // off, or the file gone, the flag is cleared.
                                if (item.downloaded && (!keepDownloaded || (this.activity.audioCacheService == null || (fromUri == null || (fromUri.length() <= 0) || (!(new File(this.activity.audioCacheService.getFilePath(fromUri))).exists()))))) {
                                    this.activity.audioCacheService.setItemFlag(fromUri, false);
                                    result = true;
                                }

                                CacheItem.CacheItemState cacheState = item.state;
                                // With resumeQueued set, queued entries restart their download,
                                // except for items that are not downloadable and for live streams.
                                if (resumeQueued && cacheState == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheItemState.PLAYING || cacheState == CacheItem.CacheItemState.STREAMING)
                                        && (!isPlayingThis || !isCurrent)) {
                                    this.activity.audioCacheService.setItemState(fromUri, CacheItem.CacheItemState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged when stopped.
                            if (isPlayingThis && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemState(fromUri, CacheItem.CacheItemState.STREAMING);
                                        result = true;
                                    } else {
                                        this.activity.audioCacheService.setItemState(fromUri, CacheItem.CacheItemState.PLAYING);
                                        result = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemState(fromUri, CacheItem.CacheItemState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    int n = this.activity.playlist.size();
                    result = false;
                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                if (item.downloaded && (!keepDownloaded || (activity.audioCacheService == null || (fromUri == null || (fromUri.length() <= 0) || !(new File(activity.audioCacheService.getFilePath(fromUri))).exists())))) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService audioCacheService = this.activity.audioCacheService;
                }
                result = false;
            }
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object obj) {
            Boolean result = (Boolean)obj;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // Share is either forced into the toolbar with its icon or removed completely.
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed. A spinner requested before the menu existed
        // starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The parent's variant receives the inflater and this menu, with false as its last
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry that matches the stored mode. OFF, or any mode not
        // listed, falls back to the off entry.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all; break;
                }
                MenuItem itemToCheck = submenu.findItem(id);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // From API 23 on, writing system sound settings needs the user's grant; below that, the
        // answer is always true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean isPhoneCapable() {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable; only an explicit PHONE_TYPE_NONE
        // makes the result false.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    /**
     * Turns a RingtoneManager type into its user-facing name for error toasts, and throws for any
     * other type.
     */
    private String getTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = this.getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = this.getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM:
                result = this.getString(R.string.alarm_sound); break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * First step when the app may not write settings. The choice is stored in the pending fields;
     * OK opens the system write-settings screen for this package, whose return is handled in
     * onActivityResult.
     */
    private void requestWriteSettingsAndSet(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        String request = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener () {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Cancel, any other button, and dismissing the dialog all clear the pending
                // choice, so that onActivityResult finds nothing to resume.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio239065.this.pendingRequestCode = -1;
                        Audio239065.this.pendingPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ellavo.ringtonesnokia"));
                        startActivityForResult(intent, Audio239065.REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        Audio239065.this.pendingRequestCode = -1;
                        Audio239065.this.pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener () {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Audio239065.this.pendingRequestCode = -1;
                Audio239065.this.pendingPosition = -1;
            }
        };
        this.showPermissionDialog(request, clickListener, cancelListener);
    }

    /**
     * Second step: makes sure storage write permission is granted, then calls setAudioAs. If
     * permission has to be requested, the answer arrives in onRequestPermissionsResult under the
     * same request code.
     */
    private void requestStorageAndSet(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, the explanation dialog is shown first and OK
            // requests the permission using the stored pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String request = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio239065.this.pendingRequestCode = -1;
                                Audio239065.this.pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio239065.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio239065.this.pendingRequestCode);
                                break;
                            default:
                                Audio239065.this.pendingRequestCode = -1;
                                Audio239065.this.pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener () {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio239065.this.pendingRequestCode = -1;
                        Audio239065.this.pendingPosition = -1;
                    }
                };
                this.showPermissionDialog(request, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission is already granted, so the code maps straight to a type. For example,
            // REQUEST_NOTIFICATION_SOUND (2) becomes TYPE_NOTIFICATION, and the pending fields are
            // then cleared.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    this.setAudioAs(position, RingtoneManager.TYPE_RINGTONE); break;
                case REQUEST_NOTIFICATION_SOUND:
                    this.setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case REQUEST_ALARM_SOUND:
                    this.setAudioAs(position, RingtoneManager.TYPE_ALARM); break;
            }
            this.pendingRequestCode = -1;
            this.pendingPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Audio239065.this.setAudioAs(Audio239065.this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Audio239065.this.setAudioAs(Audio239065.this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Audio239065.this.setAudioAs(Audio239065.this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending choice is cleared after every result, including codes passed on to the
        // parent.
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { // Handles returning from system settings
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // Back from the write-settings screen: if writing is now allowed and a choice is
                // still pending, the flow continues with the storage step; otherwise the choice is
                // dropped.
                if (canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
                        this.requestStorageAndSet(this.pendingRequestCode, this.pendingPosition);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Builds share text from the best source available. The service's current track is
            // used first: its now-playing title, unless empty or equal to no_track, plus the uri
            // for remote items. Next comes the playlist's current item, and last the app name.
            case R.id.share:
                String description = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        description = this.getString(R.string.listening_to, title);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null) {
                        if (current.isRemote()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += current.uri;
                        }
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != _UNINITIALIZED) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    description = this.describeTrack(currentItem);
                }
                if (description.length() == 0) {
                    description = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                this.startActivity(shareIntent);
                result = true;
                break;
            // Each repeat entry needs a playlist, and it goes through setRepeatMode with no toast
            // text.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // Saves the scroll index before the rebuild so that refreshList can return to it,
                // then starts an expansion with the spinner.
                this.saveListIndex();
                this.expandPlaylist();
                Audio239065.getEventName();
                this.getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
                result = true;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a device that can take calls, matching the check
                // in setAudioAs.
                if (this.showRingtoneOption) {
                    if (this.isPhoneCapable()) {
                        menu.add(REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (this.showNotificationOption) {
                    menu.add(REQUEST_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.showAlarmOption) {
                    menu.add(REQUEST_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.showShareOption) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position >= 0) {
            this.playTrackAt(position);
            Audio239065.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Marks the row current in this playlist, hands the whole playlist to the service and starts
     * playback at that index. It binds the service too if no binding exists yet.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // The track is read through the adapter; with no adapter, no item or no service, only the
        // playlist index changes.
        AudioItem current = adapter != null ? adapter.getItem(index) : null;
        if (current != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            // Auto play is turned off before the play request; only the explicit index in the
            // intent starts playback.
            this.audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.ellavo.ringtonesnokia.extra.TRACK_INDEX", index);
            this.startService(serviceIntent);
            // The cached title view is dropped so that setStatusText looks it up again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // Binds using the same play intent, and serviceBinding stops onStart from starting
                // a second bind.
                this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Always returns "soundboard_event", the lowercased fixed name plus a suffix.
     */
    private static String getEventName() {
        String className = "Soundboard";
        return (String.valueOf(className).toLowerCase() + "_event");
    }

    /**
     * Attaches this.playlist to the list, creating the adapter on first use and swapping its
     * playlist later, then scrolls back to the index saved by saveListIndex.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio239065);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if (this.pendingAutoPlay) {
                if (this.playlist != null && this.audioService != null) {
                    boolean isPlayingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // The && binds tighter, so track 0 plays when the service is stopped, or when
                    // it is paused on a different playlist. pendingAutoPlay is cleared only when
                    // both playlist and service exist, which lets onServiceConnected retry later.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingThis) {
                        this.playTrackAt(0);
                    }
                    this.pendingAutoPlay = false;
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track arrays and save it to
     * the JSON file. An empty playlist with the same id is placed as the manager's current
     * playlist first, for it to fill in.
     */
    private void expandPlaylist() {
        // Uses the application context, so the request does not hold a reference to this activity.
        Intent serviceIntent = new Intent("com.ellavo.ringtonesnokia.Audio239065.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio239065_PlaylistManager.class);
        Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
        plb.id = "Audio239065/playlist_721172_417767_239065";
        plb.source = Playlist.PlaylistSource.MANUAL;
        plb.shuffleMode = this.getShuffleMode();
        plb.repeatMode = this.getRepeatMode();
        plb.className = this.getClass().getName();
        Playlist playlist = plb.build();
        Audio239065_PlaylistManager.setCurrentPlaylist(playlist);
        serviceIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239065_track_files);
        serviceIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239065_track_titles);
        serviceIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239065_track_descriptions);
        serviceIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239065_track_types);
        serviceIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", "Audio239065_playlist.json");
        serviceIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        this.startRefreshAnimation();
    }

    /**
     * The manager saves its static current playlist, so setCurrentPlaylist has to come before
     * startService.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.ellavo.ringtonesnokia.Audio239065.PlaylistManager.action.SAVE", null, this, Audio239065_PlaylistManager.class);
        serviceIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", "Audio239065_playlist.json");
        Audio239065_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    /**
     * Asks the manager to load the JSON playlist with the given max age; PlaylistManagerReceiver
     * handles the LOADED and NOT_LOADED replies, and NOT_LOADED leads to expansion.
     */
    private void schedulePlaylistLoad(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.ellavo.ringtonesnokia.Audio239065.PlaylistManager.action.LOAD", null, this, Audio239065_PlaylistManager.class);
        serviceIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", "Audio239065_playlist.json");
        serviceIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(serviceIntent);
    }

    @Override
    public void onClick(View view) {
        int viewId;
        if (view != null) {
            switch (viewId = view.getId()) {
                // Play hands this playlist to the service and plays its current index, or index 0
                // when there is no playlist.
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 1;
                        Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int playlistIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                        serviceIntent.putExtra("com.ellavo.ringtonesnokia.extra.TRACK_INDEX", playlistIndex);
                        serviceIntent.putExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 1);
                        this.startService(serviceIntent);
                        Audio239065.getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
                    break;
                // Prev and next go to the service when it is playing this playlist. Otherwise only
                // the local playlist index moves and the rows redraw, and with no playlist a toast
                // is shown instead.
                case R.id.prev:
                    if (this.isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (this.isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        this.getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        this.getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                // Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                    break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch (id) {
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it each
            // time the dialog is shown.
            case DLG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo so that the dialog is not
                            // reopened after recreation.
                            Audio239065.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio239065.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DLG_LOADING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the loading dialog stops the lookup and removes the dialog, so that
                // the next showDialog builds it fresh and onPrepareDialog starts a new lookup.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio239065.this.trackInfoTask != null) {
                            Audio239065.this.trackInfoTask.cancel(true);
                            Audio239065.this.trackInfoTask = null;
                            Audio239065.this.gettingTrackItem = null;
                            Audio239065.this.removeDialog(DLG_LOADING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO) {
            // Fills the info dialog from the trackInfo fields. Each of the five sections shows its
            // heading, divider line and text only when its value is non-empty, and hides all three
            // otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        tv.setText(this.trackInfoTitle);
                    } else {
                        tv.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after the new text has been laid
                        // out; an immediate scrollTo would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio239065.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DLG_LOADING_TRACK_INFO) {
            // Preparing the loading dialog starts the lookup for gettingTrackItem. Each path ends
            // in a call that removes this dialog and shows the info dialog, or a toast.
            final AudioItem item = this.gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried remotely only if its uri differs from the last
                    // failed one; the same uri shows empty info straight away.
                    boolean isNewHtml = this.isNewBadHtml(item.uri);
                    if (isNewHtml) {
                        this.gettingTrackItem = item;
                        RemoteTrackInfoTask.RemoteInfoCallback callback = new RemoteTrackInfoTask.RemoteInfoCallback() {
                            @Override
                            public void onInfoLoaded(TrackInfo2 stats) {
                                Audio239065.this.showTrackInfo(item, stats);
                            }

                            @Override
                            public void onInfoError(String uri, int errorCode) {
                                // Error codes -3 and -1 record the uri so that the next request
                                // for this stream skips the remote query; other codes leave
                                // lastBadHtml unchanged.
                                switch (errorCode) {
                                    case -3:
                                    case -1:
                                        Audio239065.this.lastBadHtml = uri;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.gettingTrackItem = item;
                    // For non-stream tracks the callback takes the title and description from the
                    // playlist item and artist, album and year from the metadata, or empty strings
                    // when no metadata came back.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo metadata) {
                            Audio239065.this.removeDialog(DLG_LOADING_TRACK_INFO);
                            Audio239065.this.gettingTrackItem = null;
                            Audio239065.this.trackInfoTitle = item.title;
                            if (metadata != null) {
                                Audio239065.this.trackInfoArtist = metadata.artist;
                                Audio239065.this.trackInfoAlbum = metadata.album;
                                Audio239065.this.trackInfoYear = metadata.year;
                            } else {
                                Audio239065.this.trackInfoArtist = "";
                                Audio239065.this.trackInfoAlbum = "";
                                Audio239065.this.trackInfoYear = "";
                            }
                            Audio239065.this.trackInfoShoutcast = "";
                            Audio239065.this.trackInfoDescription = item.description;
                            Audio239065.this.trackInfoScrollY = 0;
                            Audio239065.this.showingTrackInfo = true;
                            Audio239065.this.trackInfoTask = null;
                            Audio239065.this.showDialog(DLG_TRACK_INFO);
                        }
                    };
                    // Bundled asset tracks are opened through the asset manager, under the
                    // playlist folder when it has one. For example, folder "sounds" and uri
                    // "a.mp3" open "sounds/a.mp3".
                    boolean isLocal = item.isAsset();
                    if (isLocal) {
                        AssetTrackInfoTask2 task = new AssetTrackInfoTask2(callback);
                        this.trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String path = this.playlist.folder;
                            if (path != null && !"".equals(path)) {
                                fileName = path + "/" + fileName;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio239065.this.removeDialog(DLG_LOADING_TRACK_INFO);
                                        Audio239065.this.gettingTrackItem = null;
                                        Audio239065.this.trackInfoTask = null;
                                        Audio239065.this.trackInfoTitle = item.title;
                                        Audio239065.this.trackInfoArtist = "";
                                        Audio239065.this.trackInfoAlbum = "";
                                        Audio239065.this.trackInfoYear = "";
                                        Audio239065.this.trackInfoShoutcast = "";
                                        Audio239065.this.trackInfoDescription = item.description;
                                        Audio239065.this.trackInfoScrollY = 0;
                                        Audio239065.this.showingTrackInfo = true;
                                        Audio239065.this.showDialog(DLG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks are looked up by their uri string.
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio239065.this.removeDialog(DLG_LOADING_TRACK_INFO);
                        Toast.makeText(Audio239065.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int position = item.getItemId();
        // Item id -1 is not a row position, so such items go to the parent.
        if (position != _UNINITIALIZED) {
            int requestCode = item.getGroupId();
            // Groups 1-4 come from onCreateContextMenu, the others from the playlist adapter
            switch (requestCode) {
                // If the app can already write settings, the flow goes straight to the storage
                // step; otherwise the write-settings dialog comes first. The item counts as
                // handled even when the option is switched off.
                case REQUEST_RINGTONE:
                    if (this.showRingtoneOption) {
                        if (this.canWriteSettings()) {
                            this.requestStorageAndSet(REQUEST_RINGTONE, position);
                        } else {
                            this.requestWriteSettingsAndSet(REQUEST_RINGTONE, position);
                        }
                    }
                    result = true;
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    if (this.showNotificationOption) {
                        if (this.canWriteSettings()) {
                            this.requestStorageAndSet(REQUEST_NOTIFICATION_SOUND, position);
                        } else {
                            this.requestWriteSettingsAndSet(REQUEST_NOTIFICATION_SOUND, position);
                        }
                    }
                    result = true;
                    break;
                case REQUEST_ALARM_SOUND:
                    if (this.showAlarmOption) {
                        if (this.canWriteSettings()) {
                            this.requestStorageAndSet(REQUEST_ALARM_SOUND, position);
                        } else {
                            this.requestWriteSettingsAndSet(REQUEST_ALARM_SOUND, position);
                        }
                    }
                    result = true;
                    break;
                // Share for one row uses describeTrack, falling back to the app name when that
                // text is empty; a missing item or playlist only shows a toast.
                case 4:
                    if (this.showShareOption) {
                        AudioItem _item = null;
                        Intent shareIntent = null;
                        String description = "";
                        if (this.playlist != null) {
                            _item = this.playlist.getItem(position);
                            if (_item != null) {
                                description = this.describeTrack(_item);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (_item != null) {
                            if (description.length() == 0) {
                                description = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            startActivity(shareIntent);
                        }
                    }
                    result = true;
                    break;
                case 14: // play
                case 15:
                    this.playTrackAt(position);
                    Audio239065.getEventName();
                    this.getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 16: // pause
                    // Pause and stop act only when the service is playing this playlist and the
                    // clicked row is its current track.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        if (this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(serviceIntent);
                        }
                    }
                    result = true;
                    break;
                case 17: // stop
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        if (this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(serviceIntent);
                        }
                    }
                    result = true;
                    break;
                // Rewinds a track. The player is reset when the row is the service's current
                // track, the cached index for its uri is set to 0 when the cache service is bound,
                // and the rows redraw if either happened.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean current = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            current = true;
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPlayer();
                        }
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemIndex(this.playlist.getUri(position), 0);
                            current = true;
                        }
                        if (current) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                case 6: // track info
                    if (this.playlist != null) {
                        AudioItem _item = this.playlist.getItem(position);
                        if (_item != null) {
                            // gettingTrackItem must be set before showDialog, because
                            // onPrepareDialog reads it to start the lookup.
                            _item.type.isLiveStream();
                            this.gettingTrackItem = _item;
                            this.showDialog(DLG_LOADING_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;
                case 11: // download and play
                    // Download requests skip items that are not downloadable and live streams.
                    // They go through the bound cache service or a DOWNLOAD intent, and this entry
                    // sets autoplay on.
                    if (this.playlist != null) {
                        AudioItem _item = this.playlist.getItem(position);
                        if (_item != null && _item.isDownloadable() && !_item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(_item.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", _item.uri);
                                serviceIntent.putExtra("com.ellavo.ringtonesnokia.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                            Audio239065.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;
                case 12: // download only
                    if (this.playlist != null) {
                        AudioItem _item = this.playlist.getItem(position);
                        if (_item != null && _item.isDownloadable() && !_item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(_item.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", _item.uri);
                                serviceIntent.putExtra("com.ellavo.ringtonesnokia.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                case 13: // cancel download
                    // Cancelling a download needs a bound cache service; without one, nothing is
                    // sent.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem _item = this.playlist.getItem(position);
                        if (_item != null) {
                            this.audioCacheService.cancelDownload(_item.uri);
                        }
                    }
                    result = true;
                    break;
                case 19: // delete cached file
                    // Deleting a cached file uses the bound service, or falls back to a DELETE
                    // intent carrying the uri.
                    if (this.playlist != null) {
                        AudioItem _item = this.playlist.getItem(position);
                        if (_item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteFile(_item.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", _item.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The lookup item is saved only while a lookup is running, so that onCreate can tell
        // whether one was in progress.
        if (this.gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The current scroll offset is read from the live dialog only while it is showing;
        // otherwise the last stored value is written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks the coming destruction as a configuration change; onPause has already run, so the
        // flag survives until onDestroy.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the preferred player type before binding.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds to SoundboardService with its START action unless a bind is done or already under
        // way; onServiceConnected then settles which playlist the service holds.
        if (!this.serviceBound) {
            if (!this.serviceBinding) {
                this.serviceBinding = true;
                Intent serviceIntent = new Intent("com.ellavo.ringtonesnokia.soundboard.action.START", null, this, SoundboardService.class);
                serviceIntent.putExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 1);
                this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and nulls the field, so every start has one matching registration.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellavo.ringtonesnokia.broadcast.STATE_CHANGED");
            filter.addAction("com.ellavo.ringtonesnokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ellavo.ringtonesnokia.broadcast.POSITION_CHANGED");
            filter.addAction("com.ellavo.ringtonesnokia.broadcast.TRACK_CHANGED");
            filter.addAction("com.ellavo.ringtonesnokia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio239065.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ellavo.ringtonesnokia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellavo.ringtonesnokia.Audio239065.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ellavo.ringtonesnokia.Audio239065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ellavo.ringtonesnokia.Audio239065.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ellavo.ringtonesnokia.Audio239065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ellavo.ringtonesnokia.Audio239065.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (this.playlistExpandable) {
            if (!Audio239065_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        // Cancels the cache pass so that it stops iterating once the screen is no longer visible.
        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }

        // Unbinds even while a bind is still pending, because bindService already registered the
        // connection.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so that later updates look them up again in the current layout.
        this.trackTitleView = null;
        this.seekBar = null;

        // Ends the spinner and clears any pending start, since the menu may be rebuilt before the
        // next expansion.
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the app through Home stops playback, unless the screen is only being recreated
        // for a configuration change.
        if (this.audioService != null && !this.configChanging && this.audioService.isPlaying()) {
            Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(serviceIntent);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // The repeat mode is kept under "REPEAT_MODE" in a named preferences file and defaults to
        // OFF; valueOf throws if the stored name matches no mode.
        SharedPreferences settings = this.getSharedPreferences("com.ellavo.ringtonesnokia.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            String repeatModeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies a repeat mode to the service, to this playlist and to the stored preference, so that
     * getRepeatMode and later-loaded playlists agree. A non-empty description is shown in the
     * reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences settings = this.getSharedPreferences("com.ellavo.ringtonesnokia.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            if (description != null && description.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(description);
                    this.toast.show();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private boolean isNewBadHtml(String fromUri) {
        // True for a non-null uri that is not the last failed one; a null uri returns false.
        return fromUri != null && !fromUri.equals(this.lastBadHtml);
    }

    /**
     * Last step of the set-as flow. It needs mounted external storage, a valid row and a track
     * that is not a live stream; a ringtone also needs a phone-capable device. Each failure shows
     * its own toast.
     */
    private void setAudioAs(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String errorMessage = this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            String errorMessage = this.getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService gets the item, the playlist folder for locating
                            // asset files, and the RingtoneManager type.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.AUDIO_ITEM", (Parcelable) item);
                            serviceIntent.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            serviceIntent.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, which is read once the connection is
            // made.
            Audio239065.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio239065.this.serviceBound = true;

            if (!(Audio239065.this.playlist == null || Audio239065.this.audioService == null)) {
                Playlist servicePlaylist = Audio239065.this.audioService.getPlaylist();
                // If the service already holds a non-empty playlist with the same id, this screen
                // adopts the service's instance so the rows show its current track. If the
                // service's playlist is missing or empty, it receives this one. A service busy
                // with another playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio239065.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio239065.this.playlist = servicePlaylist;
                        Audio239065.this.audioService.playerType = 1;
                        Audio239065.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio239065.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio239065.this.audioService.setPlaylist(Audio239065.this.playlist);
                    Audio239065.this.audioService.playerType = 1;
                    Audio239065.this.audioService.setAutoPlay(false);
                }

                // An auto-play that refreshList could not run before the bind completed runs now.
                if (Audio239065.this.pendingAutoPlay) {
                    Audio239065.this.playTrackAt(0);
                    Audio239065.this.pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio239065.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache file for this screen is loaded as soon as the cache service connects.
            Audio239065.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio239065.this.cacheServiceBound = true;
            Audio239065.this.audioCacheService.loadCache("Audio239065_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio239065.this.cacheServiceBound = false;
            // Losing the cache service also drops the cache holder reference.
            Audio239065.this.cacheHolder = null;
        }
    };

    // Toggles the elapsed time display on and off
    private BlinkHandler blinkTask = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (Audio239065.this.currentTimeView != null) {
                // Each run flips visibility: with blinkOn false the view turns INVISIBLE and
                // blinkOn becomes true, so the next run shows it again.
                if (Audio239065.this.blinkOn) {
                    Audio239065.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio239065.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio239065.this.blinkOn = !Audio239065.this.blinkOn;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio239065.this.audioService != null) {
                if (Audio239065.this.seekBar != null) {
                    int position = Audio239065.this.audioService.getCurrentPosition();
                    // A position of -1 still goes to the seek bar, but the time text shows "0:00".
                    if (position != -1) {
                        Audio239065.this.seekBar.setProgress(position);
                        Audio239065.this.showCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio239065.this.seekBar.setProgress(position);
                        Audio239065.this.showCurrentTime("0:00");
                    }
                    // The runnable schedules itself again after 1000 ms only while the service
                    // plays, so pausing or stopping ends the loop.
                    if (Audio239065.this.audioService.isPlaying()) {
                        Audio239065.this.seekBar.postDelayed(Audio239065.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks up the elapsed-time view lazily, because onStop drops the cached reference.
     */
    private void showCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's current
     * track and playback position. If the service holds a playlist with a different id, it is left
     * untouched.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Compares against this.playlist, which the receiver sets to the argument before
                // calling. An identical list skips the index search and only copies the position.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (servicePlaylist.isSamePlaylist(playlist)) {
                        int index = servicePlaylist.getCurrentIndex();
                        // The service's own index is trusted only if it is set and the new list has
                        // the item the service reports as current there. Otherwise the current item is
                        // looked up again in the new playlist, because expanding can reorder or
                        // insert tracks.
                        if (index == _UNINITIALIZED || !AudioItem.areSame(playlist.getItem(index), this.audioService.getCurrentItem())) {
                            index = _UNINITIALIZED;

                            AudioItem item = this.audioService.getCurrentItem();
                            if (item != null) {
                                // The search tries the item itself first, then its uri. For
                                // example, a service on item X at index 3, when the expanded list
                                // has X at index 5, finds index 5 and makes it current; an index
                                // that is still invalid leaves the playlist's own index.
                                index = playlist.indexOf(item);
                                if (index == _UNINITIALIZED) {
                                    index = playlist.indexOfUri(item.uri);
                                }
                            }
                        }
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    } else {
                        return;
                    }
                }
                // The playback position is copied so that the service resumes at the same point in
                // the new list.
                playlist.playbackPosition = this.audioService.getPlaybackPosition();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 1;
        }
    }

    private void setStatusText(String text) {
        // Kept in statusText so that onSaveInstanceState can carry the message across recreation.
        this.statusText = text;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Builds text for the listening_to string: the title, then any of artist, album and year in
     * parentheses, then the uri for remote items. For example, title "Song", artist "A" and year
     * "1999" give "Song (A, 1999)". With no title, only the uri is used, or an empty string.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        if (item != null) {
            desc = item.title;
            if (desc != null && desc.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    desc += " (";
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                }
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                desc = item.uri;
                if (desc != null && desc.length() > 0) {
                    desc = item.uri;
                } else {
                    desc = "";
                }
            }
        }
        return this.getString(R.string.listening_to, desc);
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 stats) {
        // The lookup is over, so its references are cleared before the dialogs are switched on the
        // handler.
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio239065.this.removeDialog(DLG_LOADING_TRACK_INFO);
                    // Stats count as present only when they are not the TrackInfo2.empty()
                    // instance, which is compared by identity.
                    if (stats != null && stats != TrackInfo2.empty()) {
                        String sep = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            // A stream with a song title shows both, separated by two line
                            // separators. For example, "Radio" and "Tune" become "Radio", a blank
                            // line, then "Tune".
                            Audio239065.this.trackInfoTitle = item.title + sep + sep + stats.getSongTitle();
                        } else {
                            Audio239065.this.trackInfoTitle = item.title;
                        }
                        // The stream section lists, one per line, online or offline status,
                        // current and unique listeners, peak listeners, max listeners and bitrate.
                        Audio239065.this.trackInfoShoutcast =
                            (stats.online != 0 ? Audio239065.this.getString(R.string.metadata_status_online) : Audio239065.this.getString(R.string.metadata_status_offline)) + sep +
                                Audio239065.this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + sep +
                                Audio239065.this.getString(R.string.metadata_peak_listeners, stats.peakListeners) + sep +
                                Audio239065.this.getString(R.string.metadata_max_listeners, stats.maxListeners) + sep +
                                Audio239065.this.getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        Audio239065.this.trackInfoTitle = item.title;
                        Audio239065.this.trackInfoShoutcast = "";
                    }
                    // Streams have no artist, album or year, so those sections are hidden by
                    // onPrepareDialog.
                    Audio239065.this.trackInfoArtist = "";
                    Audio239065.this.trackInfoAlbum = "";
                    Audio239065.this.trackInfoYear = "";
                    Audio239065.this.trackInfoDescription = item.description;
                    Audio239065.this.trackInfoScrollY = 0;
                    Audio239065.this.showingTrackInfo = true;
                    Audio239065.this.showDialog(DLG_TRACK_INFO);
                    Audio239065.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows a two-button dialog in which OK and Cancel share one click listener that tells them
     * apart by the button constant; dismissal goes to the cancel listener.
     */
    private void showPermissionDialog(String request,
                                             android.content.DialogInterface.OnClickListener clickListener,
                                             android.content.DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(request)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

}
