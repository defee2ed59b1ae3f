/*
 * Drives each sound screen the way a user reaches it, through the start screen, and checks its
 * list, playback buttons, repeat menu, ringtone setting, sharing, track info, up navigation and
 * service binding. The parameterized runner makes one instance per row of screens(). Set-up taps
 * that row's entry, launches the activity the tap asked for, and keeps its controller, activity
 * and recycler for the helpers and tests. The action helpers end with settle(), which drains the
 * main looper, delivers started services through TestSupport and lays the list out, so assertions
 * see the finished state. player() reads the playback service that TestSupport builds.
 */
package com.ellavo.ringtonesnokia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Each sound screen, opened from the start screen as a user opens it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * Each row is {number, entry}: number is the suffix the opened activity's class name must end
	 * with, and entry is the start-screen list position that is tapped; the name pattern labels
	 * each run by its number.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "018", 0 }, { "033", 1 }, { "036", 2 }, { "059", 3 }, { "061", 4 },
				{ "062", 5 }, { "063", 6 }, { "065", 7 }, { "066", 8 }, { "068", 9 } });
	}

	/**
	 * Appended to "Audio239" to form the expected activity class, the track-title array resource
	 * and the asset and display names of the sounds.
	 */
	private final String number;
	private final int entry;
	private Application app;
	/**
	 * Kept so the lifecycle tests can pause, stop, restart and destroy the same screen that set-up
	 * opened.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity screen;
	private RecyclerView list;

	public ScreenTest(String number, int entry) {
		this.number = number;
		this.entry = entry;
	}

	@Before
	public void openFromTheStartScreen() throws Exception {
		// Runs before the activities are built, so the screen's service binding resolves to the
		// service TestSupport creates.
		TestSupport.installHostStandIns();
		app = RuntimeEnvironment.getApplication();
		MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ListView) start.findViewById(R.id.entries)).performItemClick(null, entry, 0);
		Intent intent = Shadows.shadowOf(start).getNextStartedActivity();
		// Fails early when entry opens the wrong screen, e.g. entry 1 must open Audio239033.
		assertEquals("com.ellavo.ringtonesnokia.Audio239" + number, intent.getComponent().getClassName());
		// Builds the recorded class with the recorded intent itself, so the screen sees whatever
		// the start screen put into it.
		controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
				intent).setup();
		screen = controller.get();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		settle();
	}

	/**
	 * Order matters: idling runs posted callbacks first, then queued service starts are delivered,
	 * and only then is the list measured and laid out at a fixed 480 by 800 so RecyclerView
	 * creates the row children that rowTitle and the click tests read.
	 */
	private void settle() {
		ShadowLooper.idleMainLooper();
		TestSupport.runStartedServices();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	/**
	 * Read on each call, because installHostStandIns builds a new service controller for every
	 * test.
	 */
	private AudioService player() {
		return TestSupport.player.get();
	}

	/**
	 * Settling after the click delivers the command the button sends to the service before the
	 * next assertion runs.
	 */
	private void press(int id) {
		screen.findViewById(id).performClick();
		settle();
	}

	/**
	 * Reads the title of the laid-out child at this index, so settle() must have run for the child
	 * to exist.
	 */
	private String rowTitle(int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.row_title)).getText().toString();
	}

	/** Opens the row's context menu as a long press does, and picks the entry of the group. */
	private void contextMenu(int position, int group) {
		// Calls the screen's own listener with the row position, as a long press would, then
		// selects the first item whose group matches; the tests use groups 1 to 3 for ringtone,
		// notification and alarm and 4 for share.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		((PlaylistAdapter.ItemContextListener) screen).onCreateContextMenu(menu, position);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				screen.onContextItemSelected(item);
				return;
			}
		}
		// Reached when the screen builds no item of that group for the row.
		throw new AssertionError("no menu entry of group " + group);
	}

	private void answerLatestDialog(int button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((AlertDialog) dialog).getButton(button).performClick();
		settle();
	}

	/** Answers the storage permission request as the system's permission screen does. */
	private void answerPermission(boolean granted) {
		// The screen's permission request shows up as a started-for-result intent with the system
		// request-permissions action; taking it here also checks that the request was made.
		Intent request = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
		if (granted) {
			// Recorded before the result is delivered, so a later permission check by the screen
			// agrees with the answer.
			Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		Intent answer = new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
						new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
		// Delivers name and result arrays in the shape the system uses, which routes the answer
		// into the activity's permission callback.
		Shadows.shadowOf(screen).receiveResult(request, Activity.RESULT_OK, answer);
		settle();
	}

	private void allowWriteSettings(boolean allowed) {
		ShadowAppOpsManager appOps = Shadows.shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class));
		// MODE_ALLOWED stands for the user switching modify-settings access on for this uid and
		// package, MODE_ERRORED for off.
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void theListTapsButtonsAndRepeatMenuDriveThePlayer() {
		// The array's resource id depends on number, so it is looked up by name; one child per
		// title shows that every row was laid out.
		String[] titles = app.getResources().getStringArray(
				app.getResources().getIdentifier("Audio239" + number + "_track_titles", "array", app.getPackageName()));
		assertEquals(titles.length, list.getChildCount());
		assertEquals(titles[1], rowTitle(1));

		// Tapping row 1 must start playback at playlist index 1 and mark only that row activated.
		list.getChildAt(1).performClick();
		settle();
		assertTrue(player().isPlaying());
		assertEquals(1, player().getPlaylist().getCurrentIndex());
		assertTrue(list.getChildAt(1).isActivated());
		assertFalse(list.getChildAt(0).isActivated());

		press(R.id.pause);
		assertTrue(player().isPaused());
		press(R.id.play);
		assertTrue(player().isPlaying());
		// prev from index 1 gives 0 and next from 0 gives 1 again.
		press(R.id.prev);
		assertEquals(0, player().getPlaylist().getCurrentIndex());
		press(R.id.next);
		assertEquals(1, player().getPlaylist().getCurrentIndex());
		press(R.id.stop);
		assertTrue(player().isStopped());

		Shadows.shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		// A fresh menu is inflated and prepared by the screen, so the check mark must come from
		// the player's current repeat mode.
		Menu options = new MenuBuilder(screen);
		screen.getMenuInflater().inflate(R.menu.soundboard_list_options_menu, options);
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		Shadows.shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
	}

	@Test
	public void setAsRingtoneNotificationAndAlarmGoThroughThePermissions() {
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		// First attempt with modify-settings access off: the screen asks in a dialog, accepting it
		// opens the system's manage-write-settings screen, and returning with access switched on
		// leads to the storage permission request.
		allowWriteSettings(false);
		contextMenu(1, 1);
		settle();
		answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
		Intent settings = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		allowWriteSettings(true);
		Shadows.shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		settle();
		// Refused: nothing is set.
		answerPermission(false);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

		// With both accesses granted, group g sets types[g - 1]; each must point at a media-store
		// row named after row 1's sound, tone2, e.g. Audio239018_tone2.wav.
		for (int group = 1; group <= 3; group++) {
			contextMenu(1, group);
			answerPermission(true);
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]);
			assertNotNull(uri);
			// The media store here is MediaStoreStandIn from TestSupport, so the row read back
			// holds the values the screen inserted.
			Cursor row = app.getContentResolver().query(uri, null, null, null, null);
			row.moveToFirst();
			assertEquals("Audio239" + number + "_tone2.wav", row.getString(row.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
			row.close();
			// Revoked after each pass so the next group requests the permission again and
			// answerPermission has a request to consume.
			Shadows.shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	@Test
	public void shareSendsTheTitle() {
		// Group 4 on row 0 must start a send intent whose text contains that row's title.
		contextMenu(0, 4);
		settle();
		Intent sent = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(rowTitle(0)));
	}

	@Test
	public void trackInfoShowsTheSoundsTags() throws Exception {
		// The metadata shadow matches tags by data source; TestSupport keys asset descriptors by
		// their offset, so this key equals the one built for the same asset when row 0's info is
		// read.
		AssetFileDescriptor afd = app.getAssets().openFd("Audio239" + number + "_tone1.wav");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		afd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + number);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// A group-6 item goes straight to onContextItemSelected; the assertions expect it to
		// describe row 0.
		MenuItem info = new ContextMenuBuilder(screen).add(6, 0, 0, "info");
		screen.onContextItemSelected(info);
		// The tags arrive asynchronously, so the test polls until a dialog holding the artist
		// field is showing.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.findViewById(R.id.artist_text) != null && dialog.isShowing();
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Artist " + number, ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		// No album was registered, so the album field must be hidden rather than shown empty.
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
		assertEquals(rowTitle(0), ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void upReturnsToTheStartScreen() {
		AndromoActivity activity = (AndromoActivity) screen;
		// The action bar must show the up arrow, and up must lead back to the start screen's
		// class.
		assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertEquals(MainActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
	}

	@Test
	public void stoppingBeforeThePlayerConnectsUnbindsAndTheNextStartBindsAgain() {
		// The second restart and stop run with no idling in between; neither cycle may leave a
		// bound connection, and the next restart must bind exactly once.
		controller.pause().stop();
		controller.restart().stop();
		assertTrue(Shadows.shadowOf(app).getBoundServiceConnections().isEmpty());
		controller.restart();
		settle();
		assertEquals(1, Shadows.shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void leavingTheScreenStopsPlayback() {
		list.getChildAt(0).performClick();
		settle();
		assertTrue(player().isPlaying());
		controller.pause().stop().destroy();
		// The screen's stop command reaches the player only when runStartedServices delivers it.
		TestSupport.runStartedServices();
		assertTrue(player().isStopped());
	}
}
