/*
 * Builds MainActivity and checks its entry list: its size, the first title, that a tap opens the
 * activity class listed at the same position in activity_000_classes, and that the last entry
 * opens the store link. It also checks through reflection that Glide starts with the decode format
 * set by the app's module.
 */
package com.ellavo.ringtonesnokia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void listsEveryEntryAndATapOpensIt() {
		MainActivity activity = start();
		ListView entries = (ListView) activity.findViewById(R.id.entries);
		// The class names line up by position with the list entries.
		String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
		assertEquals(11, entries.getAdapter().getCount());
		assertEquals(activity.getString(R.string.Audio239018_activity_title), entries.getAdapter().getItem(0));
		// Tapping position 3 must start exactly the class at classes[3].
		entries.performItemClick(null, 3, 0);
		Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(classes[3], started.getComponent().getClassName());
	}

	@Test
	public void theStoreEntrySendsTheMarketLink() {
		MainActivity activity = start();
		ListView entries = (ListView) activity.findViewById(R.id.entries);
		entries.performItemClick(null, 10, 0);
		Intent sent = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals("market://" + activity.getString(R.string.Market204344_sublink), sent.getDataString());
	}

	@Test
	public void glideAppliesTheModuleWhenItStarts() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// decodeFormat is a private field of Glide, so it is read by reflection; enum constants
		// can be compared by identity.
		Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertTrue(format.get(glide) == DecodeFormat.PREFER_ARGB_8888);
	}
}
