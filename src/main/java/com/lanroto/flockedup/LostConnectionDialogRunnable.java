/*
 * Shows the ACTIVITY_LOSTCONN_ID dialog; FlockEventHandler.onConnectionLost posts it through
 * runOnUiThread.
 */
package com.lanroto.flockedup;

class LostConnectionDialogRunnable implements Runnable {
	final FlockEventHandler owner;
	
	LostConnectionDialogRunnable(FlockEventHandler owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.owner.showDialog(BaseFlockedupActivity.ACTIVITY_LOSTCONN_ID);
	}
}
