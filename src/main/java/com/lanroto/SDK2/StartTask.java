/*
 * Posts a copy of the hub's device JSON with the current hub.info under info to the start path for
 * deviceUuid, then stores the reply's id as hub.sessionId.
 */
package com.lanroto.SDK2;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device; the reply's id becomes the hub's sessionId, and awaitSessionId's waiters
 * are woken.
 */
class StartTask extends HubTask {
	final Hub hub;

	StartTask(Hub hub) {
		this.hub = hub;
		tag = "start";
	}

	JSONObject execute() throws IOException, JSONException {
		// Copying through toString keeps info out of hub.deviceJson itself.
		JSONObject device = new JSONObject(hub.deviceJson.toString());
		device.put("info", hub.info);
		JSONObject reply = hub.connectClient.postJson(hub.baseUrl + "/start/"
				+ hub.deviceUuid, device.toString());
		// Setting and notifying under the hub's monitor lets a waiting thread see the new id as
		// soon as it wakes.
		synchronized (hub) {
			// getInt throws when the reply has no id, leaving sessionId and its waiters untouched.
			hub.sessionId = reply.getInt("id");
			hub.notifyAll();
		}
		return reply;
	}
}
