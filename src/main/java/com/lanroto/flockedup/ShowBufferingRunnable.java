/*
 * UI-thread task that shows the buffering look for a track that is announced but not yet playing:
 * the buffering text, zero elapsed time and progress, the track's duration, a spinner in place of
 * the art, and the pause icon.
 */
package com.lanroto.flockedup;

import android.view.View;

class ShowBufferingRunnable implements Runnable {
	final UiPlaybackListener owner;

	private final Track track;

	ShowBufferingRunnable(UiPlaybackListener owner, Track track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public void run() {
		owner.panel.songText.setText(owner.panel.activity.getResources().getString(R.string.nowplaying_buffering));
		owner.panel.currentTimeText.setText("00:00");
		owner.panel.durationText.setText(owner.panel.formatTime(track.duration));
		owner.panel.progressBar.setProgress(0);
		owner.panel.pendingArtProgress.setVisibility(View.VISIBLE);
		owner.panel.albumArt.setVisibility(View.INVISIBLE);
		owner.panel.playButton.setImageResource(R.drawable.ic_mainaction_pause);
		// For a solo track the play-solo dialog is shown only the first time, using the flag
		// shared by all panels, and the label then says waiting.
		if (track.solo && !NowPlayingPanel.waitingDialogShown) {
			owner.panel.activity.showDialog(BaseFlockedupActivity.ACTIVITY_PLAYSOLO_ID);
			NowPlayingPanel.waitingDialogShown = true;
			owner.panel.songText.setText(owner.panel.activity.getResources().getString(R.string.nowplaying_waiting));
		}
	}
}
