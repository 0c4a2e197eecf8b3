/*
 * Binds the now-playing controls of a swipeable activity to the playback thread. It looks up the
 * views, registers a UI listener so the thread's callbacks repaint them, and wires the play and
 * skip buttons. refreshState repaints everything from the thread's current state. detachListener
 * should be called when the panel goes away, since the thread otherwise keeps posting to it.
 */
package com.lanroto.flockedup;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class NowPlayingPanel {

	PlaybackThread player;
	ProgressBar pendingArtProgress;
	ImageView albumArt;
	ProgressBar progressBar;
	TextView currentTimeText;
	TextView songText;
	TextView durationText;
	ImageView playButton;
	SwipeableActivity activity;
	/**
	 * Shared by every panel; set once the solo waiting dialog has been shown, so later buffering
	 * screens do not show it again.
	 */
	static boolean waitingDialogShown = false;
	private ImageView skipButton;
	
	NowPlayingPanel(SwipeableActivity activity, PlaybackThread player) {
		this.activity = activity;
		pendingArtProgress = (ProgressBar) activity.findViewById(R.id.pending_art);
		progressBar = (ProgressBar) activity.findViewById(R.id.progress);
		currentTimeText = (TextView) activity.findViewById(R.id.current);
		songText = (TextView) activity.findViewById(R.id.song);
		durationText = (TextView) activity.findViewById(R.id.duration);
		albumArt = (ImageView) activity.findViewById(R.id.albumart);
		playButton = (ImageView) activity.findViewById(R.id.play);
		skipButton = (ImageView) activity.findViewById(R.id.skip);

		this.player = player;
		// Replaces whatever listener the thread held, so only the most recently built panel
		// receives callbacks.
		this.player.setListener(new UiPlaybackListener(this));
		// Only the paused icon is set here; refreshState chooses the icon for the other states.
		if (player.isPaused()) playButton.setImageResource(R.drawable.ic_mainaction_play);

		skipButton.setOnClickListener(new SkipClickListener(this, activity, player));
		playButton.setOnClickListener(new PlayClickListener(this, activity));
	}

	/**
	 * Gives the thread a do-nothing listener so it stops posting updates to this panel's activity.
	 */
	void detachListener() {
		player.resetListener();
	}
	
	void refreshState() {
		// Ask the player to push its current state. This can trigger
		// repainting the controls with the current progress.
		player.dispatchCurrentState();

		if (player.isPaused()) {
			playButton.setImageResource(R.drawable.ic_mainaction_play);
		} else if (player.isActive()) {
			playButton.setImageResource(R.drawable.ic_mainaction_pause);
		} else {
			// no active track
			playButton.setImageResource(R.drawable.ic_mainaction_play);
		}
	}
	
	void togglePlayback(View v) {
		// A stopped player has no track, so pressing play only shows a message and leaves the icon
		// unchanged.
		if (!player.isActive()) {
			Toast toast = Toast.makeText(activity.getApplicationContext(), "No songs in the playlist to play", Toast.LENGTH_LONG);
			toast.show();
		} else if (player.isPaused()) {
			player.resumePlayback();
			playButton.setImageResource(R.drawable.ic_mainaction_pause);
		} else {
			player.pauseCurrent();
			playButton.setImageResource(R.drawable.ic_mainaction_play);
		}
	}
	
	/**
	 * Formats as mm:ss and drops whole hours: 3,725,000 ms is 3725 s, giving minutes 62 % 60 = 2
	 * and seconds 5, so "02:05".
	 */
	String formatTime(long millis) {
		long t = millis / 1000;
		return String.format("%02d:%02d", t/60 % 60, t % 60);
	}
}
