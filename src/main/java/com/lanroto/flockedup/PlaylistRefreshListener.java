/*
 * Action listener that, on reset, schedules a deferred refresh of the song list on the playlist
 * activity's UI thread.
 */
package com.lanroto.flockedup;

class PlaylistRefreshListener extends ActionListener {

	final PlaylistActivity activity;

	PlaylistRefreshListener(PlaylistActivity activity) {
		this.activity = activity;
	}

	@Override
	void onReset() {
		activity.runOnUiThread(new DelayedRefreshRunnable(this));
	}
}
