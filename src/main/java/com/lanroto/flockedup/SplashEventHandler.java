/*
 * Splash screen version of FlockEventHandler that shows progress text as the service changes state
 * and opens the next screen once the service is ready. Status text and the disconnect warning come
 * before the base handling, but on ready the base runs first and only then is the next screen
 * posted.
 */
package com.lanroto.flockedup;

import org.json.JSONException;
import org.json.JSONObject;

class SplashEventHandler extends FlockEventHandler {
	final SplashActivity activity;
	
	SplashEventHandler(SplashActivity activity) {
		super(activity);
		this.activity = activity;
	}
	
	@Override
	public void onStarting(JSONObject status) throws JSONException {
		activity.showStatus("Starting...");
		super.onStarting(status);
	}
	
	@Override
	public void onReady(JSONObject newStatus) throws JSONException {
		super.onReady(newStatus);
		activity.runOnUiThread(new SplashNextRunnable(this));
	}
	
	@Override
	public void onWaiting(JSONObject newStatus) throws JSONException {
		// A status without "nickname" throws here, before the base onWaiting runs.
		activity.showStatus("Waiting for " + newStatus.getString("nickname") + "...");
		super.onWaiting(newStatus);
	}
	
	@Override
	public void onStatusUpdate(JSONObject status) {
		activity.showStatus("Finding your location...");
		super.onStatusUpdate(status);
	}
	
	@Override
	public void onConnectionLost() {
		activity.runOnUiThread(new SplashDisconnectWarningRunnable(this));
		super.onConnectionLost();
	}
}
