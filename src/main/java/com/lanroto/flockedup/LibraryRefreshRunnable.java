/*
 * Rebuilds the library list on the UI thread: updates the shared-song count when the device is a
 * known member, swaps in a freshly queried cursor and logs its row count.
 */
package com.lanroto.flockedup;

class LibraryRefreshRunnable implements Runnable {
	final LibraryRefreshListener owner;
	
	LibraryRefreshRunnable(LibraryRefreshListener owner) {
		this.owner = owner;
	}
	
	public void run() {
		Member member = owner.activity.service.members.get(owner.activity.deviceId);
		
		if (member != null)
			owner.activity.sharedCountView.setText("sharing " + member.songCount + " songs");

		// swapCursor does not close the cursor it replaces, so the old one is closed here first.
		owner.activity.cursor.close();
		
		owner.activity.cursor = owner.activity.service.queue.queryLibrary(owner.activity.groupBy, 
				owner.activity.uri, owner.activity.artistFilter, owner.activity.orderBy);
		owner.activity.adapter.swapCursor(owner.activity.cursor);
	
		owner.activity.service.server.log("inventory:display", "showing update:" + owner.activity.cursor.getCount() + ":" + owner.activity.groupBy + ":" + owner.activity.orderBy);
	}	
}
