/*
 * Click handler for the skip button: it logs the press through the activity, then asks the player
 * to skip the current track, which also sends a skip control to the session.
 */
package com.lanroto.flockedup;

import android.view.View;

/**
 * Triggered when the skip button is pressed.
 *
 */
class SkipClickListener implements View.OnClickListener {
	
	private final SwipeableActivity activity;
	private final PlaybackThread player;
	final NowPlayingPanel panel;
	
	SkipClickListener(NowPlayingPanel panel, SwipeableActivity activity, PlaybackThread player) {
		this.panel = panel;
		this.activity = activity;
		this.player = player;
	}

	@Override
	public void onClick(View v) {
		activity.logButton(v);
		player.skipCurrent();
	}
}
