/*
 * Extends ServiceCallback so the activity can react to service events: each override first lets
 * the base class handle the event, then adds UI work, mostly by posting small Runnables through
 * owner.runOnUiThread. Server messages, location notices and errors, solo join messages, failed
 * checks and lost connections each lead to a dialog or toast. The constructor reads owner.service
 * and most handlers dereference it, so the service connection must set that field before this
 * handler is created.
 */
package com.lanroto.flockedup;

import com.lanroto.SDK2.LocationError;
import com.lanroto.SDK2.LocationEvent;
import com.lanroto.SDK2.LocationNotice;
import com.lanroto.SDK2.NearbyResult;

import org.json.JSONException;
import org.json.JSONObject;

public class FlockEventHandler extends ServiceCallback {
	final BaseFlockedupActivity owner;
	
	FlockEventHandler(BaseFlockedupActivity owner) {
		super(owner.service);
		this.owner = owner;
	}
	
	@Override
	public void onStatusUpdate(JSONObject status) {
		super.onStatusUpdate(status);
		
		// Dialog 1 is shown again on every status update while the service still holds a server
		// message.
		if (owner.service.getServerMessage() != null) {
			owner.runOnUiThread(new ShowServerMessageRunnable(this));
		}
	}
	
	@Override
	public Integer onCheckFailed(NearbyResult result) {
		Integer groupId = super.onCheckFailed(result);

		// Always returns null. When the base returns a group id, dialog 7 is shown instead.
		if (groupId != null) owner.showDialog(BaseFlockedupActivity.ACTIVITY_REGROUP_ID);
		
		return null;
	}
	
	@Override
	public void onLocationEvent(LocationEvent event) {
		super.onLocationEvent(event);
		
		if (event instanceof LocationNotice) {
			owner.runOnUiThread(new ShowToastRunnable(this, event));
		}
		
		// A location error is always logged with its message, but its dialog appears only when the
		// server is verbose.
		if (event instanceof LocationError) {
			LocationError error = (LocationError) event;
			owner.service.server.log("LGD:location", "Error:" + error.message);
			if (owner.service.server.isVerbose())
				owner.runOnUiThread(new ShowErrorDialogRunnable(this));
		}
	}
	
	@Override
	public void onJoinMessage(JSONObject message) throws JSONException {
		super.onJoinMessage(message);
		
		// The match ignores case, so "join" also counts; a missing "what" or "name" throws
		// JSONException to the caller.
		if (message.getString("what").toUpperCase(java.util.Locale.ROOT).equals("JOIN")) {
			if (owner.service.player.isSolo()) {
				final String who = message.getString("name");
				
				owner.runOnUiThread(new ShowJoinToastRunnable(this, who));
			}
		}
	}
	
	@Override
	public void onConnectionLost() {
		super.onConnectionLost();
		owner.runOnUiThread(new LostConnectionDialogRunnable(this));
		owner.stopFlockedupService();
	}
}
