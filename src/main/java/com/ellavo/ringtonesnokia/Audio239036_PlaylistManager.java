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
 * An IntentService that loads, expands and saves a playlist on one shared worker thread, one
 * request at a time. It reports each result by broadcast and keeps its progress in a status that
 * is also written to the preferences.
 */
public class Audio239036_PlaylistManager extends IntentService
{
	private static final String PREF_NAME = "com.ellavo.ringtonesnokia.Audio239036.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	
	public static final String ACTION_LOAD = "com.ellavo.ringtonesnokia.Audio239036.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ellavo.ringtonesnokia.Audio239036.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ellavo.ringtonesnokia.Audio239036.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ellavo.ringtonesnokia.Audio239036.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ellavo.ringtonesnokia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.ellavo.ringtonesnokia.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ellavo.ringtonesnokia.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ellavo.ringtonesnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ellavo.ringtonesnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ellavo.ringtonesnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.ellavo.ringtonesnokia.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.ellavo.ringtonesnokia.PlaylistManager.extra.STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ellavo.ringtonesnokia.Audio239036.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ellavo.ringtonesnokia.Audio239036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ellavo.ringtonesnokia.Audio239036.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ellavo.ringtonesnokia.Audio239036.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.ellavo.ringtonesnokia.Audio239036.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStorage playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * The static playlist outlives the service instance, so the next request can expand or save
	 * what an earlier request loaded.
	 */
	private static Playlist currentPlaylist;
	
	
	// ********************************************
	// public constructors
	// ********************************************
	
	/**
	 * Passes a name for the worker thread to IntentService.
	 */
	public Audio239036_PlaylistManager()
	{
		super("Audio239036_PlaylistManager");
	}
	
	
	// ********************************************
	// Instance Methods
	// ********************************************
	
