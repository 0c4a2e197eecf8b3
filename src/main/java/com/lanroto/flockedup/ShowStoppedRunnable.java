/*
 * UI-thread task that resets the panel when nothing plays: dashed times, zero progress, the play
 * icon and the placeholder art.
 */
package com.lanroto.flockedup;

import android.view.View;

class ShowStoppedRunnable implements Runnable {
	final UiPlaybackListener owner;

	private final boolean showEmpty;

	ShowStoppedRunnable(UiPlaybackListener owner, boolean showEmpty) {
		this.owner = owner;
		this.showEmpty = showEmpty;
	}

	@Override
	public void run() {
		owner.panel.durationText.setText("--:--");
		owner.panel.currentTimeText.setText("--:--");
		owner.panel.progressBar.setProgress(0);
		owner.panel.playButton.setImageResource(R.drawable.ic_mainaction_play);
		owner.panel.albumArt.setImageResource(R.drawable.placeholder_albumart);
		owner.panel.pendingArtProgress.setVisibility(View.GONE);
		owner.panel.albumArt.setVisibility(View.VISIBLE);
		// showEmpty is true when the service's queue is empty; otherwise the panel says it is
		// waiting for the next track.
		if (showEmpty) {
			owner.panel.songText.setText(owner.panel.activity.getResources().getString(R.string.nowplaying_empty));
		} else {
			owner.panel.songText.setText(owner.panel.activity.getResources().getString(R.string.nowplaying_waiting));
		}
	}
}
