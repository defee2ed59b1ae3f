/*
 * Drives a soundboard screen that lists audio tracks, hands them to a bound playback service, and
 * lets the user share a track or set it as ringtone, notification or alarm sound. On create the
 * playlist is either built straight from resource arrays or requested from a playlist manager
 * service. That service's broadcasts later install the list, push it to the player service and
 * refresh the list adapter. onStart binds the player service and registers three receivers, and
 * onStop undoes both. Setting a sound runs through write-settings and storage permission steps
 * that keep pendingType and pendingPosition until a result arrives, while track details are
 * fetched behind a progress dialog and survive recreation through the saved state bundle.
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
 * The activity is its own click, item-click and item-context listener. The adapter built in
 * updateAdapter receives it for both list roles, so row taps and long presses call straight back
 * into onItemClick and onCreateContextMenu here.
 */
public class Audio239036 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextListener {

	//----------------------------------------
	// 1. Member variables

	//---------------------------------------
	// 1.1. Static values

	//
	// Intent extras
	//
	private static final String
			EXTRA_FROM_URI_STRING = "com.ellavo.ringtonesnokia.extra.FROM_URI",
			EXTRA_AUTOPLAY = "com.ellavo.ringtonesnokia.extra.AUTOPLAY",
			EXTRA_SEEK_POSITION = "com.ellavo.ringtonesnokia.extra.SEEK_POSITION",
			EXTRA_TRACK_INDEX = "com.ellavo.ringtonesnokia.extra.TRACK_INDEX",
			EXTRA_PLAYER_TYPE = "com.ellavo.ringtonesnokia.extra.PLAYER_TYPE";
	/**
	 * Bundle key for the status line, written in onSaveInstanceState and read back in onCreate,
	 * where a non-null value is pushed into the title view again.
	 */
	private static final String extraStatusText = "StatusText";

	//
	// Request codes
	//
	private static final int requestWriteSettings = 50;

	//
	// Dialog IDs
	//
	private static final int dialogTrackInfo = 2;
	/**
	 * Both ids go through showDialog. dialogGetTrackInfo is the progress dialog, and its
	 * onPrepareDialog pass starts the fetch. dialogTrackInfo shows the collected fields once a
	 * fetch callback has filled them.
	 */
	private static final int dialogGetTrackInfo = 3;

	//
	// Other constants
	//
	private static boolean initialized = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" style.
	 */
	private static ParentActivityResolver parentActivityResolver = new ParentActivityResolver();

	//
	// Saved instance state (bundle) keys
	//
	private static final String
			bundleGettingTrackInfo = "GettingTrackInfo",
			bundleLastBadHtml = "LastBad7Html",
			bundleShowingTrackInfo = "ShowingTrackInfo",
			bundleTrackInfoScrollY = "TrackInfoScrollY",
			bundleTrackInfoTitle = "TrackInfoTitle",
			bundleTrackInfoAlbum = "TrackInfoAlbum",
			bundleTrackInfoArtist = "TrackInfoArtist",
			bundleTrackInfoYear = "TrackInfoYear",
			bundleTrackInfoShoutcast = "TrackInfoShoutcast",
			bundleTrackInfoDescription = "TrackInfoDescription",
			bundleStartProgressWhenReady = "StartProgressWhenActionReady",
			bundleNeedRefreshAction = "NeedRefreshAction",
			bundlePlaylistExpandable = "PlaylistIsExpandable";

	//---------------------------------------
	// 1.2. Instance values

	private AudioService audioService;
	/**
	 * Each receiver below is created and registered in onStart only when its field is null, and
	 * unregistered and nulled in onStop, so a screen that is started twice never registers the
	 * same receiver twice.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Follows the cacheConnection callbacks: set on connect and cleared on disconnect.
	 */
	private boolean cacheBound;
	/**
	 * When this is null, the download, delete and cancel actions in onContextItemSelected fall
	 * back to starting AudioCacheService with an intent, or do nothing in the cancel case.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop, so no sync pass outlives the visible screen.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Inflated in onCreateDialog for the details dialog. onPrepareDialog fills its child views,
	 * and onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the details dialog. It is reset to 0 for each new fetch, saved on
	 * recreation, and re-applied through a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * The six trackInfo text fields hold what the details dialog shows. A null or empty value
	 * hides that section's heading, rule line and text in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is non-null from the context action until a
	 * callback or cancel clears it, and it is saved as a parcelable so that a recreated activity
	 * can resume the progress dialog.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch task, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Value reported with error code -1 or -3 by the remote stats task. isNewHtml compares a live
	 * stream's uri with it so that a failed stream is not fetched again. It is volatile so that a
	 * write from another thread is seen by later reads.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need the playlist manager. It decides whether onCreate and
	 * onRestart load through the manager and whether onStop saves the list.
	 */
	private boolean playlistExpandable;
	/**
	 * Set false in onCreate. When it is true, the first of the service connection or updateAdapter
	 * to see a playlist plays track 0 once and then clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs between onStop and onDestroy
	 * during a configuration change, and cleared in onPause. While it is true, onDestroy and
	 * onUserLeaveHint leave playback running.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Menu item whose action view is expanded to show a refresh in progress. It is null before the
	 * menu exists or when the refresh action was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh started before the options menu existed, so that onCreateOptionsMenu can
	 * expand the action view once the item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the menu. It is set when the playlist is expandable and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the details dialog is open. Its OK and cancel handlers clear it, and a restored
	 * true value makes onCreate load with a zero max age.
	 */
	boolean showingTrackInfo;

