/*
 * Checks start-up. With the hub stopped, the splash screen still shows its status, and the service
 * and its hub thread run. A first run opens configuration in a session of its own, and a saved
 * nickname joins a located peer's group.
 */
package com.lanroto.flockedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.View;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void launcherShowsSplashWithServiceAndHubRunningWithoutServer() {
		server.stop();
		SplashActivity splash = (SplashActivity) host.launcher();
		host.run(500);

		assertEquals(View.VISIBLE, splash.statusText.getVisibility());
		assertTrue(FlockedupService.running);
		// The service's hub connection thread stays alive even with no hub to reach.
		assertTrue(service().server.isAlive());
		assertEquals(splash, host.screen());
	}

	@Test
	public void firstRunJoinsAGroupOfItsOwnAndOpensConfiguration() {
		host.locate(LATITUDE, LONGITUDE);
		host.launcher();
		awaitScreen(ConfigurationActivity.class);

		// The lone first run and the join beside a peer below both expect session 100.
		assertEquals(Integer.valueOf(100), service().server.getSession());
		NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void savedNicknameOpensPlaylistsInTheNearbyDevicesGroup() throws Exception {
		Peer peer = new Peer("peer-1", "Ann");
		// Places the peer just east of Bob's location before it joins, so Bob finds it when he
		// starts.
		peer.locate(LATITUDE, LONGITUDE + 0.0005);
		peer.join("");

		startNamed("Bob");
		await("in the peer's group", () -> service().members.size() == 2);
		assertEquals(Integer.valueOf(100), service().server.getSession());
		peer.close();
	}
}
