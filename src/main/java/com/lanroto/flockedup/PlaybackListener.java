package com.lanroto.flockedup;

import android.graphics.Bitmap;

/**
 * Callbacks for changes of the playback state. The default implementations do
 * nothing.
 *
 */
class PlaybackListener {

	/**
	 * A fresh instance serves as the detached listener, so the thread never needs a null check.
	 */
	void onTrackStarted(Track track) {
	}

	void onTrackStartedWithArt(Track track, Bitmap art) {
	}

	void onProgress(long position, long progress) {
	}

	void onNoTrack(boolean showEmpty) {
	}

	void onControlsChanged() {
	}

	void onPauseChanged(boolean paused) {
	}
}
