/*
 * Subclasses put the request in send; execute only forwards to it, so the hub runs an HttpJob like
 * any other HubTask.
 */
package com.lanroto.SDK2;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A hub task that is one request to the calibration server.
 */
abstract class HttpJob extends HubTask {
	abstract JSONObject send() throws IOException, JSONException;

	JSONObject execute() throws IOException, JSONException {
		return send();
	}
}
