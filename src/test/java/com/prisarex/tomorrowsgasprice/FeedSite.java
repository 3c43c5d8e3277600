/*
 * Starts an HTTP server on a free local port and points Java's http proxy properties at it, so
 * every plain HTTP fetch the app makes lands here, whatever host its URL names. The request path,
 * minus its leading slash, is looked up in descriptions, which tests may change at any time from
 * their own thread. hold and release let a test keep one path's answer pending. stop must run
 * after each test to unblock a held request and close the server.
 */
package com.prisarex.tomorrowsgasprice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The feed site for tests, on this machine: the app reaches it through Java's proxy setting.
 * Each known path answers one item dated Wednesday, December 16, 2026; others answer 404.
 */
class FeedSite {
	static final String DATE = "Wed, Dec 16, 2026";
	final Map<String, String> descriptions = new ConcurrentHashMap<String, String>();
	private final HttpServer server;
	private volatile String heldPath;
	private volatile CountDownLatch gate = new CountDownLatch(0);

	FeedSite() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below for the proxy.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread per request lets a held answer wait without stalling the others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath().substring(1);
			try {
				// Waits at most ten seconds, so a hold that is never released still ends.
				if (path.equals(heldPath)) gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			String description = descriptions.get(path);
			if (description == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = ("<rss version=\"2.0\"><channel><item><title>Prices for Wednesday, December 16, 2026</title>"
						+ "<description>" + description + "</description></item></channel></rss>").getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		proxyTo(server.getAddress().getPort());
	}

	static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	/** Sets a city's gas price and change, e.g. "+2.0"; diesel stays the same. */
	void price(String path, String gas, String change) {
		descriptions.put(path, "Gas:" + gas + " Cents/Litre:Change:" + change
				+ " Cents/Litre||Diesel:140.9 Cents/Litre:Change:-1.0 Cents/Litre");
	}

	/** Holds the answer for path until release. */
	void hold(String path) {
		// The latch is swapped before the path is set, so the handler never pairs the held path
		// with the old, already open latch.
		gate = new CountDownLatch(1);
		heldPath = path;
	}

	void release() {
		gate.countDown();
	}

	void stop() {
		release();
		server.stop(0);
	}

	/** Runs the main looper until condition holds, as the app's tasks finish on real threads. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of 20 ms give about ten seconds before failing.
		for (int i = 0; i < 500; i++) {
			// Idling runs callbacks posted to the main thread, such as task results, before each
			// check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
