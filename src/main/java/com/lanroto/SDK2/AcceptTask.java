/*
 * Asks the server, through the connect client, to accept the current session toward one
 * destination; returns no result.
 */
package com.lanroto.SDK2;

import java.io.IOException;

import org.json.JSONObject;

class AcceptTask extends HubTask {
	final Hub hub;
	int destination;

	AcceptTask(Hub hub) {
		this.hub = hub;
	}

	JSONObject execute() throws IOException {
		String url = hub.currentUrl + "/accept/" + hub.sessionId + "?dst="
				+ destination;
		hub.connectClient.get(url);
		return null;
	}
}