	/**
	 * The list on screen. It can be swapped for the service's own object in onServiceConnected or
	 * for the manager's result in PlaylistManagerReceiver, so do not hold other references to an
	 * older instance.
	 */
	private Playlist playlist;
	private AudioCacheHolder cacheStore;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView titleView;
	private int toolbarColor;
	private String statusText;

	/**
	 * -1 means not resolved yet. onCreate resolves it once, and the share fallback uses it to name
	 * the app.
	 */
	int appId = -1;
	/**
	 * pendingType and pendingPosition carry one set-sound request across dialogs, the settings
	 * screen and the permission prompt. Types 1, 2 and 3 map to ringtone, notification and alarm,
	 * and -1 in either field means no request is pending.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;

	/**
	 * Overwritten from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reused by setRepeatMode, so quick repeated taps replace the shown text rather than stacking
	 * toasts.
	 */
	private Toast toast = null;

	private int textColorPrimary = -536870913;
	private int textColorSecondary = -536870913;

	/**
	 * bindRequested is set as soon as bindService is called, and serviceBound only once the
	 * callback arrives. onStart binds only when both are false, and onStop unbinds when either is
	 * true.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * These flags gate the context menu entries and the share action in the options menu;
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate. onPause compares the current rotation with it to tell
	 * a rotation from other pauses.
	 */
	private int initialRotation = -1;

