package com.lanroto.flockedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Host host = new Host();

	@After
	public void close() {
		host.close();
	}

	@Test
	public void launcherShowsSplashWithServiceAndHubRunningWithoutServer() {
		SplashActivity splash = (SplashActivity) host.launcher();
		host.run(500);

		assertEquals(View.VISIBLE, splash.statusText.getVisibility());
		assertTrue(FlockedupService.running);
		assertTrue(host.service.get().server.isAlive());
		assertEquals(splash, host.screen());
	}
}
