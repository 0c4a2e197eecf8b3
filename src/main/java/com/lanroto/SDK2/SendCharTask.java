/*
 * GET carrying one character as query parameter c together with the hub's sessionId; the reply
 * goes to the callback supplied by the caller.
 */
package com.lanroto.SDK2;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one command character; for 'r' the reply holds generated nicknames.
 */
class SendCharTask extends HubTask {
	final Hub hub;
	private final char c;

	SendCharTask(Hub hub, char c, Callback callback) {
		this.hub = hub;
		this.c = c;
		this.callback = callback;
		tag = "char";
	}

	JSONObject execute() throws IOException, JSONException {
		return hub.connectClient.getJson(hub.currentUrl + "/char/" + hub.sessionId + "?c=" + c);
	}
}
