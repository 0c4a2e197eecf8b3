/*
 * UI-thread task that switches the playlist activity into its playlists mode.
 */
package com.lanroto.flockedup;

class ShowPlaylistsRunnable implements Runnable {
	final PlaylistChangeListener owner;

	ShowPlaylistsRunnable(PlaylistChangeListener owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.activity.switchMode(PlaylistMode.PLAYLISTS);
	}
}
