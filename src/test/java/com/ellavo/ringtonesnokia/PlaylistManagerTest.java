/*
 * Runs the same checks on eleven playlist manager services, loading each as Audio239 plus its
 * number plus _PlaylistManager by class name. Each run seeds the manager's static current playlist
 * through reflection, then sends LOAD, EXPAND or CANCEL intents in that manager's own action
 * namespace. Results are read back from broadcasts in the matching namespace, from the saved JSON
 * file and from the static playlist.
 */
package com.ellavo.ringtonesnokia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.IntentServiceController;

/** LOAD, EXPAND, SAVE and CANCEL of every playlist manager, as the screens start them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String EXTRA = "com.ellavo.ringtonesnokia.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Each pair is the manager's number and the number of the track arrays it expands; "070"
		// reuses the "068" arrays.
		return Arrays.asList(new Object[][] { { "018", "018" }, { "033", "033" }, { "036", "036" },
				{ "059", "059" }, { "061", "061" }, { "062", "062" }, { "063", "063" }, { "065", "065" },
				{ "066", "066" }, { "068", "068" }, { "070", "068" } });
	}

	private final String number;
	private final String arrays;
	private Application app;
	private Class<? extends IntentService> manager;
	private String filename;

	public PlaylistManagerTest(String number, String arrays) {
		this.number = number;
		this.arrays = arrays;
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		manager = Class.forName("com.ellavo.ringtonesnokia.Audio239" + number + "_PlaylistManager")
				.asSubclass(IntentService.class);
		// Each manager saves to and loads from its own file name.
		filename = "Audio239" + number + "_playlist.json";
		// The seed playlist's id has the form Audio239NNN/playlist; it is set through the
		// manager's static setCurrentPlaylist.
		Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
		seed.id = "Audio239" + number + "/playlist";
		call("setCurrentPlaylist", seed.build());
	}

	/**
	 * Invokes the first declared method with that name as a static method (null target), whatever
	 * its access; overloads are not told apart.
	 */
	private Object call(String name, Object... args) throws Exception {
		for (Method method : manager.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private Intent action(String name) {
		return new Intent("com.ellavo.ringtonesnokia.Audio239" + number + ".PlaylistManager.action." + name);
	}

	private int array(String name) {
		// Resolves an array resource id by name at run time, since the arrays differ per manager;
		// 0 comes back if none matches.
		return app.getResources().getIdentifier("Audio239" + arrays + "_track_" + name, "array", app.getPackageName());
	}

	/**
	 * EXPAND carries the resource ids of the four track arrays, the file name and whether to save
	 * once expanded.
	 */
	private Intent expand(boolean save) {
		return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
				.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
	}

	private void run(Intent intent) {
		// Creates the service, handles the intent on this thread and destroys it, so its
		// broadcasts are all sent before the asserts.
		Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
	}

	private Intent lastBroadcast(String name) {
		String action = "com.ellavo.ringtonesnokia.Audio239" + number + ".PlaylistManager.broadcast." + name;
		List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
		// Walks the broadcasts from the newest back, so the latest match wins.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	@Test
	public void expandSaveAndLoadGiveTheScreensTracks() throws Exception {
		run(expand(true));
		assertNotNull(lastBroadcast("PLAYLIST_EXPANDED"));
		assertNotNull(lastBroadcast("PLAYLIST_SAVED"));
		Playlist expanded = (Playlist) call("getCurrentPlaylist");
		String[] files = app.getResources().getStringArray(array("files"));
		// Expanding gives one playlist item per file in the files array, in order.
		assertEquals(files.length, expanded.size());
		assertEquals(files[1], expanded.getUri(1));
		assertTrue(app.getFileStreamPath(filename).exists());

		// Clearing the static playlist makes sure the LOAD result comes from the saved file.
		call("setCurrentPlaylist", (Object) null);
		run(action("LOAD").putExtra(EXTRA + "FILENAME", filename));
		assertNotNull(lastBroadcast("PLAYLIST_LOADED"));
		Playlist loaded = (Playlist) call("getCurrentPlaylist");
		// The loaded playlist matches the expanded one and keeps each title.
		assertTrue(loaded.isSamePlaylist(expanded));
		assertEquals(app.getResources().getStringArray(array("titles"))[1], loaded.getItem(1).title);
	}

	@Test
	public void loadOfAMissingOrStaleFileIsNotLoaded() throws Exception {
		// With no file yet, LOAD answers PLAYLIST_NOT_LOADED with status NOT_FOUND.
		run(action("LOAD").putExtra(EXTRA + "FILENAME", filename));
		assertEquals("NOT_FOUND", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		FileOutputStream out = app.openFileOutput(filename, 0);
		// The file's lastModified is two days back (2 * 86400000 ms) with no items, and LOAD
		// reports it as STALE.
		out.write(("{\"lastModified\":" + (System.currentTimeMillis() - 2 * 86400000L) + ",\"items\":[]}").getBytes());
		out.close();
		run(action("LOAD").putExtra(EXTRA + "FILENAME", filename));
		assertEquals("STALE", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsTheWork() {
		IntentServiceController<? extends IntentService> controller =
				Robolectric.buildIntentService(manager, expand(false)).create();
		// CANCEL reaches the service through onStartCommand before handleIntent runs the queued
		// EXPAND, so the expansion sends no PLAYLIST_EXPANDED and ends with ERROR status
		// CANCELLED_EXPANDING.
		controller.get().onStartCommand(action("CANCEL"), 0, 1);
		controller.handleIntent();
		assertEquals(null, lastBroadcast("PLAYLIST_EXPANDED"));
		assertEquals("CANCELLED_EXPANDING", lastBroadcastStatus("ERROR"));
		assertEquals("CANCELLED_EXPANDING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	/**
	 * Unlike lastBroadcast, this returns the STATUS of the first matching broadcast sent, or null
	 * if none matches.
	 */
	private String lastBroadcastStatus(String name) {
		String action = "com.ellavo.ringtonesnokia.Audio239" + number + ".PlaylistManager.broadcast." + name;
		for (Intent intent : Shadows.shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return intent.getStringExtra(EXTRA + "STATUS");
			}
		}
		return null;
	}
}
