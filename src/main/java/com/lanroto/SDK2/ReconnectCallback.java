/*
 * Retries are spaced by retryDelay, 2000 ms, and each failure queues exactly one new connect.
 */
package com.lanroto.SDK2;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Tries a failed connect again after a pause, after the start when the device has no id yet. The
 * failure that makes maxFailures in a row tells the current state that the connection is lost; a
 * success starts the count again.
 */
class ReconnectCallback extends Callback {
	private final int maxFailures = 3;
	private final long retryDelay = 2000;
	private int failures = 0;

	ReconnectCallback(Hub hub) {
		super(hub);
	}

	@Override
	public void onSuccess(JSONObject reply) {
		failures = 0;
		super.onSuccess(reply);
	}

	@Override
	public void onError(IOException e) {
		// Equality, not at-least: the loss is reported once, on the third failure in a row, and
		// later failures stay silent until a success resets the count.
		if (++failures == maxFailures)
			hub.getHubState().onConnectionLost();
		// A device without an id (its start failed too) is started again before the connect.
		if (hub.sessionId == -1)
			hub.enqueueDelayed(new StartTask(hub), retryDelay);
		ConnectTask retry = new ConnectTask(hub);
		// Reusing this callback carries the failure count into the retry.
		retry.callback = this;
		hub.enqueueDelayed(retry, retryDelay);
	}
}
