/*
 * Playlist observer that, on any change, switches the playlist activity back to its playlist list
 * on the UI thread.
 */
package com.lanroto.flockedup;

class PlaylistChangeListener extends PlaylistObserver {

	final PlaylistActivity activity;

	PlaylistChangeListener(PlaylistActivity activity) {
		this.activity = activity;
	}

	@Override
	void onChanged() {
		activity.runOnUiThread(new ShowPlaylistsRunnable(this));
	}
}
