/*
 * GET of the refresh path for this device's sessionId through the hub's connectClient; the tag
 * refresh names it when errors are logged.
 */
package com.lanroto.SDK2;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the hub for the device's settings; the reply goes to the callback's onResponse.
 */
class RefreshTask extends HubTask {
	final Hub hub;

	RefreshTask(Hub hub) {
		this.hub = hub;
		tag = "refresh";
	}

	JSONObject execute() throws IOException, JSONException {
		return hub.connectClient.getJson(hub.currentUrl + "/refresh/" + hub.sessionId);
	}
}
