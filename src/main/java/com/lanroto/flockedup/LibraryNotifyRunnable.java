/*
 * In song ("uri") mode, redraws the list only after five seconds pass with no update, re-posting
 * itself every two seconds until then; other modes get no redraw.
 */
package com.lanroto.flockedup;

import android.os.SystemClock;

class LibraryNotifyRunnable implements Runnable {
	final LibraryRefreshListener owner;
	
	LibraryNotifyRunnable(LibraryRefreshListener owner) {
		this.owner = owner;
	}
	
	public void run() {
		if (owner.activity.groupBy.equals("uri")) {
			// postpone the redraw while updates keep arriving
			if (SystemClock.uptimeMillis() - owner.activity.lastUpdateTime < 5000)
				owner.activity.songList.postDelayed(this, 2000);
			else
				owner.activity.adapter.notifyDataSetChanged();
		}
	}	
}
