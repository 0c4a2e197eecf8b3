/*
 * Polls the audio router's connection once a second and tells the hub state only when the flag
 * first becomes known or changes.
 */
package com.lanroto.SDK2;

import org.json.JSONObject;

class ConnectivityCheckTask extends HubTask {
	final Hub hub;
	private Boolean lastConnected = null;

	ConnectivityCheckTask(Hub hub) {
		this.hub = hub;
	}

	JSONObject execute() {
		// Rescheduled before the check, so the next poll is already queued whatever the check
		// below does.
		hub.enqueueDelayed(this, 1000);
		boolean isConnected = hub.audioRouter.isConnected();

		if (lastConnected == null
				|| lastConnected.booleanValue() != isConnected) {
			hub.state.onConnectivityChanged(new ConnectivityEvent(isConnected));
		}
		lastConnected = isConnected;

		return null;
	}
}
