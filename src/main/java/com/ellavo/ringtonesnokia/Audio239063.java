/*
 * Runs a soundboard screen: a RecyclerView list of tracks whose Playlist is either built straight
 * from resource arrays or loaded and expanded by Audio239063_PlaylistManager, which reports back
 * through broadcasts. Row taps, transport buttons and context-menu choices become Intents sent to
 * the bound AudioService. Ringtone, notification and alarm choices first pass write-settings and
 * storage permission steps, then SetRingtoneService is started. The playlist, the service
 * references and the pending permission request are fields shared by the callbacks, the receivers
 * and the nested cache task. onStart binds the service and registers the receivers; onStop
 * unbinds, unregisters and may save an expandable playlist.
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
 * Implements the adapter's row click and row context callbacks, and View.OnClickListener.
 * refreshPlaylistView constructs the adapter with this activity as both row listeners. onClick
 * dispatches on the IDs of the play, pause, stop, previous, next, shuffle and repeat views.
 */
public class Audio239063
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener {
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * under the "material" key.
     */
    static private AndromoActivity.ParentActivityResolver parentResolver =
            new AndromoActivity.ParentActivityResolver();
    static private boolean enabledFlag = true;
    /**
     * Holds the last toolbar swatch colour reported by onToolbarSwatchReady; a reported swatch of
     * -1 leaves the previous value in place.
     */
    private int toolbarColor;
    // Looked up lazily, and reset in onStop().
    private TextView trackTitleView;
    // Blinks the visibility of the current time TextView.
    private BlinkHandler titleBlinkRunnable = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // Each run applies titleVisible and then flips it, so the time view alternates.
            // Starting from false, the first run hides it, the next shows it, and so on. While the
            // view has not been looked up yet, the flag does not change.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });
    // Updates the seek bar and current time once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Reads the service position and mirrors it into the seek bar and the time text. With
            // no bound service or no seek bar, the runnable ends without rescheduling itself.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // For a reported position of -1 the time text shows 0:00 rather than a
                    // formatted value. Any other value is formatted by TimeFormatter for the text
                    // and used as the seek bar progress.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next update is posted on the seek bar view one second later, so it
                        // runs on the UI thread. Once the service reports it is not playing, the
                        // chain ends and needs a new post to restart.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Content view of the info dialog (id 2). It is inflated once in onCreateDialog and searched
     * for its rows in onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Saved scroll offset of the info dialog's ScrollView. It is reset to 0 whenever new info is
     * loaded and restored after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the rows of the info dialog. showTrackInfo or the local info
     * callback fills them, the saved instance state carries them across recreation, and
     * onPrepareDialog shows each one only when it is non-null and non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details the progress dialog (id 3) is fetching; onPrepareDialog reads it to start
     * the loader. A non-null value restored in onCreate counts as an info dialog still in
     * progress.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info loader, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; it is cleared as soon as results are shown.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Written by the remote info task's error callback for response codes -3 and -1, and compared
     * by isNewBadHtml. It survives recreation through the LastBad7Html state key.
     */
    volatile String lastBadHtml;
    /**
     * The list shown by the adapter and handed to the service. onServiceConnected may swap in the
     * service's own instance, and PlaylistManagerReceiver swaps in the manager's result; in both
     * cases the adapter is pointed at the new list.
     */
    private Playlist playlist;
    /**
     * True while the info dialog is meant to be visible, and cleared by its OK button or by
     * cancel. It is saved across recreation, and onCreate then loads the playlist with a max age
     * of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Non-null only when needRefresh kept the refresh action in the menu. While it is null, the
     * indicator helpers fall back to the refreshProgress flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * bindRequested is set when bindService is called, and serviceBound only once the connection
     * arrives. Together they stop onStart from binding a second time and tell onStop that
     * unbindService is needed.
     */
    private boolean serviceBound = false, bindRequested = false;
    /**
     * Whether the track arrays need the playlist manager to expand them. It decides between
     * loading and building the list in onCreate, and gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean cacheBound;
    /**
     * When set, the first track is played as soon as both a playlist and the service are
     * available. Whichever of onServiceConnected or refreshPlaylistView reaches that point first
     * does it, and each clears the flag afterwards.
     */
    private boolean autoPlayPending;
    // Audio-specific variables.
    int appId = -1;
    /**
     * The permission flow's pending action. Request codes 1, 2 and 3 stand for ringtone,
     * notification and alarm, and the position is the list row; -1 in either field means nothing
     * is pending.
     */
    private int pendingRequestCode = -1, pendingPosition = -1;
    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the first repeat-mode message and then reused, so pressing the repeat indicator
     * several times replaces the shown text instead of queueing toasts.
     */
    private Toast toast = null;
    /**
     * These flags gate which context-menu entries are added and whether a selected entry acts. The
     * share action flag decides whether the toolbar share item stays.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    private int lastPlayerState = -536870913;
    private int lastPlayerFlags = -536870913;
    private boolean titleVisible = false;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheHolder cacheHolder;
    /**
     * Created with the activity on the main thread. Runnables posted to it, such as the info
     * dialogs and error toasts, therefore run on the UI thread even when the posting callback does
     * not.
     */
    private final Handler handler = new Handler();
    /**
     * Last status line shown in the title view. It is saved and restored, so an error message
     * survives recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Receives the playback service binding started in onStart or playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName className,
                IBinder service) {
            // The binder is cast to this app's ServiceBinder and the service instance is read from
            // its reference. From then on the activity calls the service directly as well as
            // through Intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // After service is connected, try to avoid having it play
            // right away.
            if (playlist != null && audioService != null) {
                // Decides which list both sides use. If the service holds a non-empty list that
                // isSamePlaylist as ours, that list wins, so UI and service share one instance and
                // its current index. If the service list is missing or empty, the service receives
                // ours. A non-empty service list for another playlist is left untouched.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // Update playlist if there's a match.
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        // Player type 1 is set with every hand-off to the service in this class.
                        // Here autoplay is also turned off, as it is in playTrack and in the pause
                        // and stop context actions.
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        // The adapter must follow the swap, or rows would keep showing the old
                        // instance's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(p);
                    }
                } else {
                    // Set current list and indicate that it shouldn't
                    // play right away.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // An autoplay postponed until the service connected is done now by playing the
                // first track.
                if (autoPlayPending) {
                    // Runs after the list hand-off above, so the first track of the list just
                    // agreed on is the one played.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService still points at the old instance until onDestroy
            // clears it.
            serviceBound = false;
        }
    };
    private boolean retainingInstance;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName className,
                IBinder service) {
            // Once the cache service connects, it is asked for this screen's cache file,
            // Audio239063_cache.dat.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.requestFile("Audio239063_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Both the flag and the cache holder are cleared, while cacheService keeps its last
            // reference.
            cacheBound = false;
            cacheHolder = null;
        }
    };
    private Audio239063.CacheStateUpdateTask cacheStateTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean needRefresh;
    private boolean refreshProgress;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private int lastRotation = -1;

    /**
     * Lower-cases the activity type and appends "_event", giving "soundboard_event".
     */
    static private String getAnalyticsEventName() {
        String analyticsActivityType = "Soundboard";
        String analyticsEventName = analyticsActivityType
                .toLowerCase() + "_event";

        return analyticsEventName;
    }

    /**
     * Builds the share text for an item. With title "Bell", artist "A", no album and year "1999",
     * the label is "Bell (A, 1999)", and a remote item also gets a space plus its URI. An item
     * without a title falls back to its URI, and a null item to an empty label; every result is
     * wrapped by the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        // The assignment inside the condition leaves trackLabel holding the title when this branch
        // is taken. The local named shoutcast below holds item.year.
        if (item != null &&
                (trackLabel = item.title) != null &&
                trackLabel.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String shoutcast = item.year;
            boolean hasArtist =
                    artist != null && artist.length() > 0;
            boolean hasAlbum =
                    album != null && album.length() > 0;
            boolean hasShoutcast =
                    shoutcast != null && shoutcast.length() > 0;
            // Only the parts that are present are joined, in the order artist, album, year,
            // separated by ", " inside one pair of parentheses. If none is present, no parentheses
            // are added.
            if (hasArtist || hasAlbum || hasShoutcast) {
                trackLabel += " (";
                if (hasArtist) {
                    trackLabel += artist;
                    if (hasAlbum) trackLabel += ", " + album;
                    if (hasShoutcast)
                        trackLabel += ", " + shoutcast;
                } else if (hasAlbum) {
                    trackLabel += album;
                    if (hasShoutcast)
                        trackLabel += ", " + shoutcast;
                } else if (hasShoutcast) {
                    trackLabel += shoutcast;
                }
                trackLabel += ")";
            }
            // Only remote items get their URI appended; items for which isRemote is false keep
            // just the title and details.
            if (item.isRemote()) {
                if (trackLabel.length() > 0) {
                    trackLabel += " ";
                }
                trackLabel += item.uri;
            }
        } else if ((item != null) &&
                (trackLabel = item.uri) != null &&
                trackLabel.length() > 0) {
            trackLabel = item.uri;
        } else {
            trackLabel = "";
        }
        return getString(
                R.string.listening_to,
                trackLabel);
    }

    /**
     * First half of setting a sound: it records the pending request and then takes one of three
     * paths. If storage writing is already granted, the sound is applied at once. Otherwise the
     * app either asks the system directly, or shows the reason first and asks only after OK. The
     * recorded code and position let onRequestPermissionsResult finish the work after the system
     * dialog.
     */
    private void requestStoragePermissionFor(
            int requestCode,
            int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The platform returns true here after an earlier denial, so the user sees the reason
            // before the system prompt appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                // OK asks for the permission with the stored code. Cancel or any
                                // other button clears the pending values, so a stale position is
                                // never applied later.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio239063.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // The outcome arrives in onRequestPermissionsResult under this same request code.
                ActivityCompat.requestPermissions(this, new String[]
                                {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already held: codes 1, 2 and 3 map to ringtone, notification and
            // alarm, and the sound is set right away. An unknown code does nothing, but the
            // pending values are still cleared.
            switch (requestCode) {
                case 1: {
                    setRingtoneFromItem(
                            position,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case 2: {
                    setRingtoneFromItem(
                            position,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case 3: {
                    setRingtoneFromItem(
                            position,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks Audio239063_PlaylistManager to read the saved playlist file. Results come back to
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts. Callers pass
     * 86400000 ms (24 hours) for normal loads and 0 when an info dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent(
                "com.ellavo.ringtonesnokia.Audio239063.PlaylistManager.action.LOAD",
                null,
                this,
                Audio239063_PlaylistManager.class);
        playlistIntent.putExtra(
                "com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME",
                "Audio239063_playlist.json");
        playlistIntent.putExtra(
                "com.ellavo.ringtonesnokia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Final step of the remote info path. The task references are cleared at once, so a later
     * cancel does not target a finished task. The dialog work is posted to the handler so that it
     * runs on the UI thread.
     */
    private void showTrackInfo(final AudioItem item,
                               final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            // Show the dialog from the activity's handler.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than just dismissed, so the next info
                    // request builds a fresh one through onCreateDialog.
                    removeDialog(3);

                    // Identity comparison with TrackInfo2.empty(). The empty instance, which is
                    // passed when no fetch was made, falls through to the plain title and an empty
                    // status text.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: an item titled "Radio" whose stream reports the song "Tune"
                        // gets the title "Radio", a blank line, and then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status text has one line each for online state, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined with
                        // the platform line separator.
                        trackInfoShoutcast = (info.online != 0 ?
                                Audio239063.this.getString(R.string.metadata_status_online) :
                                Audio239063.this.getString(R.string.metadata_status_offline)) + lineSeparator +
                                Audio239063.this.getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + lineSeparator +
                                Audio239063.this.getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + lineSeparator +
                                Audio239063.this.getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + lineSeparator +
                                Audio239063.this.getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // These do not apply for remote streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Use the description even for streams.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is created once by onCreateDialog and filled from these fields by
                    // onPrepareDialog every time it is shown.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode everywhere it is held: the service if bound, the playlist if any, and
     * the REPEAT_MODE preference that getRepeatMode reads back. The toast appears only for a
     * non-empty message, so the options-menu callers pass null to change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getSharedPreferences(
                "com.ellavo.ringtonesnokia.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        repeatMode.name());
                // commit writes the preference file before returning, so the stored name is
                // already in place for the next getRepeatMode.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
                if (toast == null) {
                    int toastLength = Toast.LENGTH_SHORT;
                    toast = Toast.makeText(this, "", toastLength);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers back presses and touches outside the dialog, which fire no button.
     */
    private void showPermissionRationale(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Checks whether a value differs from the last recorded bad HTML value.
     *
     * @param message the value to check.
     * @return {@code true} if non-null and different from the last one.
     */
    private boolean isNewBadHtml(String message) {
        return ((message != null) && !message.equals(lastBadHtml));
    }

    /**
     * Needs the bound cache service to map the URI to a local path. With no service, or a null or
     * empty URI, the answer is false and the file system is not touched.
     */
    private boolean fileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 &&
                new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Used when the app may not change system settings. It records the pending action, explains
     * why, and on OK opens the system screen for this package with request code 50.
     * onActivityResult then checks the permission again and, if it is granted, continues with the
     * storage step using the recorded values.
     */
    private void requestWriteSettingsFor(
            int requestCode,
            int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //noinspection InlinedApi
                                Intent settingsPermissionIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI selects this app on the write-settings screen.
                                settingsPermissionIntent.setData(Uri.parse(
                                        "package:com.ellavo.ringtonesnokia"));
                                startActivityForResult(settingsPermissionIntent,
                                        50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Carries the service's current position into a freshly loaded list before handing the list
     * over. Callers assign the field first, so the parameter and this.playlist refer to the same
     * list. If the service holds a different playlist, the method returns without handing anything
     * over. With an equal or same playlist, or with no service list at all, the service receives
     * the list.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepare is called before isEqualTo and isSamePlaylist, which compare playlists.
                Playlist.prepare();
                // Lists that are already equal need no index remapping; only the playback position
                // is copied below.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Example: the service is at index 3 on item X, and the new list has X at
                    // index 5. getItem(3) is not X, indexOf finds 5, and the new list's current
                    // index becomes 5. If neither indexOf nor indexOfUri finds X, the index stays
                    // -1 and the current index is left alone.
                    int sourceIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is really playing in the new list too; otherwise the playing item is looked
                    // up in the new list, first as an item and then by URI.
                    if ((sourceIndex == -1) ||
                            !AudioItem.areSame(playlist.getItem(sourceIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item =
                                audioService.getCurrentItem();
                        if (item != null) {
                            // See whether the new playlist has
                            // an item with the same URI.
                            sourceIndex = playlist.indexOf(item);
                            if (sourceIndex == -1) {
                                sourceIndex = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            sourceIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(sourceIndex)) {
                        playlist.setCurrentIndex(sourceIndex);
                    }
                }
                // This runs even when the lists are the same instance, so playbackPosition always
                // follows the service.
                playlist.playbackPosition = audioService.getPlaybackPosition();
            }
            // Also reached when the service has no list yet; the new list is then handed over
            // without remapping.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
        }
    }

    /**
     * Keeps the text in statusText for saving, then writes it to the title view. The view is
     * looked up on first use, and again after onStop or playTrack clear the cached reference.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)
                    findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Marks the index as current. Only when the adapter has an item there and the service is bound
     * does it hand the list to the service and start a play Intent carrying TRACK_INDEX. Without a
     * bound service nothing plays, though the playlist's current index has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Set current list and play.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra(
                    "com.ellavo.ringtonesnokia.extra.TRACK_INDEX",
                    index);
            startService(playIntent);
            // Forces the title view to be looked up again on the next status update.
            trackTitleView = null;
            // Make sure service is bound.
            if (!serviceBound) {
                // Binds with the same play Intent; the connection arrives later in
                // audioConnection. Meanwhile bindRequested keeps onStart from binding a second
                // time.
                bindRequested = true;
                bindService(playIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for the ringtone type the device has telephony. Each failure
     * shows a long toast, naming the sound type where the string takes it. Only when all checks
     * pass is SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int itemIndex,
                                     int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemIndex) ?
                    playlist.getItem(itemIndex) : null;
            if (item != null) {
                // Live streams are refused for every sound type.
                if (item.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() &&
                        (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The service's outcome is broadcast back as RINGTONE_SET or ERROR, which
                    // SetRingtoneReceiver listens for while the activity is started.
                    Intent setRingtoneIntent =
                            new Intent(this,
                                    SetRingtoneService.class);
                    setRingtoneIntent.putExtra(
                            "com.ellavo.ringtonesnokia.SetRingtoneService.AUDIO_ITEM",
                            item);
                    setRingtoneIntent.putExtra(
                            "com.ellavo.ringtonesnokia.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setRingtoneIntent.putExtra(
                            "com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(setRingtoneIntent);
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class have names. Any other value throws
     * IllegalArgumentException, so a new type needs a case here before it reaches the toasts in
     * setRingtoneFromItem.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        ringtoneType);
        }
    }

    /**
     * Rebuilds the list from the resource arrays through the playlist manager. A playlist carrying
     * only the id, modes and class name becomes the manager's current one. The Intent passes the
     * resource IDs of the track files, titles, descriptions and types, and tells the manager to
     * save after expanding. Its PLAYLIST_EXPANDED reply hides the refresh indicator shown at the
     * end of this method.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent(
                "com.ellavo.ringtonesnokia.Audio239063.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio239063_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        // Uses the same id as the list built in onCreate when no expansion is needed.
        builder.id = "Audio239063/playlist_721172_417767_239063";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio239063_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra(
                "com.ellavo.ringtonesnokia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239063_track_files);
        playlistIntent.putExtra(
                "com.ellavo.ringtonesnokia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239063_track_titles);
        playlistIntent.putExtra(
                "com.ellavo.ringtonesnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239063_track_descriptions);
        playlistIntent.putExtra(
                "com.ellavo.ringtonesnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239063_track_types);
        playlistIntent.putExtra(
                "com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME",
                "Audio239063_playlist.json");
        playlistIntent.putExtra(
                "com.ellavo.ringtonesnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(playlistIntent);
        showRefreshIndicator();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use with this
     * activity as context and as both listeners. It then scrolls to the row saved by saveListIndex
     * and, if an autoplay is pending, may play the first track.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio239063));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to saved position, if any.
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            // getPreferences returns a file private to this activity, separate from the named file
            // that holds REPEAT_MODE. With no saved index, the list scrolls to row 0.
            if (pref != null) {
                int listIndex =
                        pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Don't try to contact service if invalid playlist.
            if (autoPlayPending &&
                    (playlist != null) &&
                    audioService != null) {
                // Plays track 0 when the service is stopped, or when it is paused on a different
                // playlist. A service that is playing, or paused on this playlist, is left alone.
                // The pending flag is cleared either way, so this check happens only once.
                boolean matches =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the stored name, defaulting to OFF. The name must be a RepeatMode constant, because
     * valueOf throws IllegalArgumentException otherwise. The playlist, service and OFF fallbacks
     * apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.ellavo.ringtonesnokia.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeSetting = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(
                    repeatModeSetting);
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

    /**
     * Returns SEQUENTIAL, the value the local starts with; the playlist and service fallbacks
     * apply only to a null starting value.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Shuffle mode always starts as sequential.
        Playlist.ShuffleMode shuffleMode =
                Playlist.ShuffleMode.SEQUENTIAL;
        // If empty, check the playlist then the service:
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

    /**
     * Stores the first fully visible row under listIndex for refreshPlaylistView. NO_POSITION,
     * returned when no row is fully visible, is stored as 0.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex;
            listIndex = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor =
                        pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex",
                            listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Same lazy lookup as setStatusText, applied to the elapsed-time view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)
                    findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * True only when the service's list is the same playlist as this screen's; it says nothing
     * about whether sound is playing. Previous, next and the playback receiver use it to decide
     * whether the service owns this list.
     */
    private boolean isPlaylistPlaying() {
        boolean matches = (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return matches;
    }

    /**
     * Before API 23 (M), changing system settings needs no runtime grant, so the answer is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean answer = true;
        //noinspection InlinedApi
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            answer = Settings.System.canWrite(this);
        }
        return answer;
    }

    /**
     * A device reporting PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, hides the ringtone menu
     * entry and makes setRingtoneFromItem refuse the ringtone type. A null TelephonyManager is
     * treated as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * When the menu item exists, its action view is expanded. Otherwise refreshProgress remembers
     * the request, and onCreateOptionsMenu replays it once the item is found.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    /**
     * Always clears refreshProgress, so an expansion that ends before the menu is built does not
     * leave a pending indicator.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgress = false;
    }

    /**
     * The current list is placed in the manager's static current-playlist slot before the SAVE
     * Intent is started. The PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent(
                "com.ellavo.ringtonesnokia.Audio239063.PlaylistManager.action.SAVE",
                null,
                this,
                Audio239063_PlaylistManager.class);
        playlistIntent.putExtra(
                "com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME",
                "Audio239063_playlist.json");
        Audio239063_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry encodes its action in the group ID (Menu.FIRST through Menu.FIRST + 3) and the
     * list position in the item ID; onContextItemSelected decodes both. An invalid position adds
     * no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu,
                                          int position) {
        if ((playlist != null) &&
                playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check setRingtoneFromItem
            // makes.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(Menu.FIRST,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(Menu.FIRST + 1,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(Menu.FIRST + 2,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(Menu.FIRST + 3,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(
                R.string.Audio239063_activity_title);
        return title;
    }

    /**
     * Uses the same "Soundboard" type string as getAnalyticsEventName.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        String type = "Soundboard";
        return type;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = getResources()
                .getStringArray(
                        R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static resolver, keyed by "material".
     */
    @Override
    protected boolean isParentReachable() {
        boolean reachable =
                parentResolver.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 belongs to the write-settings screen opened by requestWriteSettingsFor. The
     * result code is not consulted; the permission is checked again instead. If it is now granted,
     * the recorded action moves on to the storage permission step; otherwise the action is
     * dropped. Other request codes go only to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) &&
                            (pendingPosition != -1)) {
                        requestStoragePermissionFor(
                                pendingRequestCode,
                                pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the view ID. Play, pause and stop need a bound service, previous and next fall
     * back to moving the local list pointer, and the repeat indicator cycles the mode.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the current list to the service and starts at its current index, or at 0
            // when there is no playlist.
            if (audioService != null) {
                // Set current list and play.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // Use current playlist index or 1st item.
                playIntent.putExtra(
                        "com.ellavo.ringtonesnokia.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra(
                        "com.ellavo.ringtonesnokia.extra.PLAYER_TYPE",
                        1);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service owns this list, the step is done there. Otherwise only the list's
            // current index moves and the rows are redrawn, without playing anything.
            if (isPlaylistPlaying()) {
                Intent previousIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(previousIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggled shuffle mode is computed but not applied.
            Playlist.ShuffleMode mode = getShuffleMode();
            // SEQUENTIAL from getShuffleMode becomes SHUFFLE, paired with the shuffle-on string;
            // any other mode becomes SEQUENTIAL, paired with shuffle-off.
            boolean on = (mode ==
                    Playlist.ShuffleMode.SEQUENTIAL);
            if (on) {
                mode = Playlist.ShuffleMode.SHUFFLE;
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            getString((on ?
                    R.string.audio_shuffle_is_on :
                    R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Step through all of the variations on the
            // repeat mode.
            Playlist.RepeatMode mode = getRepeatMode();
            // The cycle runs OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and each step
            // shows its toast through setRepeatMode.
            switch (mode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item ID is the list position and the group ID is the action. Position -1 and unknown
     * groups go to the base class. Known groups report handled even when their guards make them do
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm (groups 1 to 3) share one flow under request
                // codes 1, 2 and 3. Without write-settings permission the system screen comes
                // first; with it, the flow goes straight to the storage permission step.
                case Menu.FIRST:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(
                                    1,
                                    position);
                        } else {
                            requestWriteSettingsFor(
                                    1,
                                    position);
                        }
                    }
                    break;
                case Menu.FIRST + 1:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(
                                    2,
                                    position);
                        } else {
                            requestWriteSettingsFor(
                                    2,
                                    position);
                        }
                    }
                    break;
                case Menu.FIRST + 2:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(
                                    3,
                                    position);
                        } else {
                            requestWriteSettingsFor(
                                    3,
                                    position);
                        }
                    }
                    break;
                // Share builds the item's label, falling back to the app name when the label is
                // empty, and sends it as plain text. A missing playlist or item shows a toast
                // instead, and no Intent is started.
                case Menu.FIRST + 3:
                    if (showShareMenu) {
                        Intent intent = null;
                        if (null != playlist) {
                            AudioItem audioItem =
                                    playlist.getItem(position);
                            if (audioItem != null) {
                                String data = buildTrackLabel(audioItem);
                                if (data.length() == 0) {
                                    data =
                                            getString(
                                                    R.string.listening_to,
                                                    AppInfo.getAppName(
                                                            this,
                                                            appId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, data);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Group 6 stores the item and shows the progress dialog; onPrepareDialog for id 3
                // then starts the loader that eventually shows the info dialog.
                case 6:
                    // Show track information popup.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads and plays. It goes through the bound cache service when there
                // is one, or else starts AudioCacheService with a DOWNLOAD Intent and AUTOPLAY set
                // to true. Live streams and non-downloadable items are skipped.
                case 11:
                    // Download and play.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null &&
                                audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(
                                        audioItem.uri,
                                        false,
                                        true);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.ellavo.ringtonesnokia.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.ellavo.ringtonesnokia.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Group 12 is the same download with autoplay set to false.
                case 12:
                    // Download only.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null &&
                                audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(
                                        audioItem.uri,
                                        false,
                                        false);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.ellavo.ringtonesnokia.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.ellavo.ringtonesnokia.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; this group has no Intent fallback.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the item at the chosen position.
                case 14:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Group 16 pauses only if the service holds this playlist and the chosen row is
                // its current item; any other row does nothing. Group 17 applies the same rule for
                // stop.
                case 16:
                    // Pause the current track.
                    if ((audioService != null) && (playlist != null)) {
                        boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (match && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (match && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Resets the row's saved position to 0 in the cache. When the row is the service's
                // current item, the player is reset as well. Rows are redrawn only if something
                // changed, which needs a bound cache service unless the row is current.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean updated = false;
                        boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (matches && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayer();
                            if (cacheService != null) {
                                cacheService.setItemIndex(
                                        playlist.getUri(position),
                                        0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setItemIndex(
                                    playlist.getUri(position),
                                    0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file for the item, through the bound cache service or,
                // failing that, a DELETE Intent to AudioCacheService.
                case 19:
                    // Delete the local file.
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent deleteIntent =
                                        new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.ellavo.ringtonesnokia.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the list, restores the dialog and refresh state, then chooses how to obtain the
     * playlist. recyclerView is used without a null check, so the layout must be in place once
     * super.onCreate returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio239063_activity_title);

        recyclerView = (RecyclerView)
                findViewById(R.id.recycler);
        // Improve performance by indicating that data is fixed.
        recyclerView.setHasFixedSize(true);
        layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // appId is resolved once per instance; it supplies the app name used as the share-text
        // fallback.
        if (appId == -1) {
            appId = AppInfo.resolveAppId(this);
        }
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            // showingInfo is true when the info dialog was up or its data was still loading. The
            // keys read here must match those written in onSaveInstanceState.
            showingInfo = showingTrackInfo =
                    savedInstanceState.getBoolean(
                            "ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString(
                    "LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (gettingTrackItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY",
                    0);
            statusText = savedInstanceState.getString(
                    "StatusText");
            // Shown at once, so a restored error message reappears.
            if (statusText != null) setStatusText(statusText);
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only try to load playlist if one isn't in progress.
        autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded from file with a one-day max age,
        // or 0 if an info dialog is being restored. Otherwise the list is built directly from the
        // four resource arrays. While the manager is busy, its result arrives later through the
        // receiver registered in onStart.
        if (!Audio239063_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio239063_track_types,
                            R.array.Audio239063_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !showingInfo ?
                        86400000L :
                        0L);
            } else {
                // Create playlist in view.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.id = "Audio239063/playlist_721172_417767_239063";
                Playlist.PlaylistBuilder arraysBuilder =
                        builder.addTracks(this,
                                R.array.Audio239063_track_files,
                                R.array.Audio239063_track_titles,
                                R.array.Audio239063_track_descriptions,
                                R.array.Audio239063_track_types);
                arraysBuilder.source = Playlist.PlaylistSource.MANUAL;
                arraysBuilder.shuffleMode = getShuffleMode();
                arraysBuilder.repeatMode = getRepeatMode();
                arraysBuilder.className = getClass().getName();
                // refreshPlaylistView runs right away because this path has no broadcast to wait
                // for.
                playlist = arraysBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio239063_track_types,
                        R.array.Audio239063_track_files);
                // On a fresh start, the refresh action depends on expandability; after recreation,
                // the restored flags are kept.
                needRefresh = playlistExpandable;
            }
            // An expansion that is already running gets its indicator back.
            if (Audio239063_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerHelper.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        // Save the rotation for later.
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // The starting rotation lets onPause tell a rotation apart from leaving the screen.
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds the managed dialogs: 2 is the info dialog and 3 is the progress dialog shown while
     * info loads. Each is built once and reused until removeDialog is called, and onPrepareDialog
     * fills it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info,
                                null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di,
                                                      int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(
                        getString(R.string.getting_track_info));
                // Cancelling while a loader runs cancels the loader and removes the dialog, so the
                // next request starts over with a new one. If no task is stored, the dialog closes
                // and nothing else happens.
                pd.setIndeterminate(true);
                // Put option to cancel.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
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

    /**
     * Inflates the options menu and pins the share action with its icon when enabled. The refresh
     * action is kept only while needRefresh holds, and a refresh indicator requested before the
     * menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                R.menu.soundboard_list_options_menu,
                menu);
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(
                    R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            // refreshMenuItem must be assigned before showRefreshIndicator runs, or that call
            // would only set the flag again.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgress) showRefreshIndicator();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops playback when the activity is finally going away. A configuration change sets
     * retainingInstance first, so playback continues into the new instance. Any info loader is
     * cancelled and the service reference dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop playback unless the instance is being retained.
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                Intent playIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(playIntent);
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu; items that leave handled false go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            // The service's current track is preferred, with the "no track" placeholder ignored;
            // otherwise the playlist's current item is used, and otherwise the app's name.
            case R.id.share: {
                // Example: the service plays a stream whose now-playing text is "News" and whose
                // item isRemote, so the share text is listening_to with "News", then a space and
                // the stream URI. Now-playing text equal to the no_track string is ignored.
                String data = "";
                // Use the current audio item if the service has a track;
                // otherwise, use the current item of the playlist, if any.
                if (audioService != null &&
                        audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        data = getString(R.string.listening_to,
                                title);
                    }
                    AudioItem audioItem =
                            audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (data.length() > 0) data += " ";
                            data += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    // Without a service track, the playlist's current item is labelled. Index -1
                    // leaves the text empty for the app-name fallback below.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem audioItem =
                                playlist.getCurrentItem();
                        data = buildTrackLabel(audioItem);
                    }
                }
                if (data.length() == 0) {
                    data =
                            getString(
                                    R.string.listening_to,
                                    AppInfo.getAppName(
                                            this,
                                            appId));
                }
                Intent intent =
                        new Intent(
                                Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, data);
                startActivity(intent);
                break;
            }
            case R.id.stop:
                // Stop now.
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistView can return to it
                // after the expanded list arrives.
                saveListIndex();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // The shuffle items only set a local; reporting them unhandled passes them to the base
            // class.
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode =
                        Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            // Menu-driven repeat changes are silent (null message) and need a playlist; without
            // one they go to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        return
                handled ? true : super.onOptionsItemSelected(
                        menuItem);
    }

    /**
     * Stops playback when the screen goes to the background, except during a rotation. The
     * rotation recorded in onCreate is compared with the current one; ROTATION_0 at creation and
     * ROTATION_90 now means a turn, so the sound keeps going into the recreated activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null) {
            if (audioService.isPlaying()) {
                // Don't stop if the screen is rotating.
                Display display = ((WindowManager)
                        getSystemService(
                                Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    if (lastRotation == rotation) {
                        Intent playIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(playIntent);
                    }
                }
            }
        }
        // Saved here, so the list position survives both recreation and a return from another
        // screen.
        saveListIndex();
        // Mark that we're not retaining instance until
        // we can tell otherwise for sure.
        retainingInstance = false;
    }

    /**
     * For the info dialog, each row (artist, album, year, status, description) has a heading, a
     * divider line and a text view. All three are shown when the row's field is non-empty and set
     * to GONE otherwise. For the progress dialog, this is where loading starts.
     */
    @Override
    protected void onPrepareDialog(
            int id,
            Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // A missing title falls back to the track_has_no_title string.
                TextView view = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    } else {
                        view.setText(
                                getString(R.string.track_has_no_title));
                    }
                }

                View heading, line;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                // Show Shoutcast info if available.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // Restore the scroll position once laid out.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after the new text is laid out, when the saved
                            // offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(
                                            0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                // A live stream is queried remotely only when isNewBadHtml accepts its URI.
                // Otherwise the dialog opens at once with TrackInfo2.empty(), which shows just the
                // title and description. Other items get a local loader.
                if (item.type.isLiveStream()) {
                    // Start remote task.
                    if (isNewBadHtml(item.uri)) {
                        // Set again, so onSaveInstanceState keeps the item while the remote task
                        // runs.
                        gettingTrackItem = item;
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(
                                new RemoteTrackInfoTask.RemoteInfoCallback() {
                                    @Override
                                    public final void onInfoLoaded(
                                            final TrackInfo2 info) {
                                        showTrackInfo(item, info);
                                    }

                                    @Override
                                    public final void onInfoError(
                                            final String html,
                                            final int responseCode) {
                                        // Only response codes -3 and -1 record the HTML; every
                                        // other error code is ignored here.
                                        switch (responseCode) {
                                            case -3:
                                            case -1:
                                                Audio239063.this.lastBadHtml = html;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                        // The task is stored before it starts, so cancelling the progress dialog
                        // can reach it.
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item,
                                TrackInfo2.empty());
                    }
                } else {
                    // The shared callback fills artist, album and year from the loaded info, or
                    // blanks them for null. It also clears the status row and swaps the progress
                    // dialog for the info dialog.
                    gettingTrackItem = item;
                    TrackInfoCallback callback =
                            new TrackInfoCallback() {
                                @Override
                                public final void onTrackInfo(
                                        TrackInfo info) {
                                    removeDialog(3);
                                    gettingTrackItem = null;
                                    trackInfoTitle = item.title;
                                    if (info != null) {
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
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
                    // Assets are read through an AssetFileDescriptor, opened relative to the
                    // playlist folder when one is set. For example, folder "sounds" and URI
                    // "bell.mp3" open "sounds/bell.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask2 assetTask2 = new AssetTrackInfoTask2(callback);
                        trackInfoTask = assetTask2;
                        try {
                            // Prefix the playlist folder, if any.
                            String filename = item.uri;
                            String preferredFolder = playlist.folder;
                            if (preferredFolder != null &&
                                    !"".equals(preferredFolder)) {
                                filename = preferredFolder + "/" +
                                        filename;
                            }
                            AssetFileDescriptor afd = getAssets()
                                    .openFd(filename);
                            assetTask2.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the info dialog still appears with
                            // only the title and description. The work is posted, so it runs after
                            // the current dialog preparation finishes.
                            ioe.printStackTrace();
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
                        // Non-asset items are handed to AssetTrackInfoTask by URI.
                        AssetTrackInfoTask assetTask =
                                new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        assetTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no item to query, the progress dialog is removed and an error toast is
                // shown. Both steps are posted rather than done inside onPrepareDialog.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(
                                Audio239063.this,
                                R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode; OFF and any unlisted mode
     * select repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id = R.id.repeat_mode_off;
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the action recorded by requestStoragePermissionFor. A grant for codes 1 to 3 sets
     * the sound for pendingPosition. A denial, or empty results from an interrupted request, does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPosition,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(
                            pendingPosition,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
                break;
        }
        // Cleared after handling, since the calls above read
        // pendingPosition.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status runs the expansion
     * again, and SAVED reloads from file with a one-day max age; other statuses leave the list as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBannerHelper.refresh();
            PlaylistStatus status = Audio239063_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when the activity is being recreated for a configuration change, after onPause
        // has cleared the flag. Setting it here keeps onDestroy from stopping playback.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, refresh and status state under the keys onCreate reads back. The info
     * dialog's scroll offset is read from the live view only while the dialog is showing.
     * Otherwise no offset is stored, and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (gettingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView
                        .findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean(
                "StartProgressWhenActionReady",
                refreshProgress);
        state.putBoolean(
                "NeedRefreshAction",
                needRefresh);
        state.putBoolean(
                "PlaylistIsExpandable",
                playlistExpandable);
        state.putString(
                "StatusText",
                statusText);
    }

    /**
     * Binds the playback service once, with the flags preventing repeats until onStop. It also
     * registers the three receivers, each only if it is not already registered. onStop undoes all
     * of this.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // If service not bound, bind it.
        if (!serviceBound && !bindRequested) {
            // Binds to SoundboardService with the START action and player type 1; the instance
            // arrives in audioConnection.onServiceConnected.
            bindRequested = true;
            Intent playIntent = new Intent(
                    "com.ellavo.ringtonesnokia.soundboard.action.START",
                    null,
                    this,
                    SoundboardService.class);
            playIntent.putExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 1);
            bindService(playIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Playback broadcasts for state, now-playing text, position, track change and errors, all
        // handled by AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.ellavo.ringtonesnokia.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.ellavo.ringtonesnokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.ellavo.ringtonesnokia.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.ellavo.ringtonesnokia.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.ellavo.ringtonesnokia.broadcast.ERROR");
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            audioReceiver =
                    new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(
                        audioReceiver,
                        filter);
            }
        }
        // Results of SetRingtoneService.
        if (setRingtoneReceiver == null) {
            // The receiver for SetRingtoneService results.
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction(
                    "com.ellavo.ringtonesnokia.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver =
                    new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(
                        setRingtoneReceiver,
                        setRingtoneFilter);
            }
        }
        // Replies from the playlist manager: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            // The receiver for playlist manager results.
            IntentFilter playlistFilter =
                    new IntentFilter(
                            "com.ellavo.ringtonesnokia.Audio239063.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.ellavo.ringtonesnokia.Audio239063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.ellavo.ringtonesnokia.Audio239063.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.ellavo.ringtonesnokia.Audio239063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.ellavo.ringtonesnokia.Audio239063.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            playlistReceiver =
                    new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(
                        playlistReceiver,
                        playlistFilter);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it. It then
     * cancels the cache task, releases the service binding and the receivers, and drops view
     * references so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // If expanding or saving, don't call this again;
        // just wait for the operation to end.
        if (playlistExpandable &&
                !Audio239063_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // unbindService throws IllegalArgumentException for a connection that was never bound,
        // hence the check on both flags.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int shade) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Called when the user leaves by choice, for example with the Home button; playback stops
     * unless the instance is being retained.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                Intent playIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(playIntent);
            }
        }
    }

    /**
     * The base activity's layout hook; this screen uses audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's records with the playlist off the main thread. The activity
     * field must be set before execute. doInBackground returns whether any record changed, and
     * onPostExecute redraws the list only in that case.
     */
    final class CacheStateUpdateTask
            extends AsyncTask<Void, Void, Boolean> {
        Audio239063 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Boolean doInBackground(Void... unused) {
            // Needs both a playlist and a bound cache service; otherwise it returns false and
            // nothing is redrawn.
            boolean changed = false;
            if (activity.playlist != null) {
                if (activity.cacheService != null) {
                    boolean keepDownloaded =
                            AudioPrefs.isKeepDownloaded();
                    boolean resumeQueued =
                            AudioPrefs.shouldResumeQueued();
                    if (activity.audioService != null) {
                        // If this is the current playlist,
                        // update according to playing state.
                        boolean isCurrent =
                                activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                        // For another playlist the empty item stands in, so no row counts as
                        // current.
                        AudioItem currentItem = isCurrent ?
                                activity.audioService.getCurrentItem() : AudioItem.empty();
                        int count = activity.playlist.size();
                        // The loop checks isCancelled on each pass, so cancel(true) in onStop ends
                        // it early; edits already made stay in place.
                        for (int i = 0; (i < count) && !isCancelled(); ++i) {
                            AudioItem item =
                                    activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                boolean isCurrentItem =
                                        item.isSameAs(currentItem);
                                if (activity.cacheService.hasItem(uri)) {
                                    CacheItem cacheItem =
                                            activity.cacheService
                                                    .getItem(uri);
                                    // A pinned item is unpinned unless downloads are kept and its
                                    // file still exists.
                                    if (cacheItem.downloaded &&
                                            !(keepDownloaded &&
                                                    activity.fileExists(uri))) {
                                        activity.cacheService
                                                .setItemFlag(uri, false);
                                        changed = true;
                                    }
                                    // Queued downloads restart, without autoplay, only when the
                                    // resume preference is on. A PLAYING or STREAMING record on
                                    // any row other than the service's current one becomes
                                    // STOPPED.
                                    CacheItem.CacheItemState state =
                                            cacheItem.state;
                                    // Downloads.
                                    if (resumeQueued &&
                                            (state == CacheItem.CacheItemState.QUEUED)) {
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            activity.cacheService
                                                    .download(
                                                            item.uri,
                                                            false,
                                                            false);
                                        }
                                    }
                                    // Playing/streaming states.
                                    else if ((state == CacheItem.CacheItemState.PLAYING) ||
                                            (state == CacheItem.CacheItemState.STREAMING)) {
                                        if (!isCurrent ||
                                                !isCurrentItem) {
                                            activity.cacheService
                                                    .setItemState(
                                                            uri,
                                                            CacheItem.CacheItemState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // The current row's record follows the player: playing while
                                // streaming gives STREAMING, other playing gives PLAYING, and
                                // paused gives PAUSED. A stopped player leaves the record as it
                                // is.
                                if (isCurrent &&
                                        isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService
                                                    .setItemState(
                                                            uri,
                                                            CacheItem.CacheItemState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.cacheService
                                                    .setItemState(
                                                            uri,
                                                            CacheItem.CacheItemState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService
                                                .setItemState(
                                                        uri,
                                                        CacheItem.CacheItemState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                    // No audio service: only take care of pinned items.
                    else {
                        // Without the playback service, only the downloaded flags are checked,
                        // using the same keep-downloaded rule.
                        int count = activity.playlist.size();
                        for (int i = 0; (i < count) && !isCancelled();
                             ++i) {
                            AudioItem item =
                                    activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                if (activity.cacheService.hasItem(uri)) {
                                    CacheItem cacheItem =
                                            activity.cacheService
                                                    .getItem(uri);
                                    if (cacheItem.downloaded &&
                                            !(keepDownloaded &&
                                                    activity.fileExists(uri))) {
                                        activity.cacheService
                                                .setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Skipped after cancellation, so a cancelled pass never touches the list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the playlist manager's replies. A loaded or expanded list replaces this screen's
     * list, takes the stored repeat and shuffle modes, is synced with the service and is shown.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if ("com.ellavo.ringtonesnokia.Audio239063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old one. It is true when the service has no list or holds the same playlist.
                boolean matches = audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Get repeat mode from settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio239063_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is saved back through the manager after it is shown.
                    savePlaylist();
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.ellavo.ringtonesnokia.Audio239063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list exists, so the list is expanded from the resource arrays instead.
                expandPlaylist();
            } else if ("com.ellavo.ringtonesnokia.Audio239063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matches = audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Get repeat mode from settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio239063_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Refresh but don't save.
                    refreshPlaylistView();
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The expansion has finished, so the indicator shown by expandPlaylist comes down.
                hideRefreshIndicator();
            } else if (!"com.ellavo.ringtonesnokia.Audio239063.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // An error reply carries a PlaylistStatus name, and only ERROR_EXPANDING needs the
                // indicator hidden. A name that is not a constant makes valueOf throw.
                if ("com.ellavo.ringtonesnokia.Audio239063.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status =
                            intent.getStringExtra(
                                    "com.ellavo.ringtonesnokia.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        PlaylistStatus playlistStatus =
                                PlaylistStatus.valueOf(status);
                        switch (playlistStatus) {
                            case ERROR_EXPANDING:
                                hideRefreshIndicator();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(
                Context arg0,
                Intent intent) {
            String action = intent.getAction();
            if (!"com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ellavo.ringtonesnokia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
        }
    }

    /**
     * Handles playback broadcasts only while the service holds this screen's playlist; broadcasts
     * about any other list are dropped.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                // A state change redraws every row, so the rows reflect the service's new state.
                if ("com.ellavo.ringtonesnokia.broadcast.STATE_CHANGED".equals(action)) {
                    String state =
                            intent.getStringExtra("com.ellavo.ringtonesnokia.extra.STATE");
                    int playerType =
                            intent.getIntExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE",
                                    0);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.ellavo.ringtonesnokia.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update UI right away.
                    if (seekBar != null) {
                        // Position updates move the seek bar and time text at once, without
                        // waiting for the one-second progress runnable.
                        int seekPosition =
                                intent.getIntExtra("com.ellavo.ringtonesnokia.extra.SEEK_POSITION",
                                        0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(
                                TimeFormatter.format(seekPosition));
                    }
                } else if ("com.ellavo.ringtonesnokia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Now-playing text is not shown here.
                } else if (!"com.ellavo.ringtonesnokia.broadcast.TRACK_CHANGED".equals(action) &&
                        "com.ellavo.ringtonesnokia.broadcast.ERROR".equals(action)) {
                    // Errors replace the status text. TRACK_CHANGED is excluded by the condition
                    // and changes nothing here.
                    String text =
                            intent.getStringExtra("com.ellavo.ringtonesnokia.extra.ERROR_MESSAGE");
                    if (text != null) {
                        // Set as status but do not save.
                        Audio239063.this.setStatusText(text);
                    }
                }
            }
        }
    }
}
