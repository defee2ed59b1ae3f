/*
 * Checks the two track-info tasks against controlled inputs: tags come from Robolectric's metadata
 * shadow registered per data source, and listener stats come from a loopback HTTP server started
 * before and stopped after each test. Both callbacks append to one shared results list, tags as
 * TrackInfo or null, stats as TrackInfo2 and errors as "url code" strings. Each test therefore
 * waits for a result count and checks entries by position. The page field is volatile because the
 * server thread reads it while a test may replace it.
 */
package com.ellavo.ringtonesnokia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	private final List<Object> results = new ArrayList<Object>();
	private HttpServer server;
	/**
	 * Comma-separated numbers then the title, traced below as current 12, online 1, peak 30, max
	 * 100, unique 9, bitrate 128 and title "Song, & more"; the comma inside the title shows
	 * everything after the sixth number is kept as the title, with the entity decoded.
	 */
	private volatile String page = "<html><body>12,1,30,100,9,128,Song, &amp; more</body></html>";

	@Before
	public void setUp() throws IOException {
		server = TestSupport.serve(new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				TestSupport.reply(exchange, 200, "text/html", page.getBytes());
			}
		});
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private final TrackInfoCallback tags = new TrackInfoCallback() {
		@Override
		public void onTrackInfo(TrackInfo info) {
			results.add(info);
		}
	};

	private final RemoteTrackInfoTask.RemoteInfoCallback stats = new RemoteTrackInfoTask.RemoteInfoCallback() {
		@Override
		public void onInfoLoaded(TrackInfo2 info) {
			results.add(info);
		}

		@Override
		public void onInfoError(String url, int errorCode) {
			results.add(url + " " + errorCode);
		}
	};

	/**
	 * TestSupport.waitFor idles the main looper between checks, so results the tasks post to the
	 * main thread get delivered; it fails after about five seconds.
	 */
	private void waitForResults(final int count) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return results.size() >= count;
			}
		});
	}

	@Test
	public void theAssetTaskGivesTheTagsOfASound() throws Exception {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio239018_tone1.wav");
		// A data source made from the same descriptor the task receives, so the shadow hands it
		// the three registered tags.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		new AssetTrackInfoTask2(tags).execute(afd);
		waitForResults(1);
		TrackInfo info = (TrackInfo) results.get(0);
		assertEquals("Artist", info.artist);
		assertEquals("Album", info.album);
		assertEquals("2001", info.year);
	}

	@Test
	public void anUnreadableSoundGivesNull() throws Exception {
		// A registered exception makes the retriever fail for this path; the task must report that
		// as a null result rather than throw.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"),
				new IllegalArgumentException("unreadable"));
		new AssetTrackInfoTask(tags).execute("/sdcard/broken.mp3");
		waitForResults(1);
		assertNull(results.get(0));
	}

	@Test
	public void theStreamTaskParsesTheServersStats() throws Exception {
		new RemoteTrackInfoTask(stats).execute(TestSupport.url(server, "/stream"));
		waitForResults(1);
		TrackInfo2 info = (TrackInfo2) results.get(0);
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.online);
		assertEquals(30, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Song, & more", info.getSongTitle());
	}

	@Test
	public void failuresReportTheUrlThenEmptyStats() throws Exception {
		// A page without stats gives two callbacks: the URL with code -1, then the shared empty
		// stats, checked by identity.
		page = "<html><body>Not here</body></html>";
		String notStats = TestSupport.url(server, "/stream");
		new RemoteTrackInfoTask(stats).execute(notStats);
		waitForResults(2);
		assertEquals(notStats + " -1", results.get(0));
		assertSame(TrackInfo2.empty(), results.get(1));

		// Binding and then closing a loopback port gives an address nobody listens on, so the
		// request is refused with code -2; waiting for four results expects a second pair.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
		closed.close();
		new RemoteTrackInfoTask(stats).execute(refused);
		waitForResults(4);
		assertEquals(refused + " -2", results.get(2));
	}

	@Test
	public void cancelBeforeTheResultStopsTheCallback() throws Exception {
		RemoteTrackInfoTask task = new RemoteTrackInfoTask(stats);
		task.execute(TestSupport.url(server, "/stream"));
		// Cancelled straight after execute; the sleep and the idle give a result time to arrive,
		// and none may.
		assertTrue(task.cancel(true));
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertTrue(results.isEmpty());
	}
}
