/*
 * UI-thread task that holds off refreshing the song list while the user acted within the last five
 * seconds, checking again every two seconds until it can refresh.
 */
package com.lanroto.flockedup;

import android.os.SystemClock;

class DelayedRefreshRunnable implements Runnable {

	final PlaylistRefreshListener owner;

	DelayedRefreshRunnable(PlaylistRefreshListener owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (SystemClock.uptimeMillis() - owner.activity.lastActionTime < 5000) {
			owner.activity.actionText.postDelayed(this, 2000);
		} else {
			owner.activity.songAdapter.notifyDataSetChanged();
		}
	}
}
