/*
 * Checks the service's timed work. A battery and network status record reaches the hub at start
 * and again a minute later. With the app sent home, the watchdog stops the idle service between
 * 295 and 301 seconds and logs why.
 */
package com.lanroto.flockedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;

public class ServiceTest extends AppTest {
	/**
	 * Holds the records lock while streaming, since the hub may add records meanwhile.
	 */
	long count(String prefix) {
		synchronized (server.records) {
			return server.records.stream().filter(r -> r.startsWith(prefix)).count();
		}
	}

	@Test
	public void logsBatteryAndNetworkEveryMinute() {
		startNamed("Bob");
		await("a first status", () -> count("battery 100/100") == 1 && count("network-connection") == 1);
		host.step(60000);
		await("a second status", () -> count("battery 100/100") == 2 && count("network-connection") == 2);
	}

	@Test
	public void watchdogStopsTheServiceLeftIdle() {
		startNamed("Bob");
		Notification notification = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(1);
		assertEquals("Connected", shadowOf(notification).getContentText().toString());

		host.home();
		// The service must still run at 295 s, and stop within the 6 s that follow.
		host.step(295000);
		assertTrue(FlockedupService.running);
		host.step(6000);
		await("the service stopped", () -> host.service == null);
		assertFalse(FlockedupService.running);
		await("the watchdog's record", () -> count("watchdog disconnecting because of inactivity") == 1);
	}
}
