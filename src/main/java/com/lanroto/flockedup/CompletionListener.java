/*
 * Media player completion callback: when a local file plays to its end, it stops local playback
 * through the owning playback thread and logs that the sound finished.
 */
package com.lanroto.flockedup;

import android.media.MediaPlayer;

class CompletionListener implements MediaPlayer.OnCompletionListener {
	final PlaybackThread owner;

	CompletionListener(PlaybackThread owner) {
		this.owner = owner;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		owner.stopLocalPlayback();
		owner.service.server.log("sound:local", "finished");
	}
}
