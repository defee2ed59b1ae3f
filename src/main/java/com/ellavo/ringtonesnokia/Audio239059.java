/*
 * Runs a sound list screen that shows a fixed set of tracks from resource arrays, plays them
 * through a bound playback service, and lets the user set a track as ringtone, notification or
 * alarm sound, or share it. The playlist either comes straight from the arrays or, when
 * expandable, through a separate manager service that loads, expands and saves it and reports back
 * by broadcast to PlaylistManagerReceiver; syncPlaylist then hands each new list to the playback
 * service while keeping its current track. Playback state flows the other way through
 * AudioServiceReceiver, which redraws rows and the seek bar only while the service plays this
 * playlist. Setting a sound is a chain of a write-settings check, a storage permission check and
 * setRingtone, with pendingType and pendingIndex carrying the request across dialogs and system
 * callbacks. onStart binds and registers receivers and onStop unbinds and unregisters them, so the
 * two must stay paired.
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
 * Acts as its own view click, row click and row context listener; refreshList passes this activity
 * to PlaylistAdapter for those three roles.
 */
public class Audio239059 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextListener
{

	private static boolean firstRun = true;

	/**
	 * Static, so one resolver is shared by every instance; isParentReachable asks it about this
	 * activity under the "material" key.
	 */
	private static AndromoActivity.ParentActivityResolver parentResolver = new AndromoActivity.ParentActivityResolver();

	/**
	 * Replaced from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Builds the event name from the activity type, giving "soundboard_event".
	 */
	private static String soundboardEventName()
	{
		return "Soundboard".toLowerCase() + "_event";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The possible parent activity class names come from a string array resource, not from
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio239059_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Soundboard";
	}

	/**
	 * The request codes are the pendingType values 1 to 3 that were passed to requestPermissions,
	 * so each case maps back to its RingtoneManager type and resumes with the stored pendingIndex.
	 * A denied grant or an empty result array does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Every result, including codes handed to the base class, clears the pending pair, so a
		// later return from the settings screen cannot replay an old request.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{

		super.onDestroy();

		// retainingInstance is true only during a configuration change, because
		// onRetainCustomNonConfigurationInstance runs before onDestroy then; playback therefore
		// survives a rotation but is stopped on any other destroy.
		if (audioService != null && !retainingInstance && audioService.isPlaying())
		{
			Intent playerStopRequest = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(playerStopRequest);
		}
		// An info fetch still running is cancelled and dropped together with its pending item.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Set from the binder in playbackConnection and cleared in onDestroy; it stays null until the
	 * bind completes, so callers check it before use.
	 */
	private AudioService audioService;

	private AudioCacheHolder cacheHolder;

	private Toast toast = null;

	/**
	 * serviceBindRequested marks a bind in flight so onStart does not bind twice before
	 * onServiceConnected arrives; onStop clears both flags.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBindRequested = false;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True when the track arrays need the playlist manager; it decides between loading through
	 * broadcasts and building the list directly, and is kept across recreation in the state
	 * bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private RefreshCacheTask refreshTask;

	// Context menu and share action switches
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * -1 until onCreate resolves it; it is used to put the app name into share text.
	 */
	int appId = -1;

	/**
	 * Applies the playlist manager's results: a load or an expansion swaps in the manager's
	 * current playlist, a missing file triggers an expansion, and an expansion failure ends the
	 * refresh spinner. Registered in onStart and unregistered in onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ellavo.ringtonesnokia.Audio239059.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service against the old
				// list; a service that has no playlist at all also counts as playing this one.
				boolean wasPlayingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// The user's current repeat and shuffle choices are carried onto the incoming
				// playlist instead of the modes it was stored with.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist currentPlaylist = Audio239059_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service gets the new list with its current track kept, the adapter is
					// re-pointed, and the loaded list is saved back through the manager.
					syncPlaylist(playlist);
					refreshList();
					savePlaylist();

					if (wasPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("com.ellavo.ringtonesnokia.Audio239059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing could be loaded, so the list is rebuilt from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.ellavo.ringtonesnokia.Audio239059.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like a load, except nothing is saved here, because the expand request
				// already asked the manager to save after expanding.
				boolean wasPlayingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist currentPlaylist = Audio239059_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);
					refreshList();

					if (wasPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				// Ends the spinner started by expandPlaylist whether or not a playlist came back.
				hideRefreshIndicator();
			}
			else if ("com.ellavo.ringtonesnokia.Audio239059.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ellavo.ringtonesnokia.Audio239059.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status arrives as an enum constant name; valueOf throws
				// IllegalArgumentException for a name PlaylistStatus does not have.
				String statusCodeStr = intent.getStringExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.STATUS");

				if (statusCodeStr != null)
				{
					PlaylistStatus statusCode = PlaylistStatus.valueOf(statusCodeStr);

					switch (statusCode)
					{
						// Only an expansion failure needs handling here, and it just stops the
						// refresh spinner.
						case ERROR_EXPANDING:
						{
							hideRefreshIndicator();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors the playback service's broadcasts on this screen: state changes redraw the rows,
	 * position updates move the seek bar and time label, and errors replace the title line.
	 * Registered in onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are acted on only while the service plays this playlist, so the rows and
			// seek bar never follow another list's playback.
			if (isPlayingThisPlaylist())
			{
				if ("com.ellavo.ringtonesnokia.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.STATE");
					int type = intent.getIntExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 0);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.ellavo.ringtonesnokia.broadcast.POSITION_CHANGED".equals(action))
				{
					// seekBar is null after onStop, so position updates arriving then are dropped;
					// the time label is looked up once and then cached in timeCurrentView.
					if (seekBar != null)
					{
						int seekPos = intent.getIntExtra("com.ellavo.ringtonesnokia.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPos);
						if (timeCurrentView == null)
						{
							timeCurrentView = (TextView)findViewById(R.id.time_current);
						}

						if (timeCurrentView != null)
						{
							timeCurrentView.setText(TimeFormatter.format(seekPos));
						}
					}
				}
				else if ("com.ellavo.ringtonesnokia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{

				}
				else if ("com.ellavo.ringtonesnokia.broadcast.TRACK_CHANGED".equals(action))
				{

				}
				else if ("com.ellavo.ringtonesnokia.broadcast.ERROR".equals(action))
				{
					// The error text goes through setStatusText, which also keeps it in statusText
					// for recreation.
					String errorMessage = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setStatusText(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Set by cacheConnection; several context actions fall back to starting AudioCacheService with
	 * an intent while this is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ellavo.ringtonesnokia.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the playback service once bindService completes and reconciles its playlist with
	 * the activity's.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName arg0, IBinder arg1)
		{

			// The service instance is taken from the binder's serviceReference.
			audioService = (AudioService)((ServiceBinder)arg1).serviceReference.get();
			serviceConnected = true;

			// Three cases: a service with no or an empty playlist is given this one without
			// autoplay; a service already holding this playlist is adopted as is; a service on a
			// different playlist is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist playerPlaylist = audioService.getPlaylist();

				if (playerPlaylist == null || playerPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(playerPlaylist))
				{
					// Adopting the service's instance makes the activity and service share one
					// object, so index changes made by either side show in the list once the
					// adapter points at it.
					playlist = playerPlaylist;

					audioService.playerType = 1;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.setPlaylist(playerPlaylist);
					}
				}

				// An autoplay requested before the service connected starts the first track now.
				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceConnected = false;
		}
	};

	/**
	 * Receives the cache service, marks it bound and asks it for this screen's cache file by name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName arg0, IBinder arg1)
		{
			cacheService = (AudioCacheService)((ServiceBinder)arg1).serviceReference.get();
			cacheBound = true;
			cacheService.requestFile("Audio239059_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// cacheHolder is tied to the bound cache service, so it is dropped on disconnect.
			cacheBound = false;
			cacheHolder = null;
		}
	};

	/**
	 * Looked up lazily from R.id.time_current by whichever updater needs it first.
	 */
	private TextView timeCurrentView;
	/**
	 * Whether the refresh menu item is kept; true whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it and the state bundle carries it across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * null when the menu is not built or has no refresh item, in which case showRefreshIndicator
	 * only sets startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Keys shared by onSaveInstanceState and onCreate; a key changed on one side only would
	 * silently lose that value.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_LAST_ERROR_HTML = "LastBad7Html";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Each code doubles as a pendingType value and as the request code sent to
	 * ActivityCompat.requestPermissions, and onRequestPermissionsResult switches on it to pick the
	 * RingtoneManager type.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_SETTINGS_PERMISSION = 50;

	/**
	 * File name sent with every load, expand and save request to the playlist manager.
	 */
	private static final String PLAYLIST_FILENAME = "Audio239059_playlist.json";

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The list shown in the adapter; load and expand broadcasts replace it, and onServiceConnected
	 * may swap in the service's own instance.
	 */
	private Playlist playlist;
	private String statusText;

