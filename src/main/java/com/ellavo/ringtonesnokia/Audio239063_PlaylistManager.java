package com.ellavo.ringtonesnokia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background thread.<br>
 */
public class Audio239063_PlaylistManager extends IntentService {

	/**
	 * The playlist that was once expanded and loaded into memory.
	 * Once playlist is expanded and loaded it is stored in this static variable here for efficient lookup.
	 * This variable can be reset by invoking method {@link #setCurrentPlaylist(Playlist)}
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The playlistStorage reference 
	 */
	private volatile Playlist.PlaylistStorage fileStore;
	
	/**
	 * The playlistBuilder reference (aka the expander)
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set when a cancel action is received so that the background task ends its operation
	 */
	private volatile boolean cancelled;
	
	/**
	 * The variable with the current status of this service. Can hold one of the values enumerated by the enum {@link PlaylistStatus}
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio239063_PlaylistManager() {
		super("Audio239063_PlaylistManager");
	}

	/**
	 * Gets the current playlist that was once expanded and currently storded in memory
	 * @return A {@link Playlist} object loaded and expanded into the app's memory. Return <code>null</code> if no playlist in memory
	 */
	static  Playlist getCurrentPlaylist() {
		return (Audio239063_PlaylistManager.currentPlaylist);
	}

	/**
	 * Load the playlist whose data is stored in the filename passed
	 * @param filename The name of the file the playlist is read from
	 * @param maxAgeMiliseconds Maximum age in milliseconds before the stored playlist counts as stale; 0 or less disables the check
	 * @return The loaded playlist, or <code>null</code> if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMiliseconds) {
		Playlist loadedPlaylist = null;

		// The new storage is published in fileStore before it is opened, so that a CANCEL arriving
		// through onStartCommand on the main thread can mark it cancelled while the open or load
		// is still running.
		Playlist.PlaylistStorage fileStorage = fileStore = new Playlist.PlaylistStorage();
		if (null != fileStorage) {
			try {
				// The time is taken before open(), so a slow open does not count toward the
				// playlist's age.
				long loadStartedAt = System.currentTimeMillis();
				fileStorage.load(this, filename); // prepare to load from the playlist in the file specified
				// Only read the playlist if the storage was neither cancelled nor failed, and the file is fresh enough
				if (!fileStorage.isCancelled() && !fileStorage.hasFailed()) {
					long timeSinceLastModifiedMiliseconds = loadStartedAt - fileStorage.lastModified;
					// Example with the default 86400000 ms (one day): a file written 90000000 ms
					// ago is STALE. A lastModified in the future gives a negative age and is also
					// STALE. A maxAge of 0 or less skips the check.
					if (maxAgeMiliseconds > 0 && (timeSinceLastModifiedMiliseconds < 0 || timeSinceLastModifiedMiliseconds > maxAgeMiliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = fileStorage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Gets the status stored in this service's shared preferences
	 * @param context The context required to read the shared preferences
	 * @return status A variable with <b>status</b> of the PlaylistManager stored in the shared preference has <b>key = "STATUS"</b>. If no status found, method will return the status {@link PlaylistStatus#UNKNOWN}
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences file name must match the one in setStatus, or the static checks below
		// would never see the status the service writes.
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.ellavo.ringtonesnokia.Audio239063.PlaylistManager", Context.MODE_PRIVATE);
		if (null != sharedPreferences && sharedPreferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name, so only enum names should ever be written under this key.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Replaces the playlist held in memory. <br>
	 * Setting the playlist to <b>null</b> clears it so that a new playlist can be loaded 
	 * @param currentPlaylist the playlist to keep in memory, or <b>null</b>
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio239063_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or a null playlist, goes straight to ERROR_SAVING below
		// without touching storage.
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing fileStore means a CANCEL from here on targets this save storage. onDestroy
			// leaves a storage alone while the status is SAVING.
			fileStore = new Playlist.PlaylistStorage(playlist);
			if (null == fileStore) { return; }

			Intent broadcastIntent;
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast playlist saved
				broadcastIntent = new Intent();
				broadcastIntent.setAction("com.ellavo.ringtonesnokia.Audio239063.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				// This return keeps a successful save from falling through to the error broadcast
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// This is reached when the arguments are rejected or save() threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		
	}

	/**
	 * Sets this class' <i><b>status</b></i> instance variable along with the shared preferences' variable value with <i>key = "STATUS"</i>
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError and the PLAYLIST_NOT_LOADED broadcast read
		// it just after this call.
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.ellavo.ringtonesnokia.Audio239063.PlaylistManager", Context.MODE_PRIVATE);
		if (null != sharedPreferences) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so a static getStatus call from another component
				// sees the new value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast error message for when something goes wrong
	 * @param filename the playlist filename, or <b>null</b>
	 * @param playlistIdOrFilename the playlist id to report, or <b>null</b>
	 */
	private void broadcastError(String filename, String playlistIdOrFilename) {
		Intent intent = new Intent();
		
		intent.setAction("com.ellavo.ringtonesnokia.Audio239063.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The STATUS extra is the last value passed to setStatus, so callers must set the error
		// status before calling this.
		intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistIdOrFilename) {
			intent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.PLAYLIST_ID", playlistIdOrFilename);
		}
		sendBroadcast(intent);
	}

