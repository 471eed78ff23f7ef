/*
 * Test base that each audio test extends. Before each test it registers one receiver for every
 * local broadcast listed in ACTIONS and starts an HTTP server on a free loopback port. After each
 * test it releases any held request, destroys every service it ran and stops the server. The
 * helpers work together: the code under test starts services, next() takes the intent Robolectric
 * recorded, run() creates that service and delivers the intent, and await() idles the main looper
 * until the wanted broadcast has been recorded.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

// Shared by the audio tests: a 127.0.0.1 server, a recorder of local broadcasts, and a runner that
// starts a service from its intent as the device would.
abstract class AudioTestBase {
	/**
	 * Package prefix shared by every action and extra name.
	 */
	static final String P = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.";
	/**
	 * Groups are split on ";" and each has the form "Class:NAME,NAME". For example,
	 * "AudioCacheSaver:SAVED" registers P + "AudioCacheSaver.broadcast.SAVED".
	 */
	static final String ACTIONS = "FileDownloader:CANCELLED,DOWNLOADING,DOWNLOADED,ERROR,PROGRESS;"
			+ "AudioCache:STATUS_CHANGE,DOWNLOADED,DELETED,LOADED,ERROR,CANCELLED,DOWNLOADING,ALREADY_IN_CACHE,SAVED;"
			+ "AudioCacheLoader:LOADED,FILE_NOT_FOUND,CANCELLED,ERROR;AudioCacheSaver:SAVED,CANCELLED,ERROR;"
			+ "AudioCacheUpdater:SAVED,CANCELLED,ERROR";

	Application app;
	HttpServer server;
	/**
	 * The Accept header of the most recent request, written on the server's thread.
	 */
	volatile String accept;
	/** When set, a request for /big waits here before answering. */
	volatile CountDownLatch gate;
	/**
	 * Counted down by the first request of the test, so a test can wait until a download has
	 * reached the server.
	 */
	final CountDownLatch arrived = new CountDownLatch(1);
	/**
	 * Every recorded broadcast in arrival order; tests clear it between steps so that count 1
	 * finds the newest one.
	 */
	final List<Intent> got = new ArrayList<>();
	/**
	 * Controllers of services made by run(), destroyed after the test.
	 */
	final List<ServiceController<?>> started = new ArrayList<>();
	final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}
	};

	/**
	 * "FROM_URI" becomes P + "extra.FROM_URI".
	 */
	static String x(String extra) {
		return P + "extra." + extra;
	}

	/** "FileDownloader.DOWNLOADED" gives FileDownloader's DOWNLOADED broadcast action. */
	static String action(String name) {
		// Every dot in the name becomes ".broadcast.", so only single-dot names such as
		// "Class.NAME" map correctly.
		return P + name.replace(".", ".broadcast.");
	}

	/** The bytes served at a path: 5 MiB under /big, else 1000; an answer of type text/html for *.html. */
	static byte[] body(String path) {
		// 5 << 20 is 5,242,880 bytes. The path's hash seeds the generator, so the same path always
		// gives the same bytes and tests can compare a saved file with body(path).
		byte[] b = new byte[path.startsWith("/big") ? 5 << 20 : 1000];
		new Random(path.hashCode()).nextBytes(b);
		return b;
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Before
	public void setUpAudio() throws Exception {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String group : ACTIONS.split(";")) {
			String[] parts = group.split(":");
			for (String name : parts[1].split(","))
				filter.addAction(action(parts[0] + "." + name));
		}
		// A filter without a category would not match intents that carry CATEGORY_DEFAULT, so
		// adding it lets those intents reach the recorder as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		// Port 0 lets the system choose a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			accept = exchange.getRequestHeaders().getFirst("Accept");
			arrived.countDown();
			try {
				if (gate != null && path.startsWith("/big"))
					gate.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			byte[] b = body(path);
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// /missing answers 404 but still sends a body; everything else answers 200.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, b.length);
			// under /cut the connection drops halfway through the body
			exchange.getResponseBody().write(b, 0, path.startsWith("/cut") ? b.length / 2 : b.length);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDownAudio() {
		// Releases a handler still waiting on the gate, so stopping the server does not leave it
		// blocked.
		if (gate != null)
			gate.countDown();
		for (ServiceController<?> controller : started)
			controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		server.stop(0);
	}

	/** Creates the intent's service and hands it the intent through onStartCommand. */
	@SuppressWarnings("unchecked")
	<S extends Service> S run(Intent intent) throws Exception {
		// The service class comes from the intent's component, so one helper runs any service.
		Class<S> type = (Class<S>) Class.forName(intent.getComponent().getClassName());
		// Each service made here gets start id 1; tests that call onStartCommand again number
		// their calls from 2.
		ServiceController<S> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		started.add(controller);
		return controller.get();
	}

	/** The next service that the code started, checked to be of the given class. */
	Intent next(Class<? extends Service> type) {
		// Takes the next intent from Robolectric's queue of started services, which holds intents
		// until they are read.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	Intent await(String name) throws InterruptedException {
		return await(name, 1);
	}

	/** Runs the main looper until the count-th broadcast of the given name comes, and returns it. */
	Intent await(String name, int count) throws InterruptedException {
		// Gives up after 20 s. Each pass idles the main looper so that queued local broadcasts are
		// delivered, then counts matching actions in order until the count-th one is found.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
			int seen = 0;
			for (Intent intent : got)
				if (action(name).equals(intent.getAction()) && ++seen == count)
					return intent;
		}
		// The failure lists every broadcast received so far, for diagnosis.
		fail("no " + name + " in " + names(""));
		return null;
	}

	/** Names of the broadcasts received so far whose name starts with the prefix, in order. */
	List<String> names(String prefix) {
		List<String> names = new ArrayList<>();
		for (Intent intent : got) {
			// Undoes action(): P is stripped and ".broadcast." becomes "." again, so a name reads
			// as "FileDownloader.DOWNLOADED".
			String name = intent.getAction().substring(P.length()).replace(".broadcast.", ".");
			if (name.startsWith(prefix))
				names.add(name.substring(prefix.length()));
		}
		return names;
	}
}
