/*
 * UI-thread task that shows a started track's title, artist and duration. It resets the elapsed
 * time, shows the pause icon and swaps the spinner for the art.
 */
package com.lanroto.flockedup;

import android.graphics.Bitmap;
import android.view.View;

class ShowTrackRunnable implements Runnable {
	final UiPlaybackListener owner;

	private final Bitmap art;
	private final Track track;

	ShowTrackRunnable(UiPlaybackListener owner, Track track, Bitmap art) {
		this.owner = owner;
		this.track = track;
		this.art = art;
	}

	@Override
	public void run() {
		owner.panel.songText.setText(track.title + " | " + track.artist);
		owner.panel.currentTimeText.setText("00:00");
		owner.panel.durationText.setText(owner.panel.formatTime(track.duration));
		owner.panel.playButton.setImageResource(R.drawable.ic_mainaction_pause);
		owner.panel.pendingArtProgress.setVisibility(View.GONE);
		owner.panel.albumArt.setVisibility(View.VISIBLE);
		// Missing art, for example when it is not cached yet, falls back to the placeholder image.
		if (art == null) {
			owner.panel.albumArt.setImageResource(R.drawable.placeholder_albumart);
		} else {
			owner.panel.albumArt.setImageBitmap(art);
		}
	}
}
