package com.ellavo.ringtonesnokia;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import com.ellavo.ringtonesnokia.stubs.MediaStoreStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Shared set-up of the tests and the start: the host's parts that Robolectric leaves to them. */
final class TestSupport {
	private TestSupport() {
	}

	/** The running playback service, as the system would keep it for the screens. */
	static ServiceController<SoundboardService> player;

	static void installHostStandIns() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		player = Robolectric.buildService(SoundboardService.class).create();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
				player.get().onBind(new Intent()));
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		// The app's assets all lie in one APK file, so an asset's descriptor is known by its offset.
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor descriptor, long offset) {
				return "asset at " + offset;
			}
		});
		// Robolectric's player plays nothing: every source it is given lasts 400 ms.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(400, 0);
			}
		});
	}

	/** Runs the next service the app started, which must be the given IntentService, as the system would. */
	static Intent runStarted(Class<? extends IntentService> service) {
		Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(service.getName(), intent.getComponent().getClassName());
		Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
		ShadowLooper.idleMainLooper();
		return intent;
	}

	/** Delivers the services the app started: commands to the player, and runs each IntentService. */
	static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			if (name.equals(SoundboardService.class.getName())) {
				player.withIntent(intent).startCommand(0, 1);
			} else {
				try {
					Class<?> service = Class.forName(name);
					if (IntentService.class.isAssignableFrom(service)) {
						Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create()
								.handleIntent().destroy();
					}
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/** Delivers queued main-thread work until the condition holds, for at most five seconds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		if (!condition.call()) {
			throw new AssertionError("timed out");
		}
	}

	/** The last broadcast sent with this action, or null. */
	static Intent lastBroadcast(String action) {
		Application app = RuntimeEnvironment.getApplication();
		List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	/** An HTTP server on loopback that answers every request with the given handler. */
	static HttpServer serve(HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