	/**
	 * Called when the service is shutting down. Cancels unfinished file work 
	 * unless a save is in progress, and cancels an unfinished expansion.
	 */
	@Override
	public void onDestroy()
	{
		// take a local copy of the status
		PlaylistStatus status = this.status;
		
		// A save is left to finish even while the service shuts down, so cancelling never
		// interrupts a write that is already running.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && 
				(playlistFile.isRunning() || playlistFile.isPending()))
			{
				playlistFile.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
			}
		}
		
		if (expander != null && 
			(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 * It can do one of 4 tasks (load, expand, save, cancel) as indicated by the 
	 * ACTION defined. (Note that cancelling is handled in onStartCommand method 
	 * instead, so that it can be handled as quickly as possible.) The intent extras
	 * must include the correct argument. 
	 * When it finishes with the task it broadcasts the result.
	 * 
	 * Notice that this runs on a worker thread, but this 
	 * thread is shared among all requests handled by this service.
	 * 
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The intent can be null when the system restarts the service, and then no work is done.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// The cancel flags are checked after the load returns, so a cancel that
					// arrives mid-load still ends as CANCELLED_LOADING and not as loaded.
					if (cancelled || 
						(playlistFile != null && playlistFile.isCancelled()) || 
						(expander != null && expander.isCancelled()))
					{
						// notify the user that the process has been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// broadcast cancelled error message
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								// broadcast loaded message
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// the static playlist is then available to other components
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// broadcast not loaded info
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells listeners why nothing was loaded, for example
							// STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					// A missing resource id defaults to 0. getStringArray then throws
					// Resources.NotFoundException, so every array extra must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still makes save true when the extra is set, but
					// savePlaylist then rejects the null and reports ERROR_SAVING.
					final boolean save = 
						(!"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled)
					{
						// notify the user that the process has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// broadcast cancelled error message
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						// get a reference to our application resources
						final Resources res = getResources();
						
						if (res != null)
						{
							// create the expander object, and set
							// its variables from the current playlist
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							
							if (expander != null)
							{
								// get the arrays of resources from the right arrays
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descsResId);
								final String[] types = res.getStringArray(trackTypesResId);
								
								// this *could* be in another format, e.g. int[], or float[] 
								// so the playlist variables should really be managed with 
								// getter and setters
								expander.version = playlist.version;
								expander.category = playlist.category;
								expander.description = playlist.description;
								expander.source = playlist.source;
								
								// create the expanded playlist now, ready for saving 
								// at the appropriate time
								expandedPlaylist = 
									expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					
					// set the status before broadcasting an error or success
					if (expander != null && expander.isCancelled())
					{
						// notify the user that the process has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// broadcast cancelled error message
						broadcastError(null, playlistId);
					}
					else 
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							if (expandedPlaylist != null)
							{
								// broadcast expanded message
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// the static playlist is then available to other components
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
										expandedPlaylist.id);
								
								sendBroadcast(broadcastIntent);
							}
							
							// if requested, save it as well
							if (save)
							{
								// savePlaylist sets its own status and broadcasts, so one expand
								// request can produce both an expanded broadcast and a saved or
								// error broadcast.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// current playlist is OK if it just loaded and no expansion is needed
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Setting the status here makes SAVING visible before the null checks in
				// savePlaylist run.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// already done in onStartCommand
			}
		}
	}
	
	
	// ********************************************
	// Getter and Setters
	// ********************************************
	
	/**
	 * A simple getter for the current local Playlist.
	 * 
	 * @return the Playlist object
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	/**
	 * A simple setter for the current local Playlist.
	 * 
	 * @param playlist - the Playlist object to make current
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	/**
	 * A simple getter for the status last stored in the preferences.
	 * 
	 * @param context - the activity context to use to get the preferences
	 * @return the enum value
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// read the status stored by the service
		final SharedPreferences prefs = 
			context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(STATUS_PREF))
		{
			// valueOf throws IllegalArgumentException if the stored string no longer names a
			// constant of PlaylistStatus.
			status = 
				PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, 
						PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	
	/**
	 * A simple test to see if this service is in the expanding state.
	 * 
	 * @param context - the activity context to use to get the preferences
	 * @return true if it is, else false
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		boolean bool = false;
		PlaylistStatus status = getStatus(context);
		
		if (status == PlaylistStatus.EXPANDING)
		{
			bool = true;
		}
		
		return bool;
	}
	

	/**
	 * A simple test to see if this service is in the loading or expanding state.
	 * 
	 * @param context - the activity context to use to get the preferences
	 * @return true if it is, else false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean bool = false;
		PlaylistStatus status = getStatus(context);
		
		if (status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING)
		{
			bool = true;
		}
		
		return bool;
	}
	

	/**
	 * A simple test to see if this service is in the saving or expanding state.
	 * 
	 * @param context - the activity context to use to get the preferences
	 * @return true if it is, else false
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean bool = false;
		PlaylistStatus status = getStatus(context);
		
		if (status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING)
		{
			bool = true;
		}
		
		return bool;
	}
	
	
	// ********************************************
	// Local Methods
	// ********************************************
	
	/**
	 * This is where the work is done to load the playlist file.
	 * Returns null if not loaded.
	 * 
	 * @param filename
	 * @param maxAge - in milliseconds
	 * @return a Playlist object
	 */
	private Playlist loadPlaylist(final String filename, 
								  final long maxAge)
	{
		Playlist playlist = null;
		
		// create the file loader object
		playlistFile = new Playlist.PlaylistStorage();
		
		if (playlistFile != null)
		{
			try
			{
				// get the current system time to compare the file time to
				final long currentMillis = System.currentTimeMillis();
		        
		        playlistFile.load(this, filename);
		        
		        // only go on if the load was neither cancelled nor failed
		        if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
		        {
		        	// find out how old our cached file is
		        	final long age = currentMillis - playlistFile.lastModified;
		        	
		        	// A negative age means the file is dated in the future, and that is treated as
		        	// stale too. A maxAge of 0 or less turns the age check off. For example, with
		        	// maxAge 86400000 a file that is 90000000 ms old is STALE and no playlist is
		        	// returned.
		        	if (maxAge > 0 && (age < 0 || age > maxAge))
		        	{
		        		setStatus(PlaylistStatus.STALE);
		        	}
		        	else
		        	{
		        		playlist = playlistFile.toPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
		        	}
		        }
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Saves the playlist and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename,
	 * or an IOException gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && 
			filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
		
			// create the file saver object
			playlistFile = new Playlist.PlaylistStorage(playlist);
			
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// broadcast save finished message
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					sendBroadcast(broadcastIntent);
					
					// return here, so the error below is only reached after an exception
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Use sharedPreferences to set the status of this service 
	 * from within this service.
	 * 
	 * @param status - the enumerated type to store
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		
		// we also want to share the status with any other activities 
		// or components, so we store it persistently in the preferences
		final SharedPreferences prefs = 
			getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_PREF, status.name());
				// commit writes synchronously, so another component that reads the preferences
				// right after this sees the new status.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The status sent is the one most recently set, so callers must set the error or cancel status
	 * before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		// broadcast error message
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		// if we have info to send on, send it
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(broadcastIntent);
	}
	
	
	// ********************************************
	// Extended or Overridden Methods
	// ********************************************
	
	/**
	 * Called once when the service is created.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	
	/**
	 * This method allows us to receive a call to tell 
	 * us a request has been made to cancel the operation
	 * after which we can stop the service.
	 * 
	 * @param intent
	 * @param flags
	 * @param startId
	 * @return a Constant defining how the system handles this service
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			// Cancel is handled here on the main thread because onHandleIntent would queue it
			// behind the running request. The intent is still passed on to super, so it is also
			// queued and then does nothing there.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// stopSelf makes onDestroy run, which cancels any file work still in progress
				// except a save.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
// end of Audio239036_PlaylistManager class
