package com.lanroto.flockedup;

/**
 * Posted while the service holds a title. Shows dialog 1 on the UI thread.
 */
class ShowFirstDialogRunnable implements Runnable {
	final FlockEventHandler owner;
	
	ShowFirstDialogRunnable(FlockEventHandler owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.owner.showDialog(1);
	}
}
