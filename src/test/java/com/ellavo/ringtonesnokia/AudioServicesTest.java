/*
 * Starts SoundboardService, fetches the AudioService instance through its binder and gives it a
 * playlist built from the Audio239018 resource arrays. Tests send play, pause, stop, next and
 * previous intents through startCommand and idle the main looper after each, then check the
 * playing state, the playlist's current index, the now-playing text and the last broadcast. They
 * also run SetRingtoneService and read back the default sound of each ringtone type.
 */
package com.ellavo.ringtonesnokia;

import static com.ellavo.ringtonesnokia.TestSupport.lastBroadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The playback and ringtone services, driven as the screens drive them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServicesTest {
	/**
	 * Broadcast sent on each playback state change; its STATE extra holds a name such as
	 * "PLAYING".
	 */
	private static final String STATE_CHANGED = "com.ellavo.ringtonesnokia.broadcast.STATE_CHANGED";
	private Application app;
	private ServiceController<SoundboardService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		TestSupport.installHostStandIns();
		app = RuntimeEnvironment.getApplication();
		// The START action is the one the soundboard screens bind with.
		Intent start = new Intent("com.ellavo.ringtonesnokia.soundboard.action.START", null, app, SoundboardService.class);
		controller = Robolectric.buildService(SoundboardService.class, start).create();
		// The binder's serviceReference leads back to the running service, so tests can call it
		// directly as well as by intent.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = "test";
		playlist = builder.addTracks(app, R.array.Audio239018_track_files, R.array.Audio239018_track_titles,
				R.array.Audio239018_track_descriptions, R.array.Audio239018_track_types).build();
		service.setPlaylist(playlist);
		service.playerType = 1;
		service.setAutoPlay(false);
	}

	private void send(String action, int index) {
		// The index travels as TRACK_INDEX; -1 is passed for commands that name no track.
		controller.withIntent(new Intent(action, null, app, service.getClass())
				.putExtra("com.ellavo.ringtonesnokia.extra.TRACK_INDEX", index)).startCommand(0, 1);
		// Idling the main looper runs posted work, so the state and broadcasts are settled before
		// the asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void playPauseResumeAndStop() {
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		assertEquals(1, playlist.getCurrentIndex());
		// Index 1 is the second track, whose title is "Tone 2".
		assertEquals("Tone 2", service.getNowPlayingText());
		assertEquals("PLAYING", lastBroadcast(STATE_CHANGED).getStringExtra("com.ellavo.ringtonesnokia.extra.STATE"));

		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		// PLAY with no track index after a pause resumes the paused track.
		send(service.getPlayAction(), -1);
		assertTrue(service.isPlaying());

		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		// Once stopped, the position reads -1 and the now-playing text falls back to the no_track
		// string.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		send(service.getPlayAction(), 1);
		// Index 1 is the last track: under the default repeat mode next stays there, while
		// ALL_TRACKS wraps to 0 and keeps playing.
		send(service.getNextAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getNextAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		// previous from index 0 wraps to the last track, 1, under ALL_TRACKS.
		send(service.getPreviousAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void aTrackEndsByTheRepeatMode() {
		send(service.getPlayAction(), 0);
		// Advancing the main looper 500 ms lets track 0 finish; under the default mode playback
		// then stops.
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(service.isStopped());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 1);
		// Under ALL_TRACKS the end of the last track moves on to index 0 and keeps playing.
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(service.isPlaying());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void aMissingSoundIsAnError() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// An asset that doesn't exist makes PLAY send ERROR with a message and leave the service
		// stopped.
		service.setPlaylist(builder.addTracks(new String[] { "missing.wav" }, new String[] { "Gone" },
				new String[] { "" }, new String[] { "asset" }).build());
		send(service.getPlayAction(), 0);
		assertNotNull(lastBroadcast("com.ellavo.ringtonesnokia.broadcast.ERROR")
				.getStringExtra("com.ellavo.ringtonesnokia.extra.ERROR_MESSAGE"));
		assertTrue(service.isStopped());
	}

	/**
	 * Runs SetRingtoneService once for the item and type with no folder, then answers "set",
	 * "error" or "none" by the broadcasts sent; RINGTONE_SET is checked before ERROR.
	 */
	private String setAs(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.AUDIO_ITEM", item)
				.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.AUDIO_FOLDER", (String) null)
				.putExtra("com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		ShadowLooper.idleMainLooper();
		Intent set = lastBroadcast("com.ellavo.ringtonesnokia.SetRingtoneService.RINGTONE_SET");
		Intent error = lastBroadcast("com.ellavo.ringtonesnokia.SetRingtoneService.ERROR");
		return set != null ? "set" : error != null ? "error" : "none";
	}

	@Test
	public void setRingtoneMakesTheSoundTheDefaultOfEachType() {
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		// Types take items 0, 1, 0 in turn (i % 2); each type's default URI must lead to a row
		// whose DISPLAY_NAME is that item's uri.
		for (int i = 0; i < types.length; i++) {
			assertEquals("set", setAs(playlist.getItem(i % 2), types[i]));
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			android.database.Cursor row = app.getContentResolver().query(uri, null, null, null, null);
			row.moveToFirst();
			assertEquals(playlist.getItem(i % 2).uri, row.getString(row.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
			row.close();
		}
	}

	@Test
	public void setRingtoneAnswersErrorForAnUnreadableSound() {
		// An empty item given a uri with no readable sound behind it must give ERROR.
		AudioItem missing = AudioItem.empty();
		missing.uri = "missing.wav";
		assertEquals("error", setAs(missing, RingtoneManager.TYPE_RINGTONE));
	}
}
