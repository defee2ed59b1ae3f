/*
 * Checks Playlist navigation under each repeat mode, its index and identity helpers, an
 * AudioItem's round trip through a Parcel, and PlaylistAdapter binding rows and passing on taps
 * and long presses in a RecyclerView. Each test builds its own three-track playlist, so no test
 * depends on another's state.
 */
package com.ellavo.ringtonesnokia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static Playlist three(String id) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, null);
		builder.id = id;
		// Two asset tracks and a remote http track whose type is empty.
		return builder.addTracks(new String[] { "a.wav", "b.wav", "http://host/c.mp3" },
				new String[] { "A", "B", "C" }, new String[] { "", "", "" },
				new String[] { "asset", "asset", "" }).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = three("p");
		// A new playlist has no current track; a manual next starts at 0 and returns true.
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		// At the last index a manual next returns false under the default mode and also under
		// ONE_TRACK.
		assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: next from 2 goes to 0 and previous from 0 goes back to 2.
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		// With repeat OFF, previous from the first track returns false.
		assertFalse(playlist.previous());
	}

	@Test
	public void indexesItemsAndIdentity() {
		Playlist playlist = three("p");
		// Valid indexes run from 0 to size - 1, here 0..2, and getItem beyond that returns null.
		assertFalse(playlist.isValidIndex(-1));
		assertTrue(playlist.isValidIndex(2));
		assertFalse(playlist.isValidIndex(3));
		assertNull(playlist.getItem(3));
		assertEquals("http://host/c.mp3", playlist.getItem(2).uri);
		assertTrue(playlist.getItem(2).isDownloadable());
		assertFalse(playlist.isCurrentIndex(-1));
		// An out-of-range index leaves no current track, read back as -1.
		playlist.setCurrentIndex(7);
		assertEquals(-1, playlist.getCurrentIndex());
		// Two playlists with the same tracks match only when their ids match; null never matches.
		assertTrue(playlist.isSamePlaylist(three("p")));
		assertFalse(playlist.isSamePlaylist(three("q")));
		assertFalse(playlist.isSamePlaylist(null));
		// indexOf finds an equal item in a separate playlist instance, so items are matched by
		// content rather than by reference.
		assertEquals(1, three("q").indexOf(playlist.getItem(1)));
		assertEquals(2, playlist.indexOfUri("http://host/c.mp3"));
		assertFalse(playlist.getItem(0).isSameAs(AudioItem.empty()));
	}

	@Test
	public void anAudioItemSurvivesAParcel() {
		AudioItem item = three("p").getItem(2);
		item.artist = "Artist";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds the parcel to its start so the item is read from where it was written.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(copy.isSameAs(item));
		// The empty type string of the http track comes back as TrackType.FILE.
		assertEquals(AudioItem.TrackType.FILE, copy.type);
	}

	@Test
	public void theAdapterBindsRowsAndPassesTapsAndLongPresses() {
		final List<String> calls = new ArrayList<String>();
		Playlist playlist = three("p");
		// Current index 1 is what marks row 1 as activated below.
		playlist.setCurrentIndex(1);
		ActivityController<android.app.Activity> controller = Robolectric.buildActivity(android.app.Activity.class).setup();
		RecyclerView list = new RecyclerView(controller.get());
		list.setLayoutManager(new LinearLayoutManager(controller.get()));
		list.setAdapter(new PlaylistAdapter(controller.get(), new PlaylistAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				calls.add("click " + position);
			}
		}, new PlaylistAdapter.ItemContextListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, int position) {
				calls.add("menu " + position);
			}
		}, playlist, R.layout.audio_list_row_audio239018));
		controller.get().setContentView(list);
		// Exact 480x800 measuring and layout give the list room to lay out all three rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals(3, list.getChildCount());
		View row = list.getChildAt(1);
		assertEquals("B", ((android.widget.TextView) row.findViewById(R.id.row_title)).getText().toString());
		assertTrue(row.isActivated());
		assertFalse(list.getChildAt(0).isActivated());
		list.getChildAt(2).performClick();
		row.performLongClick();
		// A tap on row 2 reaches the click listener with position 2 and a long press on row 1
		// reaches the menu listener with position 1, in that order.
		assertEquals("[click 2, menu 1]", calls.toString());
	}
}
