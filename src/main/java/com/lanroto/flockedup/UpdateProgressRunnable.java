/*
 * UI-thread task that shows the elapsed time as mm:ss and sets the progress bar to the percentage
 * the playback thread computed from position and duration.
 */
package com.lanroto.flockedup;

class UpdateProgressRunnable implements Runnable {
	final UiPlaybackListener owner;

	private final long progress;
	private final long position;

	UpdateProgressRunnable(UiPlaybackListener owner, long position, long progress) {
		this.owner = owner;
		this.position = position;
		this.progress = progress;
	}

	@Override
	public void run() {
		owner.panel.currentTimeText.setText(owner.panel.formatTime(position));
		owner.panel.progressBar.setProgress((int) progress);
	}
}
