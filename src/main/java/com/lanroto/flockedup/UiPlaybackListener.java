/*
 * Playback callbacks arrive on the playback thread, so each override here posts a runnable to the
 * panel activity's UI thread instead of touching views directly. The runnables reach the views
 * through this listener's panel.
 */
package com.lanroto.flockedup;

import android.graphics.Bitmap;

/**
 * A listener which signals the relevant updates in the track state back to the
 * UI.
 *
 */
class UiPlaybackListener extends PlaybackListener {

	final NowPlayingPanel panel;

	UiPlaybackListener(NowPlayingPanel panel) {
		this.panel = panel;
	}

	@Override
	void onTrackStartedWithArt(Track track, Bitmap art) {
		panel.activity.runOnUiThread(new ShowTrackRunnable(this, track, art));
	}

	@Override
	void onProgress(long position, long progress) {
		panel.activity.runOnUiThread(new UpdateProgressRunnable(this, position, progress));
	}

	@Override
	void onControlsChanged() {
		panel.activity.runOnUiThread(new UpdatePlayButtonRunnable(this));
	}

	@Override
	void onTrackStarted(Track track) {
		panel.activity.runOnUiThread(new ShowBufferingRunnable(this, track));
	}

	@Override
	void onNoTrack(boolean showEmpty) {
		panel.activity.runOnUiThread(new ShowStoppedRunnable(this, showEmpty));
	}
}
