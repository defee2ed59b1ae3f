/*
 * Runs playlist load, expand and save requests off the main thread as an IntentService. It
 * publishes progress as a status kept in private SharedPreferences and publishes results as
 * broadcasts. onHandleIntent dispatches each queued intent by action: a load reads storage and
 * keeps a fresh result, an expand rebuilds the current playlist from four string-array resources
 * and may save it, and a save writes the current playlist. The resulting playlist sits in a static
 * field that other components read through getCurrentPlaylist, while readStatus and its helpers
 * let them poll the stored status. Cancel intents are handled in onStartCommand on the main
 * thread, which sets flags on the volatile storage and builder objects that the worker checks
 * between steps.
 */
package com.ellavo.ringtonesnokia;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Gestionnaire de listes de lecture. En plus du chargement, de
 * l'enregistrement et de la génération de la liste de lecture active, il fait
 * office de conteneur.<br/>
 * Son rôle est de déléger l'exécution dans un autre thread
 * tout en gardant ses propriétés, contrairement à un simple ensemble d'outils.
 */
public class Audio239018_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.ellavo.ringtonesnokia.Audio239018.PlaylistManager.action.LOAD";
	public static final String PARAM_MAX_AGE_MILLISECS = "com.ellavo.ringtonesnokia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String ACTION_SAVE = "com.ellavo.ringtonesnokia.Audio239018.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.ellavo.ringtonesnokia.Audio239018.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.ellavo.ringtonesnokia.Audio239018.PlaylistManager.action.CANCEL";
	public static final String PARAM_FILENAME = "com.ellavo.ringtonesnokia.PlaylistManager.extra.FILENAME";
	public static final String PARAM_FILES_RES_ID = "com.ellavo.ringtonesnokia.PlaylistManager.extra.FILES_RES_ID";
	public static final String PARAM_TITLES_RES_ID = "com.ellavo.ringtonesnokia.PlaylistManager.extra.TITLES_RES_ID";
	public static final String PARAM_DESCRIPTIONS_RES_ID = "com.ellavo.ringtonesnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String PARAM_TRACK_TYPES_RES_ID = "com.ellavo.ringtonesnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PARAM_SAVE_AFTER_EXPANDING = "com.ellavo.ringtonesnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PARAM_PLAYLIST_ID = "com.ellavo.ringtonesnokia.PlaylistManager.extra.PLAYLIST_ID";
	public static final String PREFERENCES_FILE_NAME = "com.ellavo.ringtonesnokia.Audio239018.PlaylistManager";
	public static final String PREF_KEY_STATUS = "STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ellavo.ringtonesnokia.Audio239018.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ellavo.ringtonesnokia.Audio239018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ellavo.ringtonesnokia.Audio239018.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ellavo.ringtonesnokia.Audio239018.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.ellavo.ringtonesnokia.Audio239018.PlaylistManager.broadcast.ERROR";

	/**
	 * Shared with other components in the package; it is replaced only after a successful load or
	 * expand, and ACTION_SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These volatile fields are written by the worker thread and are read or changed by
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStorage playlistStorage;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent; the load branch checks it after loading, and the expand branch
	 * checks it before building.
	 */
	private volatile boolean cancelled;

	public Audio239018_PlaylistManager() {
		// The name passed to IntentService labels its worker thread.
		super("Audio239018_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * {@link android.app.Service}.<br/>
	 * État supplémentaire inhérent à l'implémentation du gestionnaire.
	 * @param value valeur
	 */
	private void setStatus(PlaylistStatus value) {
		// Both the field and the preferences copy are updated. commit writes synchronously, so a
		// component calling readStatus right after a broadcast sees the new value.
		status = value;
		// Stockage dans les préférences du service comme contexte.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (null != prefsEditor) {
				prefsEditor.putString(PREF_KEY_STATUS, value.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Notification générique.
	 * @param filename nom du fichier associé (location)
	 * @param playlistID identifiant de la liste associé (location)
	 */
	private void broadcastError(String filename, String playlistID) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, such as ERROR_SAVING or
		// CANCELLED_EXPANDING, so receivers can tell which step failed.
		broadcastIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			broadcastIntent.putExtra(PARAM_FILENAME, filename);
		}
		if (null != playlistID) {
			broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * @param context contexte (activité)
	 * @return état actuel
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);// stockage privé
		// Missing preferences or a missing key yield UNKNOWN; a stored string that is not a
		// PlaylistStatus name would make valueOf throw IllegalArgumentException.
		if (null != prefs && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Charge une liste de lecture.<br/>
	 * La valeur de retour est l'<i>image</i> mémorisée du stockage. L'âge maximum
	 * autorisé permet d'éviter la confusion entre deux cas: <ul>
	 * <li>le stockage ne contient rien d'enregistré (donc de chargé);</li>
	 * <li>le contenu du stockage n'est pas le plus récent.</li>
	 * </ul>
	 * Si cet âge est atteint, la référence passe à la valeur UNC (null).<br/>
	 * L'action est arrêtée quand l'accès au fichier de stockage provoque
	 * une exception.
	 * @param filename nom de fichier
	 * @param maxAgeMillisecs âge maximum autorisé (ms)
	 * @return liste de lecture chargée
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistStorage();
		if (null != playlistStorage) {
			try {
				// The time is taken before load, so the age is measured from the start of the
				// request. Example with the 24 h default: a file written 25 h earlier has an age
				// of 90000000 ms, which is above 86400000, so the status becomes STALE and null is
				// returned.
				final long currentTime = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				// On cancellation or failure no status is written here and null is returned, so
				// the status stays LOADING and onHandleIntent picks the broadcast.
				if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
					// erreur inattendue
				}
				else {
					final long age = currentTime - playlistStorage.lastModified;
					// A maxAgeMillisecs of zero or less disables the age check; an age below zero
					// counts as stale.
					if (maxAgeMillisecs > 0 && (age < 0/*!d'où vient-il s'il date du futur ?*/ || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStorage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch(FileNotFoundException e) {
				// n'existe pas
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				// faute d'E/S
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Stocke la liste active à l'identifiant spécifié.<br/>
	 * La liste ne peut être stockée si l'état du dépôt est
	 * inapproprié ou qu'une erreur I/O se produit.
	 * @param playlist liste à enregistrer
	 * @param filename nom de fichier
	 */
	private void savePlaylist(final Playlist playlist, String filename) {
		// A null playlist, a null or empty filename and an IOException all end in ERROR_SAVING
		// plus an error broadcast naming the file; only success returns early, with
		// PLAYLIST_SAVED.
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistStorage(playlist);
			if (null == playlistStorage) {
				return;
			}
			try {
				playlistStorage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(PARAM_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			}
			catch(IOException e) {
				// faute d'E/S
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Loads and expansions that are still pending or running are marked cancelled, but storage
		// work is left alone while the status is SAVING.
		if (status != PlaylistStatus.SAVING && null != playlistStorage && (playlistStorage.isRunning() || playlistStorage.isPending())) {
			playlistStorage.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
		}
		if (null != expander && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				final long maxAge = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000);/* 24h */
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Any cancellation signal wins over a result, even a loaded playlist, and is
					// reported as CANCELLED_LOADING through the error broadcast.
					if (cancelled || (null != playlistStorage && playlistStorage.isCancelled()) || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null != playlist) {
						if (null != playlist) {
							final Intent notifyIntent = new Intent();
							notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							notifyIntent.putExtra(PARAM_FILENAME, filename);
							sendBroadcast(notifyIntent);
						}
					}
					else {
						// A null result without cancellation is reported here; the status extra,
						// for example STALE or NOT_FOUND, tells receivers why.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.ellavo.ringtonesnokia.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra(PARAM_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Les identifiants de pistes sont harmonisés
				// sur toutes les listes de lecture.
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist already set by an earlier load or expand; without one
				// it fails at once with ERROR_EXPANDING and no id.
				Playlist srcPlaylist = getCurrentPlaylist();
				if (null != srcPlaylist) {
					final String id =                  srcPlaylist.id;
					final int filesResID =             intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					final int titlesResID =            intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					final int descriptionsResID =      intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID =        intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					final String filename =            intent.getStringExtra(PARAM_FILENAME);
					// A save follows only when the flag is true and the filename is not empty; a
					// missing filename passes this test but then fails in savePlaylist with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						// annulé
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					}
					else if (null != srcPlaylist) {
						Resources resources = getResources();
						if (null != resources) {
							expander = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.title);
							if (null != expander) {
								// charge les tableaux.
								final String[] files =        resources.getStringArray(filesResID);
								final String[] titles =       resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes =   resources.getStringArray(trackTypesResID);
								// The builder keeps the source id and title and copies
								// description, category, version and author, so the expanded
								// playlist replaces the current one under the same id.
								final Playlist.PlaylistBuilder currentExpander = expander;
								currentExpander.description = srcPlaylist.description;
								currentExpander.category = srcPlaylist.category;
								currentExpander.version = srcPlaylist.version;
								currentExpander.author = srcPlaylist.author;
								playlist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that reached the builder during addTracks or build takes precedence
					// over a built playlist.
					if (null != expander && expander.isCancelled()) {
						// annulé
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);
						if (null != playlist) {
							final Intent notifyIntent = new Intent();
							notifyIntent.setAction(Audio239018_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							notifyIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
							sendBroadcast(notifyIntent);
						}
						// Receivers get PLAYLIST_EXPANDED before the save starts; the status then
						// moves on to SAVING, and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static current playlist holds at this moment; with none set,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// L'annulation est traitée dans onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the work the worker thread is doing now instead of waiting behind it. stopSelf then asks
		// the service to stop, which leads to onDestroy.
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != playlistStorage) {
				playlistStorage.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still handed to IntentService, and onHandleIntent does nothing for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
