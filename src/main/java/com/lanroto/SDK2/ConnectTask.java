/*
 * Hub task tagged connect that runs hub.connect and returns a null reply, which Callback.onSuccess
 * ignores.
 */
package com.lanroto.SDK2;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

class ConnectTask extends HubTask {
	final Hub hub;

	ConnectTask(Hub hub) {
		this.hub = hub;
		tag = "connect";
	}

	JSONObject execute() throws IOException, JSONException {
		hub.connect();
		return null;
	}
}
