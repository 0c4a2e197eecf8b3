/*
 * UI-thread task that shows the play icon while the player is paused and the pause icon otherwise,
 * reading the state when it runs rather than when it was posted.
 */
package com.lanroto.flockedup;

class UpdatePlayButtonRunnable implements Runnable {
	final UiPlaybackListener owner;

	UpdatePlayButtonRunnable(UiPlaybackListener owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (owner.panel.player.isPaused()) {
			owner.panel.playButton.setImageResource(R.drawable.ic_mainaction_play);
		} else {
			owner.panel.playButton.setImageResource(R.drawable.ic_mainaction_pause);
		}
	}
}