	/**
	 * Connection for the player service bound in onStart and playTrack.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder carries a reference to the running service, and get() yields it. Each use
			// below checks audioService for null first.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;
			isProgressEnabled();
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with a non-empty list that isSamePlaylist to ours keeps its own list
				// object. The activity adopts that object so the playing row is highlighted. In
				// every other case the service receives this activity's list.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Same playlist: use the service's object so the current item is highlighted
						playlist = servicePlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(isAutoPlayEnabled());
						isAutoPlayEnabled();
						PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist yet
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(isAutoPlayEnabled());
				}
				isAutoPlayEnabled();
				// A play request that waited for the binding is carried out here, once the service
				// exists.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the bound flag is cleared. audioService keeps its last reference until
			// onDestroy nulls it.
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is told to load its entries from the file named below. A
	 * disconnect drops cacheStore.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;
			cacheService.loadCache("Audio239036_cache.dat");
			isAutoPlayEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheStore = null;
			isAutoPlayEnabled();
		}
	};

	/**
	 * Each run flips the current-time label between visible and invisible, so a scheduler calling
	 * it repeatedly makes the label blink.
	 */
	private BlinkHandler blinkScheduler = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Copies the player position into the seek bar and the time label. It re-posts itself every
	 * 1000 ms only while the service reports playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			int position;
			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getCurrentPosition();
					// A position of -1 means the player has none. The bar is given -1 and the
					// label shows "0:00" instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrentText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					isProgressEnabled();
				}
			}
		}
	};

	//----------------------------------------
	// 2. Helper functions

	private String getListeningText(AudioItem item) {
		// Builds the share sentence for one item. For example, title "Song", artist "Band" and
		// year "1999" with no album give "Song (Band, 1999)", and a remote item gets a space and
		// its uri appended. Without a title only the uri is used. The result is always wrapped in
		// the listening_to string, even when empty.
		String text = "";
		if (item != null) {
			String trackTitle = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			if (trackTitle != null && trackTitle.length() > 0) {
				text += trackTitle;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text += item.uri;
				} else {
					text = "";
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Stores the request, then either acts at once when storage write access is already granted or
	 * asks for it. The type doubles as the permission request code, so onRequestPermissionsResult
	 * can map codes 1–3 back to a sound type.
	 */
	private void requestStoragePermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;
		int checkSelfPermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (checkSelfPermissionResult != PackageManager.PERMISSION_GRANTED) {
			// When the platform says an explanation is due, the request is made only after the
			// user accepts the dialog. Cancel, back or the negative button clear the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain first, then request the permission if the user agrees
				String rationale = getString(R.string.file_save_permission_request);
				showPermissionDialog(
						rationale,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingType = -1;
										pendingPosition = -1;
										break;
									}
									case DialogInterface.BUTTON_POSITIVE: {
										final String requestedPermissions[] = new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE
										};
										ActivityCompat.requestPermissions(
												Audio239036.this,
												requestedPermissions,
												pendingType
										);
										break;
									}
									default: {
										pendingType = -1;
										pendingPosition = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingPosition = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				final String requestedPermissions[] = new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				};
				ActivityCompat.requestPermissions(this, requestedPermissions, type);
			}
		} else {
			// Granted already: the pending values are used here and cleared right after, because
			// no permission result callback will follow.
			switch (type) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list. maxAgeMillis is passed
	 * through unchanged, and the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.ellavo.ringtonesnokia.Audio239036.PlaylistManager.action.LOAD",
				null,
				this,
				Audio239036_PlaylistManager.class
		);
		intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", "Audio239036_playlist.json");
		intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	private void setTrackInfoFromStats(AudioItem item, TrackInfo2 info) {
		// The empty stats object is compared by identity. Only the shared TrackInfo2.empty()
		// instance counts as having no stats.
		if (info != null && info != TrackInfo2.empty()) {
			// When the stats carry a song title, it goes below the item title after a blank line;
			// for example, "Radio" and "Tune" give "Radio", an empty line, then "Tune". The stats
			// section joins status, listeners, peak, maximum and bitrate with the platform line
			// separator.
			String separator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			String text = "";
			if (info.online != 0) {
				text += getString(R.string.metadata_status_online);
			} else {
				text += getString(R.string.metadata_status_offline);
			}
			text += separator;
			text += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			text += separator;
			text += getString(R.string.metadata_peak_listeners, info.peakListeners);
			text += separator;
			text += getString(R.string.metadata_max_listeners, info.maxListeners);
			text += separator;
			text += getString(R.string.metadata_bitrate, info.bitrate);
			trackInfoShoutcast = text;
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Stream stats never carry artist, album or year, so those sections are blanked and hidden
		// in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from the remote task callback and the cached-failure path. The task and pending item
	 * are cleared at once, and the dialog work is queued on the handler so it runs after the
	 * current callback returns.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(dialogGetTrackInfo);
					setTrackInfoFromStats(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(dialogTrackInfo);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, then stores its name under
	 * REPEAT_MODE in the shared preferences file that getRepeatMode reads. commit writes
	 * synchronously, so a following getRepeatMode already sees the new mode. A null or empty toast
	 * text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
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
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener
	) {
		// The same click listener serves both buttons, and its which argument tells them apart;
		// cancelling by back or outside touch goes to the cancel listener instead.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	// Always returns false.
	private static boolean isProgressEnabled() {
		return false;
	}

	/**
	 * True only when the cache service is connected, the address is non-empty, and the file at the
	 * service's path for it exists on disk.
	 */
	private boolean isCachedFileAvailable(String address) {
		return cacheService != null && address != null && address.length() > 0
				&& new File(cacheService.getFilePath(address)).exists();
	}

	/**
	 * Returns false for null and for the value that last failed; any other value, including every
	 * non-null one while lastBadHtml is still null, counts as new.
	 */
	private boolean isNewHtml(String html) {
		boolean result = false;
		if (html != null && !html.equals(lastBadHtml)) {
			result = true;
		}
		return result;
	}

	/**
	 * Same pending bookkeeping as the storage step. Accepting opens the system write-settings
	 * screen for this package with request code requestWriteSettings, and onActivityResult
	 * continues from there.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingType = -1;
								pendingPosition = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.ellavo.ringtonesnokia"));
								startActivityForResult(intent, requestWriteSettings);
								break;
							}
							default: {
								pendingType = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				}
		);
	}

	// Hands the new playlist to the audio service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				// When the service's list differs from the activity's list but is the same logical
				// playlist, the service's current track is carried into the new list. A different
				// logical playlist leaves the service untouched.
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The old index is kept only if the new list holds the playing item at the
					// same index. For example, if the service plays index 3 and an item was
					// inserted before it, the item is found again by identity or by uri, and an
					// invalid result leaves the new list's selection as it was.
					int trackNumber = oldPlaylist.getCurrentIndex();
					// The stored selection is trusted only if it points at the item the service
					// is playing in the new list too. Otherwise the item is looked up in the new
					// list, first by identity and then by URL.
					if (trackNumber == -1 || !AudioItem.areSame(newPlaylist.getItem(trackNumber), audioService.getCurrentItem())) {
						// Something changed; try to find the current track in the new playlist
						AudioItem actualItem = audioService.getCurrentItem();
						if (actualItem != null) {
							trackNumber = newPlaylist.indexOf(actualItem);
							if (trackNumber == -1) {
								trackNumber = newPlaylist.indexOfUri(actualItem.uri);
							}
						} else {
							trackNumber = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackNumber)) {
						newPlaylist.setCurrentIndex(trackNumber);
					}
				}
				// The playback position moves with the list even when no index was recomputed, so
				// replacing the list does not rewind the track.
				newPlaylist.playbackPosition = audioService.getPlaybackPosition();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * The view lookup is cached. playTrack and onStop null titleView so that the next call looks
	 * the view up again.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	// Always returns false.
	private static boolean isNowPlayingEnabled() {
		return false;
	}

	/**
	 * Moves the playlist's selection first, so the row highlight follows even when nothing plays.
	 * Playback starts only if the adapter has an item at that position and the service is known;
	 * the intent then both starts the service and, when no binding exists yet, binds it.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setAsSound(int position, int setType) {
		// Checks run in a fixed order: external storage mounted, playlist present, valid index,
		// not a live stream, and, for ringtones only, a device with telephony. The first failure
		// shows its own toast. The outcome of the set itself arrives later as a broadcast to
		// SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(setType)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && setType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_TYPE", setType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(setType)), Toast.LENGTH_LONG).show();
		}
	}

	// Always returns false.
	private static boolean isAutoPlayEnabled() {
		return false;
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws, so callers
	 * must pass only those three.
	 */
	private String getSoundTypeName(int setType) {
		String result;
		switch (setType) {
			case RingtoneManager.TYPE_RINGTONE: {
				result = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				result = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				result = getString(R.string.alarm_sound);
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + setType);
		}
		return result;
	}

	// Always returns false.
	private static boolean isPlaylistSyncEnabled() {
		return false;
	}

	/**
	 * Produces "soundboard_event".
	 */
	private static String getEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Publishes a bare playlist shell through the manager's static setter before the intent is
	 * sent, so the service finds it when it starts. The shell reuses the id string of the manually
	 * built list in onCreate. The resource arrays supply the tracks, and the refresh indicator
	 * runs until PLAYLIST_EXPANDED or an expansion error stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.ellavo.ringtonesnokia.Audio239036.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio239036_PlaylistManager.class
		);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio239036/playlist_721172_417767_239036";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio239036_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239036_track_files);
		intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239036_track_titles);
		intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239036_track_descriptions);
		intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239036_track_types);
		intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", "Audio239036_playlist.json");
		intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshing();
	}

	private void updateAdapter() {
		PlaylistAdapter listAdapter;
		SharedPreferences prefs;
		int index;
		if (recyclerView != null) {
			// The adapter is created once and later only receives the new playlist, so scroll
			// state and view holders survive reloads.
			if (recyclerView.getAdapter() == null) {
				listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239036);
				recyclerView.setAdapter(listAdapter);
			} else {
				listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}
			// Scrolls back to the index saved by saveScrollPosition, 0 when none was saved.
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Precedence reads as stopped OR (paused AND playing another list): a paused track
				// of this same list is not restarted from track 0. The pending flag is cleared in
				// every case once both a playlist and a service exist.
				if (audioService.isStopped() || audioService.isPaused() && !serviceHasPlaylist) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs;
		String modeString;
		String defaultString = Playlist.RepeatMode.OFF.name();
		Playlist.RepeatMode repeatMode = null;
		// The stored name always wins. A missing key yields "OFF", so the fallbacks below run only
		// if the preferences object is null. An unknown stored name makes valueOf throw
		// IllegalArgumentException.
		prefs = getSharedPreferences("com.ellavo.ringtonesnokia.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			modeString = prefs.getString("REPEAT_MODE", defaultString);
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				// No preference
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The result is SEQUENTIAL in every case, since the value tested for null is set just
		// above it.
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				// No preference
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row under "listIndex" in this activity's private preferences.
	 * NO_POSITION, as for an empty list, is stored as 0 so that updateAdapter never scrolls to -1.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int firstCompletelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisiblePosition == RecyclerView.NO_POSITION) {
				firstCompletelyVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstCompletelyVisiblePosition);
					editor.commit();
				}
			}
		}
	}

	private void setTimeCurrentText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * True only when both sides exist and the service's list isSamePlaylist to the one shown here;
	 * prev and next and every receiver update depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API level 23 no special grant exists, so writing settings is treated as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean isPhoneCapable() {
		TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as phone-capable; only PHONE_TYPE_NONE blocks setting
		// a ringtone.
		return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Without the menu item yet, the request is only remembered; onCreateOptionsMenu expands the
	 * action view when the item appears.
	 */
	private void startRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Clears the deferred flag too, so a menu built later does not show a refresh that has
		// ended.
		startProgressWhenReady = false;
	}

	private void savePlaylistToFile() {
		Intent intent = new Intent(
				"com.ellavo.ringtonesnokia.Audio239036.PlaylistManager.action.SAVE",
				null,
				this,
				Audio239036_PlaylistManager.class
		);
		intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", "Audio239036_playlist.json");
		// The list is handed over through the manager's static setter; the intent carries only the
		// file name.
		Audio239036_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	//----------------------------------------
	// 3. Event listeners

	// RecyclerView callbacks
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; the analytics calls only build their strings.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	// Context menu
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Each entry is added with its action as the group and the list position as the item id;
		// onContextItemSelected decodes both. The ringtone entry also needs a phone-capable
		// device.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio239036_activity_title);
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
		return parentActivityResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Back from the write-settings screen: if writing is now allowed and a request is still
		// pending, the storage step runs with the remembered values; otherwise the request is
		// dropped. super is called for every request code.
		if (requestCode == requestWriteSettings) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					requestStoragePermission(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands the service this list and its current index, or 0 when there is no
				// list.
				if (this.audioService != null) {
					this.audioService.setPlaylist(playlist);
					this.audioService.playerType = 1;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 1 /* audio */);
					this.startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				// If the service plays this list, it gets the previous or next action; otherwise
				// only the local selection moves and the list is redrawn, with nothing played.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String toastMsg = null;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					toastMsg = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastMsg = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, saving the mode and
				// showing a toast.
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
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		// The item id carries the list position and the group carries the action, as set in
		// onCreateContextMenu; an id of -1 goes straight to the base class.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Groups 1–3 need write-settings access first when the platform requires it;
					// otherwise they go straight to the storage permission step with the same type
					// numbers.
					if (showRingtoneMenu) {
						if (canWriteSettings()) {
							requestStoragePermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (showNotificationMenu) {
						if (canWriteSettings()) {
							requestStoragePermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (showAlarmMenu) {
						if (canWriteSettings()) {
							requestStoragePermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4:
					if (showShareMenu) {
						// The share text falls back to the app name when the listening text is
						// empty; sendIntent stays null after any error toast, so nothing is
						// started then.
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								String text = getListeningText(selectedItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// The item is stored before showDialog, because the progress dialog's
							// onPrepareDialog reads pendingItem to choose the fetch.
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(dialogGetTrackInfo);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Group 11 downloads with the autoplay flag and group 12 without; live
						// streams and items that are not downloadable are skipped. Without a
						// connected cache service, a DOWNLOAD intent carries the uri and the flag
						// instead.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI_STRING, audioItem.uri);
								intent.putExtra(EXTRA_AUTOPLAY, true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI_STRING, audioItem.uri);
								intent.putExtra(EXTRA_AUTOPLAY, false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Groups 16 and 17 pause or stop only when this row is the current item of the
					// list the service plays, so a long press on another row cannot stop unrelated
					// playback.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean listUpdated = false;
						// Group 18 resets the player only for the current row of the playing list,
						// and sets the cached index to 0 whenever the cache service exists; the
						// list is redrawn only if something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.resetPlayer();
							if (cacheService != null) {
								cacheService.setItemIndex(playlist.getUri(position), 0);
							}
							listUpdated = true;
						} else if (cacheService != null) {
							cacheService.setItemIndex(playlist.getUri(position), 0);
							listUpdated = true;
						}
						if (listUpdated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								// Without a connected cache service, the delete request travels as
								// a DELETE intent carrying the uri.
								cacheService.deleteFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI_STRING, audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Any recognised group counts as handled, even when its gate flag or null checks made
			// it do nothing.
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	//----------------------------------------
	// 4. Callback handler functions

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio239036_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The app's label id is looked up once. A value other than -1 that is already set is kept.
		this.appId = this.appId == -1 ? AppInfo.resolveAppId(this) : this.appId;
		boolean hadDialog;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(bundleShowingTrackInfo);
			lastBadHtml = savedInstanceState.getString(bundleLastBadHtml);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(bundleGettingTrackInfo);
			// A restored pending item or an open details dialog marks that a dialog was up;
			// onCreate then loads with a zero max age.
			hadDialog = pendingItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(bundleTrackInfoTitle);
			trackInfoAlbum = savedInstanceState.getString(bundleTrackInfoAlbum);
			trackInfoArtist = savedInstanceState.getString(bundleTrackInfoArtist);
			trackInfoYear = savedInstanceState.getString(bundleTrackInfoYear);
			trackInfoShoutcast = savedInstanceState.getString(bundleTrackInfoShoutcast);
			trackInfoDescription = savedInstanceState.getString(bundleTrackInfoDescription);
			trackInfoScrollY = savedInstanceState.getInt(bundleTrackInfoScrollY, 0);

			statusText = savedInstanceState.getString(extraStatusText);
			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(bundleStartProgressWhenReady);
			needRefreshAction = savedInstanceState.getBoolean(bundleNeedRefreshAction);
			playlistExpandable = savedInstanceState.getBoolean(bundlePlaylistExpandable);
		} else {
			hadDialog = false;
		}
		autoPlayPending = false;
		// While the manager is idle, the expandable case loads through it, with a maximum age of
		// 86400000 ms (24 hours) normally and 0 when a dialog was restored. Otherwise the list is
		// built from the four resource arrays at once and shown.
		if (!Audio239036_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio239036_track_types, R.array.Audio239036_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !hadDialog ? 86400000L : 0L);
			} else {
				// Load a manually generated playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio239036/playlist_721172_417767_239036";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
						this,
						R.array.Audio239036_track_files,
						R.array.Audio239036_track_titles,
						R.array.Audio239036_track_descriptions,
						R.array.Audio239036_track_types
				);
				trackBuilder.source = Playlist.PlaylistSource.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.className = getClass().getName();
				this.playlist = trackBuilder.build();
				updateAdapter();
			}
		} else {
			// While the manager is still busy, a fresh start only works out the flags, and a
			// running expansion turns on the refresh indicator; the manager's broadcast later
			// delivers the list.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio239036_track_types, R.array.Audio239036_track_files);
			}
			if (Audio239036_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Rotation recorded for the comparison in onPause.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case dialogTrackInfo: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// OK and cancel both clear showingTrackInfo, so onSaveInstanceState does not
				// record an open details dialog after it closes.
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case dialogGetTrackInfo: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running task and removes the dialog,
				// so the next request builds a fresh one; with no task running nothing is cleared.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(dialogGetTrackInfo);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		// The share item is set to always show as an action with its icon, or removed when
		// showShareAction is false.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when a refresh action is needed, and a refresh deferred by
		// startRefreshing starts here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Playback stops when the activity is finally destroyed, but not when it is destroyed for
		// a configuration change; any fetch is cancelled so its callback cannot touch this
		// instance.
		if (audioService != null && !configChanging && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			this.startService(intent);
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share: {
				String text = "";
				// With a current track in the service, the share text is its now-playing text
				// unless that equals the no_track placeholder, plus the uri for remote items;
				// otherwise it comes from the playlist's current item.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += nowPlayingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getListeningText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;
			// The scroll position is saved before the list is rebuilt, so updateAdapter can scroll
			// back to the same row.
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// handled stays false for both shuffle items, so they go on to the base class.
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			// The three repeat items count as handled only when a playlist exists; the chosen mode
			// is saved without a toast.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Turning the device changes the display rotation from the one recorded in onCreate, so
		// playback is left running through the recreation; any other pause while playing stops it.
		// The scroll position is saved on every pause.
		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (initialRotation == rotation) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			}
		}
		saveScrollPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View heading, line;
		TextView text;
		if (id == dialogTrackInfo) {
			// Each section follows the same rule: null or empty text hides its heading, rule line
			// and text, and any other text shows all three. The title alone never hides and falls
			// back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						text.setText(getString(R.string.track_has_no_title));
					} else {
						text.setText(trackInfoTitle);
					}
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// Postpone the scrollTo call, else it has no effect
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							scrollview.post(new Runnable() {
								@Override
								public final void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == dialogGetTrackInfo) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams fetch remote stats unless this uri failed before; a known failure
				// shows the dialog at once with the empty stats marker, which hides the stats
				// section.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						// Request remote metadata fetch if it hasn't failed already
						RemoteTrackInfoTask.RemoteInfoCallback callback = new RemoteTrackInfoTask.RemoteInfoCallback() {
							@Override
							public final void onInfoLoaded(TrackInfo2 stats) {
								showTrackInfo(item, stats);
							}

							@Override
							public final void onInfoError(String html, int errorCode) {
								switch (errorCode) {
									case -3:
									case -1: {
										// Codes -1 and -3 record the failing value so later
										// requests skip the fetch; other codes leave it free for a
										// retry. No dialog change happens here.
										lastBadHtml = html;
										break;
									}
									default:
										break;
								}
							}
						};
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					// Local items read tags through one callback that removes the progress dialog,
					// fills title, artist, album and year, blanks the stats section and opens the
					// details dialog. Null metadata leaves only title and description.
					pendingItem = item;
					// Request local metadata fetch
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(TrackInfo metadata) {
							removeDialog(dialogGetTrackInfo);
							pendingItem = null;
							trackInfoTitle = item.title;
							if (metadata != null) {
								trackInfoArtist = metadata.artist;
								trackInfoAlbum = metadata.album;
								trackInfoYear = metadata.year;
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
							showDialog(dialogTrackInfo);
						}
					};
					if (item.isAsset()) {
						AssetTrackInfoTask2 task = new AssetTrackInfoTask2(callback);
						trackInfoTask = task;
						try {
							String filename = item.uri;
							String audioFolder = playlist.folder;
							// An asset path joins the playlist folder and the file name: folder
							// "sounds" and file "a.mp3" give "sounds/a.mp3", and a null or empty
							// folder leaves just "a.mp3".
							String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + filename : filename;
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(dialogGetTrackInfo);
										pendingItem = null;
										trackInfoTask = null;
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(dialogTrackInfo);
									}
								});
							}
						}
					} else {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(dialogGetTrackInfo);
						Toast.makeText(Audio239036.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatMode, sample;
		SubMenu repeatModeMenu;
		Playlist.RepeatMode mode;
		// OFF is the default check mark; the submenu item that matches the stored repeat mode is
		// checked.
		int id = R.id.repeat_mode_off;
		repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			repeatModeMenu = repeatMode.getSubMenu();
			if (repeatModeMenu != null) {
				mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				sample = repeatModeMenu.findItem(id);
				if (sample != null) {
					sample.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int index = 0;
		// Request codes 1–3 are the sound types passed in requestStoragePermission. An empty
		// result array means the prompt was dismissed. The pending request is cleared afterwards
		// in every case.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only for manager-based lists: an EXPANDED status is expanded again from resources, and a
		// SAVED one is reloaded with the 24-hour maximum age.
		if (playlistExpandable) {
			AdBannerHelper.refresh();
			PlaylistStatus status = Audio239036_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// Flags a configuration change, so the following onDestroy keeps playback running.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		View scrollView = null;
		super.onSaveInstanceState(outState);
		// The item is written only when a fetch is pending, so a missing key restores as null.
		if (pendingItem != null) {
			outState.putParcelable(bundleGettingTrackInfo, pendingItem);
		}
		outState.putString(bundleLastBadHtml, lastBadHtml);
		outState.putBoolean(bundleShowingTrackInfo, showingTrackInfo);
		// The scroll offset is read from the live view only while the details dialog is open;
		// otherwise no offset is written.
		if (showingTrackInfo && trackInfoView != null) {
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(bundleTrackInfoScrollY, trackInfoScrollY);
			}
		}
		outState.putString(bundleTrackInfoTitle, trackInfoTitle);
		outState.putString(bundleTrackInfoAlbum, trackInfoAlbum);
		outState.putString(bundleTrackInfoArtist, trackInfoArtist);
		outState.putString(bundleTrackInfoYear, trackInfoYear);
		outState.putString(bundleTrackInfoShoutcast, trackInfoShoutcast);
		outState.putString(bundleTrackInfoDescription, trackInfoDescription);
		outState.putBoolean(bundleStartProgressWhenReady, startProgressWhenReady);
		outState.putBoolean(bundleNeedRefreshAction, needRefreshAction);
		outState.putBoolean(bundlePlaylistExpandable, playlistExpandable);
		outState.putString(extraStatusText, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		Intent intent;
		// bindRequested is set before binding, so a repeated onStart before the callback does not
		// bind twice. BIND_AUTO_CREATE creates the service when it is not running.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			intent = new Intent("com.ellavo.ringtonesnokia.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 1);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ellavo.ringtonesnokia.broadcast.STATE_CHANGED");
			filter.addAction("com.ellavo.ringtonesnokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ellavo.ringtonesnokia.broadcast.POSITION_CHANGED");
			filter.addAction("com.ellavo.ringtonesnokia.broadcast.TRACK_CHANGED");
			filter.addAction("com.ellavo.ringtonesnokia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ellavo.ringtonesnokia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ellavo.ringtonesnokia.Audio239036.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ellavo.ringtonesnokia.Audio239036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ellavo.ringtonesnokia.Audio239036.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ellavo.ringtonesnokia.Audio239036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ellavo.ringtonesnokia.Audio239036.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The list is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio239036_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A bind still pending at stop is unbound too, so the connection never leaks.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshing();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A color of -1 leaves the stored toolbar color unchanged.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Leaving by the Home key or a similar user action stops playback, unless the activity is
		// only being recreated.
		if (audioService != null && !configChanging && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			this.startService(intent);
		}
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	//----------------------------------------
	// 5. Receivers and tasks

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts;
		 * it only inspects the action and changes no state.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ellavo.ringtonesnokia.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Installs the playlists the manager service reports. Loaded and expanded lists replace the
	 * shown one, keep the current modes, reach the player service and redraw the list. A failed
	 * load falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist loadedPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			boolean resetService = false;
			String action = intent.getAction();
			String status;
			if ("com.ellavo.ringtonesnokia.Audio239036.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// resetService is set when the service has no playlist or holds the same logical
				// one, so the freshly loaded list can replace it.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio239036.this.playlist))) {
					resetService = true;
				}
				// Get the modes to be applied to the new playlist
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				loadedPlaylist = Audio239036_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio239036.this.playlist = loadedPlaylist;
					Audio239036.this.playlist.repeatMode = repeatMode;
					Audio239036.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio239036.this.playlist);
					// Update the list so the new playlist shows up
					Audio239036.this.updateAdapter();
					// A loaded list is saved back at once.
					Audio239036.this.savePlaylistToFile();
					if (resetService) {
						audioService.setPlaylist(Audio239036.this.playlist);
						audioService.playerType = 1;
					}
					isPlaylistSyncEnabled();
					isProgressEnabled();
					isAutoPlayEnabled();
				}
			} else if ("com.ellavo.ringtonesnokia.Audio239036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list was usable, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.ellavo.ringtonesnokia.Audio239036.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same install steps as a load, but without a save here, since the expand request
				// already asked the manager to save after expanding; the refresh indicator stops
				// either way.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio239036.this.playlist))) {
					resetService = true;
				}
				// Get the modes to be applied to the new playlist
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				loadedPlaylist = Audio239036_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio239036.this.playlist = loadedPlaylist;
					Audio239036.this.playlist.repeatMode = repeatMode;
					Audio239036.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio239036.this.playlist);
					// Update the list so the new playlist shows up
					Audio239036.this.updateAdapter();
					if (resetService) {
						audioService.setPlaylist(Audio239036.this.playlist);
						audioService.playerType = 1;
					}
					isAutoPlayEnabled();
				}
				stopRefreshing();
			} else if (!"com.ellavo.ringtonesnokia.Audio239036.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ellavo.ringtonesnokia.Audio239036.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is parsed with valueOf, and only ERROR_EXPANDING ends the
				// refresh indicator.
				status = intent.getStringExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
					switch (statusValue) {
						case ERROR_EXPANDING: {
							stopRefreshing();
							break;
						}
						default:
							break;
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

	/**
	 * Ignores every player broadcast unless the service plays this activity's list, so another
	 * screen's playback never changes this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int seekPosition;
			String error;
			if (isPlayingThisPlaylist()) {
				// A state change redraws the list so the highlighted row matches the player.
				if ("com.ellavo.ringtonesnokia.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.ellavo.ringtonesnokia.extra.STATE");
					intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
					// Refresh the list so the current track is highlighted
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else if ("com.ellavo.ringtonesnokia.broadcast.POSITION_CHANGED".equals(action)) {
					// Moves the seek bar and time label to the broadcast position, 0 when the
					// extra is missing.
					if (seekBar != null) {
						seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
						seekBar.setProgress(seekPosition);
						setTimeCurrentText(TimeFormatter.format(seekPosition));
					} else {
						isProgressEnabled();
					}
				} else if ("com.ellavo.ringtonesnokia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					isNowPlayingEnabled();
				} else if (!"com.ellavo.ringtonesnokia.broadcast.TRACK_CHANGED".equals(action)
						&& "com.ellavo.ringtonesnokia.broadcast.ERROR".equals(action)) {
					// A player error message replaces the status line text.
					error = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.ERROR_MESSAGE");
					if (error != null) {
						setStatusText(error);
					}
				}
			}
		}
	}

	// Brings the cache entries in line with the files on disk and the player's state
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Must be set before execute. doInBackground reads the activity's playlist and services
		 * from the worker thread through it.
		 */
		Audio239036 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean result;
			// For each playlist item a cache entry's downloaded flag is cleared unless downloads
			// are kept and the file exists. Queued downloads resume when that preference is on, a
			// PLAYING or STREAMING entry that is not the current track is set to STOPPED, and the
			// current track takes the player's state. Any change makes the result true.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepDownloaded = AudioPrefs.isKeepDownloaded();
				boolean resumeQueued = AudioPrefs.shouldResumeQueued();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another list is playing, an empty item stands in for the current one,
					// so no row matches it.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					result = false;
					// Cancellation is checked before each item, so a cancelled pass stops early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String address = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(address)) {
								CacheItem cacheItem = activity.cacheService.getItem(address);
								// A cached entry is marked uncached unless downloads are kept
								// and the file exists.
								if (cacheItem.downloaded && !(keepDownloaded && activity.isCachedFileAvailable(address))) {
									// The cached file is gone
									activity.cacheService.setItemFlag(address, false);
									result = true;
								}
								CacheItem.CacheItemState cacheState = cacheItem.state;
								if (resumeQueued && cacheState == CacheItem.CacheItemState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheItemState.PLAYING || cacheState == CacheItem.CacheItemState.STREAMING)
										&& (!playingThisPlaylist || !isCurrentTrack)) {
									activity.cacheService.setItemState(address, CacheItem.CacheItemState.STOPPED);
									result = true;
								}
							}
							if (playingThisPlaylist && isCurrentTrack) {
								// Sync the current item's status.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(address, CacheItem.CacheItemState.STREAMING);
										result = true;
									} else {
										activity.cacheService.setItemState(address, CacheItem.CacheItemState.PLAYING);
										result = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(address, CacheItem.CacheItemState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a player service, only the downloaded-flag cleanup runs.
					int count = activity.playlist.size();
					result = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String address = item.uri;
							if (activity.cacheService.hasItem(address) && activity.cacheService.getItem(address).downloaded
									&& !(keepDownloaded && activity.isCachedFileAvailable(address))) {
								activity.cacheService.setItemFlag(address, false);
								result = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				result = false;
			}
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only after a completed pass that changed at least one entry.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
