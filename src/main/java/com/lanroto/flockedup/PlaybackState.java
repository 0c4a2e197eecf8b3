package com.lanroto.flockedup;

/**
 * run() waits on STOP and PAUSED; every other state keeps the loop busy.
 */
enum PlaybackState {
	PLAY, // track announced, reading from the stream queue.
	SOLO, // playing a local file through the media player.
	STREAM, // playing the received audio stream.
	PAUSED, // playback is paused.
	STOP; // nothing is playing.
}
