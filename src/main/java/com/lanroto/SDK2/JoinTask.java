/*
 * Builds the join URL from the hub's current URL and sessionId and fetches it through the hub's
 * connectClient. The targets are checked in the order name, id, code, so only the first non-null
 * one is sent; e.g. id 5 with code 9 sends only ?id=5.
 */
package com.lanroto.SDK2;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins the device of uuid name, the group id or the group code; with none of them the device
 * makes a group of its own.
 */
class JoinTask extends HubTask {
	final Hub hub;
	String name = null;
	Integer id = null;
	Integer code = null;

	JoinTask(Hub hub) {
		this.hub = hub;
		tag = "join";
	}

	JSONObject execute() throws IOException, JSONException {
		String url = hub.currentUrl + "/join/" + hub.sessionId;
		if (name != null) {
			// The name is URL-encoded as UTF-8; the numeric id and code need no encoding.
			url += "?uuid=" + URLEncoder.encode(name, "UTF-8");
		} else if (id != null) {
			url += "?id=" + id;
		} else if (code != null) {
			url += "?code=" + code;
		}
		return hub.connectClient.getJson(url);
	}
}
