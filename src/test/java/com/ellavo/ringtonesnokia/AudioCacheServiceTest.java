/*
 * Drives AudioCacheService through its command intents against a local HTTP server and checks the
 * file system, the cache's per-URI status and the broadcasts it sends. setUp starts a server that
 * counts requests and answers three ways: .html paths get an HTML page, /slow paths get half a
 * sound and then wait on a latch before sending the rest, and every other path gets the whole
 * 20000-byte sound. Commands reach the service through startCommand. The downloader, saver and
 * loader services that the cache starts are then run by TestSupport.runStarted, so their results
 * are in place before the asserts.
 */
package com.ellavo.ringtonesnokia;

import static com.ellavo.ringtonesnokia.TestSupport.lastBroadcast;
import static com.ellavo.ringtonesnokia.TestSupport.runStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.ellavo.ringtonesnokia.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every extra key the cache reads and writes, such as FROM_URI and FILENAME.
	 */
	private static final String EXTRA = "com.ellavo.ringtonesnokia.extra.";
	/**
	 * Only its length matters: 20000 bytes, compared with the cached file's size.
	 */
	private static final byte[] SOUND = new byte[20000];
	/**
	 * Atomic because the server handler runs on its own thread; it lets a test prove that a second
	 * download made no second request.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Holds back the second half of a /slow response until a test or tearDown counts it down, or
	 * until 5 seconds pass.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;

	@Before
	public void setUp() throws IOException {
		TestSupport.installHostStandIns();
		server = TestSupport.serve(new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requests.incrementAndGet();
				String path = exchange.getRequestURI().getPath();
				if (path.endsWith(".html")) {
					TestSupport.reply(exchange, 200, "text/html", "<html></html>".getBytes());
				} else if (path.startsWith("/slow")) {
					exchange.getResponseHeaders().set("Content-Type", "audio/wav");
					exchange.sendResponseHeaders(200, SOUND.length * 2);
					OutputStream out = exchange.getResponseBody();
					out.write(SOUND);
					out.flush();
					// If the client has gone by the time the rest is written, the write fails and
					// the exchange is closed instead.
					try {
						release.await(5, TimeUnit.SECONDS);
						out.write(SOUND);
						out.close();
					} catch (Exception e) {
						exchange.close();
					}
				} else {
					TestSupport.reply(exchange, 200, "audio/wav", SOUND);
				}
			}
		});
	}

	@After
	public void tearDown() {
		// Releases any handler still waiting in a slow response, so the server stop below doesn't
		// hang on it.
		release.countDown();
		server.stop(0);
	}

	private static ServiceController<AudioCacheService> startCache() {
		// Only create() runs here; each test sends its own commands.
		return Robolectric.buildService(AudioCacheService.class).create();
	}

	private static void command(ServiceController<AudioCacheService> cache, String action, String extra, String value) {
		// The action is the cache's action prefix plus the given name, carrying one extra;
		// startCommand passes flags 0 and start id 1.
		cache.withIntent(new Intent("com.ellavo.ringtonesnokia.AudioCache.action." + action).putExtra(EXTRA + extra, value))
				.startCommand(0, 1);
	}

	private String download(ServiceController<AudioCacheService> cache, String path) {
		String uri = TestSupport.url(server, path);
		command(cache, "DOWNLOAD", "FROM_URI", uri);
		// The DOWNLOAD command only starts FileDownloader, so it is run here before the caller
		// reads the cache.
		runStarted(FileDownloader.class);
		return uri;
	}

	@Test
	public void downloadFetchesOnceIntoTheCache() {
		ServiceController<AudioCacheService> cache = startCache();
		String uri = download(cache, "/tone.wav");
		AudioCacheService service = cache.get();
		File file = new File(service.getFilePath(uri));
		// The cached file lives directly in the cache directory and holds all 20000 bytes.
		assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
		assertEquals(SOUND.length, file.length());
		assertTrue(service.isCached(uri));
		assertEquals(CacheItemState.DOWNLOADED, service.getStatus(uri));
		assertEquals(uri, lastBroadcast("com.ellavo.ringtonesnokia.AudioCache.broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));

		// Downloading a cached URI again sends ALREADY_IN_CACHE, starts no service and makes no
		// request, so the count stays at 1.
		command(cache, "DOWNLOAD", "FROM_URI", uri);
		assertNotNull(lastBroadcast("com.ellavo.ringtonesnokia.AudioCache.broadcast.ALREADY_IN_CACHE"));
		assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals(1, requests.get());
	}

	@Test
	public void anHtmlAnswerIsAnErrorAndLeavesNoFile() {
		ServiceController<AudioCacheService> cache = startCache();
		String uri = download(cache, "/login.html");
		// An HTML answer in place of a sound ends as ERROR with no file kept.
		assertEquals(CacheItemState.ERROR, cache.get().getStatus(uri));
		assertFalse(new File(cache.get().getFilePath(uri)).exists());
		assertNotNull(lastBroadcast("com.ellavo.ringtonesnokia.AudioCache.broadcast.ERROR"));
	}

	@Test
	public void cancelDownloadStopsASlowTransfer() throws Exception {
		final ServiceController<AudioCacheService> cache = startCache();
		final String uri = TestSupport.url(server, "/slow.wav");
		command(cache, "DOWNLOAD", "FROM_URI", uri);
		// The downloader's intent is taken by hand rather than through runStarted, so its work can
		// run on another thread while this thread cancels it.
		final Intent request = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		final IntentServiceController<FileDownloader> downloader =
				Robolectric.buildIntentService(FileDownloader.class, request).create();
		// The worker blocks inside the slow response until release is counted down.
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				downloader.get().onHandleIntent(request);
			}
		});
		worker.start();
		// Waits until the server has the request and the cache reports DOWNLOADING, so the cancel
		// hits a running transfer.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return requests.get() == 1 && cache.get().getStatus(uri) == CacheItemState.DOWNLOADING;
			}
		});
		// cancelDownload starts a new service intent; it goes to the same downloader instance with
		// start id 2, as a second start would while onHandleIntent is still busy.
		cache.get().cancelDownload(uri);
		Intent cancel = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		downloader.get().onStartCommand(cancel, 0, 2);
		// Lets the server finish so the worker's read returns; the join waits at most 5 seconds.
		release.countDown();
		worker.join(5000);
		// The cancelled download must end as CANCELLED and its partial file must be gone.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return cache.get().getStatus(uri) == CacheItemState.CANCELLED;
			}
		});
		assertFalse(new File(cache.get().getFilePath(uri)).exists());
	}

	@Test
	public void deleteRemovesACachedFileOnly() throws Exception {
		final ServiceController<AudioCacheService> cache = startCache();
		String uri = download(cache, "/tone.wav");
		File file = new File(cache.get().getFilePath(uri));
		// Deleting a URI the cache never fetched leaves the cached file of another URI in place.
		command(cache, "DELETE", "FROM_URI", TestSupport.url(server, "/unknown.wav"));
		assertTrue(file.exists());
		command(cache, "DELETE", "FROM_URI", uri);
		// The delete finishes in the background, so the test waits for the DELETED broadcast
		// before checking the file.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return lastBroadcast("com.ellavo.ringtonesnokia.AudioCache.broadcast.DELETED") != null;
			}
		});
		assertFalse(file.exists());
		assertFalse(cache.get().isCached(uri));
	}

	@Test
	public void aDeleteThatEndsAfterTheServiceStopsIsStillReported() {
		final List<Runnable> held = new ArrayList<Runnable>();
		// This executor queues AsyncTask work instead of running it, so the delete started below
		// cannot finish until the service has been destroyed.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable task) {
				held.add(task);
			}
		});
		ServiceController<AudioCacheService> cache = startCache();
		String uri = download(cache, "/tone.wav");
		File file = new File(cache.get().getFilePath(uri));
		command(cache, "DELETE", "FROM_URI", uri);
		cache.destroy();
		// The held background work runs only now, and idling the main looper delivers its result.
		for (Runnable task : held) {
			task.run();
		}
		ShadowLooper.idleMainLooper();
		assertFalse(file.exists());
		// The deletion still happens after destroy, and DELETED still carries the URI.
		assertEquals(uri, lastBroadcast("com.ellavo.ringtonesnokia.AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test
	public void savedItemsLoadIntoANewServiceAndRequestFileSavesFirst() {
		ServiceController<AudioCacheService> first = startCache();
		String uri = download(first, "/tone.wav");
		// SAVE_CACHE writes the cache's items to a_cache.dat through AudioCacheSaver.
		command(first, "SAVE_CACHE", "FILENAME", "a_cache.dat");
		runStarted(AudioCacheSaver.class);
		assertNotNull(lastBroadcast("com.ellavo.ringtonesnokia.AudioCache.broadcast.SAVED"));
		first.destroy();
		// Clears the first service's started intents so the runStarted calls below see only the
		// second service's.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

		ServiceController<AudioCacheService> second = startCache();
		// A fresh service that loads a_cache.dat knows the URI as downloaded without fetching it.
		command(second, "LOAD_CACHE", "FILENAME", "a_cache.dat");
		runStarted(AudioCacheLoader.class);
		AudioCacheService service = second.get();
		assertTrue(service.isCached(uri));
		assertEquals(CacheItemState.DOWNLOADED, service.getStatus(uri));

		// Switching to b_cache.dat first saves the current items to a_cache.dat and then loads
		// b_cache.dat, after which the item from a_cache.dat is no longer held.
		service.requestFile("b_cache.dat");
		assertEquals("a_cache.dat", runStarted(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));
		assertEquals("b_cache.dat", runStarted(AudioCacheLoader.class).getStringExtra(EXTRA + "FILENAME"));
		assertFalse(service.hasItem(uri));
	}
}