	/**
	 * A convenience method for returning whether this playlist is currently being expanded. 
	 * @param context
	 * @return <b>isExpanding</b> A boolean variable has <b>true</b> if playlist is currently being expanded else it is <b>false</b>.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = false;

		if (getStatus(context) == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}
	
	/**
	 * A convenience method used to detmine whether this playlist is expanding or loading at the moment of checking
	 * @param context
	 * @return false if playlist is not loadingOrExpanding else return true 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean isLoadingOrExpanding = false;
		
		switch(getStatus(context)) {
			case LOADING:
			case EXPANDING:
				isLoadingOrExpanding = true;
				break;
			default:
				break;
		}
		return isLoadingOrExpanding;
	}
	
	/**
	 * A convenience method used to detmine whether this playlist is expanding or saving at the moment of checking
	 * @param context
	 * @return false if playlist is not savingOrExpanding else return true 
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean isSavingOrExpanding = false;
		
		switch(getStatus(context)) {
			case SAVING:
			case EXPANDING:
				isSavingOrExpanding = true;
				break;
			default:
				break;
		}
		return isSavingOrExpanding;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Shut down both loading and expanding operations if currently in progress whenever this service stops
		if (status != PlaylistStatus.SAVING && null != fileStore && (fileStore.isRunning() || fileStore.isPending())) {
			fileStore.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
		}
		if (null != expander && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Handles the load, expand and save actions in this separate background thread running an IntentService.<br>
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		boolean isSaveAfterExpansion;
		
		if (null == intent) { return; }
		
		Intent broadcastIntent;
		final String action = intent.getAction();
		
		// ------------------------------------ Load an existing playlist
		if ("com.ellavo.ringtonesnokia.Audio239063.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME");
			// If no extra is given, the default maximum age is 86400000 ms, which is one day.
			long maxAgeMiliseconds = intent.getLongExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			Playlist playlist = null;
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAgeMiliseconds);

				// Broadcast options depending on success or failure of load
				// Report a cancellation if the service, the file storage or the expander was cancelled
				if (cancelled || (null != fileStore && fileStore.isCancelled()) || (null != expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (null != playlist) {
						if (null != playlist) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ellavo.ringtonesnokia.Audio239063.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio239063_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ellavo.ringtonesnokia.Audio239063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS here is the value loadPlaylist left behind, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
		}
		// ------------------------------------ Expanding an existing playlist
		else if ("com.ellavo.ringtonesnokia.Audio239063.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist already in memory, so a LOAD must have succeeded
			// first.
			final Playlist inputPlaylist = Audio239063_PlaylistManager.currentPlaylist;
			
			int filesResId;						int titlesResId;
			int descriptionsResId;	
			int trackTypesResId;
			String filename;
			
			Playlist playlist = null;
			
			if (null == inputPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				final String playlistId = inputPlaylist.id;
				filesResId = intent.getIntExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME");
				// A null filename still reads the flag. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				isSaveAfterExpansion = "".equals(filename)? false : intent.getBooleanExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
					return;
				} else if (null != inputPlaylist) {
					Resources res = getResources();
					
					if (null != res) {	// Expand playlist if no error
						expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
						if (null != expander) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							// Resource ids default to 0 when the extra is missing. getStringArray
							// throws Resources.NotFoundException for an id that does not exist.
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// Prepare expander (i.e. the PlaylistBuilder) for expansion process
							expander.description = inputPlaylist.description;
							expander.version = inputPlaylist.version;
							expander.author = inputPlaylist.author;
							expander.category = inputPlaylist.category;
							
							playlist = expander.addTracks(files, titles, descriptions, trackTypes)
											.build();
						}
					}
				}
				
				// Broadcast failure if expansion wasn't successful else broadcast success also save playlist to file if specified in intent
				if (null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (null != playlist) {
					setStatus(PlaylistStatus.EXPANDED);
					if (null != playlist) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ellavo.ringtonesnokia.Audio239063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the input playlist in memory before the
						// broadcast, so receivers that call getCurrentPlaylist see the new one.
						Audio239063_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(broadcastIntent);
					}
					
					if (isSaveAfterExpansion) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		}
		// ------------------------------------ Saving playlist
		else if ("com.ellavo.ringtonesnokia.Audio239063.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again. This earlier call only marks the status while the
			// filename is read.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME");
			savePlaylist(Audio239063_PlaylistManager.currentPlaylist, filename);
		}
		// ------------------------------------ Cancel background task
		else if ("com.ellavo.ringtonesnokia.Audio239063.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (null != intent) {
			action = intent.getAction();
			if ("com.ellavo.ringtonesnokia.Audio239063.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread at once, while onHandleIntent may still be busy on
				// the worker thread. That is why the flags and the task references are volatile.
				cancelled = true;
				if (null != fileStore) {
					fileStore.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// stopSelf ends the service, and onDestroy then cancels anything still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
