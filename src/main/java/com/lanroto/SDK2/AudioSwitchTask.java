/*
 * Switches audio through the router with the device description, then schedules an immediate
 * connectivity check and returns the router's packet.
 */
package com.lanroto.SDK2;

import org.json.JSONException;
import org.json.JSONObject;

class AudioSwitchTask extends HubTask {
	final Hub hub;
	boolean enabled;

	AudioSwitchTask(Hub hub) {
		this.hub = hub;
	}

	JSONObject execute() throws JSONException {
		JSONObject pkt = hub.audioRouter.setEnabled(hub.deviceJson, enabled);
		hub.enqueueDelayed(new ConnectivityCheckTask(hub), 0);
		return pkt;
	}
}
