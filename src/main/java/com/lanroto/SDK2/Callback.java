/*
 * Base reply handler: onSuccess drops null replies and hands the rest to onResponse, routing a
 * JSONException thrown there to onError(JSONException) instead of letting it escape.
 */
package com.lanroto.SDK2;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the reply of a hub task on the hub thread. Errors are already logged by the hub, so the
 * error hooks do nothing here.
 */
public class Callback {
	protected final Hub hub;

	public Callback(Hub hub) {
		this.hub = hub;
	}

	/**
	 * A null reply (a task with nothing to say) does nothing.
	 */
	public void onSuccess(JSONObject reply) {
		if (reply == null)
			return;
		try {
			// Subclasses override onResponse; with the empty default a reply has no effect.
			onResponse(reply);
		} catch (JSONException e) {
			onError(e);
		}
	}

	public void onResponse(JSONObject reply) throws JSONException {
	}

	public void onError(IOException e) {
	}

	public void onError(JSONException e) {
	}
}
