/*
 * Drives DiagnosticsLogger, CounterMetric and Hub against a local HubServer whose records list
 * shows what reached it. Robolectric's main looper runs delayed retries and metric flushes only
 * when advance idles it. Each test therefore alternates moving virtual time with polling real
 * threads through await. The tests cover retry back-off, the reporting and passing on of uncaught
 * exceptions, and the hub clock taking on the server's skew.
 */
package com.lanroto.SDK2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.HubServer;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
	private HubServer server;

	@Before
	public void start() throws Exception {
		server = new HubServer();
		server.quiet = true;
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Polls every 10 ms for up to about 5 seconds, then returns the condition's last value, so
	 * false means a timeout rather than an exception.
	 */
	private boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		return condition.getAsBoolean();
	}

	/**
	 * Runs the main-looper tasks due within millis of virtual time, then sleeps 100 ms of real
	 * time so background work they start can finish.
	 */
	private void advance(long millis) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Thread.sleep(100);
	}

	@Test
	public void failedPostsAreRetriedWithAGrowingDelay() throws Exception {
		DiagnosticsLogger logger = new DiagnosticsLogger("http://127.0.0.1:" + HubServer.PORT + "/log", "android", 1, "uuid");
		logger.start();
		// Set after start and before submit, so the first two posts fail and the third gets
		// through.
		server.failingLogPosts = 2;
		logger.submit("test", "hello");
		// retryDelay is 2000 after the first failure and 4000 after the second, and after the
		// success it reads 3000.
		assertTrue(await(() -> logger.retryDelay == 2000));
		advance(1000);
		assertTrue(await(() -> logger.retryDelay == 4000));
		advance(2000);
		assertTrue(await(() -> server.records.contains("test hello")));
		assertEquals(3000, logger.retryDelay);

		// A period of 1000 ms, so both increments must arrive as one event record with cnt 2 after
		// a single advance.
		CounterMetric taps = new CounterMetric(logger, "taps", 1000);
		taps.increment();
		taps.increment();
		advance(1000);
		assertTrue(await(() -> server.records.contains("taps {\"name\":\"taps\",\"type\":\"event\",\"cnt\":2}")));
		logger.quit();
	}

	@Test
	public void crashesAreLoggedAndPassedOn() throws Exception {
		java.util.List<Throwable> passedOn = new java.util.ArrayList<>();
		// Collects what the app's crash handling passes on; the count of 2 checked at the end
		// covers the crashes both before and after shutdown.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
		Hub hub = new Hub(RuntimeEnvironment.getApplication(), "test", 1, "http://127.0.0.1:9",
				"http://127.0.0.1:9", "http://127.0.0.1:" + HubServer.PORT + "/log");
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		hub.start();
		crashing.start();
		crashing.join();
		assertTrue(await(() -> server.records.stream().anyMatch(
				r -> r.startsWith("EXCEPTION:CRASH java.lang.IllegalStateExceptionboom"))));
		// After shutdown the second crash must still be passed on to the handler set above.
		hub.shutdown();
		Thread afterShutdown = new Thread(() -> {
			throw new IllegalStateException("later");
		});
		afterShutdown.start();
		afterShutdown.join();
		// Resetting the default handler keeps this test's handler out of later tests.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(2, passedOn.size());
	}

	@Test
	public void theHubClockTakesTheServersDelta() throws Exception {
		// The server's clock runs 5000 ms ahead, so before alignment hub.now() must differ from it
		// by more than 4000 ms.
		server.clockSkew = 5000;
		Hub hub = new Hub(RuntimeEnvironment.getApplication(), "test", 1, "http://127.0.0.1:" + HubServer.PORT,
				"http://127.0.0.1:9", "http://127.0.0.1:" + HubServer.PORT + "/log");
		hub.awaitReady();
		hub.start();
		assertTrue(await(() -> hub.clock != null));
		long before = Math.abs(hub.now() - server.now());
		Host host = new Host();
		// Running the Host for 2500 ms gives the hub time to take the server delta, after which
		// both clocks agree within 200 ms.
		host.run(2500);
		assertTrue("before " + before, before > 4000);
		assertTrue("after " + (hub.now() - server.now()), Math.abs(hub.now() - server.now()) < 200);
		hub.shutdown();
		host.close();
	}
}
