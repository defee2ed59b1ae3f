/*
 * Shows a soundboard playlist, plays its tracks through a bound audio service, and lets the user
 * set a track as ringtone, notification or alarm sound, share it, or view its track info. The
 * playlist is either built at once from the four track resource arrays or, when those arrays are
 * expandable, loaded and expanded by the playlist manager service, which reports back through
 * broadcasts. A second bound service keeps per-item cache records, and CacheSyncTask brings those
 * records in line with the audio service's state. Bindings and receivers are set up in onStart and
 * released in onStop. Saving a sound goes through a chain of permission steps that keep the
 * pending choice in pendingType and pendingPosition until an outcome arrives.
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
 * The activity passes itself to PlaylistAdapter as click and context listener in refreshList, so
 * row taps arrive in onItemClick and long presses in onCreateContextMenu, whose items come back
 * through onContextItemSelected.
 */
public class Audio239018 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ItemContextListener
{
	/**
	 * Background pass that brings the cache service's per-item records in line with the playlist
	 * and the audio service's playback state. It returns Boolean true when any record was written,
	 * so onPostExecute knows to redraw the list. Its activity field must be assigned before
	 * execute, because doInBackground dereferences it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object... object) {
			boolean changed;
			// With no playlist or no bound cache service there is nothing to compare, so the
			// result is false.
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean keepDownloaded = AudioPrefs.isKeepDownloaded();
				boolean resumeQueued = AudioPrefs.shouldResumeQueued();
				if (activity.audioService != null) {
					// The now-playing item is compared only when the service holds this same
					// playlist. Otherwise AudioItem.empty() is used, no row matches, and each row
					// still recorded as PLAYING or STREAMING is reset to STOPPED.
					boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem nowPlaying = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// Checking isCancelled on every step lets onStop's cancel(true) end the walk
					// between items instead of after the whole list.
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							boolean mark = item.isSameAs(nowPlaying);
							// a pinned item loses its flag unless downloads are kept and it is cached
							if (activity.cacheService.hasItem(path)) {
								CacheItem cacheItem = activity.cacheService.getItem(path);
								// The pinned flag is cleared unless both of these hold: downloads
								// are kept, and the file is already on disk.
								if (cacheItem.downloaded && !(keepDownloaded && activity.isCached(path))) {
									activity.cacheService.setItemFlag(path, false);
									changed = true;
								}
								CacheItem.CacheItemState cacheState = cacheItem.state;
								// With resume enabled, an item left QUEUED is requested again
								// through download(uri, false, false). Live streams and items that
								// are not downloadable stay queued.
								if (resumeQueued && (cacheState == CacheItem.CacheItemState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheItemState.PLAYING) || (cacheState == CacheItem.CacheItemState.STREAMING)) {
									// Example: row 2 is recorded as PLAYING while the service now
									// plays row 5 of this playlist. For row 2 mark is false, so
									// row 2 is set to STOPPED.
									if (!active || !mark) {
										activity.cacheService.setItemState(path, CacheItem.CacheItemState.STOPPED);
										changed = true;
									}
								}
							}
							// The current row's state is written from the service on every pass,
							// even when it has not changed, so changed is true whenever the
							// service is playing or paused on this playlist. Streaming takes
							// precedence over PLAYING, and a stopped service writes nothing here.
							if (active && mark) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(path, CacheItem.CacheItemState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setItemState(path, CacheItem.CacheItemState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(path, CacheItem.CacheItemState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service bound, only the pinned-flag rule runs; playing and
					// queued states are left as they were recorded.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if (activity.cacheService.hasItem(path)
									&& activity.cacheService.getItem(path).downloaded
									&& !(keepDownloaded && activity.isCached(path))) {
								activity.cacheService.setItemFlag(path, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object object) {
			// The cast relies on doInBackground always returning a Boolean. A cancelled task or a
			// pass with no changes leaves the list as it is drawn.
			boolean changed = (Boolean) object;
			if (!isCancelled() && changed && (activity.trackList != null)) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Back reference used by every step of the task; see the precondition on the class.
		 */
		Audio239018 activity;
	}

	private static boolean initialized = true;
	private static AndromoActivity.ParentActivityResolver parentChecker = new AndromoActivity.ParentActivityResolver();

	/**
	 * Taken from the binder in audioConnection and cleared in onDestroy. Binding is asynchronous,
	 * so most controls check it for null before sending intents.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheServiceBound;
	/**
	 * Obtained through cacheConnection and null until that connection arrives. Menu actions fall
	 * back to service intents while it is null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop, so a pass never outlives the visible activity.
	 */
	private CacheSyncTask cacheSync;
	private View trackInfoView;
	/**
	 * Texts and scroll offset shown by dialog 2. They are saved and restored with the instance
	 * state so the dialog can be rebuilt with the same content after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched while dialog 3 is up. It is saved as a parcelable so
	 * a recreated activity can tell that a lookup was in progress.
	 */
	AudioItem pendingItem;
	TrackInfoLoader pendingTask;
	/**
	 * Written from the metadata error callback. Being volatile, a read on another thread sees the
	 * latest write. isNewBadHtml compares against it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist manager can expand the track arrays. It decides whether onStop saves
	 * the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Checked in the audio connection and in refreshList. Whichever sees it true first plays track
	 * 0 and clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so onDestroy and
	 * onUserLeaveHint keep playback running across a configuration change.
	 */
	private boolean configChanging;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * Held only while the options menu contains the refresh item, and null otherwise, which is how
	 * startRefreshIndicator knows to defer the spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A spinner requested while refreshMenuItem was null. It is saved with the instance state and
	 * honoured in onCreateOptionsMenu.
	 */
	private boolean startProgressWhenReady;
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheHolder cacheSelection;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private int toolbarSwatch;
	private String statusText;
	/**
	 * -1 means not yet resolved; onCreate resolves it once through AppInfo.
	 */
	int appId = -1;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and list position awaiting a permission
	 * answer; -1 in both means nothing is pending. They survive the round trip through the
	 * settings screen or the permission prompt and are reset after every outcome.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	/**
	 * Reassigned from PodcastPreferences in every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * One Toast reused by applyRepeatMode, so repeated taps replace the shown text instead of
	 * queuing new toasts.
	 */
	private Toast toast = null;
	private int unsetMarkerA = -536870913;
	private int unsetMarkerB = -536870913;
	/**
	 * True between onServiceConnected and either a disconnect or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * True from bindService until onStop, so onStart and playTrack do not bind a second time while
	 * a connection is still pending.
	 */
	private boolean serviceBindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Flipped by each blinkTimer run; the time view is shown when the flag was true before the
	 * flip.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created when the activity is constructed, so posted runnables run on that thread's looper.
	 * Task callbacks use it to reach that thread before touching dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate and -1 until then; onPause compares against it.
	 */
	private int lastRotation = -1;

	/**
	 * Once bound, the activity and the service settle on one playlist instance, and a pending
	 * auto-play starts. A disconnect only clears serviceBound and leaves audioService set.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			isProgressEnabled();
			if ((playlist != null) && (audioService != null)) {
				Playlist old = audioService.getPlaylist();
				// If the service already holds this same non-empty playlist, its instance replaces
				// ours, so the list shows the current index and state that the service keeps.
				if ((old != null) && (old.size() != 0)) {
					if (playlist.isSamePlaylist(old)) {
						playlist = old;
						audioService.playerType = 1;
						audioService.setAutoPlay(isAutoPlayEnabled());
						isAutoPlayEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(old);
						}
					}
				} else {
					// A service with no playlist, or an empty one, is given ours. A service
					// holding a different non-empty playlist is left untouched.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(isAutoPlayEnabled());
				}
				isAutoPlayEnabled();
				// A deferred auto-play starts with track 0 as soon as the service is available,
				// and the flag is cleared so it happens once.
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
	 * Tracks the cache service binding. A disconnect drops the cache selection along with the
	 * bound flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// Points the cache service at this activity's own record file,
			// "Audio239018_cache.dat".
			cacheService.requestFile("Audio239018_cache.dat");
			isAutoPlayEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheSelection = null;
			isAutoPlayEnabled();
		}
	};

	/**
	 * Each run flips the time view between visible and invisible; nothing happens while the view
	 * has not been looked up yet.
	 */
	private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {
			if (timeView != null) {
				if (titleBlinkOn) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so a pause or stop
	 * ends the loop after one last update. A position of -1 is shown as "0:00" while the bar still
	 * receives -1.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio239018.this.progressUpdater, 1000L);
					}
				} else {
					isProgressEnabled();
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio239018_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the one requestWriteSettingsPermission uses to open the system
	 * write-settings screen. On return, if the permission now holds and a choice is pending, the
	 * save moves on to the storage permission step; otherwise the pending choice is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingType != -1) && (pendingPosition != -1)) {
					startSaveWithPermission(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons. Each command is an intent started on the service's own class,
	 * so the service acts on it whatever state the binding is in.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int controlId = view.getId();
			if (controlId == R.id.play) {
				if (audioService != null) {
					// Play hands the activity's playlist to the service and starts it at the
					// playlist's current index, or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					playIntent.putExtra("com.ellavo.ringtonesnokia.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 1);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (controlId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (controlId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (controlId == R.id.prev) {
				// When the service plays this playlist, previous and next go through the service.
				// Otherwise only the local cursor moves, and the list is redrawn to show the new
				// current row.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (controlId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (controlId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				Playlist.ShuffleMode newMode;
				String toastMessage;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					toastMessage = getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastMessage = getString(R.string.audio_shuffle_is_off);
				}
			} else if (controlId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each step saves the
				// mode and shows the matching toast through applyRepeatMode.
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.RepeatMode newMode;
				String modeChangeMessage;
				switch (mode) {
					case OFF:
						newMode = Playlist.RepeatMode.ONE_TRACK;
						modeChangeMessage = getString(R.string.repeating_current_song);
						applyRepeatMode(newMode, modeChangeMessage);
						break;
					case ONE_TRACK:
						newMode = Playlist.RepeatMode.ALL_TRACKS;
						modeChangeMessage = getString(R.string.repeating_all_songs);
						applyRepeatMode(newMode, modeChangeMessage);
						break;
					case ALL_TRACKS:
						newMode = Playlist.RepeatMode.OFF;
						modeChangeMessage = getString(R.string.repeat_is_off);
						applyRepeatMode(newMode, modeChangeMessage);
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id carries the list position and the group id carries the action; see
		// onCreateContextMenu.
		int position = item.getItemId();
		boolean audioPlaying, thisTrackIsPlaying;
		if (position != RecyclerView.NO_POSITION) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Groups 1 to 3 set the item as ringtone, notification or alarm sound, each only
				// while its menu flag is on. Without write-settings permission the user is first
				// sent to the system screen, and the flow resumes in onActivityResult.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							startSaveWithPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							startSaveWithPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							startSaveWithPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				// Share sends nowPlayingText as plain text. If that is empty, the text falls back
				// to listening_to with the app name.
				case 4:
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String nowPlayingText = nowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									String appName = AppInfo.getAppName(this, appId);
									nowPlayingText = getString(R.string.listening_to, appName);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Pause (16) and stop (17) act only when the chosen row is the current item of the
				// playlist the service holds. Auto-play is switched off first so the service does
				// not move on by itself.
				case 16:
					if (audioService != null) {
						if (playlist != null) {
							audioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
							thisTrackIsPlaying = audioPlaying && playlist.isCurrentIndex(position);
							if (thisTrackIsPlaying) {
								audioService.playerType = 1;
								audioService.setAutoPlay(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
										this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					break;
				case 17:
					if (audioService != null) {
						if (playlist != null) {
							audioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
							thisTrackIsPlaying = audioPlaying && playlist.isCurrentIndex(position);
							if (thisTrackIsPlaying) {
								audioService.playerType = 1;
								audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null,
										this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					break;
				// Reset (18) rewinds the service player when this row is current and sets the
				// row's cache index to 0. For other rows only the cache record is reset, which
				// needs the cache service bound; without it nothing is redrawn.
				case 18:
					if (audioService != null) {
						if (playlist != null) {
							audioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
							thisTrackIsPlaying = audioPlaying && playlist.isCurrentIndex(position);
							boolean changed = false;
							if (thisTrackIsPlaying) {
								audioService.playerType = 1;
								audioService.setAutoPlay(false);
								audioService.resetPlayer();
								if (cacheService != null) {
									cacheService.setItemIndex(playlist.getUri(position), 0);
								}
								changed = true;
							} else {
								if (cacheService != null) {
									cacheService.setItemIndex(playlist.getUri(position), 0);
									changed = true;
								}
							}
							if (changed) {
								RecyclerView.Adapter adapter = trackList.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				// Groups 14 and 15 both start playback of the chosen row.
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
				// Track info (6) stores the item and opens dialog 3; the lookup itself starts in
				// onPrepareDialog.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Download with autoplay (11) and without it (12) go straight to the cache service
				// when it is bound. Otherwise a DOWNLOAD intent starts AudioCacheService with the
				// uri and the autoplay flag. Live streams and items that are not downloadable are
				// ignored.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true);
								} else {
									Intent intent = new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.ellavo.ringtonesnokia.extra.AUTOPLAY", true);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, false);
								} else {
									Intent intent = new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.ellavo.ringtonesnokia.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				// Cancelling a download (13) needs the bound cache service; without it nothing
				// happens.
				case 13:
					if ((playlist != null) && (cacheService != null)) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Delete (19) uses the bound cache service, or else a DELETE intent carrying the
				// uri.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.ellavo.ringtonesnokia.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ellavo.ringtonesnokia.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds the list view, restores saved state, then either obtains the playlist or waits for
	 * the playlist manager's broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio239018_activity_title);

		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (appId == -1) {
			appId = AppInfo.resolveAppId(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// Every key read here is written under the same name in onSaveInstanceState.
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a lookup was in progress (pendingItem was saved) or the info dialog was
			// showing. It selects the zero max age for the load below.
			restoringTrackInfo = pendingItem != null ? true : wasShowingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		autoPlayPending = false;
		// When the manager is not already loading or expanding, the activity either asks it to
		// load the expandable playlist or builds the fixed playlist straight from the four track
		// resource arrays.
		if (!Audio239018_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio239018_track_types, R.array.Audio239018_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// a cached playlist may be up to one day old unless track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// The fixed playlist carries the same id that expandPlaylist uses, so
				// isSamePlaylist matches it against a playlist the service already holds.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio239018/playlist_721172_417767_239018";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
						R.array.Audio239018_track_files, R.array.Audio239018_track_titles,
						R.array.Audio239018_track_descriptions, R.array.Audio239018_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// While the manager is busy, a fresh start only recomputes the expandable flags; the
			// playlist arrives later through PlaylistManagerReceiver. The spinner starts when an
			// expansion is under way.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio239018_track_types, R.array.Audio239018_track_files);
			}
			if (Audio239018_PlaylistManager.isExpanding(this)) {
				startRefreshIndicator();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Rotation recorded for onPause's comparison.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 shows the track info layout; OK and cancel both clear showingTrackInfo, so a
	 * recreated activity does not reopen it. Dialog 3 is the indeterminate wait shown during a
	 * lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait cancels the lookup task and clears pendingItem.
				// removeDialog(3) makes the next showDialog(3) build a new dialog, so
				// onPrepareDialog runs again and starts a fresh lookup.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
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
	 * The share item is pinned to the toolbar with an icon when visible and removed otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (shareMenuVisible) {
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
		// The refresh item exists only while refresh is needed. A spin requested before the menu
		// existed (startProgressWhenReady) starts here.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Playback stops unless a configuration change is under way. configChanging is set by
		// onRetainCustomNonConfigurationInstance, which runs after onPause has cleared it.
		if ((audioService != null) && (!configChanging && audioService.isPlaying())) {
			Intent stopIntent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
			startService(stopIntent);
		}
		// The lookup task is cancelled and pendingItem cleared, so no callback reopens a dialog on
		// this instance.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		int id = item.getItemId();

		switch (id) {
			case R.id.share:
				// Share text is the service's now-playing text wrapped in listening_to, unless
				// that text is empty or equals no_track; a remote current item adds its uri after
				// a space. Without a current track on the service, the playlist's current item is
				// used, and with neither the app name is used.
				String shareMessage = "";
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareMessage = getString(R.string.listening_to, title);
					}
					AudioItem nowPlaying = audioService.getCurrentItem();
					if ((nowPlaying != null) && nowPlaying.isRemote()) {
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}
						shareMessage += nowPlaying.uri;
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						AudioItem audioItem = playlist.getCurrentItem();
						shareMessage = nowPlayingText(audioItem);
					}
				}
				if (shareMessage.length() == 0) {
					String appName = AppInfo.getAppName(this, appId);
					shareMessage = getString(R.string.listening_to, appName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(shareIntent);
				handled = true;
				break;

			// The shuffle items report unhandled, so they fall through to super.
			case R.id.shuffle_mode_on:
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				handled = false;
				break;

			// Menu choices apply the repeat mode without a toast and only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The scroll position is saved before the expansion replaces the list, so refreshList
			// can scroll back to it.
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			default:
				handled = false;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Playback stops only when the rotation matches the value recorded in onCreate. If the
		// display has turned since, the pause is left with playback running.
		if ((audioService != null) && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (lastRotation == rotation) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
			}
		}
		saveScrollPosition();
		// Cleared here so a later onDestroy stops playback unless
		// onRetainCustomNonConfigurationInstance sets the flag again first.
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Artist, album, year, stream statistics and description are each shown with their
			// heading and separator when the text is non-empty, and hidden with GONE otherwise, so
			// an empty field leaves no gap. The title falls back to track_has_no_title.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
				View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistSeparator != null) {
						artistSeparator.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistSeparator != null) {
						artistSeparator.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumSeparator = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumSeparator != null) {
						albumSeparator.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
					if (albumSeparator != null) {
						albumSeparator.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearSeparator = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearSeparator != null) {
						yearSeparator.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
					if (yearSeparator != null) {
						yearSeparator.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastSeparator != null) {
						shoutcastSeparator.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.GONE);
					}
					if (shoutcastSeparator != null) {
						shoutcastSeparator.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
				View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.VISIBLE);
					}
					if (descriptionSeparator != null) {
						descriptionSeparator.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll restore is posted because the ScrollView has not yet laid out
						// the new text. ScrollView clamps scrollTo to its current content, so an
						// offset applied too early could be cut short.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.GONE);
					}
					if (descriptionSeparator != null) {
						descriptionSeparator.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Preparing dialog 3 starts the lookup for pendingItem. Each path ends by removing
			// dialog 3 and showing dialog 2, apart from a remote error.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				// For a live stream, remote statistics are fetched unless isNewBadHtml finds the
				// uri equal to lastBadHtml; in that case empty stats are shown at once.
				if (audioItem.type.isLiveStream()) {
					if (isNewBadHtml(audioItem.uri)) {
						pendingItem = audioItem;
						RemoteTrackInfoTask metadataTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.RemoteInfoCallback() {
							@Override
							public final void onInfoLoaded(TrackInfo2 stats) {
								showTrackInfo(audioItem, stats);
							}

							@Override
							public final void onInfoError(String html, int errorCode) {
								// For error codes -3 and -1 the returned html is kept in
								// lastBadHtml; other codes leave it as it is.
								switch (errorCode) {
									case -3:
									case -1:
										lastBadHtml = html;
										break;
									default:
										break;
								}
							}
						});
						pendingTask = metadataTask;
						metadataTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				} else {
					pendingItem = audioItem;
					final TrackInfoCallback infoCallback = new TrackInfoCallback() {
						// Closes the wait dialog, fills the fields (artist, album and year are
						// blank when no metadata came back), resets the scroll and shows dialog 2.
						@Override
						public final void onTrackInfo(TrackInfo trackMetadata) {
							removeDialog(3);
							pendingItem = null;
							trackInfoTitle = audioItem.title;
							if (trackMetadata != null) {
								trackInfoArtist = trackMetadata.artist;
								trackInfoAlbum = trackMetadata.album;
								trackInfoYear = trackMetadata.year;
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							pendingTask = null;
							showDialog(2);
						}
					};
					if (audioItem.isAsset()) {
						AssetTrackInfoTask2 assetTask = new AssetTrackInfoTask2(infoCallback);
						pendingTask = assetTask;
						try {
							String path = audioItem.uri;
							String assetFolder = null;
							if (playlist != null) {
								assetFolder = playlist.folder;
							}
							// Asset paths are joined with the playlist folder when it is
							// non-empty. Example: folder "sounds" and uri "a.mp3" open
							// "sounds/a.mp3", and an empty folder opens "a.mp3".
							String assetPath = ((assetFolder != null) && !"".equals(assetFolder))
									? assetFolder + "/" + path : path;
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException ioe) {
							// When the asset cannot be opened, a posted fallback shows the dialog
							// with only title and description, so the user still gets a result.
							ioe.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										pendingItem = null;
										pendingTask = null;
										trackInfoTitle = audioItem.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						// Items that are not assets are looked up by passing their uri to
						// AssetTrackInfoTask.
						AssetTrackInfoTask task = new AssetTrackInfoTask(infoCallback);
						pendingTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// With no pending item the wait dialog is closed from a posted runnable and an
				// error toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							Toast.makeText(Audio239018.this,
									R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The repeat submenu checks the entry for the stored mode; OFF and any other value check
		// repeat_mode_off.
		int checkOption = R.id.repeat_mode_off;
		MenuItem option = menu.findItem(R.id.repeat_mode);
		if (option != null) {
			SubMenu submenu = option.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						checkOption = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkOption = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subOption = submenu.findItem(checkOption);
				if (subOption != null) {
					subOption.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 equal the type values passed to requestPermissions by
		// startSaveWithPermission. An empty grantResults or a denial saves nothing.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Both pending fields are cleared for every code, including codes handed to super.
		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed. An EXPANDED status triggers a new expansion,
		// and a SAVED one reloads the saved file with a one-day max age.
		if (playlistExpandable) {
			AdBannerHelper.refresh();
			PlaylistStatus status = Audio239018_PlaylistManager.readStatus(this);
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
		// Marks the coming destruction as a configuration change, so onDestroy leaves playback
		// running.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is written only when set, so onCreate reads null otherwise and knows no
		// lookup was running.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the view only while the dialog is showing. When the key
		// is missing, onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is reread on every start.
		playbackMode = PodcastPreferences.getPlayerType(this);
		// Binding goes through the START action on SoundboardService with player type 1;
		// serviceBindRequested keeps a second onStart from binding again before the connection
		// arrives.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.ellavo.ringtonesnokia.soundboard.action.START", null,
					this, SoundboardService.class);
			startIntent.putExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 1);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered once. Its non-null field marks the registration, and onStop
		// unregisters and nulls it so the next onStart registers again.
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
			IntentFilter filter
					= new IntentFilter("com.ellavo.ringtonesnokia.Audio239018.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ellavo.ringtonesnokia.Audio239018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ellavo.ringtonesnokia.Audio239018.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ellavo.ringtonesnokia.Audio239018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ellavo.ringtonesnokia.Audio239018.PlaylistManager.broadcast.ERROR");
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
		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable
				&& !Audio239018_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSync != null) {
			cacheSync.cancel(true);
			cacheSync = null;
		}
		// A bind still pending at stop is unbound too, and both flags are cleared.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		// titleView is dropped here; setStatusText looks it up again on next use.
		titleView = null;
		seekBar = null;
		stopRefreshIndicator();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrant, int primary) {
		// -1 means no vibrant colour was found, and the previous swatch is kept.
		if (vibrant != -1) {
			toolbarSwatch = vibrant;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Leaving through the home key stops playback, except during a configuration change.
		if ((audioService != null) && (!configChanging && audioService.isPlaying())) {
			Intent stopIntent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
			startService(stopIntent);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Second permission step: writing needs WRITE_EXTERNAL_STORAGE. When it is missing, the
	 * request uses the type as request code, so onRequestPermissionsResult can tell which sound to
	 * set.
	 */
	private final void startSaveWithPermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;
		int permissionCheck = ContextCompat
				.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// After an earlier denial, an explanation dialog comes first; its negative button, any
			// other button and cancel all clear the pending choice.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingType = -1;
										pendingPosition = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio239018.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
										break;
									default:
										pendingType = -1;
										pendingPosition = -1;
										break;
								}
							}

						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingPosition = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			// With permission granted the sound is set straight away, and the pending fields are
			// cleared because no callback will follow.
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
	 * Asks the manager service to load "Audio239018_playlist.json", passing maxAge in
	 * milliseconds. onCreate passes 0 while track info is being restored, and 86400000 otherwise.
	 */
	private final void loadPlaylist(long maxAge) {

		final Intent intent = new Intent("com.ellavo.ringtonesnokia.Audio239018.PlaylistManager.action.LOAD", null,
				this, Audio239018_PlaylistManager.class);
		intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", "Audio239018_playlist.json");
		intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called from the remote info callback. The dialog work is posted to the handler so it runs on
	 * the activity's thread, and the task references are cleared first.
	 */
	private final void showTrackInfo(final AudioItem audioItem, final TrackInfo2 stats) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String newLine = System.getProperty("line.separator");
					// Stats are compared by identity with the shared TrackInfo2.empty() instance;
					// that instance and null both give a plain title with no statistics.
					if ((stats != null) && (stats != TrackInfo2.empty())) {
						if (stats.getSongTitle().length() > 0) {
							// Example: item title "Radio" and song title "Tune" give "Radio", two
							// line separators, then "Tune".
							trackInfoTitle = audioItem.title + newLine + newLine
								+ stats.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// An online value other than 0 selects the online label. The following
						// lines show listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = (stats.online != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
							+ newLine
							+ getString(R.string.metadata_current_listeners,
								stats.currentListeners, stats.uniqueListeners)
							+ newLine
							+ getString(R.string.metadata_peak_listeners, stats.peakListeners)
							+ newLine
							+ getString(R.string.metadata_max_listeners, stats.maxListeners)
							+ newLine
							+ getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart through the which argument.
	 */
	private final void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Returns false for a null value or one equal to lastBadHtml, and true otherwise.
	 */
	private final boolean isNewBadHtml(String html) {
		return (html != null) && (!html.equals(lastBadHtml));
	}

	private final boolean canWriteSettings() {
		boolean canWrite;
		// Before Android M, write-settings access needs no runtime grant, so the check returns
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * First permission step: shows an explanation and, on OK, opens the system write-settings
	 * screen for this package with request code 50. The pending choice is stored before the dialog
	 * so onActivityResult can resume it.
	 */
	private final void requestWriteSettingsPermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.ellavo.ringtonesnokia"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}

				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * Turns a RingtoneManager type into its display name for toasts; any other value throws
	 * IllegalArgumentException. The callers here pass only the three supported constants.
	 */
	private final String getTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Final step of the save flow. It needs mounted external storage, a playlist and a valid
	 * position; it refuses live streams, and refuses ringtones on devices without telephony. Each
	 * failure is shown as a toast.
	 */
	private final void setAsSound(int position, int type) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The actual write is done by SetRingtoneService, which gets the item, the
						// playlist folder for resolving its path, and the type.
						Intent setRinger = new Intent(this, SetRingtoneService.class);
						setRinger.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.AUDIO_ITEM", item);
						setRinger.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRinger.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRinger);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns "soundboard_event".
	 */
	private static String getEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * This and the next three flag methods return a constant false; the calls made elsewhere in
	 * this class ignore the result.
	 */
	private static boolean isProgressEnabled() {
		return false;
	}

	private static boolean isAutoPlayEnabled() {
		return false;
	}

	private static boolean isPlaylistSyncEnabled() {
		return false;
	}

	private static boolean isNowPlayingEnabled() {
		return false;
	}

	/**
	 * True only when the cache service is bound, the path is non-empty and a file exists where the
	 * cache service places that path.
	 */
	private boolean isCached(String path) {
		return (cacheService != null) && (path != null) && (path.length() > 0)
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * The view is looked up lazily and kept; a missing view leaves the text unshown.
	 */
	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	/**
	 * Broadcasts from the audio service are acted on only while it plays this activity's playlist,
	 * so events from another playlist do not touch this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String bundleAction = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.ellavo.ringtonesnokia.broadcast.STATE_CHANGED".equals(bundleAction)) {
					intent.getStringExtra("com.ellavo.ringtonesnokia.extra.STATE");
					intent.getIntExtra("com.ellavo.ringtonesnokia.extra.PLAYER_TYPE", 0);

					// A state change redraws every row so the current row's indicator follows the
					// service.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ellavo.ringtonesnokia.broadcast.POSITION_CHANGED".equals(bundleAction)) {
					// Position updates move the seek bar and time text when the seek bar exists.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.ellavo.ringtonesnokia.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						isProgressEnabled();
					}
				} else if ("com.ellavo.ringtonesnokia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(bundleAction)) {
					isNowPlayingEnabled();
				} else if (!"com.ellavo.ringtonesnokia.broadcast.TRACK_CHANGED".equals(bundleAction)
						&& "com.ellavo.ringtonesnokia.broadcast.ERROR".equals(bundleAction)) {
					String message = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.ERROR_MESSAGE");
					if (message != null) {
						setStatusText(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String bundleAction = intent.getAction();

			if (!"com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_SET".equals(bundleAction)) {
				"com.ellavo.ringtonesnokia.SetRingtoneService.ERROR".equals(bundleAction);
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
	 * A device whose telephony manager is unavailable counts as having telephony; only
	 * PHONE_TYPE_NONE counts as lacking it.
	 */
	private boolean hasTelephony() {

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces the current
	 * one and is passed on to the service. A missing saved playlist triggers an expansion, and an
	 * expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean resetService = false;
			String bundleAction = intent.getAction();
			if ("com.ellavo.ringtonesnokia.Audio239018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(bundleAction)) {
				// Whether the service should receive the new playlist is decided before the field
				// is replaced, because the check compares against the old playlist.
				if ((audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
					resetService = true;
				}
				// The repeat and shuffle modes are read before the swap and copied onto the loaded
				// playlist, so the user's choices survive the reload.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio239018_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// A loaded playlist is saved again straight away; the expanded branch below
					// does not save, since expandPlaylist already asks the manager to save after
					// expanding.
					savePlaylist();
					if (resetService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
					isPlaylistSyncEnabled();
					isProgressEnabled();
					isAutoPlayEnabled();
				}
			} else if ("com.ellavo.ringtonesnokia.Audio239018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(bundleAction)) {
				// When nothing could be loaded, the playlist is built from scratch by expanding
				// the resource arrays.
				expandPlaylist();
			} else if ("com.ellavo.ringtonesnokia.Audio239018.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(bundleAction)) {
				if ((audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
					resetService = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio239018_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (resetService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
					isAutoPlayEnabled();
				}
				stopRefreshIndicator();
			} else if (!"com.ellavo.ringtonesnokia.Audio239018.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(bundleAction)
					&& "com.ellavo.ringtonesnokia.Audio239018.PlaylistManager.broadcast.ERROR".equals(bundleAction)) {
				final String loaderStatus
						= intent.getStringExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.STATUS");
				if (loaderStatus != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					final PlaylistStatus status = PlaylistStatus.valueOf(loaderStatus);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping its place. If the service's
	 * playlist has a different identity, the service is left alone. Otherwise the current index is
	 * carried over, matched by item and then by uri, and the playback position is copied.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist old = audioService.getPlaylist();
			if (old != null) {
				Playlist.prepare();
				// playlist has already been set to newPlaylist by the caller, so this compares the
				// service's instance with the new one.
				if (!old.isEqualTo(playlist)) {
					if (!old.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Example: the service played index 3, item X. If the new list holds X at
					// index 5, the item at index 3 differs, so indexOf finds 5 and the new list's
					// current index becomes 5. A -1 result leaves its index unchanged.
					int newIndex = old.getCurrentIndex();
					if ((newIndex == -1)
							|| !AudioItem.areSame(newPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null) {
							newIndex = newPlaylist.indexOf(oldItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(oldItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				newPlaylist.playbackPosition = audioService.getPlaybackPosition();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Creates the adapter on the first call and swaps its playlist on later calls, then scrolls to
	 * the row index stored by saveScrollPosition, or 0 if none was stored.
	 */
	private void refreshList() {

		if (trackList != null) {
			if (trackList.getAdapter() == null) {
				trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239018));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (autoPlayPending && (playlist != null) && (audioService != null)) {
				boolean playlistLoaded
						= playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts track 0 only while the service is stopped, or while it is
				// paused on another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The text is also kept in statusText so onSaveInstanceState can restore it.
	 */
	private void setStatusText(String message) {

		statusText = message;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(message);
		}
	}

	/**
	 * Applies the mode to the service and to the playlist, and stores its name under REPEAT_MODE,
	 * where getRepeatMode reads it. A null or empty message shows no toast.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getSharedPreferences("com.ellavo.ringtonesnokia.SoundBoardActivity", MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the next getRepeatMode reads the new value.
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			if ((toastMessage != null) && (toastMessage.length() > 0)) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * The stored name wins, with OFF as the default. valueOf throws IllegalArgumentException if
	 * the stored name is not a RepeatMode constant. The playlist and service are consulted only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.ellavo.ringtonesnokia.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			String savedRepeatMode = preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(savedRepeatMode);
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
	 * Returns SEQUENTIAL; onCreate, expandPlaylist and the playlist receiver copy this value into
	 * the playlists they build.
	 */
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

	/**
	 * True only when the service is bound and holds a playlist with the same identity as this
	 * activity's.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			int firstVisible
					= layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no row fully visible the position is NO_POSITION, and 0 is stored instead.
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Seeds the manager with an empty playlist carrying this activity's id, modes and class name,
	 * then starts EXPAND with the four track resource array ids, asking it to save the result to
	 * the playlist file. The spinner runs until PlaylistManagerReceiver sees EXPANDED or an
	 * expansion error.
	 */
	private void expandPlaylist() {

		final Intent intent = new Intent("com.ellavo.ringtonesnokia.Audio239018.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio239018_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio239018/playlist_721172_417767_239018";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio239018_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239018_track_files);
		intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239018_track_titles);
		intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239018_track_descriptions);
		intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239018_track_types);
		intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", "Audio239018_playlist.json");
		intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshIndicator();
	}


	/**
	 * Expands the refresh action view as a spinner; while the menu item is missing, the request is
	 * remembered and onCreateOptionsMenu starts it.
	 */
	private void startRefreshIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// the menu is not ready yet; start once it is created
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared in every case so a deferred start does not fire after the work is done.
		startProgressWhenReady = false;
	}

	private void savePlaylist() {

		final Intent intent = new Intent("com.ellavo.ringtonesnokia.Audio239018.PlaylistManager.action.SAVE", null,
				this, Audio239018_PlaylistManager.class);
		intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", "Audio239018_playlist.json");
		// The playlist is handed to the manager through its static setter before the SAVE intent
		// is sent.
		Audio239018_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The playlist cursor moves even when nothing can be played. Playback starts only when the
	 * adapter returns an item and the service is bound; the index is passed in the play intent.
	 */
	private void playTrack(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra("com.ellavo.ringtonesnokia.extra.TRACK_INDEX", index);
			startService(playIntent);
			titleView = null;
			// If the connection is not up yet, the same play intent is used to bind, and
			// serviceBindRequested stops onStart from binding a second time.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts present, then appends the uri for
	 * remote items, and formats the result into listening_to. Example: title "Bell", no artist,
	 * album "Set", year "2001" gives "Bell (Set, 2001)". Without a title only the uri is used, and
	 * a null item gives listening_to with empty text.
	 */
	private String nowPlayingText(AudioItem item) {

		String nowPlaying = "";
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				nowPlaying = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				if ((item.uri != null) && (item.uri.length() > 0)) {
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}
}