	/**
	 * The item whose info is being fetched; onCreate treats a restored non-null value as an info
	 * fetch to resume.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoLoader trackInfoTask;
	private View trackInfoView;
	boolean showingTrackInfo;
	private boolean retainingInstance;
	/**
	 * Compared by isNewErrorHtml before a live-stream fetch; saved across recreation.
	 */
	volatile String lastErrorHtml;
	/**
	 * These fields hold the text the track info dialog shows; the info callbacks fill them and the
	 * state bundle keeps them so the dialog can be refilled after rotation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;

	private int sentinelA = -536870913;
	private int sentinelB = -536870913;
	/**
	 * -1 means no sound request is pending. pendingType is one of the three request codes and
	 * pendingIndex a playlist position; both are set and cleared together.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private TextView trackTitleView;

	/**
	 * Created with the activity on the main thread, so every runnable posted to it runs on that
	 * thread.
	 */
	private final Handler handler = new Handler();
	private boolean titleBlinkOn = false;
	/**
	 * Each run flips the current time label between visible and invisible; it does nothing until
	 * that label has been looked up.
	 */
	private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (titleBlinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	private int toolbarColor;
	/**
	 * Display rotation seen in onCreate; onPause compares against it to tell a rotation from
	 * leaving the screen.
	 */
	private int lastRotation = -1;

	@Override
	protected void onStart()
	{

		super.onStart();

		// The player type preference is re-read on every start so a change made elsewhere applies
		// on return.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Binds only when neither connected nor already waiting for a bind, since onStart can run
		// repeatedly while a bind is still pending.
		if (!serviceConnected && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent startRequest = new Intent("com.ellavo.ringtonesnokia.soundboard.action.START", null, this, SoundboardService.class);
			// PLAYER_TYPE 1 matches the playerType value this screen sets on the service
			// everywhere else.
			startRequest.putExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 1);
			bindService(startRequest, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters and nulls it, so repeated starts never register twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ellavo.ringtonesnokia.broadcast.STATE_CHANGED");
			filter.addAction("com.ellavo.ringtonesnokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ellavo.ringtonesnokia.broadcast.POSITION_CHANGED");
			filter.addAction("com.ellavo.ringtonesnokia.broadcast.TRACK_CHANGED");
			filter.addAction("com.ellavo.ringtonesnokia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ellavo.ringtonesnokia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ellavo.ringtonesnokia.Audio239059.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ellavo.ringtonesnokia.Audio239059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ellavo.ringtonesnokia.Audio239059.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ellavo.ringtonesnokia.Audio239059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ellavo.ringtonesnokia.Audio239059.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	@Override
	protected void onStop()
	{

		super.onStop();

		// Saves the list on leaving, unless the manager is already saving or expanding, so two
		// writes of the same file are not started together.
		if (playlistExpandable && !Audio239059_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// The cache refresh holds the activity through hostActivity, so it is cancelled as the
		// screen stops.
		if (refreshTask != null)
		{
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// Unbinds even when only a bind request is outstanding, because bindService has already
		// registered the connection.
		if (serviceConnected || serviceBindRequested)
		{
			unbindService(playbackConnection);
			serviceConnected = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped; setStatusText looks the title view up again, and a null
		// seekBar turns position broadcasts into no-ops.
		trackTitleView = null;
		seekBar = null;

		// The spinner is collapsed and its deferred request cleared; onRestart starts a new one if
		// the manager is asked to expand again.
		hideRefreshIndicator();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist goes through the manager, so only then is the saved manager
		// status re-checked on return.
		if (playlistExpandable)
		{
			AdBannerHelper.refresh();

			PlaylistStatus status = Audio239059_PlaylistManager.readStatus(this);

			// EXPANDED repeats the expansion; SAVED reloads the file with a one-day age limit,
			// 86400000 ms, the same limit onCreate uses.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, passing age as its max-age extra; the
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 while a track
	 * info dialog is being restored and one day otherwise.
	 */
	private void loadPlaylist(long age)
	{
		Intent loadPlaylistRequest = new Intent(
				"com.ellavo.ringtonesnokia.Audio239059.PlaylistManager.action.LOAD",
				null,
				this,
				Audio239059_PlaylistManager.class);

		loadPlaylistRequest.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadPlaylistRequest.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.MAX_AGE_MILLISECS", age);

		startService(loadPlaylistRequest);
	}

	private void expandPlaylist()
	{
		Intent playlistExpandRequest = new Intent(
				"com.ellavo.ringtonesnokia.Audio239059.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio239059_PlaylistManager.class);

		// The manager is handed an empty playlist carrying the id, modes and class name through a
		// static setter before the service starts, since the intent itself only carries resource
		// ids and options.
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio239059/playlist_721172_417767_239059";
		playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
		playlistBuilder.shuffleMode = currentShuffleMode();
		playlistBuilder.repeatMode = currentRepeatMode();
		playlistBuilder.className = getClass().getName();

		Audio239059_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		playlistExpandRequest.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239059_track_files);
		playlistExpandRequest.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239059_track_titles);
		playlistExpandRequest.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239059_track_descriptions);
		playlistExpandRequest.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239059_track_types);
		playlistExpandRequest.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager is told to save the result, which is why the EXPANDED broadcast handler does
		// not save again.
		playlistExpandRequest.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistExpandRequest);

		// The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshIndicator();
	}

	private void savePlaylist()
	{
		Intent playlistSaveRequest = new Intent(
				"com.ellavo.ringtonesnokia.Audio239059.PlaylistManager.action.SAVE",
				null,
				this,
				Audio239059_PlaylistManager.class);

		playlistSaveRequest.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// The playlist travels through the manager's static current-playlist slot, so it has to be
		// set before the save request is started.
		Audio239059_PlaylistManager.setCurrentPlaylist(playlist);

		startService(playlistSaveRequest);
	}


	private Playlist.RepeatMode currentRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		// Repeat mode is kept in a named preferences file shared under the SoundBoardActivity
		// name, not in this activity's own preferences.
		SharedPreferences state = getSharedPreferences("com.ellavo.ringtonesnokia.SoundBoardActivity", MODE_PRIVATE);

		if (state != null)
		{
			// A missing key gives OFF; a stored name that is not a RepeatMode constant makes
			// valueOf throw IllegalArgumentException.
			repeatMode = Playlist.RepeatMode.valueOf(state.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// These fallbacks apply only when no preferences object is returned.
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{

		// The new mode is applied to the service, the playlist and the preferences, so it holds
		// for current playback, the next sync and the next launch.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences state = getSharedPreferences("com.ellavo.ringtonesnokia.SoundBoardActivity", MODE_PRIVATE);

		if (state != null)
		{
			SharedPreferences.Editor editor = state.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so currentRepeatMode sees the new value straight
				// away.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				// One Toast is created lazily and reused, so rapid taps change its text rather
				// than creating a new toast each time.
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private void savePosition()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row under listIndex in this activity's preferences
			// for refreshList to scroll back to; NO_POSITION, for example when no row is fully
			// visible, is stored as 0.
			int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (itemPosition == RecyclerView.NO_POSITION)
			{
				itemPosition = 0;
			}

			SharedPreferences listState = getPreferences(MODE_PRIVATE);

			if (listState != null)
			{
				SharedPreferences.Editor editor = listState.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", itemPosition);
					editor.commit();
				}
			}
		}
	}

	/**
	 * The adapter is created once and only re-pointed at the current playlist after that. A
	 * pending autoplay starts track 0 if the player is stopped, or if it is paused on a
	 * different playlist.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(Audio239059.this, Audio239059.this, Audio239059.this, playlist, R.layout.audio_list_row_audio239059);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the row saved by savePosition, defaulting to the top of the list.
			SharedPreferences listState = getPreferences(MODE_PRIVATE);

			if (listState != null)
			{
				int listIndexStart = listState.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndexStart);
				}
			}

			if (autoPlayPending && playlist != null && audioService != null)
			{
				boolean wasPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !wasPlayingThisPlaylist))
				{
					playTrack(0);
				}

				// Cleared even when nothing was started, so the pending autoplay is tried only
				// once.
				autoPlayPending = false;
			}
		}
	}

	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The chosen index is set on the playlist first, so the copy handed to the service
			// below already points at this track.
			playlist.setCurrentIndex(position);
		}

		AudioItem trackToPlay = null;

		// The adapter is read from recyclerView, so playback needs onCreate to have found the list
		// view and refreshList to have set an adapter.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		if (adapter != null)
		{
			trackToPlay = adapter.getItem(position);
		}

		if (trackToPlay != null && audioService != null)
		{
			// The service gets this playlist before the play request so TRACK_INDEX refers to
			// these items.
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);

			Intent startRequest = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startRequest.putExtra("com.ellavo.ringtonesnokia.extra.TRACK_INDEX", position);
			startService(startRequest);

			// Forces setStatusText to look the title view up again.
			trackTitleView = null;

			// A play made before the bind finished also binds, reusing the play intent as the bind
			// intent.
			if (!serviceConnected)
			{
				serviceBindRequested = true;
				bindService(startRequest, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0)
		{
			playTrack(position);

			Audio239059.soundboardEventName();
			getActivityTitleForAnalytics();
		}
	}

	private void setRingtone(int position, int type)
	{
		// Checks run in order: external storage mounted, a playlist present, a valid index and an
		// item there; each failure shows its own toast and stops.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}

				if (item != null)
				{
					// Live streams are refused with a toast naming the sound type through
					// typeLabel.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
					{
						// The copy and registration are done by SetRingtoneService, which reports
						// back with the broadcasts SetRingtoneReceiver listens for; the playlist
						// folder is passed so it can locate the file.
						Intent setRingtoneRequest = new Intent(this, SetRingtoneService.class);
						setRingtoneRequest.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneRequest.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneRequest.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_TYPE", type);

						startService(setRingtoneRequest);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; back or
	 * an outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		(new android.support.v7.app.AlertDialog.Builder(this))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private boolean canWriteSettings()
	{
		// Before API 23 writing system settings needs no runtime grant, so the check passes there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean isCachedFileAvailable(String uri)
	{
		// Needs a bound cache service and a non-empty uri; the file path for the uri comes from
		// that service.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Builds the share line as title, then artist, album and year in parentheses separated by
	 * commas, then the uri for remote items, all wrapped in the listening_to string. Example:
	 * title "Song", artist "A", year "1999" and no album gives "Song (A, 1999)" before wrapping.
	 */
	private String listeningToText(AudioItem item)
	{
		String text = "";
		if (item != null && item.title != null && item.title.length() > 0)
		{
			boolean commaNeeded = false;
			text = item.title;

			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean hasArtist = false;
			if (artist != null && artist.length() > 0)
			{
				hasArtist = true;
			}

			boolean hasAlbum = false;
			if (album != null && album.length() > 0)
			{
				hasAlbum = true;
			}

			boolean hasYear = false;
			if (year != null && year.length() > 0)
			{
				hasYear = true;
			}

			if (hasArtist || hasAlbum || hasYear)
			{
				text = text + " (";

				if (hasArtist)
				{
					text = text + artist;
					commaNeeded = true;

					if (hasAlbum)
					{
						if (commaNeeded)
						{
							text = text + ", ";
						}
						text = text + album;
						commaNeeded = true;
					}
					if (hasYear)
					{
						if (commaNeeded)
						{
							text = text + ", ";
						}
						text = text + year;
					}
				}
				else if (hasAlbum)
				{
					text = text + album;
					commaNeeded = true;

					if (hasYear)
					{
						if (commaNeeded)
						{
							text = text + ", ";
						}
						text = text + year;
					}
				}
				else if (hasYear)
				{
					text = text + year;
				}

				text = text + ")";
			}

			// Remote items also get their uri, separated by one space, so the shared text includes
			// the source address.
			if (item.isRemote())
			{
				if (text.length() > 0)
				{
					text = text + " ";
				}

				text = text + item.uri;
			}
		}
		else if (item != null && item.uri != null && item.uri.length() > 0)
		{
			text = item.uri;
		}

		text = getString(R.string.listening_to, text);

		return text;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// When the share action is enabled it is forced onto the toolbar with its own icon;
		// otherwise it is removed from the menu.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu was built is started now that the item can be found.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshIndicator();
			}
		}
		else
		{
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	private void showRefreshIndicator()
	{
		// Expands the refresh item's action view as a busy sign, or records the request while the
		// menu is not built yet so onCreateOptionsMenu can replay it.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshIndicator()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The deferred flag is always cleared, so a finished refresh is not replayed on the next
		// menu build.
		startProgressWhenReady = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

		if (repeatModeItem != null)
		{
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();

			if (repeatModeMenu != null)
			{
				// Checks the submenu entry matching the stored repeat mode; OFF and any other
				// value check repeat_mode_off.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				int menuID = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ONE_TRACK:
						menuID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuID = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem repeatModeSubItem = repeatModeMenu.findItem(menuID);

				if (repeatModeSubItem != null)
				{
					repeatModeSubItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		boolean handled = false;

		switch (item.getItemId())
		{
			// Stop goes to the service as an intent action rather than a direct call, so the
			// service handles it like any other stop request.
			case R.id.stop:
				handled = true;
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.share:
				handled = true;

				String listeningToText = "";

				// The share text comes from the service's now-playing text when there is a current
				// track, otherwise from the selected item. An empty result falls back to the
				// app name.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String currentTrackTitle = audioService.getNowPlayingText();

					if (currentTrackTitle != null && currentTrackTitle.length() > 0 && !currentTrackTitle.equals(getString(R.string.no_track)))
					{
						listeningToText = getString(R.string.listening_to, currentTrackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null)
					{
						if (currentItem.isRemote())
						{
							if (listeningToText.length() > 0)
							{
								listeningToText = listeningToText + " ";
							}

							listeningToText = listeningToText + currentItem.uri;
						}
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						listeningToText = listeningToText(playlist.getCurrentItem());
					}
				}

				// An empty share line, for example with no current track and no selected item,
				// falls back to the app name resolved from appId.
				if (listeningToText.length() == 0)
				{
					listeningToText = getString(R.string.listening_to, AppInfo.getAppName(Audio239059.this, appId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);

				startActivity(shareIntent);
				break;

			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;

			case R.id.shuffle_mode_off:

				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;

			// Repeat choices count as handled only when a playlist exists; otherwise the item
			// falls through to the base class.
			case R.id.repeat_mode_off:

				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:

				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:

				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// Always shows the no-current-track toast.
			case R.id.goto_current_track:

				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:

				handled = true;

				// The scroll row is saved first so refreshList can return to it when the expanded
				// list arrives.
				savePosition();

				expandPlaylist();

				Audio239059.soundboardEventName();
				getActivityTitleForAnalytics();

				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Leaving through home or a task switch stops playback, unless the activity is being kept
	 * across a configuration change.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		if (audioService != null && !retainingInstance && audioService.isPlaying())
		{
			Intent playerStopRequest = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(playerStopRequest);
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service's playlist is the
	 * same playlist as this one.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean playing = false;
		if (audioService != null && playlist != null)
		{
			Playlist playerPlaylist = audioService.getPlaylist();

			if (playlist.isSamePlaylist(playerPlaylist))
			{
				playing = true;
			}
		}
		return playing;
	}

	/**
	 * Hands newPlaylist to the service while keeping the service on its current track. If the
	 * service is playing a different playlist the method returns without touching it; otherwise
	 * the current index is remapped, the playback position copied, and the new list set on the
	 * service.
	 */
	private void syncPlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist playerPlaylist = audioService.getPlaylist();
			if (playerPlaylist != null)
			{
				Playlist.prepare();

				// The index is remapped only when the service's list no longer equals the
				// activity's list.
				if (!playerPlaylist.isEqualTo(playlist))
				{
					if (!playerPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Starts from the service's own index and falls back to searching newPlaylist
					// by item, then by uri. Example: the service is on index 3, "b.mp3"; the
					// expanded list has an extra item, so index 3 now holds another track, indexOf
					// finds "b.mp3" at 4 and the selection becomes 4.
					int newSel = playerPlaylist.getCurrentIndex();

					if (newSel == -1 || !AudioItem.areSame(newPlaylist.getItem(newSel), audioService.getCurrentItem()))
					{
						AudioItem trackToMatch = audioService.getCurrentItem();

						if (trackToMatch != null)
						{
							newSel = newPlaylist.indexOf(trackToMatch);

							if (newSel == -1)
							{
								newSel = newPlaylist.indexOfUri(trackToMatch.uri);
							}
						}
						else
						{
							newSel = -1;
						}
					}

					// An index that matched nothing, -1, is not applied, so the new list keeps its
					// own selection.
					if (newPlaylist.isValidIndex(newSel))
					{
						newPlaylist.setCurrentIndex(newSel);
					}
				}
				// The playback position is copied even when the lists already match.
				newPlaylist.playbackPosition = audioService.getPlaybackPosition();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The permission is re-checked with canWriteSettings instead of trusting resultCode; when
		// granted, a stored request moves on to the storage permission step, otherwise it is
		// dropped.
		if (requestCode == REQUEST_CODE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingIndex != -1)
				{
					proceedWithWritePermissionCheck(pendingType, pendingIndex);
				}
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void proceedWithWritePermissionCheck(int type, int position)
	{
		// The pair is stored first because the dialog and permission callbacks run later and read
		// it back.
		pendingType = type;
		pendingIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for a rationale, a confirm dialog comes first; its OK sends the
			// real request and any other outcome clears the pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// pendingType is the request code here, routed back through
								// onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio239059.this, new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
							default:
								pendingType = -1;
								pendingIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Already granted: act now and clear the pair, since no callback will follow.
			switch (type)
			{
				case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				{
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
				{
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
				{
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	// True when there is no telephony manager or the device has a phone radio
	private boolean hasTelephony()
	{
		boolean phone = false;

		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			phone = true;
		}

		return phone;
	}

	private void requestSettingsPermission(int type, int position)
	{
		// The pair is stored before the dialog because the user may leave for the settings screen
		// and return through onActivityResult.
		pendingType = type;
		pendingIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens the per-app write-settings page for this package; its
								// return is handled under REQUEST_CODE_SETTINGS_PERMISSION.
								intent.setData(Uri.parse("package:com.ellavo.ringtonesnokia"));
								startActivityForResult(intent, REQUEST_CODE_SETTINGS_PERMISSION);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
							default:
								pendingType = -1;
								pendingIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;

		// The menu item id is the track position and the group id is the action, as built in
		// onCreateContextMenu for groups 1–4.
		int position = item.getItemId();

		if (position != -1)
		{
			switch (item.getGroupId())
			{
				// Each sound entry checks its show flag, then goes to the write-settings step or
				// straight to the storage permission step; a false flag still marks the item
				// handled.
				case 1 :
				{
					if (showRingtoneMenu)
					{
						if (canWriteSettings())
						{
							proceedWithWritePermissionCheck(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
						}
						else
						{
							requestSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
						}
					}
					handled = true;
					break;
				}

				case 2 :
				{
					if (showNotificationMenu)
					{
						if (canWriteSettings())
						{
							proceedWithWritePermissionCheck(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
						}
						else
						{
							requestSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
						}
					}
					handled = true;
					break;
				}

				case 3 :
				{
					if (showAlarmMenu)
					{
						if (canWriteSettings())
						{
							proceedWithWritePermissionCheck(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
						}
						else
						{
							requestSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
						}
					}
					handled = true;
					break;
				}

				// Builds a plain-text share of the chosen row, falling back to the app name for an
				// empty line and toasting when the playlist or item is missing.
				case 4 :
				{
					if (showShareMenu)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem item_share = playlist.getItem(position);

							if (item_share != null)
							{
								String listeningText = listeningToText(item_share);

								if (listeningText.length() == 0)
								{
									listeningText = getString(R.string.listening_to, AppInfo.getAppName(Audio239059.this, appId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					handled = true;
					break;
				}

				// Stores the item and opens the progress dialog; onPrepareDialog starts the actual
				// fetch.
				case 6 :
				{
					if (playlist != null)
					{
						AudioItem item_info = playlist.getItem(position);

						if (item_info != null)
						{
							item_info.type.isLiveStream();
							pendingItem = item_info;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					handled = true;
					break;
				}

				// Downloads through the bound cache service when available, otherwise by starting
				// AudioCacheService with a DOWNLOAD intent with AUTOPLAY true; live streams and
				// non-downloadable items are skipped.
				case 11 :
				{
					if (playlist != null)
					{
						AudioItem item_download;

						item_download = playlist.getItem(position);

						if (item_download != null)
						{
							if (item_download.isDownloadable() && !item_download.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.download(item_download.uri, false, true);
								}
								else
								{
									Intent cacheRequest = new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheRequest.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", item_download.uri);
									cacheRequest.putExtra("com.ellavo.ringtonesnokia.extra.AUTOPLAY", true);
									startService(cacheRequest);
								}

								Audio239059.soundboardEventName();
								Audio239059.this.getActivityTitleForAnalytics();
							}
						}
					}
					handled = true;
					break;
				}

				// Same as the download above but with AUTOPLAY false and no analytics call.
				case 12 :
				{
					if (playlist != null)
					{
						AudioItem item_download;

						item_download = playlist.getItem(position);

						if (item_download != null)
						{
							if (item_download.isDownloadable() && !item_download.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.download(item_download.uri, false, false);
								}
								else
								{
									Intent cacheRequest = new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheRequest.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", item_download.uri);
									cacheRequest.putExtra("com.ellavo.ringtonesnokia.extra.AUTOPLAY", false);
									startService(cacheRequest);
								}
							}
						}
					}
					handled = true;
					break;
				}

				// A download can be cancelled only through the bound cache service; without it the
				// item is handled but nothing happens.
				case 13 :
				{
					if (playlist != null && cacheService != null)
					{
						AudioItem item_cancel = playlist.getItem(position);

						if (item_cancel != null)
						{
							cacheService.cancelDownload(item_cancel.uri);
						}
					}
					handled = true;
					break;
				}

				// Plays the chosen row, as a tap on it would.
				case 14 :
				{
					playTrack(position);

					Audio239059.soundboardEventName();
					getActivityTitleForAnalytics();

					handled = true;
					break;
				}

				case 15 :
				{
					playTrack(position);

					Audio239059.soundboardEventName();
					getActivityTitleForAnalytics();

					handled = true;
					break;
				}

				// Pauses only when the service is playing this playlist and the chosen row is its
				// current track.
				case 16 :
				{
					if (audioService != null && playlist != null)
					{
						boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

						if (isThisPlaylist && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 1;
							audioService.setAutoPlay(false);

							Intent pauseRequest = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseRequest);
						}
					}
					handled = true;
					break;
				}

				// Stops only when the service is playing this playlist and the chosen row is its
				// current track.
				case 17 :
				{
					if (audioService != null && playlist != null)
					{
						boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

						if (isThisPlaylist && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 1;
							audioService.setAutoPlay(false);

							Intent stopRequest = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopRequest);
						}
					}
					handled = true;
					break;
				}

				// Sets the row's cache index to 0 and redraws the list when something changed.
				case 18 :
				{
					if (audioService != null && playlist != null)
					{
						boolean isThisPlaylist = false;
						boolean changed = false;

						if (audioService != null)
						{
							Playlist playerPlaylist = audioService.getPlaylist();

							if (playlist.isSamePlaylist(playerPlaylist))
							{
								isThisPlaylist = true;
							}
						}

						// The track is released first when it is the one playing. setItemIndex is
						// then called with 0, and the list is redrawn only if something was sent to
						// the cache.
						if (isThisPlaylist && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.resetPlayer();

							if (cacheService != null)
							{
								cacheService.setItemIndex(playlist.getUri(position), 0);
							}
							changed = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setItemIndex(playlist.getUri(position), 0);
								changed = true;
							}
						}
						if (changed)
						{
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				}

				// Deletes the cached file through the bound cache service, or through a DELETE
				// intent to AudioCacheService when it is not bound.
				case 19 :
				{
					if (playlist != null)
					{
						AudioItem item_unsave = playlist.getItem(position);

						if (item_unsave != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteFile(item_unsave.uri);
							}
							else
							{
								Intent clearCacheItemRequest = new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								clearCacheItemRequest.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", item_unsave.uri);
								startService(clearCacheItemRequest);
							}
						}
					}
					handled = true;
					break;
				}
			}
		}

		return handled || super.onContextItemSelected(item);
	}

	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int position)
	{
		// The menu item id carries the row position and the group id the action, which is how
		// onContextItemSelected decodes the choice; an invalid index gives an empty menu.
		AudioItem item = null;

		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				item = playlist.getItem(position);

				if (item != null)
				{
					contextMenu.setHeaderTitle(item.title);
				}
				else
				{
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry is offered only on devices that pass hasTelephony, matching
				// the check in setRingtone.
				if (showRingtoneMenu && hasTelephony())
				{
					contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (showNotificationMenu)
				{
					contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (showAlarmMenu)
				{
					contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (showShareMenu)
				{
					contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{

		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
			{
				// An indeterminate progress dialog shown while track info is fetched.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the task and removes the dialog, so the next showDialog
						// builds a fresh one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				break;
			}

			case DIALOG_TRACK_INFO:
			{
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(Audio239059.this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Closing the dialog by OK or cancel clears showingTrackInfo, so
								// it is not restored after the next recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create()
				;

				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{

		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// The dialog is filled only while showingTrackInfo is set; the title falls back to
				// the no-title string.
				if (showingTrackInfo && trackInfoView != null)
				{

					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null)
					{
						if (trackTitle != null && trackTitle.length() > 0)
						{
							title.setText(trackTitle);
						}
						else
						{
							title.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each optional section, heading, divider and text alike, is shown only with
					// non-empty text and set GONE otherwise, so a value from a previous track
					// cannot linger.
					if (trackArtist != null && trackArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artist != null)
						{
							artist.setText(trackArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artist != null)
						{
							artist.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (album != null)
						{
							album.setText(trackAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (album != null)
						{
							album.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (year != null)
						{
							year.setText(trackYear);
							year.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (year != null)
						{
							year.setVisibility(View.GONE);
						}
					}

					View onlineHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View onlineLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView online = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						if (onlineHeading != null)
						{
							onlineHeading.setVisibility(View.VISIBLE);
						}
						if (onlineLine != null)
						{
							onlineLine.setVisibility(View.VISIBLE);
						}
						if (online != null)
						{
							online.setText(trackShoutcast);
							online.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (onlineHeading != null)
						{
							onlineHeading.setVisibility(View.GONE);
						}
						if (onlineLine != null)
						{
							onlineLine.setVisibility(View.GONE);
						}
						if (online != null)
						{
							online.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (description != null)
						{
							description.setText(trackDescription);
							description.setVisibility(View.VISIBLE);

							// Posted so the saved offset is applied after the new text is laid
							// out.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (description != null)
						{
							description.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			// Live streams are fetched with RemoteTrackInfoTask. Assets are opened from the playlist
			// directory, and other tracks are read from their URL. Each path ends by removing the
			// progress dialog and showing DIALOG_TRACK_INFO.
			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem item_info = pendingItem;

				if (item_info != null)
				{
					if (item_info.type.isLiveStream())
					{
						// A live stream is fetched only when isNewErrorHtml returns true for its
						// uri; otherwise the dialog shows empty info at once.
						if (isNewErrorHtml(item_info.uri))
						{
							pendingItem = item_info;
							RemoteTrackInfoTask shoutcastTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.RemoteInfoCallback()
							{
								@Override
								public final void onInfoLoaded(TrackInfo2 info)
								{
									showTrackInfo(item_info, info);
								}

								@Override
								public final void onInfoError(String html, int code)
								{
									// Error codes -3 and -1 record the returned html in
									// lastErrorHtml; other codes leave it unchanged.
									switch (code)
									{
										case -3:
										case -1:
										{
											lastErrorHtml = html;
											break;
										}
										default:
											break;
									}
								}
							});
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item_info.uri});
						}
						else
						{
							showTrackInfo(item_info, TrackInfo2.empty());
						}
					}
					else
					{
						pendingItem = item_info;
						// Fills the dialog fields from the item and the read tags, using empty
						// strings when no info came back, then swaps the progress dialog for the
						// info dialog.
						TrackInfoCallback listener = new TrackInfoCallback()
						{
							@Override
							public final void onTrackInfo(TrackInfo info)
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								pendingItem = null;
								trackTitle = item_info.title;
								if (info != null)
								{
									trackArtist = info.artist;
									trackAlbum = info.album;
									trackYear = info.year;
								}
								else
								{
									trackArtist = "";
									trackAlbum = "";
									trackYear = "";
								}
								trackShoutcast = "";
								trackDescription = item_info.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								trackInfoTask = null;
								showDialog(DIALOG_TRACK_INFO);
							}
						};

						if (item_info.isAsset())
						{
							AssetTrackInfoTask2 assetTask = new AssetTrackInfoTask2(listener);
							trackInfoTask = assetTask;
							try
							{
								String path = item_info.uri;
								// Asset paths are prefixed with the playlist folder when it is
								// non-empty; for example, folder "sounds" and uri "a.mp3" open
								// "sounds/a.mp3".
								String folderName = playlist.folder;
								if (folderName != null && !"".equals(folderName))
								{
									path = folderName + "/" + path;
								}

								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);

								assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								// When the asset cannot be opened the dialog switch is posted to
								// the handler, so it runs after onPrepareDialog returns, and the
								// dialog shows the item's own title and description.
								if (handler != null)
								{
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											pendingItem = null;
											trackInfoTask = null;
											trackTitle = item_info.title;
											trackArtist = "";
											trackAlbum = "";
											trackYear = "";
											trackShoutcast = "";
											trackDescription = item_info.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							// Items that are not assets are read from their uri by
							// AssetTrackInfoTask.
							AssetTrackInfoTask remoteFileTask = new AssetTrackInfoTask(listener);
							trackInfoTask = remoteFileTask;

							remoteFileTask.execute(new String[]{item_info.uri});
						}

					}
				}
				else
				{
					// With no pending item, for example after a restore that saved none, the
					// progress dialog is removed and a toast shown, posted so it runs after this
					// method returns.
					if (handler != null)
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Audio239059.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
				}

				break;
			}
		}
	}

	/**
	 * Clears the task and pending item, then posts to the main handler to swap the progress dialog
	 * for the info dialog filled from the live-stream info.
	 */
	private void showTrackInfo(final AudioItem item_info, final TrackInfo2 info)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);

				// TrackInfo2.empty() is compared by identity, so only that exact object counts as
				// no info.
				if (info != null && info != TrackInfo2.empty())
				{
					String lineSeparator = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0)
					{
						// The song title is appended after a blank line; for example, item "Radio
						// X" with song "Tune" becomes "Radio X", an empty line, then "Tune".
						trackTitle = item_info.title + lineSeparator + lineSeparator + info.getSongTitle();
					}
					else
					{
						trackTitle = item_info.title;
					}
					// Stream status text lists online or offline, current and unique listeners,
					// peak listeners, listener limit and bitrate, one per line.
					trackShoutcast =
							(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
									+ lineSeparator
									+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
									+ lineSeparator
									+ getString(R.string.metadata_peak_listeners, info.peakListeners)
									+ lineSeparator
									+ getString(R.string.metadata_max_listeners, info.maxListeners)
									+ lineSeparator
									+ getString(R.string.metadata_bitrate, info.bitrate);
				}
				else
				{
					trackTitle = item_info.title;
					trackShoutcast = "";
				}

				trackArtist = "";
				trackAlbum = "";
				trackYear = "";
				trackDescription = item_info.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;

				showDialog(DIALOG_TRACK_INFO);

				isNewErrorHtml(item_info.uri);
			}
		});
	}

	/**
	 * False for a null uri; otherwise true unless the uri equals lastErrorHtml.
	 */
	private boolean isNewErrorHtml(String trackUrl)
	{
		boolean newErrorHtml = false;

		if (trackUrl != null)
		{
			if (!trackUrl.equals(lastErrorHtml))
			{
				newErrorHtml = true;
			}
		}
		return newErrorHtml;
	}

	private boolean autoPlayPending;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio239059_activity_title);

		// The list view and its layout manager are set up first, because refreshList and playTrack
		// read them.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1)
		{
			appId = AppInfo.resolveAppId(this);
		}

		boolean gettingTrackInfo;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastErrorHtml = savedInstanceState.getString(STATE_LAST_ERROR_HTML);
			pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// A restored pending item or an open info dialog both count as track info in progress.
			gettingTrackInfo = pendingItem != null ? true : showingTrackInfo;
			trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null)
			{
				// A restored status line is shown again on the title view.
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			gettingTrackInfo = false;
		}

		autoPlayPending = false;

		// When the manager is idle, the playlist is either loaded through it or built directly;
		// when it is busy, the result arrives later through PlaylistManagerReceiver.
		if (!Audio239059_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio239059_track_types,
					R.array.Audio239059_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				long maxAge;

				// A max age of 0 is sent while track info is being restored, otherwise one day.
				if (showingTrackInfo || gettingTrackInfo)
				{
					maxAge = 0;
				} else
				{
					maxAge = 24 * 60 * 60 * 1000; // 1 day
				}

				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable playlist is built directly from the four track arrays with the
				// same id, source, modes and class name the expansion uses, then shown at once.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

				playlistBuilder.id = "Audio239059/playlist_721172_417767_239059";

				Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this,
						R.array.Audio239059_track_files,
						R.array.Audio239059_track_titles,
						R.array.Audio239059_track_descriptions,
						R.array.Audio239059_track_types);

				trackBuilder.source = Playlist.PlaylistSource.MANUAL;

				trackBuilder.shuffleMode = currentShuffleMode();

				trackBuilder.repeatMode = currentRepeatMode();

				trackBuilder.className = getClass().getName();

				playlist = trackBuilder.build();

				refreshList();
			}
		}
		else
		{
			// On a fresh start with the manager busy, expandability is computed here; after
			// recreation the restored values stand.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio239059_track_types,
						R.array.Audio239059_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio239059_PlaylistManager.isExpanding(this))
			{
				showRefreshIndicator();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdBannerHelper.loadBanner(this, adView);

		// The starting rotation is recorded for onPause's rotation check.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
	}

	@Override
	protected void onResume()
	{

		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{

		super.onSaveInstanceState(bundle);
		// A fetch in progress is saved as its item so onCreate can restart it.
		if (pendingItem != null)
		{
			bundle.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		}
		bundle.putString(STATE_LAST_ERROR_HTML, lastErrorHtml);
		bundle.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is shown;
		// otherwise the key is not written and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View currentView = trackInfoView.findViewById(R.id.scrollview);

			if (currentView != null)
			{
				trackInfoScrollY = currentView.getScrollY();
				bundle.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		bundle.putString(STATE_TRACK_INFO_TITLE, trackTitle);
		bundle.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
		bundle.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
		bundle.putString(STATE_TRACK_INFO_YEAR, trackYear);
		bundle.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
		bundle.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);
		bundle.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		bundle.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		bundle.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		bundle.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{

		// Marks a configuration change so onDestroy and onUserLeaveHint leave playback running.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause()
	{

		super.onPause();

		// Stop playback unless the pause comes from a rotation
		if (audioService != null && audioService.isPlaying())
		{
			Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null)
			{
				int rotation = display.getRotation();
				// Example: onCreate saw rotation 0; a pause with the display still at 0 stops
				// playback, while one where it already reads 1 is treated as a rotation.
				if (lastRotation == rotation)
				{
					Intent playerStopRequest = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playerStopRequest);
				}
			}
		}

		savePosition();

		// Cleared so a later onUserLeaveHint or onDestroy without a new configuration change stops
		// playback again.
		retainingInstance = false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch colour, so the previous toolbar colour is kept.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
		}
	}

	@Override
	public void onClick(View v)
	{

		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
					// Play hands this playlist to the service and starts it at the playlist's
					// current index, or 0 when there is no playlist.
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;

						Intent startRequest = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						startRequest.putExtra("com.ellavo.ringtonesnokia.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
						startRequest.putExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 1);
						startService(startRequest);

						Audio239059.soundboardEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						Intent pauseRequest = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

						startService(pauseRequest);
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						Intent stopRequest = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

						startService(stopRequest);
					}
					break;

				case R.id.prev:
					// When the service plays this playlist, previous and next go to the service;
					// otherwise only the local selection moves and the rows are redrawn.
					if (isPlayingThisPlaylist())
					{
						Intent prevRequest = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(prevRequest);
					}
					else
					{
						if (playlist != null)
						{
							playlist.previous();

							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case R.id.next:
					if (isPlayingThisPlaylist())
					{
						Intent nextRequest = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextRequest);
					}
					else
					{
						if (playlist != null)
						{
							playlist.next(Playlist.AdvanceReason.MANUAL);

							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case R.id.indicator_shuffle:
					Playlist.ShuffleMode shuffleMode = currentShuffleMode();

					String shuffleMessage = null;

					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						shuffleMessage = getString(R.string.audio_shuffle_is_on);
					}
					else
					{
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						shuffleMessage = getString(R.string.audio_shuffle_is_off);
					}

					break;

				case R.id.indicator_repeat:
					// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
					// the new mode.
					Playlist.RepeatMode repeatMode = currentRepeatMode();

					switch (repeatMode)
					{
						case OFF:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							repeatMode = Playlist.RepeatMode.OFF;
							setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	/**
	 * Cleared in onStop; position updates are skipped while it is null.
	 */
	private SeekBar seekBar;
	/**
	 * Copies the service position to the seek bar and time label, showing "0:00" when the service
	 * reports -1, and re-posts itself every 1000 ms while playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPos = audioService.getCurrentPosition();
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						if (timeCurrentView == null)
						{
							timeCurrentView = (TextView)findViewById(R.id.time_current);
						}

						if (timeCurrentView != null)
						{
							timeCurrentView.setText(TimeFormatter.format(seekPos));
						}
					}
					else
					{
						seekBar.setProgress(seekPos);
						if (timeCurrentView == null)
						{
							timeCurrentView = (TextView)findViewById(R.id.time_current);
						}

						if (timeCurrentView != null)
						{
							timeCurrentView.setText("0:00");
						}
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Keeps the text in statusText for the state bundle and shows it on the title view, looking
	 * that view up again after onStop cleared it.
	 */
	private void setStatusText(String status)
	{
		statusText = status;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(status);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
	 * any other value.
	 */
	private String typeLabel(int type)
	{
		String label;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return label;
	}

	/**
	 * Reconciles the cache service's per-track flags and states with the current playback in the
	 * background and redraws the list when anything changed. hostActivity has to be set before the
	 * task is executed.
	 */
	final class RefreshCacheTask extends AsyncTask
	{
		Audio239059 hostActivity;

		@Override
		protected final void onPostExecute(Object object)
		{
			// The result is the Boolean from doInBackground; a cancelled task never redraws.
			boolean changed = (Boolean)object;

			if (!isCancelled() && changed)
			{
				if (hostActivity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = hostActivity.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			// Nothing is checked without both a playlist and a bound cache service, and the loop
			// stops early once the task is cancelled.
			if (hostActivity.playlist != null && hostActivity.cacheService != null)
			{
				boolean keepDownloaded = AudioPrefs.isKeepDownloaded();
				boolean autoDownload = AudioPrefs.shouldResumeQueued();

				if (hostActivity.audioService != null)
				{
					boolean isThisPlaylist = hostActivity.playlist.isSamePlaylist(hostActivity.audioService.getPlaylist());

					// When another playlist is playing, the current item is AudioItem.empty(), so
					// isSameAs compares each row against that instead of a real track.
					AudioItem current = isThisPlaylist ? hostActivity.audioService.getCurrentItem() : AudioItem.empty();
					int count = hostActivity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = hostActivity.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;

							boolean matches = item.isSameAs(current);

							if (hostActivity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = hostActivity.cacheService.getItem(uri);

								// A downloaded flag is cleared unless downloads are kept and the
								// cached file exists on disk.
								if (cacheItem.downloaded && !(keepDownloaded && hostActivity.isCachedFileAvailable(uri)))
								{
									hostActivity.cacheService.setItemFlag(uri, false);
									changed = true;
								}

								CacheItem.CacheItemState state = cacheItem.state;

								// With resume on, a QUEUED entry restarts its download; otherwise
								// a PLAYING or STREAMING entry that is not this playlist's current
								// track is set to STOPPED.
								if (autoDownload && state == CacheItem.CacheItemState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										hostActivity.cacheService.download(item.uri, false, false);
									}
								}
								else
								{
								if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) && (!isThisPlaylist || !matches))
								{
										hostActivity.cacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
										changed = true;
								}
								}
							}

							// The current track's entry then gets STREAMING, PLAYING or PAUSED
							// from the service state; a stopped service leaves it unchanged.
							if (isThisPlaylist && matches)
							{
								if (hostActivity.audioService.isPlaying())
								{
									if (hostActivity.audioService.isStreaming())
									{
										hostActivity.cacheService.setItemState(uri, CacheItem.CacheItemState.STREAMING);
										changed = true;
									}
									else
									{
										hostActivity.cacheService.setItemState(uri, CacheItem.CacheItemState.PLAYING);
										changed = true;
									}
								}
								else if (hostActivity.audioService.isPaused())
								{
									hostActivity.cacheService.setItemState(uri, CacheItem.CacheItemState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a playback service only the downloaded flags are reconciled.
					int count = hostActivity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = hostActivity.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;

							if (hostActivity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = hostActivity.cacheService.getItem(uri);

								if (cacheItem.downloaded && !(keepDownloaded && hostActivity.isCachedFileAvailable(uri)))
								{
									hostActivity.cacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}
	}
}
