/*
 * Shows a soundboard list of audio tracks, plays them through a bound SoundboardService, and lets
 * the user set a track as ringtone, notification or alarm sound via SetRingtoneService. The
 * playlist is built directly from resource arrays or, when expandable, loaded, expanded and saved
 * by Audio239068_PlaylistManager, which answers with broadcasts that replace the playlist field
 * and resync the service. onStart binds the service and registers three receivers, and onStop
 * saves, unbinds and unregisters them. The playlist, audioService and the pending-permission
 * fields are shared across menu handlers, dialogs and receivers. Setting a sound first needs the
 * write-settings grant, then storage permission, and only then calls setAsSound.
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

/**
 * Passes itself to its PlaylistAdapter as the click and context listener, so row taps arrive in
 * onItemClick and long presses in onCreateContextMenu(ContextMenu, int).
 */
public class Audio239068 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
	private static boolean enabled = true;

	private static AndromoActivity.ParentActivityResolver parentResolver;
	
	static
	{
		parentResolver = new AndromoActivity.ParentActivityResolver();
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Checks reachability with the "material" key through the resolver built once in the
		// static block.
		return parentResolver.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Candidate parent activity classes come from a string-array resource rather than from
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio239068_activity_title);
    }

    /**
     * -1 means not yet resolved; onCreate resolves it once and the share actions use it to look up
     * the app name.
     */
    int appId = -1;

    /**
     * Set only in serviceConnection.onServiceConnected and cleared in onDestroy, so every use is
     * null-checked.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * serviceBound is true only after the connection callback; bindRequested is set as soon as
     * bindService is called, so onStop unbinds even when the connection never arrived.
     */
    private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * The activity's own playlist; onServiceConnected may replace it with the service's instance
	 * when both describe the same playlist, and PlaylistManagerReceiver replaces it with a loaded
	 * or expanded one.
	 */
	private Playlist playlist;
	/**
	 * onCreate always clears this; setupAdapter and onServiceConnected each play track 0 and clear
	 * it if it is set.
	 */
	private boolean autoPlayPending;

	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;

	// updates the seek bar and elapsed time once per second while playing
	private Runnable progressRunnable = new Runnable()
	{
		// Reposts itself every 1000 ms only while the service reports isPlaying, so the updates
		// stop on their own after a pause or stop.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position to report; the else branch then shows
					// "0:00" instead of a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						
						if (currentTimeView == null)
						{
							// The time view is looked up lazily and cached in the field, so a
							// layout without R.id.time_current just skips the text update.
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						
						if (currentTimeView != null)
						{
							currentTimeView.setText(TimeFormatter.format(position));
						}
					}
					else
					{
						// Passes -1 on to the seek bar; ProgressBar clamps a value below its
						// minimum, so the bar shows the start.
						seekBar.setProgress(position);
						
						if (currentTimeView == null)
						{
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						
						if (currentTimeView != null)
						{
							currentTimeView.setText("0:00");
						}
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

    /**
     * Kept so onSaveInstanceState can store it and onCreate can put it back into the title view
     * after recreation.
     */
    private String statusText;

	private int toolbarColor;

	/**
	 * The item whose track info is being fetched; saved as the "GettingTrackInfo" parcelable and
	 * read by onPrepareDialog for dialog 3.
	 */
	AudioItem pendingItem;
	/**
	 * True while dialog 2 is meant to be visible; both dialog buttons clear it, and
	 * onPrepareDialog fills nothing when it is false.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track info text, captured in onSaveInstanceState and reapplied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	TrackInfoLoader trackInfoTask;
	/**
	 * Holds the last stream URL whose info request failed with status -1 or -3; isNewHtml returns
	 * false for that URL so it is not requested again.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track list must come from Audio239068_PlaylistManager rather than being built
	 * in place; saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so onDestroy and
	 * onUserLeaveHint can tell a configuration change from a real exit.
	 */
	private boolean retainedInstance;

	/**
	 * Remembers a request to show refresh progress made before the options menu existed;
	 * onCreateOptionsMenu starts it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item; it is true whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * Context menu group (1, 2 or 3) and list position of a sound-setting request held across
	 * permission dialogs and the system settings screen; -1 means none.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;

	private AudioCacheHolder cacheHolder;
	private boolean cacheBound;
	/**
	 * Null until cacheConnection connects; download and delete actions fall back to starting
	 * AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService audioCacheService;
	private CacheUpdateTask cacheUpdateTask;

	private Toast toast = null;

    private int pendingSeek = -536870913;
	private int pendingDuration = -536870913;
	/**
	 * Each flag decides whether the matching context menu entry is added and whether its action
	 * runs when chosen.
	 */
	private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    /**
     * When true the share item is forced into the toolbar as an icon; when false it is removed
     * from the options menu.
     */
    private boolean showShareAction = true;

	private boolean blinkOn = false;
	private final Handler handler = new Handler();

	// toggles the elapsed time view on and off
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				// Flips after every run, so two runs make one visible-then-hidden cycle of the
				// elapsed time.
				blinkOn = !blinkOn;
			}
		}
	});

    /**
     * Display rotation recorded in onCreate; onPause compares against it to tell a rotation apart
     * from leaving the screen.
     */
    private int lastRotation = -1;
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		// Returning false leaves window colouring to the base activity's default path.
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate runs first because setContentView is an override called by the base
		// class, and the findViewById calls below need that layout inflated.
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio239068_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows have a fixed-size container, letting RecyclerView skip relayout of the list itself
        // when items change.
        recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appId == -1)
		{
			appId = AppInfo.resolveAppId(this);
		}
		
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when the previous instance had the info dialog open or was still fetching info;
			// it later forces a fresh playlist load with max age 0.
			trackInfoPending = (pendingItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// Restores the last status or error message into the title view.
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}
		
        autoPlayPending = false;
		
		// When the manager is already loading or expanding, no new request is sent; the result
		// will arrive through PlaylistManagerReceiver after onStart registers it.
		if (Audio239068_PlaylistManager.isLoadingOrExpanding(this))
		{
			// On a fresh start nothing was restored, so expandability and the refresh action are
			// computed here; after recreation both came from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio239068_track_types,
					R.array.Audio239068_track_files
				);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio239068_PlaylistManager.isExpanding(this))
			{
				// Requests the refresh progress indicator; before the menu exists showRefreshItem
				// only sets startProgressWhenReady.
				showRefreshItem();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio239068_track_types,
				R.array.Audio239068_track_files
			);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// A saved playlist up to 24 hours old (86,400,000 ms) may be reused; when
				// restoring with track info shown or pending, 0 is passed instead.
				long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// Non-expandable case: the playlist is built synchronously from the four resource
				// arrays, so the adapter can be set up at once without waiting for a broadcast.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist builds the same id, so playlists from both paths describe the
				// same list for the isSamePlaylist checks.
				builder.id = "Audio239068" + "/" + "playlist_721172_417767_239068";
				
				builder = builder.addTracks(this,
					R.array.Audio239068_track_files,
					R.array.Audio239068_track_titles,
					R.array.Audio239068_track_descriptions,
					R.array.Audio239068_track_types
				);
				
				builder.source = Playlist.PlaylistSource.MANUAL;
				
				// Shuffle and repeat come from the helpers so a rebuilt playlist keeps the modes
				// the user chose before.
				builder.shuffleMode = currentShuffleMode();
				builder.repeatMode = currentRepeatMode();
				builder.className = getClass().getName();
				
				playlist = builder.build();
				
				setupAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is showing, even when
		// nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBannerHelper.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Stored for onPause, which stops playback only if the rotation is unchanged.
            lastRotation = display.getRotation();
        }
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// No menu is built before a playlist exists, so a long press on an empty screen shows
		// nothing.
		if (playlist == null)
		{
			return;
		}
		
		// Each entry's item id is the list position and its group id the action (1 ringtone, 2
		// notification, 3 alarm, 4 share); onContextItemSelected decodes both.
		if (playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry also requires telephony, as isPhone decides; the notification and
			// alarm entries do not.
			if (showRingtone && isPhone())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (showNotification)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (showAlarm)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (showShare)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
        // The item id carries the list position set by onCreateContextMenu; -1 means the item was
        // not built there and is passed to the base class.
        int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId())
		{
			// Groups 1-3 first need the system write-settings grant; without it
			// requestWriteSettings opens the settings screen and onActivityResult continues with
			// the storage check. The group number becomes the request code and is later mapped to
			// sound types 1, 2 and 4.
			case 1 :
			{
				if (showRingtone)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(1, position);
					}
					else
					{
						requestWriteSettings(1, position);
					}
				}
				
				return true;
			}
			
			case 2 :
			{
				if (showNotification)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(2, position);
					}
					else
					{
						requestWriteSettings(2, position);
					}
				}
				
				return true;
			}
			
			case 3 :
			{
				if (showAlarm)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(3, position);
					}
					else
					{
						requestWriteSettings(3, position);
					}
				}
				
				return true;
			}
			
			// Builds a plain-text share intent for the chosen item; without a playlist or item a
			// toast is shown and no intent is started.
			case 4 :
			{
				Intent shareIntent = null;
				
				if (showShare)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						
						if (audioItem != null)
						{
							String listening = listeningText(audioItem);
							// Falls back to "listening to" the app name when the formatted text
							// comes out empty.
							if (listening.length() == 0)
							{
								listening = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
							}
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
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
				
				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
				
				return true;
			}
			
			case 6 :
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						
						// Stored so onPrepareDialog(3) knows which item to fetch info for;
						// showDialog(3) shows the progress dialog whose preparation starts the
						// fetch.
						pendingItem = audioItem;
						
						showDialog(3);
					}
				}
				
				return true;
			}
			
			// Groups 11 and 12 download the item with autoplay on and off respectively; live
			// streams and non-downloadable items are skipped. The bound cache service is called
			// directly when connected, otherwise the same request is sent as a DOWNLOAD intent.
			case 11 :
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem != null)
					{
						if (audioItem.isDownloadable())
						{
							if (!audioItem.type.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true);
								}
								else
								{
									Intent downloadIntent = new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.ellavo.ringtonesnokia.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}
								
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
				}
				
				return true;
			}
			
			case 12 :
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem != null)
					{
						if (audioItem.isDownloadable())
						{
							if (!audioItem.type.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, false);
								}
								else
								{
									Intent downloadIntent = new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.ellavo.ringtonesnokia.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
				}
				
				return true;
			}
			
			case 13 :
			{
				// Cancelling needs the bound cache service; without it the choice does nothing.
				if (playlist != null)
				{
					if (audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				
				return true;
			}
			
			case 14 :
			{
				playTrack(position);
				
				getEventName();
				getActivityTitleForAnalytics();
				
				return true;
			}
			
			case 15 :
			{
				playTrack(position);
				
				getEventName();
				getActivityTitleForAnalytics();
				
				return true;
			}
			
			case 16 :
			{
				// Pause (16) and stop (17) act only when the service holds this playlist and the
				// chosen row is its current track, so other tracks' rows cannot stop unrelated
				// playback.
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						
						if (isThisPlaylist && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
				}
				
				return true;
			}
			
			case 17 :
			{
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						
						if (isThisPlaylist && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
				}
				
				return true;
			}
			
			case 18 :
			{
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean found = false;
						
						// For the current track the player is reset as well; for any other track
						// only the cache entry's index is set to 0, and only when the cache
						// service is bound.
						if (isThisPlaylist && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							
							audioService.resetPlayer();
							
							if (audioCacheService != null)
							{
								audioCacheService.setItemIndex(playlist.getUri(position), 0);
							}
							
							found = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemIndex(playlist.getUri(position), 0);
							found = true;
						}
						
						// found is true only when something was changed, and then all rows are
						// redrawn to show it.
						if (found)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				
				return true;
			}
			
			case 19 :
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							// Deletes through the bound cache service if connected, otherwise
							// sends a DELETE intent that starts AudioCacheService.
							audioCacheService.deleteFile(audioItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				
				return true;
			}
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// The share item gets SHOW_AS_ACTION_ALWAYS and an icon so it shows in the toolbar.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			// Kept so showRefreshItem and hideRefreshItem can expand and collapse its action view
			// later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			// A progress request made before the menu existed is carried out now that the item is
			// available.
			if (startProgressWhenReady)
			{
				showRefreshItem();
			}
		}
		else
		{
			// Cleared so showRefreshItem only sets its flag while the menu has no refresh item.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = false;
		
		switch (item.getItemId())
		{
			case R.id.share:
			{
				String text = "";
				
				// Prefers the service's now-playing text, skipping it when empty or equal to the
				// no-track placeholder; for a remote item its uri is appended after a space.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String audioName = audioService.getNowPlayingText();
					if (audioName != null && audioName.length() > 0 && !audioName.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, audioName);
					}

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.isRemote())
                        {
                            if (text.length() > 0)
                            {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
				}
				else if (playlist != null)
				{
					int index = playlist.getCurrentIndex();
					if (index != -1)
					{
						text = listeningText(playlist.getCurrentItem());
					}
				}
				
				// Example: nothing playing and no current index leaves text empty, so "listening
				// to" the app name is shared.
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(shareIntent);
				
				ret = true;
				break;
			}
			
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				
				ret = true;
				break;
			}
			
			case R.id.refresh:
			{
				// Saves the scroll row before expanding so setupAdapter can scroll back to it when
				// PLAYLIST_EXPANDED arrives.
				savePosition();
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				
				ret = true;
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			
			case R.id.repeat_mode_off:
			{
				// Each repeat entry applies only with a playlist; null status text means no toast,
				// and without a playlist ret stays false and the base class handles the item.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					
					ret = true;
				}
				
				break;
			}
			
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					
					ret = true;
				}
				
				break;
			}
			
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					
					ret = true;
				}
				
				break;
			}
			
			case R.id.goto_current_track:
			{
				// This entry shows the no-current-track toast regardless of the playlist state.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
				ret = true;
				break;
			}
		}
		
		// Items not handled above, or handled with ret still false, go to the base class.
		if (ret)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Defaults to "off".
		int menuResourceId = R.id.repeat_mode_off;
		
		// Marks the repeat submenu entry matching currentRepeatMode; OFF and any other mode keep
		// the default repeat_mode_off entry.
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu sub = repeatItem.getSubMenu();
			if (sub != null)
			{
				Playlist.RepeatMode mode = currentRepeatMode();
				
				switch (mode)
				{
					case ONE_TRACK:
					{
						menuResourceId = R.id.repeat_mode_single;
						break;
					}
					
					case ALL_TRACKS:
					{
						menuResourceId = R.id.repeat_mode_all;
						break;
					}
					
					case OFF:
					default:
					{
						break;
					}
				}
				
				MenuItem item = sub.findItem(menuResourceId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onPause()
	{
		// The base onPause runs first; the rest only reads state.
		super.onPause();
		
		if (audioService != null)
		{
			// Stops only if the rotation is the same as in onCreate, so a pause caused by rotating
			// the device keeps playing into the recreated activity.
			if (audioService.isPlaying())
			{
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null)
                {
                    int newRotation = display.getRotation();
                    if (lastRotation == newRotation)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
		}

		// The first fully visible row is stored on every pause so a rebuilt adapter can scroll
		// back to it.
		savePosition();

		// Cleared here; during a configuration change onRetainCustomNonConfigurationInstance sets
		// it again before onDestroy.
		retainedInstance = false;
	}

    private void savePosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, e.g. an empty list or no fully visible row, is stored as row 0, the
            // same default setupAdapter reads with.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            
            SharedPreferences playlistPreferences = getPreferences(MODE_PRIVATE);
            if (playlistPreferences != null)
            {
                SharedPreferences.Editor editor = playlistPreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    // commit writes synchronously, so the value is on disk before the activity may
                    // be stopped.
                    editor.commit();
                }
            }
        }
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists are refreshed on return: EXPANDED re-runs the expansion, SAVED
		// reloads with a 24 hour max age, and any other status leaves the list as it is.
		if (playlistExpandable)
		{
			// The ad banner is refreshed on return only when the playlist is expandable.
			AdBannerHelper.refresh();
			
			PlaylistStatus status = Audio239068_PlaylistManager.readStatus(this);
			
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Read again on every start so a changed preference applies without recreating the
		// activity.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// bindRequested blocks a second bindService while the first connection is still pending.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			
			Intent startIntent = new Intent("com.ellavo.ringtonesnokia.soundboard.action.START", null, this, SoundboardService.class);
			// The service is started with player type 1, the same value the handlers later assign
			// to audioService.playerType.
			startIntent.putExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 1);
			bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters and nulls
		// them, so each start/stop pair registers exactly once.
		if (audioServiceReceiver == null)
		{
			// Service state, position and error broadcasts drive list redraws, the seek bar and
			// the status text in AudioServiceReceiver.
			IntentFilter intentFilter = new IntentFilter("com.ellavo.ringtonesnokia.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ellavo.ringtonesnokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ellavo.ringtonesnokia.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ellavo.ringtonesnokia.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ellavo.ringtonesnokia.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ellavo.ringtonesnokia.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			// Load, save, expand and error results from the playlist manager arrive here, because
			// load, save and expand are requested by intent without waiting for a reply.
			IntentFilter intentFilter = new IntentFilter("com.ellavo.ringtonesnokia.Audio239068.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ellavo.ringtonesnokia.Audio239068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ellavo.ringtonesnokia.Audio239068.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ellavo.ringtonesnokia.Audio239068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ellavo.ringtonesnokia.Audio239068.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			registerReceiver(playlistManagerReceiver, intentFilter);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable)
		{
			// Saves an expandable playlist unless the manager is saving or expanding it, so the next
			// load can reuse it.
			if (!Audio239068_PlaylistManager.isSavingOrExpanding(this))
			{
				// Saving here keeps the latest modes and index for the next load.
				savePlaylist();
			}
		}
		
		if (cacheUpdateTask != null)
		{
			// The cache update task reads activity state in the background, so it is cancelled
			// before the service and views go away.
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		
		if (serviceBound || bindRequested)
		{
			// Unbinds whether connected or still pending, then clears both flags so onStart binds
			// again.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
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
		
		// The cached views are dropped so they are looked up again from the current layout after
		// the next start.
		titleView = null;
		seekBar = null;

		// Collapses any progress indicator and clears the deferred flag so it does not reappear at
		// the next start.
		hideRefreshItem();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (audioService != null)
		{
			// A retained instance means a configuration change, so playback continues; otherwise a
			// playing track is stopped as the screen goes away.
			if (!retainedInstance)
			{
				if (audioService.isPlaying())
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
		}
		
		// Cancelling the info task keeps its callback from showing dialogs on a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingItem = null;
		audioService = null;
	}

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // The binder holds a reference to the service, which is read here; it may yield null,
            // hence the null check below.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// An empty service receives this playlist; a service holding the same playlist is
				// adopted instead, so its current index and state win; a different playlist is
				// left untouched.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				else
				{
					boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
					
					if (isSamePlaylist)
					{
						playlist = servicePlaylist;
						
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
							// The adapter is pointed at the adopted list so row highlighting
							// follows the service's copy.
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// Deferred start: setupAdapter sets nothing here, but a pending autoplay plays the
				// first track once the service exists.
				if (autoPlayPending)
				{
					// Plays the first track once the service exists, then clears the flag so a
					// later reconnect does not replay.
					playTrack(0);
					autoPlayPending = false;
				}
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			// The cache service is taken from the binder, and its data file is requested by name
			// once connected.
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			audioCacheService.requestFile("Audio239068_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// The holder is dropped with the connection.
			cacheHolder = null;
		}
	};
	
	private void savePlaylist()
	{
		// The playlist itself goes through the manager's static holder, not the intent; only the
		// file name is an extra, the same name used by load and expand.
		Intent saveIntent = new Intent("com.ellavo.ringtonesnokia.Audio239068.PlaylistManager.action.SAVE", null, this, Audio239068_PlaylistManager.class);
		saveIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", "Audio239068_playlist.json");
		
		Audio239068_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(saveIntent);
	}
	
	private void loadPlaylist(long maxAge)
	{
		// The result comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
		// receiver call expandPlaylist.
		Intent loadIntent = new Intent("com.ellavo.ringtonesnokia.Audio239068.PlaylistManager.action.LOAD", null, this, Audio239068_PlaylistManager.class);
		loadIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", "Audio239068_playlist.json");
		// maxAge is in milliseconds; onCreate passes 86,400,000 (24 hours) or 0, and onRestart
		// passes 86,400,000.
		loadIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}
	
	private void expandPlaylist()
	{
		// The manager receives an empty playlist with this activity's id and modes and fills it
		// from the resource array ids below.
		Intent expandIntent = new Intent("com.ellavo.ringtonesnokia.Audio239068.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239068_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio239068" + "/" + "playlist_721172_417767_239068";
		
		builder.source = Playlist.PlaylistSource.MANUAL;
		
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.className = getClass().getName();
		
		Audio239068_PlaylistManager.setCurrentPlaylist(builder.build());
		
		expandIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239068_track_files);
		expandIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239068_track_titles);
		expandIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239068_track_descriptions);
		expandIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239068_track_types);
		expandIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", "Audio239068_playlist.json");
		
		// Saving after expanding is why the PLAYLIST_EXPANDED branch of the receiver does not call
		// savePlaylist itself.
		expandIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expandIntent);
		
		// The progress indicator stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
		// hideRefreshItem.
		showRefreshItem();
	}
	
	// hands a newly loaded playlist to the service, keeping the service's current track selected
	private void syncWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				
				// Remapping runs only when the service's list is not equal to the activity's
				// current one; a service holding a different playlist from the new one keeps it
				// and nothing is handed over.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					
					int index = servicePlaylist.getCurrentIndex();
					// When the service's index is unset or the new list holds another item there,
					// the item is looked up in the new list, first by identity and then by uri. -1
					// leaves the new list's index unchanged.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						// Example: the service is at index 3, the new list holds another item
						// there, and the service's current item is at 5 in the new list; index
						// becomes 5 and is applied below.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					
					// An index of -1 or one beyond the new list is not applied, so the new list
					// keeps its own current index.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// The playback position is carried over whenever the service had a playlist, so a
				// resumed track starts where it stopped.
				newPlaylist.playbackPosition = audioService.getPlaybackPosition();
			}
			
			// Reached also when the service had no playlist; the new list is then handed over as
			// it is.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}
	
	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if (audioService != null)
		{
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
				return isThisPlaylist;
			}
		}
		
		return false;
	}
	
	private void showRefreshItem()
	{
		// Without a menu item only the flag is set, and onCreateOptionsMenu expands the item once
		// it exists.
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
	
	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Before Android 6.0 the write-settings permission is granted at install, so no runtime check
	 * is needed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}
	
	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a remote
	 * item then gets " " and its uri appended. With no title, the uri or an empty string is used.
	 * The result always goes through the R.string.listening_to format.
	 */
	private String listeningText(AudioItem item)
	{
		String itemString = "";
		
		if (item != null)
		{
			itemString = item.title;
			
			if (itemString != null && itemString.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				
				if (haveArtist || haveAlbum || haveYear)
				{
					itemString += " (";
					
					if (haveArtist)
					{
						itemString += artist;
						if (haveAlbum)
						{
							itemString += ", " + album;
						}
						if (haveYear)
						{
							itemString += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						itemString += album;
						if (haveYear)
						{
							itemString += ", " + year;
						}
					}
					else if (haveYear)
					{
						itemString += year;
					}
					
					itemString += ")";
				}
				
				if (item.isRemote())
				{
					if (itemString.length() > 0)
					{
						itemString += " ";
					}
					
					itemString += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					itemString = item.uri;
				}
				else
				{
					itemString = "";
				}
			}
		}
		
		String listening = getString(R.string.listening_to, itemString);
		return listening;
	}
	
	/**
	 * Sound types 1, 2 and 4 map to ringtone, notification and alarm names; any other value throws
	 * IllegalArgumentException, and setAsSound's callers only pass these three.
	 */
	private String soundTypeName(int soundType)
	{
		String name = "";
		
		switch (soundType)
		{
			case 1:
			{
				name = getString(R.string.ringtone);
				break;
			}
			
			case 2:
			{
				name = getString(R.string.notification_sound);
				break;
			}
			
			case 4:
			{
				name = getString(R.string.alarm_sound);
				break;
			}
			
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		
		return name;
	}

	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The index is set on the activity's list before it is handed to the service, which
			// also gets the index as an extra.
			playlist.setCurrentIndex(position);
		}
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// The item is looked up through the adapter; with no adapter or no item at that position
		// nothing is sent.
		AudioItem playingItem = adapter != null ? ((PlaylistAdapter) adapter).getItem(position) : null;
		if (playingItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
				
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.ellavo.ringtonesnokia.extra.TRACK_INDEX", position);
				startService(playIntent);
				
				// Dropped so setStatusText looks the title view up again.
				titleView = null;
				
				// When the connection has been lost, the play intent is also used to bind again,
				// and bindRequested lets onStop unbind it.
				if (!serviceBound)
				{
					bindRequested = true;
					
					bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}
	
	private void setAsSound(int position, int soundType)
	{
		// External storage must be mounted before any item is handed on; otherwise a toast names
		// the sound type and nothing is set.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				
				if (audioItem != null)
				{
					// Live streams cannot become a sound, and a ringtone (type 1) is refused on
					// devices without telephony.
					if (audioItem.type.isLiveStream())
					{
						String toastMessage = getString(R.string.unable_to_set_live_stream, soundTypeName(soundType));
						Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
					}
					else if (!isPhone() && (soundType == 1))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The service receives the item, the playlist's asset folder and the type;
						// its result broadcast goes to SetRingtoneReceiver.
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(setRingtoneIntent);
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
			String toastMessage = getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType));
			Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}
		
		int whichButton = v.getId();
		if (whichButton == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The current index is sent, or 0 without a playlist, along with player type 1.
				playIntent.putExtra("com.ellavo.ringtonesnokia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 1);
				startService(playIntent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (whichButton == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (whichButton == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (whichButton == R.id.prev)
		{
			// The service moves tracks when it holds this playlist; otherwise only the local index
			// moves and the rows are redrawn, without starting playback.
			if (isPlayingThisPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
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
		else if (whichButton == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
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
		else if (whichButton == R.id.indicator_shuffle)
		{
			String statusText = "";
			Playlist.ShuffleMode mode = currentShuffleMode();
			
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				mode = Playlist.ShuffleMode.SHUFFLE;
				statusText = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				statusText = getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (whichButton == R.id.indicator_repeat)
		{
			// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
			// naming the new mode.
			Playlist.RepeatMode mode = currentRepeatMode();

			switch (mode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}

				default:
				{
					break;
				}
			}
		}
	}

	private boolean isPhone()
	{
		TelephonyManager manager;
		// A missing telephony service counts as a phone, so the ringtone option stays available
		// then.
		manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return ((manager == null) ||
			(manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this activity's playlist, so another
			// list's playback does not redraw this one.
			boolean ourTrack = isPlayingThisPlaylist();
			
			if (ourTrack)
			{
				if ("com.ellavo.ringtonesnokia.broadcast.STATE_CHANGED".equals(action))
				{
					intent.getStringExtra("com.ellavo.ringtonesnokia.extra.STATE");
					intent.getIntExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 0);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.ellavo.ringtonesnokia.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.ellavo.ringtonesnokia.extra.SEEK_POSITION", 0);
						// The seek bar and time view are updated only while the seek bar is set.
						seekBar.setProgress(seekPosition);

						if (currentTimeView == null)
						{
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}

						if (currentTimeView != null)
						{
							currentTimeView.setText(TimeFormatter.format(seekPosition));
						}
					}
				}
				else if ("com.ellavo.ringtonesnokia.broadcast.ERROR".equals(action))
				{
					String error = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.ERROR_MESSAGE");

					if (error != null)
					{
						// Service errors replace the title text and are kept in statusText across
						// recreation.
						setStatusText(error);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!"com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.ellavo.ringtonesnokia.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.ellavo.ringtonesnokia.Audio239068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the old playlist field, before it is replaced below: sync when
				// the service has no list or holds the same playlist.
				boolean shouldSync = (
					audioService != null) &&
					((audioService.getPlaylist() == null) ||
					 (audioService.getPlaylist().isSamePlaylist(playlist))
				);
				
				// The current modes are captured before the loaded list replaces the field, so the
				// user's repeat and shuffle settings override the saved values.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				
				// The local variable shadows the field, which is why the field is written through
				// Audio239068.this.
				Playlist playlist = Audio239068_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio239068.this.playlist = playlist;
					Audio239068.this.playlist.repeatMode = repeatMode;
					Audio239068.this.playlist.shuffleMode = shuffleMode;

					syncWithService(Audio239068.this.playlist);
					setupAdapter();
					// Saved again right away so the adopted modes and synced index are on disk.
					savePlaylist();
					
					if (shouldSync)
					{
						audioService.setPlaylist(Audio239068.this.playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("com.ellavo.ringtonesnokia.Audio239068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist was usable, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.ellavo.ringtonesnokia.Audio239068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean shouldSync = (
					(audioService != null) &&
					((audioService.getPlaylist() == null) ||
					 (audioService.getPlaylist().isSamePlaylist(playlist))
				));
				
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				
				Playlist playlist = Audio239068_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio239068.this.playlist = playlist;
					Audio239068.this.playlist.repeatMode = repeatMode;
					Audio239068.this.playlist.shuffleMode = shuffleMode;

					syncWithService(Audio239068.this.playlist);
					setupAdapter();
					
					if (shouldSync)
					{
						audioService.setPlaylist(Audio239068.this.playlist);
						audioService.playerType = 1;
					}
				}
				
				// Ends the refresh indicator whether or not a playlist was available.
				hideRefreshItem();
			}
			else if ("com.ellavo.ringtonesnokia.Audio239068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ellavo.ringtonesnokia.Audio239068.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.STATUS");
				
				if (statusString != null)
				{
					// The status arrives as an enum name; valueOf throws IllegalArgumentException
					// on a name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							// Only a failed expansion hides the progress indicator; other error
							// statuses are left alone.
							hideRefreshItem();
							break;
						}
						
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String statusText)
	{
		if (audioService != null)
		{
			// The mode goes to the service, the playlist and the preferences, so playback, the
			// menu check and later rebuilds agree.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		SharedPreferences preferences = getSharedPreferences(
			"com.ellavo.ringtonesnokia.SoundBoardActivity",
			Context.MODE_PRIVATE
		);
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// Stored by enum name; currentRepeatMode reads it back with valueOf under the same
				// file and key.
				editor.putString(
					"REPEAT_MODE",
					mode.name()
				);
				
				editor.commit();
			}
		}
		
		if (statusText != null && statusText.length() > 0)
		{
			if (statusText != null && statusText.length() > 0)
			{
				// One Toast is reused, so quick repeated taps replace its text instead of queueing
				// several toasts.
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				
				if (toast != null)
				{
					toast.setText(statusText);
					toast.show();
				}
			}
		}
	}
	
	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}
	
	private Playlist.RepeatMode currentRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		
		SharedPreferences preferences = getSharedPreferences(
			"com.ellavo.ringtonesnokia.SoundBoardActivity",
			Context.MODE_PRIVATE
		);
		
		if (preferences != null)
		{
			// Stored preferences win; the missing-key default is OFF, so the fallback chain below
			// runs only when no preferences object is returned.
			String modeString = preferences.getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()
			);
			
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// constant name.
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}
	
	private void setStatusText(String statusText)
    {
        // Stored first so onSaveInstanceState keeps the message even when no title view exists
        // yet.
        this.statusText = statusText;

		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleView != null)
		{
			titleView.setText(statusText);
		}
    }
	
	private boolean isNewHtml(String html)
	{
		// Example: after a request for URL u failed, isNewHtml(u) is false and onPrepareDialog
		// shows empty info instead of asking again; null is never new.
		return ((html != null) && (!html.equals(lastBadHtml)));
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch (id)
		{
			case 2:
			{
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
				// time the dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// OK and cancel both clear the flag, so the dialog is not shown again
							// after recreation.
							showingTrackInfo = false;
						}
						
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();

				break;
			}

			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running fetch and removes the dialog, so the next
				// showDialog(3) creates it anew and onPrepareDialog starts a new fetch; with no
				// task running, cancelling does nothing more.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;

							removeDialog(3);
						}
					}
					
				});
				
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
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Managed dialogs call this on every show, so the content below is rebuilt from the
		// trackInfo fields each time.
		super.onPrepareDialog(id, dialog);
		
		if (id == 2)
		{
			if (!showingTrackInfo)
			{
				return;
			}
			else if (trackInfoView == null)
			{
				return;
			}
			
			TextView textView = null;
			
			textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			
			if (textView != null)
			{
				// A missing or empty title is replaced with the "no title" string instead of
				// hiding the row.
				if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0))
				{
					textView.setText(getString(R.string.track_has_no_title));
				}
				else
				{
					textView.setText(trackInfoTitle);
				}
			}
			
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each section hides its heading, divider and text when the value is null or empty and
			// shows all three otherwise; artist, album, year, shoutcast and description follow the
			// same rule.
			if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0))
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0))
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear == null) || (trackInfoYear.length() == 0))
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0))
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0))
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posted so the scroll runs after the dialog's layout, when the text
						// height is known.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingItem;
			
			if (item != null)
			{
				// Live streams are queried remotely unless this URL failed before; in that case
				// empty info is shown at once.
				if (item.type.isLiveStream())
				{
					String url = item.uri;
					boolean newHtml = isNewHtml(url);
					if (newHtml)
					{
						pendingItem = item;
						
						RemoteTrackInfoTask.RemoteInfoCallback callback = new RemoteTrackInfoTask.RemoteInfoCallback()
						{
							@Override
							public void onInfoLoaded(TrackInfo2 trackInfo)
							{
								showTrackInfo(item, trackInfo);
							}

							@Override
							public void onInfoError(String url, int status)
							{
								switch (status)
								{
									// Only statuses -3 and -1 remember the URL as bad; other
									// failures leave the progress dialog for the user to cancel.
									case -3:
									case -1:
									{
										lastBadHtml = url;
										break;
									}
								}
							}
							
						};
						
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						// The task is stored in trackInfoTask so cancelling the progress dialog or
						// destroying the activity can cancel it.
						task.execute(item.uri);
					}
					else
					{
						TrackInfo2 info = TrackInfo2.empty();
						
						showTrackInfo(item, info);
					}
				}
				else
				{
					pendingItem = item;
					
					// Local and asset tracks share this callback: it closes the progress dialog,
					// fills the fields from the item and the metadata (empty strings when none
					// came back), and shows dialog 2.
					TrackInfoCallback callback = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo trackInfo)
						{
							removeDialog(3);
							pendingItem = null;
							
							trackInfoTitle = item.title;
							
							if (trackInfo != null)
							{
								trackInfoArtist = trackInfo.artist;
								trackInfoAlbum = trackInfo.album;
								trackInfoYear = trackInfo.year;
							}
							else
							{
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
					
					if (item.isAsset())
					{
						AssetTrackInfoTask2 task = new AssetTrackInfoTask2(callback);
						trackInfoTask = task;
						
						try
						{
							// The asset path is the item uri, prefixed by the playlist's folder
							// and a slash when the folder is non-empty; e.g. folder "snd" and uri
							// "a.mp3" give "snd/a.mp3".
							String filename = item.uri;
							
							String folder = playlist.folder;
							if ((folder != null) && (!"".equals(folder)))
							{
								filename = folder + "/" + filename;
							}
							
							AssetFileDescriptor afd = getAssets().openFd(filename);
							
							task.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							
							trackInfoTask = null;
							pendingItem = null;
							
							if (handler != null)
							{
								// When the asset cannot be opened, the dialog still shows, posted
								// to the handler, with the item's title and description and empty
								// metadata.
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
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
										showDialog(2);
									}
								});
							}
						}
					}
					else
					{
						// Items that are not assets go to AssetTrackInfoTask with their uri
						// instead of a file descriptor.
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				if (handler != null)
				{
					// Without a pending item (for instance after the task was cancelled) the
					// progress dialog is removed and a toast reports the failure.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
							Toast.makeText(Audio239068.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}
	
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// Cleared before posting, so the progress dialog's cancel listener finds no task to cancel
		// once the info is in.
		trackInfoTask = null;
		pendingItem = null;
		
		if (handler != null)
		{
			// The UI work is posted to the handler created with the activity, so the remote
			// callback may arrive on any thread.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					// Compared by identity with the shared empty instance; empty or null info
					// shows just the item title with no stream section.
					if (info == null || info == TrackInfo2.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String separator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							// Example: item "Radio" and song "Tune" give "Radio", two line
							// separators, then "Tune" as the title.
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						
						String statusString = (info.online != 0) ?
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline);
						
						// Five lines: online or offline status, current and unique listeners,
						// peak, maximum and bitrate, joined by the platform line separator.
						trackInfoShoutcast = statusString + separator +
						getString(
							R.string.metadata_current_listeners,
							info.currentListeners,
							info.uniqueListeners
						) + separator +
						getString(
							R.string.metadata_peak_listeners,
							info.peakListeners
						) + separator +
						getString(
							R.string.metadata_max_listeners,
							info.maxListeners
						) + separator +
						getString(
							R.string.metadata_bitrate,
							info.bitrate
						);
					}
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					
					showDialog(2);
					
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes are the context menu groups: 1 and 2 map to sound types 1 and 2, and 3
		// maps to type 4 (alarm). Denied or empty results set nothing.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionItem, 1);
				}

				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionItem, 2);
				}

				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionItem, 4);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending fields are cleared for every request code, granted or not.
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	private void requestStoragePermission(int requestCode, int item)
	{
		// Stored first because the rationale dialog's OK button reads the request code back from
		// pendingPermissionType.
		pendingPermissionType = requestCode;
		pendingPermissionItem = item;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for a rationale, a confirm dialog comes first; its OK requests
			// the permission and cancel or dismiss clears the pending fields.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener click = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio239068.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				};

				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, click, cancel);
			}
			else
			{
				// The result arrives in onRequestPermissionsResult with the same request code.
				ActivityCompat.requestPermissions(Audio239068.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Already granted: the sound is set at once with the same 1, 2, 3 to 1, 2, 4 type
			// mapping as in onRequestPermissionsResult.
			switch (requestCode)
			{
				case 1:
				{
					setAsSound(item, 1);
					break;
				}

				case 2:
				{
					setAsSound(item, 2);
					break;
				}

				case 3:
				{
					setAsSound(item, 4);
					break;
				}
			}

			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons; it tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void requestWriteSettings(int requestCode, int item)
	{
		pendingPermissionType = requestCode;
		pendingPermissionItem = item;

		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the system write-settings page for this package; the return
						// arrives in onActivityResult under request code 50.
						intent.setData(Uri.parse("package:com.ellavo.ringtonesnokia"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		};

		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, click, cancel);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The pending item is saved only while set; onCreate treats a missing parcelable as no
		// fetch in progress.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// Keys must match the reads in onCreate exactly, including "LastBad7Html".
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo)
		{
			// The scroll offset is read only while the info dialog is showing; otherwise the last
			// stored value is saved.
			if (trackInfoView != null)
			{
				View scrollview = trackInfoView.findViewById(R.id.scrollview);
				if (scrollview != null)
				{
					trackInfoScrollY = scrollview.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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

	private void setupAdapter()
	{
		if (recyclerView != null)
		{
			// The adapter is created once; later calls only swap in the current playlist so
			// RecyclerView keeps its views.
			if (recyclerView.getAdapter() == null)
			{
				RecyclerView.Adapter adapter = new PlaylistAdapter(
					this,
					Audio239068.this,
					Audio239068.this,
					playlist,
					R.layout.audio_list_row_audio239068
				);

				recyclerView.setAdapter(adapter);
			}
			else
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
				{
					((PlaylistAdapter) adapter).setPlaylist(playlist);
				}
			}
			
			SharedPreferences playlistPreferences = getPreferences(MODE_PRIVATE);
			
			if (playlistPreferences != null)
			{
				// Scrolls back to the row saved by savePosition, or row 0 if none was saved.
				int listIndex = playlistPreferences.getInt("listIndex", 0);

                if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			if (autoPlayPending && playlist != null && audioService != null)
			{
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Autoplay starts track 0 only if the service is stopped, or paused on another
				// playlist, so it does not interrupt this playlist's own playback.
				if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
				{
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		// Leaving through Home or a similar user action stops playback, unless the activity is
		// retained across a configuration change.
		if (audioService != null)
		{
			if (!retainedInstance)
			{
				if (audioService.isPlaying())
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change so onDestroy keeps playback running; onPause clears the
		// flag again on the next pause.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor)
	{
		// -1 means no colour was extracted, and the previous toolbar colour is kept.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
		}
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	private static String getEventName()
	{
		// Always yields "soundboard_event".
		String typeString = "Soundboard".toLowerCase();
		return typeString + "_event";
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				// Returning from the settings page: if writing settings is now allowed, the stored
				// request continues to the storage permission step; otherwise the pending request
				// is dropped.
				if (canWriteSettings())
				{
					if (pendingPermissionType != -1 && pendingPermissionItem != -1)
					{
						requestStoragePermission(pendingPermissionType, pendingPermissionItem);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
				
				break;
			}
			
			default:
			{
				break;
			}
		}
		
		// The base class still receives every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The activity field must be set before execute, since doInBackground dereferences it. The
	 * task reconciles cache entries with the playlist and the service's playback state.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		Audio239068 activity;
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			// Set whenever a cache flag or state is written, so onPostExecute redraws only when
			// something changed.
			boolean changed = false;
			
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean keepFilesForOfflineListening = AudioPrefs.isKeepDownloaded();
				boolean autoDownloadAll = AudioPrefs.shouldResumeQueued();
				
				if (activity.audioService != null)
				{
					boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					
					// When the service holds another playlist, the empty item is compared instead,
					// so no row of this playlist counts as current.
					AudioItem currentAudioItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();
					
					for (int i = 0; i < count; i++)
					{
						// Cancellation is checked before each item, so onStop's cancel(true) ends
						// the loop within one item.
						if (isCancelled())
						{
							break;
						}
						
						AudioItem audioItem = activity.playlist.getItem(i);
						
						if (audioItem != null)
						{
							String filepath = audioItem.uri;
							boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);
							
							if (activity.audioCacheService.hasItem(filepath))
							{
                                CacheItem item = activity.audioCacheService.getItem(filepath);
								
								// A downloaded flag is cleared unless offline keeping is on and
								// the cached file still exists; e.g. keep-offline off clears every
								// downloaded flag.
								if (item.downloaded)
								{
									boolean haveFile = false;
									
									if (keepFilesForOfflineListening)
									{
										if (activity.audioCacheService != null && filepath != null && filepath.length() > 0)
										{
											String cachePath = activity.audioCacheService.getFilePath(filepath);
											haveFile = (new File(cachePath).exists());
										}
									}
									
									if (!keepFilesForOfflineListening || !haveFile)
									{
										activity.audioCacheService.setItemFlag(filepath, false);
										changed = true;
									}
								}
								
								CacheItem.CacheItemState state = item.state;
								
								// Queued items are downloaded when automatic resume is enabled;
								// live streams and non-downloadable items are skipped.
								if (autoDownloadAll && (state == CacheItem.CacheItemState.QUEUED))
								{
									if (audioItem.isDownloadable())
									{
										if (!audioItem.type.isLiveStream())
										{
											activity.audioCacheService.download(audioItem.uri, false, false);
										}
									}
								}
								else if ((state == CacheItem.CacheItemState.PLAYING) || (state == CacheItem.CacheItemState.STREAMING))
								{
									// A PLAYING or STREAMING state on an item that is not the
									// service's current track is reset to STOPPED.
									if (!isThisPlaylist || !isCurrentAudioItem)
									{
										activity.audioCacheService.setItemState(filepath, CacheItem.CacheItemState.STOPPED);
										changed = true;
									}
								}
							}
							
							// The current track's state is set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and left unchanged when
							// stopped.
							if (isThisPlaylist && isCurrentAudioItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemState(filepath, CacheItem.CacheItemState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setItemState(filepath, CacheItem.CacheItemState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemState(filepath, CacheItem.CacheItemState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the downloaded-flag check runs; no playback states
					// are changed.
					int count = activity.playlist.size();
					
					int i = 0;
					while (i < count)
					{
						if (isCancelled())
						{
							break;
						}
						
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String filepath = audioItem.uri;
							
							if (activity.audioCacheService.hasItem(filepath))
							{
								CacheItem item = activity.audioCacheService.getItem(filepath);
								
								if (item.downloaded)
								{
									boolean haveFile = false;
									
									if (keepFilesForOfflineListening)
									{
										if (activity.audioCacheService != null && filepath != null && filepath.length() > 0)
										{
											String cachePath = activity.audioCacheService.getFilePath(filepath);
											haveFile = (new File(cachePath).exists());
										}
									}
									
									if (!keepFilesForOfflineListening || !haveFile)
									{
										activity.audioCacheService.setItemFlag(filepath, false);
										changed = true;
									}
								}
							}
						}
						
						i++;
					}
				}
			}
			
			return new Boolean(changed);
		}
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			// Redraws only when the task was not cancelled and something changed, and only while
			// the list view still exists.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
