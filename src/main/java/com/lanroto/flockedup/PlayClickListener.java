/*
 * Click handler for the play button: it logs the press through the activity, then lets the panel
 * toggle between pausing and resuming the current track.
 */
package com.lanroto.flockedup;

import android.view.View;

/**
 * Triggered when the playback button is pressed.
 *
 */
class PlayClickListener implements View.OnClickListener {
	
	private final SwipeableActivity activity;
	final NowPlayingPanel panel;
	
	PlayClickListener(NowPlayingPanel panel, SwipeableActivity activity) {
		this.panel = panel;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.logButton(v);
		panel.togglePlayback(v);
	}
}
