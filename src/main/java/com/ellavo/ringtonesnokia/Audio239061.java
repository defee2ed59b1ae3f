/*
 * Drives a soundboard screen: a RecyclerView of audio tracks whose taps and menus become intents
 * for a bound playback service, a cache service, a ringtone-setting service and a playlist manager
 * service. onStart binds the playback service and registers three broadcast receivers, and onStop
 * unbinds and unregisters them, so service replies reach the screen only between those two calls.
 * The playlist is either built from resource arrays in onCreate or loaded, expanded and saved
 * through the manager, whose broadcasts replace the shared playlist field, copy the service's
 * current track onto it and rebind the adapter. Setting a track as a system sound passes through
 * the write-settings screen and then the storage permission prompt, with the chosen kind and row
 * carried in two pending fields across both round trips. Track details come from a background
 * loader whose result fills text fields that a managed dialog shows and that the saved-instance
 * bundle keeps across recreation.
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
 * Serves as click listener for its own transport buttons and as both the item-click and the
 * context-menu listener of the PlaylistAdapter it creates in refreshList, where it passes itself
 * for both adapter callbacks.
 */
public class Audio239061 extends AndromoActivity
                            implements View.OnClickListener,
                                       PlaylistAdapter.ItemClickListener,
                                       PlaylistAdapter.ItemContextListener {
    private static boolean
    isFirstLaunch = true;

    /**
     * True when the track set is expandable, which means the playlist comes from the manager
     * service; onCreateOptionsMenu keeps the refresh item only while it is set, and it is saved in
     * the bundle so a recreated screen keeps the refresh action.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When set, onStop saves
     * the playlist through the manager and onRestart reloads or re-expands it depending on the
     * manager's last status.
     */
    private boolean playlistExpandable;
    /**
     * Read by the service connection and by refreshList, each of which plays track 0 and then
     * clears it; onCreate resets it to false on every creation.
     */
    private boolean autoPlayPending;

    /**
     * One resolver shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentActivityResolver
    parentResolver = new AndromoActivity.ParentActivityResolver();

    /**
     * Held only while the refresh action exists in the menu. When it is null,
     * startRefreshAnimation cannot expand the item yet and records the request in
     * startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the options menu was built;
     * onCreateOptionsMenu starts it as soon as refreshMenuItem is found. It is saved in the
     * bundle, so an expand still running across rotation shows its animation again.
     */
    private boolean startProgressWhenReady;

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;

    /**
     * Request codes 1 to 3 are passed to requestPermissions, so onRequestPermissionsResult can
     * tell which sound kind was being set; 50 marks the return from the write-settings screen in
     * onActivityResult. The dialog ids 2 and 3 declared further down do not share this switch.
     */
    private static final int
    PERMISSION_REQUEST_SET_RINGTONE = 1, PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2, PERMISSION_REQUEST_SET_ALARM_SOUND = 3, REQUEST_WRITE_SETTINGS = 50;

    /**
     * The sound kind and row waiting on a permission answer; -1 in either means nothing is
     * pending. A refusal, a cancelled dialog or a finished attempt resets both to -1, so a stale
     * request never runs later.
     */
    private int pendingPermissionType = -1, pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last message put into the title view; saved in the bundle and shown again by onCreate.
     */
    private String statusText;

    Toast toast = null;
    /**
     * Content string recorded by the remote info loader's error callback for return codes -1 and
     * -3. isNewBadHtml compares a stream uri against it, and only a non-null uri that differs
     * starts a new remote query; it is kept across recreation under the LastBad7Html key.
     */
    private volatile String lastBadHtml;

    private int lastKnownPosition = -536870913;
    private int lastKnownDuration = -536870913;

    /**
     * True while the info dialog is open. onPrepareDialog fills the views only when it is set, the
     * dialog's OK and cancel clear it, and onCreate uses it to reload the playlist with a zero age
     * limit.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Text for the info dialog, filled by the loaders and restored from the bundle; in
     * onPrepareDialog a null or empty value hides that section's heading, rule and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scroll view, read from the live view in
     * onSaveInstanceState and reapplied by onPrepareDialog; each new item starts at 0.
     */
    int trackInfoScrollY;

    private boolean cacheBound;
    /**
     * Set by the connection callback only. bindRequested is set as soon as bindService is called,
     * so onStart does not bind twice while a connection is still on its way and onStop unbinds in
     * either state.
     */
    boolean serviceBound = false;
    boolean bindRequested = false;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared at the end of onPause; while it is
     * set, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;

    /**
     * The list this screen shows. Manager broadcasts replace it as a whole, and playTrack, the
     * play button and syncPlaylistWithService hand it to the service.
     */
    private Playlist playlist;
    private AudioCacheHolder cacheSession;

    /**
     * Taken from the binder when the connection comes up and set to null in onDestroy; it is null
     * before the first connection, so every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers one only
     * when the field is null, and onStop unregisters it and sets the field back to null.
     */
    AudioServiceReceiver audioServiceReceiver;
    SetRingtoneReceiver setRingtoneReceiver;
    PlaylistManagerReceiver playlistManagerReceiver;

    private CacheSyncTask cacheSyncTask;

    /**
     * Cleared in onStop; the progress runnable and the position broadcast both skip their work
     * while it is null.
     */
    private SeekBar seekBar;
    TextView currentTimeView;

    /**
     * Menu switches, all true here. onCreateContextMenu and onContextItemSelected both check the
     * first four, so turning one off hides the entry and ignores its group, and showShareAction
     * decides whether the share item stays in the options menu.
     */
    private boolean showRingtoneMenu = true, showNotificationMenu = true, showAlarmMenu = true, showShareMenu = true, showShareAction = true;

    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity object is built, so its runnables run on the main thread;
     * showTrackInfo and the asset error path post dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Each run flips the time label between visible and invisible. The label is set from
     * titleBlinkVisible before the flag is toggled, so the first run, with the flag still false,
     * hides it.
     */
    private BlinkHandler blinkTask =
        new BlinkHandler(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (titleBlinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });

    /**
     * Copies the service's position into the seek bar and the time label, then reschedules itself
     * one second later only while the service is playing, so a pause or stop ends the loop without
     * any extra cleanup.
     */
    private Runnable progressUpdater =
        new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int seekPosition = audioService.getCurrentPosition();

                        // A position of -1 is passed to the bar as is while the label shows 0:00
                        // instead of a formatted time.
                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);

                            String remainingTime = TimeFormatter.format(seekPosition);

                            // The label is looked up lazily and kept; a layout without
                            // time_current leaves it null and the text step is skipped.
                            if (currentTimeView == null) {
                                currentTimeView = (TextView) findViewById(R.id.time_current);
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setText(remainingTime);
                            }
                        } else {
                            seekBar.setProgress(seekPosition);

                            String remainingTime = "0:00";

                            if (currentTimeView == null) {
                                currentTimeView = (TextView) findViewById(R.id.time_current);
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setText(remainingTime);
                            }
                        }

                        // Rescheduling through the seek bar ties the loop to that view's message
                        // queue.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

    /**
     * appId is fetched in onCreate and used for the app name in share text; toolbarColor follows
     * the toolbar swatch callback.
     */
    int appId = -1, toolbarColor;

    /**
     * Receives the playback service after bindService, from onStart or playTrack, and reconciles
     * its playlist with this screen's.
     */
    private ServiceConnection audioServiceConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // The service is read from the binder's serviceReference; if that reference holds
                // nothing, audioService stays null and the playlist step below is skipped.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;

                if (Audio239061.this.playlist != null) {
                    if (audioService != null) {
                        Playlist playlist = audioService.getPlaylist();

                        // An empty service gets this screen's playlist. If it already holds one
                        // that isSamePlaylist matches, the screen adopts the service's object
                        // instead, so the current index and position come from the service and the
                        // adapter is pointed at it; a different playlist in the service is left
                        // untouched.
                        if (playlist == null ||
                            playlist.size() == 0) {
                            audioService.setPlaylist(Audio239061.this.playlist);
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                        } else {
                            if (Audio239061.this.playlist.isSamePlaylist(playlist)) {
                                Audio239061.this.playlist = playlist;
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);

                                PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                                if (listAdapter != null) {
                                    listAdapter.setPlaylist(playlist);
                                }
                            }
                        }

                        // A pending auto-play starts track 0 now that the service is known, then
                        // the flag is cleared.
                        if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only the bound flag is cleared; audioService keeps its last reference until
                // onDestroy.
                serviceBound = false;
            }
        };

    /**
     * On connect keeps the cache service and loads its cache file by name; on disconnect clears
     * the bound flag and cacheSession.
     */
    private ServiceConnection cacheServiceConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                audioCacheService.loadCache("Audio239061_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                cacheBound = false;
                cacheSession = null;
            }
        };

    /**
     * Maps a RingtoneManager type to the label used in toasts. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getTypeLabel(int type) {
        String label;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                label = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                label = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                label = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return label;
    }

    /**
     * True only when the service plays from the same playlist as this screen. The prev and next
     * buttons go to the service in that case and to the local playlist otherwise, and
     * AudioServiceReceiver ignores broadcasts while it is false.
     */
    private boolean isCurrentPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists only from API 23; earlier versions have no runtime check for
     * this, so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a cell radio; only PHONE_TYPE_NONE counts as
     * none. The ringtone entry is hidden and refused on devices where this returns false.
     */
    private boolean hasCellRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasCell;

        if (telephonyManager != null) {
            hasCell = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            hasCell = true;
        }

        return hasCell;
    }

    /**
     * Stores the request and asks the user whether to open the system write-settings screen for
     * this package. The answer comes back to onActivityResult under code 50, which continues to
     * the storage check; the negative button, any other button or cancelling the dialog clears
     * both pending values.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The package uri selects which app the write-settings screen shows its
                        // switch for.
                        writeIntent.setData(Uri.parse("package:com.ellavo.ringtonesnokia"));
                        startActivityForResult(writeIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Audio239061.this.pendingPermissionType = -1;
                        Audio239061.this.pendingTrackIndex = -1;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio239061.this.pendingPermissionType = -1;
                Audio239061.this.pendingTrackIndex = -1;
            }
        };

        // The confirm dialog is shown before any settings screen, so a cancel here ends the whole
        // request.
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value; the cancel
     * listener covers back presses and taps outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    /**
     * Runs setAsSound at once when storage write access is already granted and then clears the
     * pending values. Otherwise it requests the permission, first showing a rationale dialog when
     * the platform asks for one, and uses the permission type as request code so
     * onRequestPermissionsResult can pick the sound kind; the pending values stay set until that
     * reply arrives.
     */
    private void requestStoragePermission(final int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The listener reads the request code from the field rather than
                                // the parameter, because it runs after this method has returned.
                                ActivityCompat.requestPermissions(Audio239061.this,
                                    new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    Audio239061.this.pendingPermissionType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Audio239061.this.pendingPermissionType = -1;
                                Audio239061.this.pendingTrackIndex = -1;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio239061.this.pendingPermissionType = -1;
                        Audio239061.this.pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    permissionType);
            }
        } else {
            // Example: type 2 with index 5 makes row 5 the notification sound; an unknown type
            // does nothing but still clears the pending values.
            switch (permissionType) {
                case PERMISSION_REQUEST_SET_RINGTONE: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    // no action
                }
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * names an item, that the item is not a live stream and that a ringtone is not being set on a
     * device without a cell radio; the first failing check shows its own toast. When all pass, the
     * item, the playlist folder and the type go to SetRingtoneService, which reports back through
     * the RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(int index, int type) {
        boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (externalStorageMounted) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null and ends in the could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasCellRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            // The service does the work; this screen only starts it and returns,
                            // so the result arrives later as a broadcast.
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.AUDIO_ITEM",
                                item);
                            intent.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private static String getSoundboardEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Row taps play the tapped row; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);

            getSoundboardEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Marks the row current in the playlist, then asks the service to play it with the whole
     * playlist attached. The adapter lookup only confirms a row exists: with no adapter, item or
     * service nothing is sent, though the playlist's current index has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // The service receives the playlist before the play intent, so the track index in
                // the intent refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                intent.putExtra("com.ellavo.ringtonesnokia.extra.TRACK_INDEX", index);
                startService(intent);

                // Update the view
                titleView = null;

                // Binding with the same intent attaches the screen to the service when no bind is
                // pending yet; bindRequested keeps onStart from binding a second time.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row index and its group
     * id names the action, which onContextItemSelected switches on: 1 ringtone, 2 notification, 3
     * alarm, 4 share. An invalid index or a missing playlist adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (showRingtoneMenu) {
                    // The ringtone entry is left out on devices without a cell radio, matching the
                    // refusal in setAsSound.
                    if (hasCellRadio()) {
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (showNotificationMenu) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (showAlarmMenu) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (showShareMenu) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Handles the transport buttons and the two mode indicators by view id; a null view is
     * ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    // Play sends the playlist's current index, or 0 when there is no playlist,
                    // together with a player type extra.
                    intent.putExtra("com.ellavo.ringtonesnokia.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getSoundboardEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds another playlist, prev and next only move this screen's
                // selection and redraw the rows, leaving playback alone.
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle mode is never changed; only the message text is looked up
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, saving and toasting
                // each new mode; for example a stored ONE_TRACK becomes ALL_TRACKS with the
                // repeating-all message.
                Playlist.RepeatMode repeatMode = loadRepeatMode();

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

                    default: {
                        // Do nothing
                    }
                }
            }
        }
    }

    /**
     * Decodes the chosen entry as group id for the action and item id for the row, the layout
     * onCreateContextMenu uses. Groups 1 to 4, 6 and 11 to 19 are handled here and reported as
     * handled even when their checks fail; any other group, or an item id of -1, goes to the
     * superclass.
     */
    @Override
    public final boolean onContextItemSelected (MenuItem item) {
        boolean handled = false;
        Intent intent;

        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Ringtone, notification and alarm share one path: the write-settings check
                    // first, then the storage check, with the group's request code carried through
                    // both steps.
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                        }
                    }

                    handled = true;
                    break;
                }

                case 2: {
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                    }

                    handled = true;
                    break;
                }

                case 3: {
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                        }
                    }

                    handled = true;
                    break;
                }

                case 4: {
                    // Share sends the row's buildTitle text as plain text through ACTION_SEND; a
                    // missing playlist or item shows a toast and sends nothing.
                    String data = null;
                    if (showShareMenu) {
                        intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                data = buildTitle(audioItem);

                                if (data.length() == 0) {
                                    String title = AppInfo.getAppName(this, appId);
                                    data = getString(R.string.listening_to, title);
                                }
                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, data);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    handled = true;
                    break;
                }

                // Info stores the item in pendingItem and opens the progress dialog;
                // onPrepareDialog for that dialog then starts the loader that reads pendingItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    handled = true;
                    break;
                }

                // Download with autoplay calls the cache service directly when it is connected,
                // otherwise starts it with a DOWNLOAD intent carrying the uri and the autoplay
                // extra. Live streams and items that are not downloadable are skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent audioCacheIntent =
                                    new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                                audioCacheIntent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI",
                                                          audioItem.uri);
                                audioCacheIntent.putExtra("com.ellavo.ringtonesnokia.extra.AUTOPLAY", true);
                                startService(audioCacheIntent);
                            }

                            getSoundboardEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    handled = true;
                    break;
                }

                // Same as group 11 but with autoplay off in both the direct call and the intent.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent audioCacheIntent =
                                    new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                                audioCacheIntent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI",
                                                          audioItem.uri);
                                audioCacheIntent.putExtra("com.ellavo.ringtonesnokia.extra.AUTOPLAY", false);
                                startService(audioCacheIntent);
                            }
                        }
                    }

                    handled = true;
                    break;
                }

                // Cancel works only through a connected cache service; without one nothing
                // happens, but the entry still counts as handled.
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }

                // Groups 14 and 15 both play the row in the same way.
                case 14: {
                    playTrack(index);

                    getSoundboardEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }

                case 15: {
                    playTrack(index);

                    getSoundboardEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }

                // Pause acts only when the service plays this playlist and the row is its current
                // track, so pausing any other row does nothing.
                case 16: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean needUpdate =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);

                        if (needUpdate) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getPauseAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                }

                // Stop follows the same rule as pause: only the service's current track of this
                // playlist is stopped.
                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean needUpdate =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);

                        if (needUpdate) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getStopAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                }

                // Reset, for the service's current track, resets the player and sets the cached
                // item index to 0; for other rows only the cache entry is reset, and only with a
                // connected cache service. The rows are redrawn when either branch ran.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean inCurrentPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        boolean needRefresh = false;

                        if (inCurrentPlaylist) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            audioService.resetPlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setItemIndex(playlist.getUri(index), 0);
                            }

                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemIndex(playlist.getUri(index), 0);

                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Delete removes the cached file through the connected service, or with a DELETE
                // intent carrying the uri when none is connected.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent audioCacheIntent =
                                    new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DELETE",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                                audioCacheIntent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI",
                                                          audioItem.uri);
                                startService(audioCacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                default: {
                    handled = super.onContextItemSelected(item);
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a live stream is queried again only
     * when this holds.
     */
    private boolean isNewBadHtml(String filename) {
        return (filename != null) &&
               !filename.equals(lastBadHtml);
    }

    /**
     * Inflates the menu, then removes share or refresh when their flags are off. The refresh item
     * is kept for the animation, and an animation asked for before the menu existed starts here;
     * the superclass then receives the inflater and the menu with false as last argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater menuInflater= getMenuInflater();

        menuInflater.inflate(R.menu.soundboard_list_options_menu, optionsMenu);

        if (showShareAction) {
            MenuItem shareMenuItem = optionsMenu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    // The share action is pinned to the toolbar with its own icon.
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, optionsMenu, false);
    }

    /**
     * Handles the options menu; items not marked handled, including both shuffle entries, fall
     * through to the superclass at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                // Share text prefers the service's now-playing text, ignoring the no-track
                // placeholder, and appends the uri of a remote current item. Without a service
                // track it uses buildTitle on the playlist's current item, and if the text is
                // still empty it falls back to the app name. Example: now-playing "Bell" and a
                // remote item give the listening-to string for "Bell", a space, then the uri.
                String text = "";

                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String description = audioService.getNowPlayingText();

                    if ((description != null) &&
                        (description.length() > 0) &&
                        !description.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, description);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if ((playlist != null) &&
                    (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    text = buildTitle(audioItem);
                }
                if (text.length() == 0) {
                    String title = AppInfo.getAppName(this, appId);
                    text = getString(R.string.listening_to, title);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }

                handled = true;
                break;
            }

            // Refresh saves the scroll position first so refreshList can restore it when the
            // expanded playlist arrives, then asks the manager to expand again.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();

                getSoundboardEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                break;
            }

            case R.id.shuffle_mode_off: {
                break;
            }

            // The three repeat entries apply only when a playlist exists; without one they are
            // left to the superclass.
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
                Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            default: {
                // Do nothing
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, adds the uri for remote
     * items, falls back to the bare uri when there is no title, and wraps the result in the
     * listening-to string. Example: title "Bell", album "Tones", no artist or year gives "Bell
     * (Tones)"; title "Bell" with only artist "Band" gives "Bell (Band)". A null item, or one with
     * neither title nor uri, wraps an empty string.
     */
    private String buildTitle(AudioItem audioItem) {
        String
        title = "";

        if (audioItem != null) {
            if ((audioItem.title != null) &&
                    (audioItem.title.length() > 0)) {
                title = audioItem.title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Commas go only between parts that are present, and the parentheses appear only
                // when at least one part exists.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else if ((audioItem.uri != null) &&
                    (audioItem.uri.length() > 0)) {
                title = audioItem.uri;
            }
        }

        title = getString(R.string.listening_to, title);

        return title;
    }

    /**
     * Creates the PlaylistAdapter on the first call and afterwards only swaps its playlist, then
     * scrolls to the listIndex stored by savePosition, 0 when none was stored. Does nothing while
     * the RecyclerView is missing.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter listAdapter =
                    new PlaylistAdapter(this,
                                            this,
                                            this,
                                            playlist,
                                            R.layout.audio_list_row_audio239061);
                recyclerView.setAdapter(listAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is private to this activity class, so this is the same file
            // savePosition writes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending auto-play starts track 0 only if the service is stopped, or paused on a
            // different playlist, so a session on this playlist is not restarted. The flag is
            // cleared once this check has run, whatever its result.
            if (autoPlayPending &&
                        (playlist != null) &&
                        (audioService != null)) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Applies the mode to the service and to the playlist, stores its name under REPEAT_MODE and
     * shows the message. One toast object is reused, so quick taps replace its text instead of
     * queuing several toasts; a null or empty message, as the options menu passes, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs =
            getSharedPreferences("com.ellavo.ringtonesnokia.SoundBoardActivity",
                                 Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so loadRepeatMode called right after sees the new
                // value.
                editor.commit();
            }
        }

        if ((message != null) &&
                (message.length() > 0)) {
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
     * Reads the stored mode name, defaulting to OFF when none is stored; valueOf throws
     * IllegalArgumentException for a name the enum does not have. The playlist and service
     * fallbacks apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs =
            getSharedPreferences("com.ellavo.ringtonesnokia.SoundBoardActivity",
                                 Context.MODE_PRIVATE);

        if (prefs != null) {
            String repeatModeName =
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * The starting value is SEQUENTIAL and non-null, so that is what is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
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

    /**
     * Stores the first fully visible row under listIndex for refreshList; when no row is fully
     * visible, NO_POSITION is stored as 0.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    // Moves the current-track selection of the service's playlist over to the newly loaded one
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Does nothing without a service or a new list. If the service holds neither a list
        // isEqualTo this activity's playlist field (already the new list in both shown callers)
        // nor one with the same id, it returns without touching the service. Otherwise the current
        // index is carried over when needed, the playback position copied, and the service
        // receives the new list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Example: the service is on index 4 and the new list also has that item at 4,
                    // so 4 is kept; if the item moved to 7, the lookups below find 7.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only if it points, in the new playlist
                    // too, at the item the service is playing. Otherwise the current item is looked
                    // up in the new playlist, first by item identity and then by URI. If both
                    // lookups fail, the index ends up as -1 and is never applied.
                    if ((trackIndex == -1) ||
                            !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The position is copied whenever the service has a playlist, including when the
                // lists were equal and no index search ran.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Stops playback unless the activity is being recreated for a configuration change, cancels a
     * running info loader and drops the service reference so later callbacks see null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if ((audioService != null) && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * Called by the remote loader's callback and with empty info for a known bad stream. Dialog
     * work is posted to the handler so it runs on the main thread. With info, the title gains the
     * song title after a blank line and the status, listener and bitrate lines form the extra
     * section; otherwise only title and description are set.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newline = System.getProperty("line.separator");

                    // The comparison with TrackInfo2.empty() uses !=, so it is by reference.
                    if ((info != null) &&
                            (info != TrackInfo2.empty())) {
                        String songTitle = info.getSongTitle();
                        String title = item.title;

                        if (songTitle.length() > 0) {
                            title += newline + newline + songTitle;
                        }
                        trackInfoTitle = title;

                        String onlineText = getString(R.string.metadata_status_online);
                        String offlineText = getString(R.string.metadata_status_offline);

                        // An online value other than 0 counts as online.
                        trackInfoShoutcast =
                            (info.online != 0)
                                ? onlineText
                                : offlineText;
                        trackInfoShoutcast +=
                            newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += newline + getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += newline + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied for streams, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when present and always drops a deferred request, so a finished
     * expand cannot restart the animation later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hands the manager a playlist built without tracks that carries this screen's id, modes and
     * class name, then starts the EXPAND action with the four resource arrays and a file name. The
     * result comes back as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until one of
     * them arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager.action.EXPAND",
                                                   null,
                                                   getApplicationContext(),
                                                   Audio239061_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // This id must match the one used in onCreate. isSamePlaylist comparisons between the service's
        // and the activity's playlists rely on it.
        builder.id = "Audio239061/playlist_721172_417767_239061";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();

        Audio239061_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio239061_track_files);

        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio239061_track_titles);

        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio239061_track_descriptions);

        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio239061_track_types);

        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME",
                        "Audio239061_playlist.json");

        // Asks the manager to write the expanded list to the same file that loadPlaylist reads.
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved file, passing the maximum age in milliseconds; 86400000
     * is 24 × 60 × 60 × 1000, one day. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * the latter starts an expand.
     */
    private void loadPlaylist(long timeout) {
        Intent intent = new Intent("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager.action.LOAD",
                                                   null,
                                                   this,
                                                   Audio239061_PlaylistManager.class);
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME",
                        "Audio239061_playlist.json");
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        timeout);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through its static setter before the intent starts, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager.action.SAVE",
                                                   null,
                                                   this,
                                                   Audio239061_PlaylistManager.class);
        intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME",
                        "Audio239061_playlist.json");

        Audio239061_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Saves the pending info item, lastBadHtml, the full dialog state including the live scroll
     * offset of an open dialog, the refresh flags and the status text; onCreate reads the same
     * keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo &&
                (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Sets up the list, restores saved state, then decides where the playlist comes from. If the
     * manager is busy loading or expanding, the screen waits for its broadcast and only sets up
     * the flags; otherwise an expandable set is loaded from file and a fixed set is built from the
     * resource arrays and shown at once. The display rotation is recorded so onPause can tell a
     * rotation from leaving.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Audio239061_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // appId starts at -1 and is set once from the app default.
        if (appId == -1) {
            appId = AppInfo.resolveAppId(this);
        }
        boolean getTrackInfo = false;

        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");

            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // An item still loading or an open dialog both count, so the reload below passes an
            // age limit of 0.
            getTrackInfo = (pendingItem != null) || showingTrackInfo;

            trackInfoTitle = bundle.getString("TrackInfoTitle");

            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");

            // The title view may not be bound yet; setStatusText looks it up itself.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        if (!Audio239061_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                               R.array.Audio239061_track_types,
                               R.array.Audio239061_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || getTrackInfo
                                 ? 0L
                                 : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = "Audio239061/playlist_721172_417767_239061";

                builder = builder.addTracks(this,
                                                    R.array.Audio239061_track_files,
                                                    R.array.Audio239061_track_titles,
                                                    R.array.Audio239061_track_descriptions,
                                                    R.array.Audio239061_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = getClass().getName();
                // The built playlist keeps the same id as expandPlaylist uses, so isSamePlaylist
                // matches it against a service playlist from an earlier session.
                playlist = builder.build();
                refreshList();
            }
        } else {
            // After recreation the flags already came from the bundle; only a fresh start computes
            // them here.
            if (bundle == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                                   R.array.Audio239061_track_types,
                                   R.array.Audio239061_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A screen that reappears during an expand shows the refresh animation again.
            if (Audio239061_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBannerHelper.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Checks the repeat entry matching the stored mode; OFF, or any other value, leaves
     * repeat_mode_off as the checked entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        MenuItem repeatModeItem = optionsMenu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();

            if (repeatModeSubMenu != null) {
                int menuItem = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS: {
                        menuItem = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK: {
                        menuItem = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                        // Do nothing
                    }
                }
                MenuItem repeatSubMenuItem = repeatModeSubMenu.findItem(menuItem);

                if (repeatSubMenuItem != null) {
                    repeatSubMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(optionsMenu);
    }

    /**
     * Rotation seen in onCreate; onPause stops playback only when the current rotation still
     * equals it.
     */
    private int lastRotation = -1;

    /**
     * Builds the two managed dialogs once; their contents are filled by onPrepareDialog on every
     * showDialog call. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running loader is cancelled and the dialog removed; with none,
                        // the cancel simply closes it.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            case DIALOG_SHOW_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                    new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For the info dialog, each of artist, album, year, extra info and description shows its
     * heading, rule and text only when the stored string is non-empty and is set to GONE
     * otherwise; the title falls back to a no-title string. For the progress dialog, it starts the
     * loader that fits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo &&
                    (trackInfoView != null)) {
                TextView textView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if ((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                    (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                    (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                    (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Scroll to original position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use the remote loader unless the uri matches the last failure, in which
            // case empty info is shown at once. Asset items are read through an
            // AssetFileDescriptor and other items go to the file loader by uri.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        RemoteTrackInfoTask remoteTask =
                            new RemoteTrackInfoTask(
                                new RemoteTrackInfoTask.RemoteInfoCallback() {
                                    @Override
                                    public void onInfoLoaded(TrackInfo2 trackInfo2) {
                                        showTrackInfo(item, trackInfo2);
                                    }

                                    @Override
                                    public void onInfoError(String content, int returnCode) {
                                        // Codes -1 and -3 record the content so isNewBadHtml
                                        // compares against it next time; other codes record
                                        // nothing.
                                        switch (returnCode) {
                                            case -3:
                                            case -1: {
                                                lastBadHtml = content;
                                                break;
                                            }
                                            default: {
                                                break;
                                            }
                                        }
                                    }
                                });
                        // Keeping the task lets the dialog's cancel and onDestroy stop it.
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback trackInfoCallback =
                        new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // The result closes the progress dialog, fills the fields from the
                                // tag data, empty when the result is null, and opens the info
                                // dialog with its scroll reset.
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                pendingItem = null;

                                trackInfoTitle = item.title;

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
                                pendingTask = null;
                                showDialog(DIALOG_SHOW_TRACK_INFO);
                            }
                        };
                    if (item.isAsset()) {
                        AssetTrackInfoTask2 assetTask = new AssetTrackInfoTask2(trackInfoCallback);
                        pendingTask = assetTask;
                        try {
                            String filename = item.uri;
                            // Example: folder "tones" and uri "a.mp3" give "tones/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String path =
                                (playlist.folder != null &&
                                     !"".equals(playlist.folder))
                                        ? playlist.folder + "/" + filename
                                        : filename;

                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        pendingItem = null;
                                        pendingTask = null;

                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_SHOW_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset items are loaded by uri with the same callback as assets.
                        AssetTrackInfoTask fileTask = new AssetTrackInfoTask(trackInfoCallback);
                        pendingTask = fileTask;
                        fileTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // Without a pending item the progress dialog is closed and a toast explains that
                // no info could be fetched.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio239061.this,
                                R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stops playback when leaving, saves the list position and clears retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // During a rotation the display has already turned when the old instance pauses, so its
        // rotation differs from the value recorded in onCreate.
        boolean shouldPause = (audioService != null) && audioService.isPlaying();

        if (shouldPause) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

            if (display != null) {
                int currentRotation = display.getRotation();

                // Only stop playback when leaving, not on a rotation change
                if (lastRotation == currentRotation) {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
            }
        }
        savePosition();
        retainingInstance = false;
    }

    /**
     * The item whose info is being fetched; set before the progress dialog is shown, read by
     * onPrepareDialog and saved in the bundle so the fetch restarts after recreation.
     */
    private AudioItem pendingItem;
    /**
     * The running info loader, kept so it can be cancelled; cleared when its result is handled.
     */
    TrackInfoLoader pendingTask;

    /**
     * Called between onStop and onDestroy on a configuration change, so the flag is set when
     * onDestroy checks it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A swatch of -1 keeps the previous toolbar colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int titleColor) {
        if (swatch != -1) {
            toolbarColor = swatch;
        }
    }

    /**
     * Leaving through a user action such as Home stops playback unless a configuration change is
     * in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True when the connected cache service maps the name to a path that exists on disk; false
     * without a cache service or for a null or empty name.
     */
    private boolean isCachedFile(String filename) {
        return (audioCacheService != null) &&
            (filename != null) &&
            (filename.length() > 0) &&
            new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Reconciles cache entries with the disk and the player on a background thread and returns
     * whether any row changed. Downloaded entries whose file is gone lose their flag; with a
     * service, queued entries may be resumed, PLAYING or STREAMING entries other than the current
     * track are set to STOPPED, and the current track gets STREAMING, PLAYING or PAUSED from the
     * service. Both loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updateView = false;

            if ((playlist != null) && (audioCacheService != null)) {
                boolean keepDownloaded =
                    AudioPrefs.isKeepDownloaded();
                boolean resumeQueued =
                    AudioPrefs.shouldResumeQueued();

                if (audioService != null) {
                    boolean isCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() is compared against instead of the
                    // service's current item.
                    AudioItem currentItem =
                        (isCurrentPlaylist)
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    for (int i = 0, count = playlist.size(); (i < count) &&
                        !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrent =
                                item.isSameAs(currentItem);

                            if (audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem =
                                    audioCacheService.getItem(filename);

                                if (cacheItem.downloaded) {
                                    // When keepDownloaded is false, every cached flag is
                                    // cleared, because the file check is skipped.
                                    boolean isCachedFile =
                                        (keepDownloaded)
                                            && Audio239061.this.isCachedFile(filename);
                                    if (!isCachedFile) {
                                        audioCacheService.setItemFlag(filename, false);
                                        updateView = true;
                                    }
                                }

                                CacheItem.CacheItemState itemState =
                                    cacheItem.state;

                                // A queued entry is downloaded again, without autoplay, only when
                                // resuming is enabled and the item is downloadable and not a live
                                // stream.
                                if (resumeQueued &&
                                        (itemState == CacheItem.CacheItemState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            audioCacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (((itemState == CacheItem.CacheItemState.PLAYING) ||
                                    (itemState == CacheItem.CacheItemState.STREAMING)) &&
                                    (!isCurrentPlaylist || !isCurrent)) {
                                    audioCacheService.setItemState(filename, CacheItem.CacheItemState.STOPPED);
                                    updateView = true;
                                }
                            }
                            // The current track's state is written even when the cache has no
                            // entry for it yet.
                            if (isCurrentPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemState(filename, CacheItem.CacheItemState.STREAMING);
                                        updateView = true;
                                    } else {
                                        audioCacheService.setItemState(filename, CacheItem.CacheItemState.PLAYING);
                                        updateView = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemState(filename, CacheItem.CacheItemState.PAUSED);
                                    updateView = true;
                                }
                            }
                        }
                    }
                } else {
                    for (int i = 0, count = playlist.size(); (i < count) &&
                        !isCancelled(); ++i) {
                        AudioItem track =
                            playlist.getItem(i);

                        if (track != null) {
                            String filename = track.uri;

                            if (audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem =
                                    audioCacheService.getItem(filename);

                                if (cacheItem.downloaded) {
                                    boolean isCachedFile =
                                        (keepDownloaded)
                                            && Audio239061.this.isCachedFile(filename);
                                    if (!isCachedFile) {
                                        audioCacheService.setItemFlag(filename, false);
                                        updateView = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updateView);
        }

        @Override
        protected void onCancelled() {
            // Do nothing
        }

        /**
         * A cancelled task's result is dropped; otherwise the rows are redrawn only when something
         * changed.
         */
        @Override
        protected void onPostExecute(Boolean updateView) {
            if (!isCancelled()) {
                if (updateView && (recyclerView != null)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Reads the player type, binds the soundboard service once and registers the three receivers.
     * onStop undoes each step, so this pair brackets every stretch in which broadcasts update the
     * screen.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType =
            PodcastPreferences.getPlayerType(this);
        // Skips binding while a bind is already done or on its way, such as one started by
        // playTrack.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent audioIntent =
                new Intent("com.ellavo.ringtonesnokia.soundboard.action.START",
                           null,
                           this,
                           SoundboardService.class);

            audioIntent.putExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 1);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.ellavo.ringtonesnokia.broadcast.STATE_CHANGED");

            filter.addAction("com.ellavo.ringtonesnokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ellavo.ringtonesnokia.broadcast.POSITION_CHANGED");
            filter.addAction("com.ellavo.ringtonesnokia.broadcast.TRACK_CHANGED");
            filter.addAction("com.ellavo.ringtonesnokia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.ellavo.ringtonesnokia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the service, unregisters the receivers, drops cached views and stops the
     * refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio239061_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress, which is why bindRequested is checked
        // too.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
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

        // Cleared views are looked up again on next use.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private TextView titleView;

    /**
     * Stores the message and shows it in the title view, looking the view up again whenever the
     * cached one was cleared.
     */
    private void setStatusText(String statusMessage) {
        statusText = statusMessage;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Coming back to a stopped screen, an expandable playlist is refreshed: expanded again when
     * the manager last reported EXPANDED, reloaded with a one-day age limit when it reported
     * SAVED, and left alone for any other status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBannerHelper.refresh();

            PlaylistStatus playlistStatus =
                Audio239061_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Ids for the managed dialogs: 3 is the progress dialog while info loads, 2 shows the result.
     */
    private static final int
    DIALOG_GETTING_TRACK_INFO = 3, DIALOG_SHOW_TRACK_INFO = 2;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio239061_activity_title);
    }

    /**
     * On return from the write-settings screen with the permission now granted and a complete
     * pending request, continues to the storage check; without the permission the request is
     * dropped. All codes are then passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1) {
                    if (pendingTrackIndex != -1) {
                        requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the request code back to the sound kind and sets the pending row only when the first
     * result is a grant; an empty result array, as an interrupted request delivers, counts as a
     * refusal. The pending values are cleared for every code, known or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ignores every broadcast unless the service plays this screen's playlist. A state change
     * redraws the rows, a position change updates the seek bar and time label, and an error
     * message replaces the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isCurrentPlaylistActive()) {
                if ("com.ellavo.ringtonesnokia.broadcast.STATE_CHANGED".equals(action)) {
                    String newState = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.STATE");
                    int playerType = intent.getIntExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ellavo.ringtonesnokia.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("com.ellavo.ringtonesnokia.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(newPosition);

                        String remainingPlayTime = TimeFormatter.format(newPosition);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(remainingPlayTime);
                        }
                    }
                } else if ("com.ellavo.ringtonesnokia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.ellavo.ringtonesnokia.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ellavo.ringtonesnokia.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                        intent.getStringExtra("com.ellavo.ringtonesnokia.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setStatusText(errorMessage);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles manager results. LOADED and EXPANDED both adopt the manager's current playlist with
     * the stored modes, sync it with the service, rebuild the list and hand it to the service when
     * the service had none or held the same playlist; LOADED also saves it back, and EXPANDED
     * stops the refresh animation. NOT_LOADED starts an expand, and an ERROR carrying
     * ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                AudioService audioService = Audio239061.this.audioService;
                // This is computed before the activity's playlist field is replaced below, so
                // isSamePlaylist compares against the previous playlist. Reordering these lines would
                // always compare the new list with itself.
                boolean loadPlaylist = (audioService != null) &&
                        (
                            (audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)
                        );
                // Modes are read from preferences and written onto the new playlist, so a loaded
                // file does not override the user's repeat choice.
                Playlist.RepeatMode repeatMode = Audio239061.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio239061.this.loadShuffleMode();
                Playlist persistentPlaylist = Audio239061_PlaylistManager.getCurrentPlaylist();

                if (persistentPlaylist != null) {
                    playlist = persistentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    savePlaylist();

                    // When the service plays some other playlist, this screen keeps its new list
                    // to itself.
                    if (loadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file is replaced by a fresh expand, which then arrives as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                AudioService audioService = Audio239061.this.audioService;
                // Computed before the playlist field is replaced, for the same reason as in the
                // loaded branch.
                boolean loadPlaylist = (audioService != null) &&
                                           (
                                               (audioService.getPlaylist() == null) ||
                                                   audioService.getPlaylist().isSamePlaylist(playlist)
                                           );
                Playlist.RepeatMode repeatMode = Audio239061.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio239061.this.loadShuffleMode();
                Playlist persistentPlaylist = Audio239061_PlaylistManager.getCurrentPlaylist();

                if (persistentPlaylist != null) {
                    playlist = persistentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();

                    if (loadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Stop the menu refresh icon animation
                stopRefreshAnimation();
            } else if ("com.ellavo.ringtonesnokia.Audio239061.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // know.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default: {
                            // no action
                        }
                    }
                }
            }
        }
    }
}
