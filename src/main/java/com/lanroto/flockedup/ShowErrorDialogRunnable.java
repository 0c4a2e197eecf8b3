/*
 * Shows the ACTIVITY_NOLOCATION_ID dialog; FlockEventHandler posts it for location errors when the
 * server is verbose.
 */
package com.lanroto.flockedup;

class ShowErrorDialogRunnable implements Runnable {
	final FlockEventHandler owner;
	
	ShowErrorDialogRunnable(FlockEventHandler owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.owner.showDialog(BaseFlockedupActivity.ACTIVITY_NOLOCATION_ID);
	}
}
