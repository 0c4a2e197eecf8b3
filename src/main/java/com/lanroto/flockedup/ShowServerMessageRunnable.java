/*
 * run reaches the activity owned by the FlockEventHandler it holds and asks it to show the
 * server-message dialog.
 */
package com.lanroto.flockedup;

/**
 * Posted while the service holds a server message. Shows dialog 1 on the UI thread.
 */
class ShowServerMessageRunnable implements Runnable {
	final FlockEventHandler owner;
	
	ShowServerMessageRunnable(FlockEventHandler owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.owner.showDialog(BaseFlockedupActivity.ACTIVITY_SERVERMSG_ID);
	}
}
