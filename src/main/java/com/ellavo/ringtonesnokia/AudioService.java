package com.ellavo.ringtonesnokia;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it is given. Subclasses name the actions it answers; the
 * screens bind it, hand it their playlist and send it PLAY (with TRACK_INDEX), PAUSE, STOP,
 * PREVIOUS and NEXT. Every change is broadcast to the screens.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String BROADCAST = "com.ellavo.ringtonesnokia.broadcast.";
	private static final String EXTRA = "com.ellavo.ringtonesnokia.extra.";

	private enum State { STOPPED, PREPARING, PLAYING, PAUSED }

	/** Set by the screens when they hand over their playlist; echoed in STATE_CHANGED. */
	public int playerType;
	private volatile Playlist playlist;
	private boolean autoPlay;
	private boolean bound;
	private State state = State.STOPPED;
	private MediaPlayer player;
	private AudioItem currentItem;

	public abstract String getPlayAction();

	public abstract String getPauseAction();

	public abstract String getStopAction();

	public abstract String getPreviousAction();

	public abstract String getNextAction();

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** With false the service never starts a track on its own when one ends. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public boolean isPlaying() {
		return state == State.PREPARING || state == State.PLAYING;
	}

	public boolean isPaused() {
		return state == State.PAUSED;
	}

	public boolean isStopped() {
		return state == State.STOPPED;
	}

	public boolean hasCurrentTrack() {
		return state != State.STOPPED;
	}

	public boolean isStreaming() {
		return hasCurrentTrack() && currentItem != null && currentItem.isRemote();
	}

	/** The loaded track, or an empty item when none is. */
	public AudioItem getCurrentItem() {
		return hasCurrentTrack() && currentItem != null ? currentItem : AudioItem.empty();
	}

	/** The loaded track's title (or file), or the no_track text when none is loaded. */
	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		if (item.title != null && item.title.length() > 0) {
			return item.title;
		}
		return item.uri.length() > 0 ? item.uri : getString(R.string.no_track);
	}

	/** The position in the loaded track in ms, or -1 when none is loaded. */
	public int getCurrentPosition() {
		return player != null && (state == State.PLAYING || state == State.PAUSED) ? player.getCurrentPosition() : -1;
	}

	/** The position in the loaded track in ms, or 0. */
	public int getPlaybackPosition() {
		return Math.max(getCurrentPosition(), 0);
	}

	/** Releases the current track, so that the next play starts it from the beginning. */
	public void resetPlayer() {
		release();
		broadcastState();
	}

	public Playlist.RepeatMode getRepeatMode() {
		Playlist current = playlist;
		return current != null ? current.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		Playlist current = playlist;
		if (current != null) {
			current.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist current = playlist;
		return current != null ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	@Override
	public IBinder onBind(Intent intent) {
		bound = true;
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onRebind(Intent intent) {
		bound = true;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		bound = false;
		if (state == State.STOPPED) {
			stopSelf();
		}
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		} else if (getPauseAction().equals(action)) {
			if (state == State.PLAYING) {
				player.pause();
				state = State.PAUSED;
				broadcastState();
			}
		} else if (getStopAction().equals(action)) {
			release();
			broadcastState();
			if (!bound) {
				stopSelf();
			}
		} else if (getPreviousAction().equals(action) || getNextAction().equals(action)) {
			Playlist current = playlist;
			if (current != null) {
				if (getNextAction().equals(action)) {
					current.next(Playlist.AdvanceReason.MANUAL);
				} else {
					current.previous();
				}
				start(current);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	/** Resumes a paused track, or starts the given (or current) track from the beginning. */
	private void play(int index) {
		Playlist current = playlist;
		if (current == null || current.size() == 0) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		boolean sameTrack = index == -1 || index == current.getCurrentIndex();
		if (current.isValidIndex(index)) {
			current.setCurrentIndex(index);
		}
		if (state == State.PAUSED && sameTrack) {
			player.start();
			state = State.PLAYING;
			broadcastState();
		} else {
			if (current.getCurrentIndex() == -1) {
				current.setCurrentIndex(0);
			}
			start(current);
		}
	}

	/** Starts the playlist's current track from the beginning. */
	private void start(Playlist current) {
		release();
		AudioItem item = current.getCurrentItem();
		if (item == null) {
			broadcastState();
			return;
		}
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String path = current.folder != null && current.folder.length() > 0 ? current.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				try {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				} finally {
					descriptor.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
			state = State.PREPARING;
			player.prepareAsync();
		} catch (IOException e) {
			release();
			broadcastError(getString(R.string.unable_to_play, item.title != null ? item.title : item.uri));
		}
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", current.getCurrentIndex()));
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
		broadcastState();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (mediaPlayer == player && state == State.PREPARING) {
			player.start();
			state = State.PLAYING;
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", 0));
			broadcastState();
		}
	}

	/** ONE_TRACK plays the track again, ALL_TRACKS moves on and wraps; otherwise only autoplay moves on. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		Playlist current = playlist;
		if (current != null && (current.repeatMode == Playlist.RepeatMode.ONE_TRACK
				|| ((current.repeatMode == Playlist.RepeatMode.ALL_TRACKS || autoPlay)
						&& current.next(Playlist.AdvanceReason.AUTOMATIC)))) {
			start(current);
		} else {
			release();
			broadcastState();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		AudioItem item = currentItem;
		release();
		broadcastError(getString(R.string.unable_to_play, item != null && item.title != null ? item.title : ""));
		return true;
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		state = State.STOPPED;
	}

	private void broadcastState() {
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	private void broadcastError(String message) {
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
		broadcastState();
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
