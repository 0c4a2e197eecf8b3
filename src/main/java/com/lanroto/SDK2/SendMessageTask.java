/*
 * Posts payload bytes to the message path for this device, with recipient, session, optional type
 * and one user parameter per list entry in the query. Values are URL-encoded as UTF-8; e.g. users
 * [1, 2] appends &user=1&user=2 after any type.
 */
package com.lanroto.SDK2;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class SendMessageTask extends HubTask {
	final Hub hub;
	Recipient recipient;
	List users;
	String session;
	String type;
	byte[] payload;

	SendMessageTask(Hub hub) {
		this.hub = hub;
		tag = "message";
	}

	JSONObject execute() throws IOException, JSONException {
		String url = hub.currentUrl + "/message/" + hub.sessionId + "?to=" + recipient
				+ "&session=" + URLEncoder.encode(session, "UTF-8");
		if (type != null) {
			url += "&type=" + URLEncoder.encode(type, "UTF-8");
		}
		if (users != null) {
			for (Object user : users) {
				// toString on each entry lets the untyped list hold any object.
				url += "&user=" + URLEncoder.encode(user.toString(), "UTF-8");
			}
		}
		return hub.connectClient.postJsonBytes(url, payload);
	}
}
