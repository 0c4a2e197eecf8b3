/*
 * Keeps the service alive only while playback is active and unpaused, scheduling another check;
 * otherwise it logs and stops the service.
 */
package com.lanroto.flockedup;

class WatchdogRunnable implements Runnable {
	final FlockedupService service;
	
	WatchdogRunnable(FlockedupService service) {
		this.service = service;
	}
	
	public void run() {
		if (service.player.isActive() && ! service.player.isPaused()) {
			service.scheduleWatchdog(60);
		} else {
			service.server.log("watchdog", "disconnecting because of inactivity");
			service.stopSelf();
		}		
	}
}
