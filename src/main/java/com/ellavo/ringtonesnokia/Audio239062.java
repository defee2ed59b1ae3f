/*
 * Activity that lists the soundboard's tracks, plays them through a bound audio service and lets
 * the user share a track or set it as ringtone, notification or alarm sound. In onCreate it either
 * builds the playlist at once from four resource arrays or asks Audio239062_PlaylistManager to
 * load or expand it; PlaylistManagerReceiver then takes the result, syncs it with the service and
 * redraws the list. Playback controls and context menu actions mostly send intents to the audio
 * service or the cache service. Setting a sound first checks WRITE_SETTINGS, then the storage
 * permission, and only then calls setTrackAs, with pendingRequestCode and pendingTrackIndex
 * carrying the choice across each prompt. onStart binds the service and registers the receivers,
 * onStop undoes both, and the track info dialog fields are saved and restored so the dialog
 * survives recreation.
 */
package com.ellavo.ringtonesnokia;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.support.v4.view.MenuItemCompat;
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
 * Soundboard activity that lists the app's audio tracks and plays them through the audio service.
 *
 * From the context menu the user can set a track as ringtone, notification or alarm sound, or share it.
 */
@SuppressWarnings("deprecation")
public class Audio239062 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static AndromoActivity.ParentActivityResolver parentResolver = new AndromoActivity.ParentActivityResolver();

    private static boolean enabled = true;

    /**
     * -1 means the app's label id has not been looked up yet; onCreate fills it once from
     * AppInfo.resolveAppId, and both share paths pass it to AppInfo.getAppName for the fallback
     * text.
     */
    int appId = -1;
    /*
     * Context menu item groups. The item id of each menu entry is the position of the track in the playlist.
     */
    static final int GROUP_SET_RINGTONE = 1;
    static final int GROUP_SET_NOTIFICATION = 2;
    static final int GROUP_SET_ALARM = 3;
    static final int GROUP_SHARE = 4;
    static final int GROUP_GET_INFO = 6;
    /**
     * onCreateContextMenu adds entries only for groups 1 to 4, while onContextItemSelected
     * dispatches on all of these group ids and reads the track position back from the item id.
     */
    static final int GROUP_CACHE_AND_LISTEN = 11;
    static final int GROUP_CACHE_ONLY = 12;
    static final int GROUP_CANCEL_CACHE = 13;
    static final int GROUP_PLAY_CACHED = 14;
    static final int GROUP_PLAY_AUDIO = 15;
    static final int GROUP_QUEUE_TRACK_NEXT = 16;
    static final int GROUP_QUEUE_TRACK_LAST = 17;
    static final int GROUP_QUEUE_START = 18;
    static final int GROUP_CACHE_DELETE = 19;
    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog; the
     * dialog object is kept per id until removeDialog, so onPrepareDialog must refill its content
     * on every showDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int MINUTE_MILLISECS = 60 * 1000;
    private static final int HOUR_MILLISECS = 60 * MINUTE_MILLISECS;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, well inside int range; it is widened to long when
     * passed to loadPlaylist as the maximum playlist age.
     */
    private static final int DAY_MILLISECS = 24 * HOUR_MILLISECS;

    // Request codes for the external storage permission, one per ringtone type.
    static final int REQUEST_CODE_SET_RINGTONE = 1;
    /**
     * These codes are stored in pendingRequestCode and used as switch keys in
     * saveTrackWithPermission and onRequestPermissionsResult, so they must stay distinct from each
     * other and from REQUEST_CODE_WRITE_SETTINGS.
     */
    static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    static final int REQUEST_CODE_SET_ALARM = 3;

    /**
     * Passed to startActivityForResult for the system write-settings screen; onActivityResult
     * recognises the return by this value.
     */
    static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * -1 means nothing is pending. The pair outlives each asynchronous step (rationale dialog,
     * runtime permission prompt, settings screen), and every path that ends the flow resets both
     * to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * May be replaced by the service's own instance in onServiceConnected or by the manager's
     * instance in PlaylistManagerReceiver, so after either event the activity and the service can
     * hold the same object.
     */
    private Playlist playlist;
    /**
     * Taken from the binder's serviceReference; it stays null until the first connection and is cleared
     * in onDestroy, which is why nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound becomes true only in onServiceConnected; serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time in the gap before the
     * connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    /**
     * These flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected; shareActionEnabled decides whether the toolbar share action is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls after onPause
     * during a configuration change, and reset in onPause. onDestroy and onUserLeaveHint read it
     * to leave playback running while the activity is only being recreated.
     */
    private boolean retainingInstance;

    // when true, the first track is played once the playlist view and the service are ready.
    private boolean autoPlayPending;

    // is true when the playlist is expandable, meaning that the user is allowed to refresh it.
    private boolean playlistExpandable;

    // used to let onCreateOptionsMenu() know it should keep the refresh action.
    private boolean refreshActionPending;

    // used to let onCreateOptionsMenu() know it should make progress start immediately once the action is displayed.
    private boolean progressStartPending;

    // true while the track info dialog is showing; used to show it again after the activity is recreated.
    boolean showingTrackInfo;
    /**
     * Captured from the dialog's scroll view in onSaveInstanceState and reapplied by a posted
     * scrollTo in onPrepareDialog, so the description keeps its position across rotation.
     */
    int trackInfoScrollY;

    // the following values are used for the track info dialog.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated once in onCreateDialog and filled by onPrepareDialog; it stays null until the track
     * info dialog has been created at least once.
     */
    private View trackInfoView;

    // the track whose info is being fetched, the task fetching it, and the last address that failed.
    AudioItem gettingTrackItem;
    /**
     * Holds whichever loader is running (RemoteTrackInfoTask, AssetTrackInfoTask2 or
     * AssetTrackInfoTask) so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Holds the uri of the last stream whose info fetch failed, persisted under "LastBad7Html";
     * volatile so a write from the loader callback is visible to reads on another thread.
     */
    volatile String lastBadHtml;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /* the status line shown under the track title. */
    private String statusText;
    /**
     * Created once and reused by setRepeatMode, so repeated taps replace the text of one toast
     * instead of queuing several.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu holds the refresh action; when it is null,
     * expandRefreshAction records progressStartPending instead of acting.
     */
    private MenuItem refreshMenuItem;

    private int sentinelValueW = -536870913;
    private int sentinelValueX = -536870913;

    /**
     * Updated by onToolbarSwatchReady whenever a real color (not -1) arrives.
     */
    private int themeColor;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheHolder cacheHolder;
    private CacheSyncTask cacheSyncTask;
    /**
     * Views are looked up lazily with findViewById and cached; trackTitleView is set back to null
     * in playTrack and onStop so the next setStatusText looks it up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView statusTextView;
    private SeekBar seekBar;

    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; showTrackInfo and the info error paths rely on this to touch dialogs.
     */
    private final Handler handler = new Handler();

    // member var used to detect rotation of the device.
    private int lastRotation = -1;
    
    /**
     * Used both by onStart's bind and by playTrack's bind, so either route reaches the same
     * connection callbacks.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // The binder is expected to be a ServiceBinder whose serviceReference yields the service;
            // that reference can give null, which the following check handles.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays this playlist, the activity adopts the
                    // service's instance so the list shows the service's current track; if the
                    // service holds another non-empty playlist, neither side is changed.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // use the service's playlist and show it in the list.
                        playlist = servicePlaylist;
                        // The player type is set before setAutoPlay, the same pair used in
                        // playTrack and the queue actions.
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // the service has no playlist, but the activity has one. Give the activity's playlist to the service.
                    audioService.setPlaylist(playlist);
                    // Handing over the activity's playlist keeps the service from starting with
                    // nothing to play when the user presses play.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // Plays the first track once both the playlist and the service exist; clearing the
                // flag afterwards keeps a later reconnection from starting playback again.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Only the bound flag is cleared; audioService keeps its last reference, so code that
            // checks audioService for null still sees it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The cache service is asked for "Audio239062_cache.dat" right after it connects,
            // since requestFile needs a live service reference.
            cacheService.requestFile("Audio239062_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            cacheServiceBound = false;
            // Dropping cacheHolder on disconnect keeps a stale holder from being used with a
            // service that is gone.
            cacheHolder = null;
        }
    };
    
    private BlinkHandler titleBlinker = new BlinkHandler(new Runnable() { public final void run() {

        // Each run flips currentTimeView's visibility and then the flag, so successive runs
        // alternate visible and invisible; nothing happens before the view has been looked up.
        if (currentTimeView != null) {

            if (titleBlinkOn) {

                currentTimeView.setVisibility(View.VISIBLE);
            }
            else {

                currentTimeView.setVisibility(View.INVISIBLE);
            }
            titleBlinkOn = !titleBlinkOn;
        }
    }});

    /**
     * Refreshes the seek bar and elapsed time from the service position, then reschedules itself
     * one second later only while the service is playing, so the loop ends by itself on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() { public final void run() {

        if (audioService != null) {

            if (seekBar != null) {

                /* update current time. */
                int currentTime = audioService.getCurrentPosition();
                // The service reports -1 when there is no position; that case shows "0:00" instead
                // of a formatted time.
                if (currentTime != -1) {

                    seekBar.setProgress(currentTime);
                    if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null) currentTimeView.setText(TimeFormatter.format(currentTime));
                }
                else {

                    seekBar.setProgress(currentTime);
                    if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null) currentTimeView.setText("0:00");
                }

                if (audioService.isPlaying()) {

                    // postDelayed on the seek bar ties the callback to that view's message queue
                    // on the UI thread.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    }};

    /**
     * @param track the AudioItem to describe.
     * @return a description of the track.
     */
    private String describeTrack(AudioItem track) {

        // With a null track the empty string flows into R.string.listening_to, so the method
        // always returns a formatted string.
        String info = "";
        if (track != null) {

            String title = track.title;
            if (title != null && title.length() > 0) {

                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                // Each field counts only when it is non-null and non-empty, so an empty artist
                // string behaves like a missing one.
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                info = title;
                // Builds "Title (Artist, Album, Year)" with only the parts present; for example
                // title "Tune", artist "Band", no album and year "2001" gives "Tune (Band, 2001)".
                if (hasArtist || hasAlbum || hasYear) {

                    info += " (";
                    if (hasArtist) {

                        info += artist;
                        if (hasAlbum) {

                            info += ", " + album;
                        }
                        if (hasYear) {

                            info += ", " + year;
                        }
                    }
                    else if (hasAlbum) {

                        info += album;
                        if (hasYear) {

                            info += ", " + year;
                        }
                    }
                    else if (hasYear) {

                        info += year;
                    }
                    info += ")";
                }
                // For network tracks the address is appended after a space so the shared text
                // points to the stream.
                if (track.isRemote()) {

                    if (info.length() > 0) info += " ";
                    info += track.uri;
                }
            }
            else {

                // Without a title the uri alone is used, and artist, album and year are ignored
                // even if set.
                String filename = track.uri;
                if (filename != null && filename.length() > 0) {

                    info = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, info);
    }

    /**
     * Saves the track with the specified request and index, requesting permission first if needed.
     * @param requestCode the request code to use for saving the track.
     * @param trackIndex the position of the track in the playlist.
     */
    private void saveTrackWithPermission(final int requestCode, int trackIndex) {

        // Stored before any branch, because the rationale dialog's positive button and
        // onRequestPermissionsResult read the fields later instead of the parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Three outcomes follow: permission missing with rationale shows a confirm dialog,
        // permission missing without rationale prompts at once, and permission held sets the sound
        // immediately.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // explain first if the user has already denied the request for permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio239062.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener question = new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialog, int whichButton) {

                        switch (whichButton) {

                            case Dialog.BUTTON_POSITIVE: { // OK was selected; ask for permissions again.

                                // pendingRequestCode is read here rather than the parameter so the
                                // result arrives with the code stored when the dialog opened.
                                ActivityCompat.requestPermissions(
                                    Audio239062.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode
                                );
                                break;
                            }
                            // The negative button falls through to default, so any button other
                            // than BUTTON_POSITIVE drops the pending choice.
                            case Dialog.BUTTON_NEGATIVE: // Cancel was selected; clear the pending values.
                            default: {

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                // Dismissing the dialog with back or an outside tap counts as cancel and also
                // drops the pending choice.
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialog) {

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), question, cancel);
            }
            else { // if we have not prompted the user or they checked Never Ask Again, call the request directly.

                // The result comes back through onRequestPermissionsResult with this code, which
                // then calls setTrackAs with pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else { // if we already have permission to save files, call setTrackAs directly.

            // With permission already held the work runs synchronously; an unknown request code
            // matches no case, yet the pending values are still cleared below.
            switch (requestCode) {

                case REQUEST_CODE_SET_RINGTONE: setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case REQUEST_CODE_SET_NOTIFICATION: setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case REQUEST_CODE_SET_ALARM: setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            // clear the pending values.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {

        // An explicit intent with the manager class as component and a LOAD action; the outcome
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
        Intent intent = new Intent("com.ellavo.ringtonesnokia.Audio239062.PlaylistManager.action.LOAD", null, this, Audio239062_PlaylistManager.class);
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", "Audio239062_playlist.json");
        // onCreate passes DAY_MILLISECS (86,400,000) on a plain start and 0 while a track info
        // dialog is involved; onRestart always passes DAY_MILLISECS.
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Updates and shows the track info dialog for the specified track item.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {

        // Cleared at once, before the posted work runs, so a progress-dialog cancel in between
        // finds no task to cancel.
        trackInfoTask = null;
        gettingTrackItem = null;
        // Posting moves the dialog calls onto the UI thread, whatever thread the loader callback
        // used.
        if (handler != null) handler.post(new Runnable() { public final void run() {

            removeDialog(DIALOG_GETTING_TRACK_INFO);
            String newline = System.getProperty("line.separator");
            // TrackInfo2.empty() is compared by identity, so that exact object counts as no
            // information and only title and description are shown.
            if (trackInfo != null && trackInfo != TrackInfo2.empty()) {

                // A non-empty details string is added under the title after a blank line, for
                // example "Radio" plus "Live" gives "Radio", a blank line, then "Live".
                if (trackInfo.getSongTitle().length() > 0) {

                    trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
                }
                else {

                    trackInfoTitle = item.title;
                }
                // online is treated as a flag, any non-zero value reading as online; listeners,
                // peak, maximum and bitrate follow on their own lines.
                trackInfoShoutcast = (trackInfo.online != 0?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)
                ) + newline
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
            }
            else {

                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
            }

            // Stream info carries no artist, album or year, so these are emptied and
            // onPrepareDialog hides their sections.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            // showingTrackInfo is set before showDialog so that onPrepareDialog, which runs inside
            // showDialog, fills the sections.
            showDialog(DIALOG_TRACK_INFO);

            isNewBadHtml(item.uri);
        }});
    }

    /**
     * Applies and persists the repeat mode, and shows the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // The mode goes to the service, to the activity's playlist and to storage, so a later
        // getRepeatMode and a newly built playlist both see it.
        if (audioService != null) {

            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {

            playlist.repeatMode = mode;
        }
        // This named preference file is shared with getRepeatMode; the list position uses
        // getPreferences, a separate per-activity file.
        SharedPreferences preferences = getSharedPreferences("com.ellavo.ringtonesnokia.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {

                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the value is on storage before a restart can
                // read it.
                editor.commit();
            }
        }
        // The options menu passes null and stays silent; the repeat indicator passes text and gets
        // a toast.
        if (message != null && message.length() > 0) {

            if (toast == null) {

                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {

                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both callers pass a click listener that switches on whichButton, acting only on
     * BUTTON_POSITIVE and clearing the pending values otherwise, and a cancel listener that clears
     * them too.
     */
    private void showConfirmDialog(String message,
           DialogInterface.OnClickListener question, DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, question)
            .setNegativeButton(android.R.string.cancel, question)
            .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * @return true if the cache service has a saved file for the specified address.
     */
    private boolean hasCachedFile(String filename) {

        // The checks short-circuit in order, so getFilePath is only reached with a connected cache
        // service and a non-empty name, and the file's existence on disk decides the result.
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * True only for a non-null uri that differs from the last failed one; a null uri returns
     * false, so onPrepareDialog shows the empty info instead of fetching.
     */
    private boolean isNewBadHtml(String html) { return (html != null && !html.equals(lastBadHtml)); }

    /**
     * Reached instead of saveTrackWithPermission when canWriteSettings is false, which only
     * happens from API 23 on.
     */
    private void requestWriteSettingsAndSave(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @TargetApi(Build.VERSION_CODES.M)
                public final void onClick(DialogInterface dialog, int whichButton) {

                    switch (whichButton) {

                        case Dialog.BUTTON_POSITIVE: { // OK was selected; allow writing system settings.

                            // Opens the system screen where the user can let this package modify
                            // system settings.
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ellavo.ringtonesnokia"));
                            // onActivityResult picks up the return under
                            // REQUEST_CODE_WRITE_SETTINGS and, if access was given, continues with
                            // the stored pending values.
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        }
                        case Dialog.BUTTON_NEGATIVE: // Cancel was selected; clear the pending values.
                        default: {

                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                public final void onCancel(DialogInterface dialog) {

                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's current track when it plays the same playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {

        // Does nothing unless both the service and the new playlist exist; a service without a
        // playlist skips index recovery and simply receives the new one.
        if (audioService != null && newPlaylist != null) {

            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {

                // Playlist.prepare() runs before the comparison below.
                Playlist.prepare();
                // When the service's playlist equals the activity's current one, index recovery is
                // skipped and only the shuffle index is carried over.
                if (!serviceList.isEqualTo(playlist)) {

                    // the service plays another playlist; leave it alone.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {

                        // A service busy with an unrelated playlist is left untouched and does not
                        // receive the new one.
                        return;
                    }
                    // get the track index as of the service.
                    int trackIndex = serviceList.getCurrentIndex();
                    // The service's index is trusted only if it is set and points, in the new
                    // list too, at the item the service is actually playing.
                    if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {

                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {

                            trackIndex = newPlaylist.indexOf(currentTrack);
                            // Falls back from item identity to the uri; for example if the service
                            // plays "b.mp3", which sits at position 5 of the new list, the new
                            // list is moved to 5.
                            if (trackIndex == -1) trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                        }
                        else {

                            trackIndex = -1;
                        }
                    }
                    // An index not found (-1) or out of range is ignored, so the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) newPlaylist.setCurrentIndex(trackIndex);
                }
                // synchronize the shuffle index so that the current position of the shuffle list matches the current track.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            // Only the player type is set here, not autoplay; playTrack and
            // onServiceConnected are the places that call setAutoPlay.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private void setStatusText(String text) {

        // Kept in a field so onSaveInstanceState can store it and onCreate can show it again after
        // recreation.
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Used for both interactively selected and notification-selected items.
     */
    private void playTrack(int index) {

        // The playlist's current index changes even when nothing can be played, so the list marks
        // the track either way.
        if (playlist != null) playlist.setCurrentIndex(index);
        // The item is taken from the adapter, so refreshPlaylistView must have attached one;
        // without an adapter nothing is started.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null? adapter.getItem(index) : null);
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            // The play action and class come from the service itself, so the same code works
            // whichever service class was bound; TRACK_INDEX tells it which track to start.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ellavo.ringtonesnokia.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setStatusText to look the view up again on its next call.
            trackTitleView = null;
            if (!serviceBound) { // the activity is not bound to the service yet.

                // set the flag so we won't try binding again.
                serviceBindRequested = true;
                // The play intent doubles as the bind intent; serviceBindRequested is set first so
                // onStart does not bind a second time.
                bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
     * telephony for ringtones only; each failure shows its own toast.
     */
    private void setTrackAs(int pos, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                AudioItem item = (playlist.isValidIndex(pos)? playlist.getItem(pos) : null);
                if (item != null) {

                    // A live stream has no file to copy, so it cannot become a sound; the toast
                    // names the chosen type through getTypeLabel.
                    if (!item.type.isLiveStream()) {

                        /* A ringtone can only be set on a device with telephony. */
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {

                            // SetRingtoneService receives the item, the playlist's folder and the
                            // type, and reports back through the RINGTONE_SET or ERROR broadcasts
                            // handled by SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else { // device does not support telephony so can't set ringtone.

                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {

                       Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @param type a ringtone type.
     * @return the localized name of the specified ringtone type.
     */
    private String getTypeLabel(int type) {

        String label = "";
        switch (type) {

            case RingtoneManager.TYPE_ALARM: label = getString(R.string.alarm_sound); break;
            case RingtoneManager.TYPE_NOTIFICATION: label = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_RINGTONE: label = getString(R.string.ringtone); break;
            // Any value other than the three RingtoneManager types throws; every caller in this
            // class passes one of those three.
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /** 
     * @return the name of the analytics event of this activity type.
     */
    private static String getEventName() { 

        // Evaluates to "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {

        // Built with the application context so the intent does not keep the activity alive.
        Intent intent = new Intent("com.ellavo.ringtonesnokia.Audio239062.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239062_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Uses the same name as the playlist built in onCreate for the non-expandable case.
        builder.id = "Audio239062/playlist_721172_417767_239062";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The skeleton must be stored before startService, since the manager takes the playlist
        // from this static slot when it handles EXPAND.
        Audio239062_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239062_track_files);
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239062_track_titles);
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239062_track_descriptions);
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239062_track_types);
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", "Audio239062_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to persist the result, which is why the EXPANDED
        // branch of PlaylistManagerReceiver does not call savePlaylist.
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh progress now, or marks it to start once the menu exists;
        // PLAYLIST_EXPANDED or ERROR_EXPANDING later collapses it.
        expandRefreshAction();
    }

    /**
     * Refreshes the UI by creating or updating the PlaylistAdapter and setting the vertical scroll index.
     */
    private void refreshPlaylistView() {

        if (recyclerView != null) {

            // The adapter is created once with this activity as click and context listener; later
            // calls only hand it the new playlist, keeping the view's adapter instance.
            if (recyclerView.getAdapter() == null) {

                // create the adapter and attach listeners.
                recyclerView.setAdapter(new PlaylistAdapter(this, (PlaylistAdapter.ItemClickListener) this, (PlaylistAdapter.ItemContextListener) this, playlist, R.layout.audio_list_row_audio239062));
            }
            else { // let the adapter update the list.

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            // Restores the scroll position that saveListPosition stored under "listIndex",
            // defaulting to the top (0).
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {

                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {

                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (autoPlayPending && playlist != null && audioService != null) {

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts track 0 only when the service has never played, or is paused on a
                // different playlist; a service paused on this playlist keeps its place.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {

                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Fetches the persisted value of the repeat mode. If not found, returns the current value from the playlist or service.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;
        // Reads the shared preference file written by setRepeatMode, defaulting to OFF's name when
        // nothing was stored.
        SharedPreferences preferences = getSharedPreferences("com.ellavo.ringtonesnokia.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {

            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name; setRepeatMode only ever stores mode.name().
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // This fallback chain, playlist then service then OFF, runs only when the preferences
        // object itself is null.
        if (mode == null) {

            if (playlist != null) {

                mode = playlist.repeatMode;
            }
            else if (audioService != null) {

                mode = audioService.getRepeatMode();
            }
            else {

                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Returns the shuffle mode, which is always sequential.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {

            if (playlist != null) {

                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {

                mode = audioService.getShuffleMode();
            }
            else {

                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Persists the list's scroll position.
     */
    private void saveListPosition() {

        if (layoutManager != null) {

            // The framework returns -1 when no row is fully visible, for example with an empty
            // list or a row taller than the view; that becomes 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            // getPreferences is private to this activity class, so each soundboard activity keeps
            // its own scroll position.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {

                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * @return true if the service's playlist is this activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {

        // Decides whether previous and next go to the service or only move the local cursor, and
        // whether AudioServiceReceiver reacts to a broadcast at all.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * @return true if permission is granted to change settings.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {

        boolean result = true;
        // Below API 23 there is no runtime WRITE_SETTINGS grant, so the method reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * @return true if the device supports telephony.
     */
    private boolean hasTelephony() {

        boolean result = true;
        // With no TelephonyManager the device is assumed to have telephony.
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {

            // Devices without a phone radio report PHONE_TYPE_NONE, which hides the ringtone entry
            // and blocks setting a ringtone.
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Expands the refresh action in the toolbar to indicate refresh is happening.
     */
    private void expandRefreshAction() {

        // With no refresh item yet, progressStartPending is recorded; onSaveInstanceState stores
        // it, so a deferred start survives recreation.
        if (refreshMenuItem != null) {

            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else {

            // Set the flag so that progress starts in onCreateOptionsMenu (which occurs after the action is created).
            progressStartPending = true;
        }
    }

    /**
     * Collapses the refresh action in the toolbar that indicates refresh is happening.
     */
    private void collapseRefreshAction() {

        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        // The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not
        // restart progress.
        progressStartPending = false;
    }

    /**
     * Persists the playlist.
     */
    private void savePlaylist() {

        // The manager saves whatever playlist sits in its static slot, so the slot is set just
        // before startService.
        Intent intent = new Intent("com.ellavo.ringtonesnokia.Audio239062.PlaylistManager.action.SAVE", null, this, Audio239062_PlaylistManager.class);
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", "Audio239062_playlist.json");
        Audio239062_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Used for interactively selected items only.
     */
    @Override
    public final void onItemClick(int index) {

        // Negative positions are ignored, since they do not name a track.
        if (index >= 0) {

            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int index) {

        // An invalid index adds no header and no entries.
        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem track = playlist.getItem(index);
            if (track != null) {

                // A track without an object uses the generic title, while a track's own title
                // heads the menu otherwise.
                menu.setHeaderTitle(track.title);
            }
            else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony, whereas notification and alarm entries only need
            // their enable flags.
            if (ringtoneMenuEnabled && hasTelephony()) {

                menu.add(GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {

                menu.add(GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {

                menu.add(GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {

                menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio239062_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Soundboard";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() { return parentResolver.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the write-settings return is handled here; every other request goes to super
        // unchanged.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {

            if (canWriteSettings()) {

                // Both pending values must still be set, so a flow cleared in between does
                // nothing; this re-enters the flow at the storage-permission step.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {

                    saveTrackWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else { // the user failed to enable the WRITE_SETTINGS permission. reset the pending values.

                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs after the local handling, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Plain delegation; back navigation has no extra handling here.
     */
    @Override public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {

        if (view != null) {

            int id = view.getId();
            // The play button hands the service this activity's playlist and asks for the
            // playlist's current index, or 0 without a playlist; unlike playTrack it does not call
            // setAutoPlay.
            if (id == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ellavo.ringtonesnokia.extra.TRACK_INDEX", (playlist != null? playlist.getCurrentIndex() : 0));
                    // PLAYER_TYPE 1 matches the value sent when onStart binds the service.
                    intent.putExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {

                if (audioService != null) startService(new Intent(
                    audioService.getPauseAction(), null, this, audioService.getClass())
                );
            }
            else if (id == R.id.stop) {

                if (audioService != null) startService(new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass())
                );
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist it moves tracks itself; otherwise only the
                // local cursor moves and the list is redrawn, with no playback started.
                if (isPlayingCurrentPlaylist()) {

                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {

                    // previous and next change the playlist's own current index;
                    // notifyDataSetChanged redraws every row so the marked track follows.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {

                if (isPlayingCurrentPlaylist()) {

                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {

                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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

                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, persisting the new
                // mode and toasting its name.
                switch (getRepeatMode()) {

                    case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                    default: break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        boolean result = false;
        // onCreateContextMenu set the item id to the track's position, so it is the playlist index
        // here.
        final int itemIndex = item.getItemId();
        // An item id of -1 carries no track, so the menu item goes straight to super.
        if (itemIndex != -1) {

            result = true;
            // The group id chooses the action; groups not listed fall to super in the default
            // case.
            switch (item.getGroupId()) {

                case GROUP_SET_RINGTONE: {

                    if (ringtoneMenuEnabled) {

                        // The write-settings check comes first; once that is settled,
                        // saveTrackWithPermission handles the storage permission and then the
                        // actual change.
                        if (canWriteSettings()) {
                            saveTrackWithPermission(REQUEST_CODE_SET_RINGTONE, itemIndex);
                        }
                        else {

                            requestWriteSettingsAndSave(REQUEST_CODE_SET_RINGTONE, itemIndex);
                        }
                    }
                    break;
                }
                case GROUP_SET_NOTIFICATION: {

                    if (notificationMenuEnabled) {

                        if (canWriteSettings()) {
                            saveTrackWithPermission(REQUEST_CODE_SET_NOTIFICATION, itemIndex);
                        }
                        else {

                            requestWriteSettingsAndSave(REQUEST_CODE_SET_NOTIFICATION, itemIndex);
                        }
                    }
                    break;
                }
                case GROUP_SET_ALARM: {

                    if (alarmMenuEnabled) {

                        if (canWriteSettings()) {
                            saveTrackWithPermission(REQUEST_CODE_SET_ALARM, itemIndex);
                        }
                        else {

                            requestWriteSettingsAndSave(REQUEST_CODE_SET_ALARM, itemIndex);
                        }
                    }
                    break;
                }
                case GROUP_SHARE: {

                    if (shareMenuEnabled) {

                        // intent stays null when the playlist or the track is missing, so only the
                        // toast is shown in those cases.
                        Intent intent = null;
                        if (playlist != null) {

                            AudioItem track = playlist.getItem(itemIndex);
                            if (track != null) {

                                // The zero-length fallback replaces the text with a line naming
                                // the app.
                                String info = describeTrack(track);
                                if (info.length() == 0) {

                                    info = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                                }
                                // A plain-text ACTION_SEND intent, started without a chooser.
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, info);
                            }
                            else {

                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {

                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                }
                case GROUP_GET_INFO: {

                    if (playlist != null) {

                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {

                            track.type.isLiveStream();
                            // The item is stored before showDialog because onPrepareDialog, which
                            // runs inside showDialog, reads it to start the fetch.
                            gettingTrackItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case GROUP_CACHE_AND_LISTEN: {

                    if (playlist != null) {

                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {

                            // When the cache service is connected the download is queued directly;
                            // otherwise a DOWNLOAD intent starts the service with the uri and
                            // AUTOPLAY true.
                            if (cacheService != null) { // service is bound, enqueue directly.

                                // The third argument matches the AUTOPLAY extra of the fallback:
                                // true here, false in the cache-only case.
                                cacheService.download(track.uri, false, true);
                            }
                            else { // service is not yet ready, queue it for download.

                                Intent intent = new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", track.uri);
                                intent.putExtra("com.ellavo.ringtonesnokia.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case GROUP_CACHE_ONLY: {

                    if (playlist != null) {

                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {

                            if (cacheService != null) { // service is bound, enqueue directly.

                                // Same as cache-and-listen, but with false where that case passes
                                // true, both in the direct call and in the AUTOPLAY extra.
                                cacheService.download(track.uri, false, false);
                            }
                            else { // service is not yet ready, queue it for download.

                                Intent intent = new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", track.uri);
                                intent.putExtra("com.ellavo.ringtonesnokia.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case GROUP_CANCEL_CACHE: {

                    // Cancelling needs the connected cache service; there is no intent fallback
                    // for it.
                    if (playlist != null && cacheService != null) {

                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {

                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }
                case GROUP_PLAY_CACHED: {

                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case GROUP_PLAY_AUDIO: {

                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case GROUP_QUEUE_TRACK_NEXT: {

                    // Acts only when the service plays this playlist and the index is active in
                    // it; the playlist change is applied before the pause request goes out.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {

                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case GROUP_QUEUE_TRACK_LAST: {

                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {

                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        // Same conditions as the previous case, but a stop request is sent instead
                        // of a pause.
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case GROUP_QUEUE_START: {

                    if (audioService != null && playlist != null) {

                        boolean refresh;
                        // If the service plays this track's playlist, the track restarts in the
                        // service and the cache position is reset; if not, only the cache position
                        // is reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {

                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayer();
                            // reset the time of the item to start playing at the beginning.
                            if (cacheService != null) cacheService.setItemIndex(playlist.getUri(itemIndex), 0);
                            refresh = true;
                        }
                        else if (cacheService != null) {

                            // The entry is keyed by getUri and set to 0, so the track starts
                            // from the beginning next time.
                            cacheService.setItemIndex(playlist.getUri(itemIndex), 0);
                            refresh = true;
                        }
                        else {

                            refresh = false;
                        }
                        // The list is redrawn only when something changed, so the rows show the
                        // reset state.
                        if (refresh) {

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case GROUP_CACHE_DELETE: {

                    if (playlist != null) {

                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {

                            // A connected service deletes the file directly; otherwise a DELETE
                            // intent carries the uri to AudioCacheService.
                            if (cacheService != null) {

                                cacheService.deleteFile(track.uri);
                            }
                            else { // service is not yet ready, queue the delete.

                                Intent intent = new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {

                    // Unknown groups keep their normal handling by the base class.
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {

            // An id of -1 skips the switch entirely.
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override public void onCreate(Bundle savedInstanceState) {

        // super.onCreate must run first; the base class sets the content view through
        // setContentView(), so findViewById below can find the recycler.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio239062_activity_title);

        // setHasFixedSize tells RecyclerView that item changes do not resize it, so it can skip a
        // full relayout on adapter updates.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore the saved state so that the UI can be recreated correctly.

        if (appId == -1) appId = AppInfo.resolveAppId(this);
        // True when a fetch was running or the info dialog was open before recreation; it makes
        // loadPlaylist use the 0 age below.
        boolean refreshTrackInfo = false;

        // Each key read here must match the one written in onSaveInstanceState, including the
        // "LastBad7Html" spelling.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A stored item means a fetch was in progress; the managed dialog restore will call
            // onPrepareDialog, which starts it again.
            refreshTrackInfo = (gettingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Display the last status text (if there is one).
            statusText = savedInstanceState.getString("StatusText");
            // setStatusText stores the text again and writes it into the title view.
            if (statusText != null) setStatusText(statusText);
            // The restored refresh flags are read later by onCreateOptionsMenu, which runs after
            // onCreate.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Nothing is pending at this point, so no track starts on its own until the flag is set.
        autoPlayPending = false;
        // If the playlist manager is currently loading or expanding the playlist, the receiver will refresh the view.
        if ( !Audio239062_PlaylistManager.isLoadingOrExpanding(this)) {

            // The expandable test reads the track types and files arrays; it decides between the
            // load/expand route and the direct build.
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio239062_track_types, R.array.Audio239062_track_files
            );
            if (playlistExpandable) {

                // Keeps the refresh action in the options menu so the user can expand the playlist
                // again.
                refreshActionPending = true;
                // Load the saved playlist, accepting any age while a track info dialog is involved.
                loadPlaylist(!showingTrackInfo && !refreshTrackInfo ? DAY_MILLISECS : 0L);
            }
            else { // build the playlist immediately and refresh the view.

                // The non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with no manager involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio239062/playlist_721172_417767_239062";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
                    this,
                    R.array.Audio239062_track_files,
                    R.array.Audio239062_track_titles,
                    R.array.Audio239062_track_descriptions,
                    R.array.Audio239062_track_types
                );
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                // The builder copies the persisted repeat mode and the sequential shuffle mode
                // into the new playlist.
                playlist = trackBuilder.build();

                refreshPlaylistView();
            }
        }
        else {

            // On a fresh start there is no saved flag, so expandability is computed here; after
            // recreation the restored values are kept.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio239062_track_types, R.array.Audio239062_track_files
                );
                // The refresh action is needed only when the playlist can be expanded.
                refreshActionPending = playlistExpandable;
            }
            // If an expansion is already running, the progress indicator is shown again for it.
            if (Audio239062_PlaylistManager.isExpanding(this)) {

                expandRefreshAction();
            }
        }
        // To play media with the hardware buttons or touch screen, use the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // AdBannerHelper puts its banner into the contentAdLayout container.
        AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation at creation is the baseline onPause compares against to tell a rotation
        // from closing.
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
    }

    /**
     * Runs once per id until removeDialog; the progress dialog is removed after every fetch, so
     * each request builds a new one.
     */
    @Override protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {

            case DIALOG_TRACK_INFO: {

                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public final void onClick(DialogInterface dialog, int whichButton) {

                        // Both the button and the cancel path clear the flag, so a closed dialog
                        // is not reopened after recreation.
                        showingTrackInfo = false;
                    }})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() { public final void onCancel(DialogInterface dialog) {

                        showingTrackInfo = false;
                    }});
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {

                // An indeterminate progress dialog shows while a loader runs; its cancel listener
                // is the only user-facing way to stop the fetch.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialog) {

                        // Nothing happens when no task is stored; otherwise the task is cancelled
                        // with interruption and the dialog removed, so the next request gets a new
                        // dialog.
                        if (trackInfoTask != null) {

                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default: dialog = super.onCreateDialog(id); break;
        }
        return dialog;
    }

    /**
     * Called after onCreate, which is why onCreate leaves refreshActionPending and
     * progressStartPending for it instead of touching menu items itself.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean result = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // With sharing enabled the share item is always shown as an action with its icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {

            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {

                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {

                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {

            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed; progress deferred by expandRefreshAction
        // starts now that refreshMenuItem exists.
        if (refreshActionPending) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                expandRefreshAction();
            }
        }
        else {

            // Clearing refreshMenuItem makes later expandRefreshAction calls defer rather than
            // touch a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * super.onDestroy runs first; the stop intent still reaches the service because it is sent
     * with startService.
     */
    @Override protected void onDestroy() {

        // Stop what the user might be playing now.
        super.onDestroy();
        // Playback continues through a configuration change, since retainingInstance is true then;
        // a real destroy stops it.
        if (audioService != null && !retainingInstance) {

            if (audioService.isPlaying()) {

                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        // A running info loader is cancelled so its callback does not show a dialog for a dead
        // activity.
        if (trackInfoTask != null) {

            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        // Clearing the reference makes later null checks skip all service calls.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean result = false;
        // Each handled item sets result; anything left false is passed to super at the end.
        switch (item.getItemId()) {

            case R.id.share: {

                String info = "";
                // With a current track in the service, the service's now-playing title is used
                // unless it is the no_track placeholder text.
                if (audioService != null && audioService.hasCurrentTrack()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {

                        info = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {

                        // Network tracks also share their address, appended after a space.
                        if (track.isRemote()) {

                            if (info.length() > 0) info += " ";
                            info += track.uri;
                        }
                    }
                }
                else {

                    // Without a service track, the playlist's current item is described instead,
                    // if one is selected.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {

                        info = describeTrack(playlist.getCurrentItem());
                    }
                }
                // A zero-length text falls back to naming the app.
                if (info.length() == 0) {

                    info = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, info);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.stop: {

                if (audioService != null) startService(new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass())
                );
                result = true;
                break;
            }
            // Saves the scroll position first; refreshPlaylistView restores it when the expanded
            // playlist arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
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
            // The repeat menu entries act only with a playlist and pass a null message, so no
            // toast appears; onPrepareOptionsMenu marks the checked entry.
            case R.id.repeat_mode_off: {

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            // Always shows the no-current-track toast and reports the item as handled.
            case R.id.goto_current_track: {

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
        }
        // Items this activity does not handle go to the base class.
        if (!result) result = super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Runs on every pause, including the one before a rotation, so it cannot stop music
     * unconditionally.
     */
    @Override protected void onPause() {

        super.onPause();
        // if the activity is going away (and not only rotating), stop the music.
        if (audioService != null && audioService.isPlaying()) {

            // Without a display the activity is treated as not closing and playback continues.
            boolean isClosing = false;
            WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {

                int rotation = display.getRotation();
                // Unchanged rotation since onCreate counts as closing; for example opened at 0 and
                // paused at 0 stops playback, while a turn to 1 before the pause keeps it running
                // for the recreated activity.
                isClosing = (lastRotation == rotation);
            }
            if (isClosing) {

                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        // The list position is saved on every pause so refreshPlaylistView can restore it.
        saveListPosition();
        // Reset here because onRetainCustomNonConfigurationInstance, which sets it, is called
        // after onPause during a configuration change.
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog, after onCreateDialog for the first, so all content is filled here
     * from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {

            // Nothing is filled unless the dialog is meant to show and its view exists.
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = null;
                View headingView = null;
                View lineView = null;
                TextView infoView = null;

                // The title always gets text, falling back to R.string.track_has_no_title when
                // empty.
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {

                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {

                        textView.setText(trackInfoTitle);
                    }
                    else {

                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, stream and description each follow one rule: a non-empty
                // value shows heading, divider line and text, and an empty or null value hides all
                // three with GONE.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (infoView != null) { infoView.setText(trackInfoArtist); infoView.setVisibility(View.VISIBLE); }
                }
                else {

                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoView != null) infoView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (infoView != null) { infoView.setText(trackInfoAlbum); infoView.setVisibility(View.VISIBLE);  }
                }
                else {

                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoView != null) infoView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (infoView != null) { infoView.setText(trackInfoYear); infoView.setVisibility(View.VISIBLE); }
                }
                else {

                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoView != null) infoView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (infoView != null) { infoView.setText(trackInfoShoutcast); infoView.setVisibility(View.VISIBLE); }
                }
                else {

                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoView != null) infoView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (infoView != null) {

                        infoView.setText(trackInfoDescription);
                        infoView.setVisibility(View.VISIBLE);
                        // we have to delay scrolling until the scrollview is set up, so post our event.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {

                            // The scroll is posted because the scroll view has not been laid out
                            // yet while the dialog is being prepared.
                            scrollView.post(new Runnable() { public final void run() {

                                scrollView.scrollTo(0, trackInfoScrollY);
                            }});
                        }
                    }
                }
                else {

                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoView != null) infoView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {

            // Copied to a final local so the callbacks below keep this item even after the field
            // is cleared.
            final AudioItem item = gettingTrackItem;
            if (item != null) {

                // Streams fetch remote info unless the uri is the last one that failed, in which
                // case the empty info is shown at once.
                if (item.type.isLiveStream()) { // live stream

                    if (isNewBadHtml(item.uri)) {

                        gettingTrackItem = item;
                            RemoteTrackInfoTask.RemoteInfoCallback callback = new RemoteTrackInfoTask.RemoteInfoCallback() {

                                @Override
                                public final void onInfoLoaded(final TrackInfo2 trackInfo) {

                                    showTrackInfo(item, trackInfo);
                                }
                                @Override
                                public final void onInfoError(final String html, int result) {

                                    // The listed results store the uri, so isNewBadHtml skips
                                    // further fetches for it until another uri fails; other
                                    // results store nothing.
                                    switch (result) {

                                        // remember the address that failed so it is not requested again.
                                        case -3:
                                        case -1: {

                                            lastBadHtml = html;
                                            break;
                                        }
                                        default: break;
                                    }
                                }
                            };
                            // The uri is passed as the only parameter; results arrive at the
                            // callback, which calls showTrackInfo on success.
                            trackInfoTask = new RemoteTrackInfoTask(callback);
                            ((RemoteTrackInfoTask)trackInfoTask).execute(new String[]{item.uri});
                    }
                    else {

                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else { // file
                    gettingTrackItem = item;
                    // The file callback fills the fields from the loaded info, or empties them
                    // when info is null, then swaps the progress dialog for the info dialog.
                    TrackInfoCallback callback = new TrackInfoCallback() {

                        @Override
                        public final void onTrackInfo(TrackInfo info) {

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            gettingTrackItem = null;
                            trackInfoTitle = item.title;
                            if (info != null) {

                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            }
                            else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }

                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets are opened as file descriptors, with the playlist's folder as path
                    // prefix when set; for example folder "sounds" and uri "a.mp3" give
                    // "sounds/a.mp3".
                    if ( item.isAsset() ) {

                        trackInfoTask = new AssetTrackInfoTask2(callback);
                        try {
                            String filename = item.uri;
                            String playlistSourceDirectory = playlist.folder;
                            if (playlistSourceDirectory != null && !"".equals(playlistSourceDirectory)) filename = playlistSourceDirectory + "/" + filename;
                            ((AssetTrackInfoTask2)trackInfoTask).execute(getAssets().openFd(filename));
                        }
                        catch (IOException e) {

                            // When the asset cannot be opened, the fallback shows title and
                            // description only, and it is posted so the dialog is swapped after
                            // onPrepareDialog returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) handler.post(new Runnable() { public final void run() {

                                removeDialog(DIALOG_GETTING_TRACK_INFO);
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
                                showDialog(DIALOG_TRACK_INFO);
                            }});
                        }
                    }
                    else {

                        // Non-asset files go to AssetTrackInfoTask with the uri string.
                        trackInfoTask = new AssetTrackInfoTask(callback);
                        ((AssetTrackInfoTask)trackInfoTask).execute(new String[]{item.uri});
                    }
                }
            }
            else {

                // With no stored item the progress dialog is removed and a toast shown; posting
                // lets onPrepareDialog finish before the dialog is removed.
                if (handler != null) handler.post(new Runnable() { public final void run() {

                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Toast.makeText(Audio239062.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }});
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Defaults to the OFF entry; only the stored mode chooses a different entry to check.
        int checkId = R.id.repeat_mode_off;
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {

            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                // getRepeatMode reads the persisted value, so the checked entry matches what
                // setRepeatMode last saved.
                switch (getRepeatMode()) {

                    case ONE_TRACK: checkId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: checkId = R.id.repeat_mode_all; break;
                    case OFF:
                    default: break;
                }
                item = subMenu.findItem(checkId);
                if (item != null) {

                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * grantResults can be empty when the request is interrupted, hence the length check before
     * reading the first entry.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {

            case REQUEST_CODE_SET_RINGTONE: {

                // On grant the sound is set for the stored track; on denial nothing is done beyond
                // clearing below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_SET_NOTIFICATION: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_SET_ALARM: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every request code, including ones passed to super, which ends any pending
        // flow.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override protected void onRestart() {

        super.onRestart();
        // Only expandable playlists are re-synchronised with the manager after the activity
        // returns from the stopped state.
        if (playlistExpandable) {

            AdBannerHelper.refresh();
            PlaylistStatus status = Audio239062_PlaylistManager.getStatus(this);
            // EXPANDED triggers another expansion, SAVED reloads with a one-day limit, and any
            // other status leaves the current playlist.
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylist(DAY_MILLISECS);
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {

        super.onResume();
    }

    /**
     * Marks the instance as retained so onDestroy does not stop playback during the configuration
     * change.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() { retainingInstance = true; return super.onRetainCustomNonConfigurationInstance(); }

    /**
     * Every key written here must match the one read in onCreate.
     */
    @Override public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Only stored while a fetch is running; onCreate reads its presence to know the fetch must
        // restart.
        if (gettingTrackItem != null) outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, and only while the dialog
        // is showing; otherwise the key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {

            // store the scroll y. it will be restored when onPrepareDialog() is called again.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        // The refresh flags are saved so onCreateOptionsMenu after recreation keeps or starts the
        // progress action.
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Pairs with onStop: binding and receiver registration here are undone there on every stop.
     */
    @Override protected void onStart() {

        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags must be clear, so neither a live binding nor one already requested in
        // playTrack is duplicated.
        if (!serviceBound && !serviceBindRequested) {

            serviceBindRequested = true;
            // Binds SoundboardService with its START action and PLAYER_TYPE 1; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.ellavo.ringtonesnokia.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 1);
            bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, so a second onStart
        // does not register it twice; onStop clears the fields.
        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.ellavo.ringtonesnokia.broadcast.STATE_CHANGED");
            filter.addAction("com.ellavo.ringtonesnokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ellavo.ringtonesnokia.broadcast.POSITION_CHANGED");
            filter.addAction("com.ellavo.ringtonesnokia.broadcast.TRACK_CHANGED");
            filter.addAction("com.ellavo.ringtonesnokia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ellavo.ringtonesnokia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.ellavo.ringtonesnokia.Audio239062.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ellavo.ringtonesnokia.Audio239062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ellavo.ringtonesnokia.Audio239062.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ellavo.ringtonesnokia.Audio239062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ellavo.ringtonesnokia.Audio239062.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Releases what onStart acquired and saves the playlist, so a stopped activity holds no
     * binding and no receivers.
     */
    @Override protected void onStop() {

        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, so two writes of the
        // same playlist do not overlap.
        if (playlistExpandable && !Audio239062_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylist();
        }
        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when connected or still connecting; clearing both flags lets the next onStart
        // bind again.
        if (serviceBound || serviceBindRequested) {

            unbindService(playlistServiceConnection);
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
        // Dropping cached views keeps them from being used after the layout may have been rebuilt.
        trackTitleView = null;
        seekBar = null;
        // Stops the progress indicator, since no broadcast can reach this activity while it is
        // stopped.
        collapseRefreshAction();
    }

    /**
     * -1 is treated as no color and leaves the stored theme color unchanged.
     */
    @Override protected void onToolbarSwatchReady(int rgb, int textColor) {

        if (rgb != -1) themeColor = rgb;
    }

    /**
     * Called when the user leaves on purpose, for example with Home; playback stops unless the
     * instance is being retained.
     */
    @Override protected void onUserLeaveHint() {

        if (audioService != null && !retainingInstance) {

            if (audioService.isPlaying()) {

                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
    }
    
    /**
     * Supplies the layout whose views onCreate looks up.
     */
    @Override protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Broadcast receiver that updates the track list, the elapsed time and the status text when the audio service broadcasts an event.
     * Implemented as an inner class so it can reference private data of the enclosing activity.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Runs on the main thread, so it can touch views directly.
         */
        @Override public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another playlist, so this list never
            // shows that playlist's state.
            if (isPlayingCurrentPlaylist()) {

                if ("com.ellavo.ringtonesnokia.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.ellavo.ringtonesnokia.extra.STATE");
                    intent.getIntExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 0);
                    // A state change redraws every row so the marked track and play state follow
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else if ("com.ellavo.ringtonesnokia.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra is in the same units as the seek bar; with no seek bar
                    // the update is skipped.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.ellavo.ringtonesnokia.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        // update current time.
                        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
                        if (currentTimeView != null) currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.ellavo.ringtonesnokia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                }
                else if ("com.ellavo.ringtonesnokia.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if ("com.ellavo.ringtonesnokia.broadcast.ERROR".equals(action)) {

                    // Errors replace the status line below the title, and the text is kept for
                    // onSaveInstanceState.
                    String errorMessage = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.ERROR_MESSAGE");
                    if (errorMessage != null) setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Broadcast receiver for the audio cache service; it has nothing to update.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for the results of setting a ringtone; no UI update is needed for them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            if ("com.ellavo.ringtonesnokia.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
    
    /**
     * Broadcast receiver that takes over the playlist and updates the list when the playlist manager broadcasts an event.
     * Implemented as an inner class so it can reference private data of the enclosing activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's replies; every branch replaces the shown playlist or ends the
         * refresh progress.
         */
        @Override public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ellavo.ringtonesnokia.Audio239062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the activity's old one, so the new playlist is handed over only then.
                boolean doStart = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat and shuffle modes come from the preferences rather than the loaded file,
                // so the user's current choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves the loaded playlist in its static slot, and that instance is
                // taken over by the activity.
                Playlist playlistService = Audio239062_PlaylistManager.getCurrentPlaylist();
                if (playlistService != null) {

                    playlist = playlistService;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: the service keeps its current track first, then the list
                    // is redrawn, then the result is saved.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // When doStart holds, the playlist is handed to the service and flagged as
                    // changed.
                    if (doStart) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.ellavo.ringtonesnokia.Audio239062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Without a loaded playlist, the playlist is expanded from resources instead.
                expandPlaylist();
            }
            else if ("com.ellavo.ringtonesnokia.Audio239062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as the loaded case, except no save, because the expand request already
                // asked the manager to save.
                boolean doStart = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistService = Audio239062_PlaylistManager.getCurrentPlaylist();
                if (playlistService != null) {

                    playlist = playlistService;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (doStart) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The expansion finished, so the progress started by expandPlaylist is stopped.
                collapseRefreshAction();
            }
            else if ("com.ellavo.ringtonesnokia.Audio239062.PlaylistManager.broadcast.ERROR".equals(action)) {
            
                // The status arrives as a PlaylistStatus name; valueOf throws if the text is not a
                // constant name.
                String stateString = intent.getStringExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.STATUS");
                if (stateString != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(stateString);
                    switch (status) {

                        // Only a failed expansion stops the progress; other error states leave it
                        // running.
                        case ERROR_EXPANDING: {

                            collapseRefreshAction();
                            break;
                        }
                        default: break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-item states with what the audio service is playing; the
     * Boolean result tells onPostExecute whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads every field through it.
         */
        Audio239062 owner;

        @Override
        protected final void onCancelled() { }

        /**
         * Runs off the main thread and works on owner's playlist and services; isCancelled is
         * checked on each item so a cancel from onStop ends the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            boolean result;
            if (owner.playlist != null && owner.cacheService != null) {

                // Both checks come from AudioPrefs and control whether saved files are verified
                // and whether queued downloads are resumed in this pass.
                boolean keepDownloaded = AudioPrefs.isKeepDownloaded();
                boolean resumeQueued = AudioPrefs.shouldResumeQueued();
                if (owner.audioService != null) {

                    // Decides whether any item may be marked as playing at all.
                    boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // For another playlist AudioItem.empty() is used as the comparison item.
                    AudioItem playerItem = (playingThisPlaylist? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int count = owner.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {

                            String filename = item.uri;
                            // Compared with the service's current item so exactly the track being
                            // played gets a live state.
                            boolean itemIsPlaying = item.isSameAs(playerItem);
                            if (owner.cacheService.hasItem(filename)) {

                                CacheItem cacheItem = owner.cacheService.getItem(filename);
                                // The saved flag is cleared unless the check is due and the file
                                // exists; for example with the check due and the file gone, the
                                // flag is cleared.
                                if (cacheItem.downloaded && !(keepDownloaded && owner.hasCachedFile(filename))) {

                                    owner.cacheService.setItemFlag(filename, false);
                                    result = true;
                                }
                                CacheItem.CacheItemState cacheItemState = cacheItem.state;
                                // Queued downloads resume only when due, and only for cacheable
                                // non-stream items.
                                if (resumeQueued && cacheItemState == CacheItem.CacheItemState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {

                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((cacheItemState == CacheItem.CacheItemState.PLAYING || cacheItemState == CacheItem.CacheItemState.STREAMING) && (!playingThisPlaylist || !itemIsPlaying)) {

                                    // An item still marked playing or streaming that is not the
                                    // service's current track is reset to stopped.
                                    owner.cacheService.setItemState(filename, CacheItem.CacheItemState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track takes its state from the service: streaming or
                            // playing while it plays, paused when paused, and unchanged otherwise.
                            if (playingThisPlaylist && itemIsPlaying) {

                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemState(filename, CacheItem.CacheItemState.STREAMING);
                                        result = true;
                                    }
                                    else {
                                        owner.cacheService.setItemState(filename, CacheItem.CacheItemState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemState(filename, CacheItem.CacheItemState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {

                    // Without an audio service only the saved-file check runs, since nothing can
                    // be playing.
                    int count = owner.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {

                            String filename = item.uri;
                            // The same saved-file rule as above, applied without touching playback
                            // states.
                            if (owner.cacheService.hasItem(filename) && owner.cacheService.getItem(filename).downloaded && !(keepDownloaded && owner.hasCachedFile(filename))) {

                                owner.cacheService.setItemFlag(filename, false);
                                result = true;
                            }
                        }
                    }
                }
            }
            else {

                if (owner.playlist != null) {

                    AudioCacheService service = owner.cacheService;
                }
                result = false;
            }
            // The boolean is boxed because the task's result type is Object.
            return new Boolean(result);
        }

        /**
         * Runs on the main thread after doInBackground, so it can redraw the list.
         */
        @Override
        protected final void onPostExecute(Object result) {

            Boolean output = (Boolean)result;
            // Skipped when cancelled, when nothing changed or when the recycler is gone; otherwise
            // every row is redrawn with the new cache states.
            if ( !isCancelled() && output && owner.recyclerView != null) {

                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }
}
