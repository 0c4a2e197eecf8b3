/*
 * Sends nickname and bt changes to the edit endpoint for the current session; fields left null are
 * left out of the query.
 */
package com.lanroto.SDK2;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONObject;

class EditTask extends HubTask {
	final Hub hub;
	String nickname = null;
	String bt = null;

	EditTask(Hub hub) {
		this.hub = hub;
	}

	JSONObject execute() throws IOException {
		// The fixed a=1 parameter lets each optional parameter start with &, and values are
		// URL-encoded as UTF-8.
		String url = hub.baseUrl + "/edit/" + hub.sessionId + "?a=1";
		if (nickname != null) {
			url += "&nickname=" + URLEncoder.encode(nickname, "UTF-8");
		}
		if (bt != null) {
			url += "&bt=" + URLEncoder.encode(bt, "UTF-8");
		}
		hub.connectClient.get(url);
		return null;
	}
}
