/*
 * Runs playback on its own daemon thread as a state machine over PlaybackState. A companion reader
 * thread fills a bounded packet queue, and the loop decodes stream frames into the audio output,
 * or drives a MediaPlayer when the track's file is on this device. Other threads change state
 * through startTrack, pauseTrack, resumeTrack, skipTrack and stopPlayback, which take this
 * thread's monitor and notify it to wake the loop from wait. Changes are reported to one
 * PlaybackListener, and user actions are also sent to the session as JSON controls. start launches
 * both threads; shutdown ends them and lets run release the players, wake lock and call listener.
 */
package com.lanroto.flockedup;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lanroto.SDK2.AudioSyncPlayer;
import com.lanroto.SDK2.CounterMetric;
import com.lanroto.SDK2.DataPacket;
import com.lanroto.SDK2.OggPacketDecoder;
import com.lanroto.SDK2.Recipient;
import com.lanroto.SDK2.SdkException;
import com.lanroto.SDK2.StatsMetric;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

class PlaybackThread extends Thread {
	/**
	 * Written from the loop, UI and network threads; volatile makes each change visible to the
	 * loop without holding the lock. STOP and PAUSED park the loop in wait.
	 */
	volatile private PlaybackState state = PlaybackState.STOP;
	volatile private boolean stopRequested = false;

	private MediaPlayer mediaPlayer = new MediaPlayer();
	/**
	 * Starts as the do-nothing base, so callbacks have a target before any panel attaches.
	 */
	private PlaybackListener listener = new PlaybackListener();
	private OggPacketDecoder decoder = new OggPacketDecoder();
	/**
	 * Registered for call-state changes in the constructor and unregistered when run ends.
	 */
	private PhoneCallListener phoneListener = new PhoneCallListener(this);
	/**
	 * Feeding, configuring, pausing and releasing all lock on this object, because the loop feeds
	 * it while the call listener can pause it from another thread.
	 */
	private AudioSyncPlayer audioOutput;

	private MessageReaderThread streamReader;

	private CounterMetric headersProbe;
	private CounterMetric startProbe;
	private StatsMetric queueSizeGauge;

	FlockedupService service;
	private Track currentTrack = null;
	/**
	 * Milliseconds to seek to when the next local track starts; startLocalPlayback uses it and
	 * resets it to zero.
	 */
	private int seekOffset = 0;
	/**
	 * For a stream this is the timestamp threshold that throttles progress reports; for a local
	 * file it is the media player's position.
	 */
	private long positionMs = 0;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Holds at most 3000 packets; the reader thread fills it and the loop drains it with a
	 * one-second poll.
	 */
	private final BlockingQueue<DataPacket> queue = new ArrayBlockingQueue<DataPacket>(3000);

	PlaybackThread(FlockedupService service) {
		super("Playback");
		this.service = service;

		audioOutput = new AudioSyncPlayer(service.server, 24000, 1);
		queueSizeGauge = service.server.createStatsMetric("playback:queue-size");
		headersProbe = service.server.createEventMetric("playback:before-headers");
		startProbe = service.server.createEventMetric("playback:before-start");
		// Daemon, so this thread alone does not keep the process alive.
		setDaemon(true);
		mediaPlayer.reset();

		TelephonyManager telephony = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony service, call handling is skipped.
		if (telephony != null) {
			telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
		// A partial lock keeps the CPU running during streamed playback with the screen off; it is
		// taken when a stream starts and released when it ends or stops.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Music playback");
		streamReader = new MessageReaderThread(service.server, queue);
	}

	@Override
	public synchronized void start() {
		super.start();
		streamReader.start();
	}

	@Override
	public void run() {
		// Loops until shutdown. Each pass waits, reports local progress, or handles one queued
		// packet, and the caught errors are logged without leaving the loop.
		while (!stopRequested) {
			try {
				if (state == PlaybackState.STOP || state == PlaybackState.PAUSED) {
					// no-op; will be notified from various threads
					synchronized (this) {
						wait();
					}
				} else {
					Track track = getCurrentTrack();
					if (state == PlaybackState.SOLO) {
						// Outputs paused by setPaused keep the track where it is.
						if (mediaPlayer.isPlaying() || audioOutput.isPaused()) {
							// While the file plays, progress is reported once a second: at 90,000
							// ms of a 180,000 ms track with start 0, the position is 90,000 and
							// progress 50.
							Thread.sleep(1000);
							positionMs = mediaPlayer.getCurrentPosition();
							listener.onProgress(positionMs - track.startTimestamp, (positionMs -  track.startTimestamp) * 100 / track.duration);
						} else {
							// Nothing is playing yet, so open and start the local file; an
							// IOException from it is caught below and ends solo playback.
							startLocalPlayback();
						}
						
					} else {
						// Samples the queue depth on each pass for the stats gauge.
						queueSizeGauge.add(queue.size());
						// Polling with a timeout rather than blocking lets the loop recheck the
						// state and the stop flag at least once a second.
						DataPacket packet = queue.poll(1000, TimeUnit.MILLISECONDS);
						if (packet != null) {
							switch (packet.type) {
							// Packets of type 2 carry payloads that handleFrame decodes; outside
							// STREAM they are only counted.
							case 2:
								if (state != PlaybackState.STREAM) {
									// not streaming; count and drop the packet
									startProbe.increment();
									break;
								}
								// The track's timestampCorrection, set by resumeTrack, shifts the
								// packet time before it is decoded.
								handleFrame(packet.timestamp + track.timestampCorrection, packet.payload);
								// Progress is reported at most once per second of stream time:
								// after a packet at 10,000 the threshold becomes 11,000, so the
								// next report needs a later timestamp.
								if (packet.timestamp > positionMs) {
									listener.onProgress(packet.timestamp - track.startTimestamp, (packet.timestamp - track.startTimestamp) * 100 / track.duration);
									positionMs = packet.timestamp + 1000;
								}
								break;
							case 6:
								// A type 6 payload is UTF-8 JSON describing a track; it starts
								// that track and switches to STREAM.
								String json = new String(packet.payload, "UTF-8");
								JSONObject jo = new JSONObject(json);
								service.server.log("audio-start", json);
								// Track, start time and state change together under the monitor,
								// so getCurrentTrack never sees the new track with the old
								// position.
								synchronized (this) {
									currentTrack = new Track(jo);
									currentTrack.startTimestamp = packet.timestamp;
									positionMs = packet.timestamp;
									state = PlaybackState.STREAM;
								}
								dispatchCurrentState();
								service.setNotificationText(jo.getString("title") + " | " + jo.getString("artist"));
								wakeLock.acquire();
								break;
							case 8:
								// Type 8 ends the current track: state goes to STOP, listeners are
								// told, and the wake lock is freed.
								service.server.log("audio-end", "stop: " + track);
								state = PlaybackState.STOP;
								stopPlayback();
								if (wakeLock.isHeld()) wakeLock.release();
								break;
							case 10:
							case 32767:
								break;
							default:
								service.server.log("downstream", "unknown tlv type: " + packet.type);
							}
						}
					}
				}
			} catch (IOException ioe) {
				service.server.logError("playback", ioe);
				// An I/O error while in SOLO, such as a file that will not open, stops local
				// playback and tells the session.
				if (state == PlaybackState.SOLO) {
					stopLocalPlayback();
					service.server.log("sound:local", "error playing solo");
				}
			} catch (SdkException e) {
				service.server.logError("playback", e);
			} catch (InterruptedException e) {
				// most likely shutting down
			} catch (JSONException e) {
				service.server.logError("playback", e);
			}
		}
		// Cleanup runs here on the playback thread after the loop exits, so the outputs are
		// released by the thread that used them.
		synchronized(audioOutput) {
			audioOutput.release();
		}
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		mediaPlayer.release();
		if (wakeLock.isHeld()) wakeLock.release();
		// Unregisters the call listener that the constructor registered.
		TelephonyManager telephony = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	synchronized void setListener(PlaybackListener listener) {
		this.listener = listener;
	}

	synchronized void resetListener() {
		this.listener = new PlaybackListener();
	}

	/**
	 * Reports the current state to the listener: buffering for PLAY; track, cached art and
	 * progress for SOLO, STREAM and PAUSED; stopped for STOP. Progress example: position 30,000,
	 * start 0 and duration 120,000 give 25.
	 */
	void dispatchCurrentState() {
		Track track = getCurrentTrack();
		switch (state) {
		case PLAY:
			listener.onTrackStarted(track);
			break;
		case SOLO:
		case STREAM:
		case PAUSED:
			// Art comes only from the artwork cache; null makes ShowTrackRunnable show the
			// placeholder.
			Bitmap art = service.artwork.loadCachedBitmap(track.uri);
			listener.onTrackStartedWithArt(track, art);
			listener.onProgress(positionMs - track.startTimestamp, 100 * (positionMs - track.startTimestamp) / track.duration);
			break;
		case STOP:
			// The flag says whether the service's queue is empty, which decides between the empty
			// and waiting texts.
			listener.onNoTrack(service.queue.isQueueEmpty());
			break;
		}
	}

	/**
	 * The flag is set before interrupting, so whether the loop is waiting, polling or sleeping,
	 * the swallowed InterruptedException is followed by a flag check that ends the loop.
	 */
	void shutdown() {
		streamReader.shutdown();
		stopRequested = true;
		interrupt();
	}

	void setSeekOffset(int seekOffset) {
		this.seekOffset = seekOffset;
	}

	long getPositionMs() {
		return positionMs;
	}

	/**
	 * Returns a copy so callers can read it outside the lock while the loop replaces or edits the
	 * original.
	 */
	synchronized Track getCurrentTrack() {
		return (currentTrack != null ? currentTrack.copy() : null);
	}

	/**
	 * Clears the track and position and wakes the loop so it parks in wait; the listener is called
	 * after the monitor is released.
	 */
	void stopPlayback() {
		synchronized (this) {
			state = PlaybackState.STOP;
			currentTrack = null;
			positionMs = 0;
			notify();
		}
		dispatchCurrentState();
		if (wakeLock.isHeld()) wakeLock.release();
	}

	/**
	 * Only accepted from STOP. SOLO is picked when the track is solo and its uri names this
	 * device's session; STREAM when a shared track already has a start timestamp; otherwise PLAY,
	 * which waits for a type 6 packet.
	 */
	void startTrack(Track track) {
		if (state != PlaybackState.STOP) {
			// ignore unless stopped
			return;
		}
		service.server.log("now-playing", track.toString());
		synchronized (this) {
			this.currentTrack = track.copy();
			if (currentTrack.solo && Track.deviceIdOf(currentTrack.uri) == service.server.awaitSessionId()) {
				// the track is on this device
				state = PlaybackState.SOLO;
			} else if (!currentTrack.solo && currentTrack.startTimestamp != 0) {
				// wait for the stream
				state = PlaybackState.STREAM;
			} else {
				state = PlaybackState.PLAY;
			}
			notify();
		}
		dispatchCurrentState();
	}

	boolean isPaused() {
		return state == PlaybackState.PAUSED;
	}

	boolean isActive() {
		return (state != PlaybackState.STOP);
	}

	boolean isSolo() {
		return (state ==  PlaybackState.SOLO);
	}

	/**
	 * The call listener reads this to remember the pause state before a call starts.
	 */
	synchronized boolean isOutputPaused() {
		return audioOutput.isPaused();
	}

	/**
	 * Pauses or resumes both the stream output and the media player together without changing
	 * state, so whichever one is in use follows.
	 */
	void setPaused(boolean paused) {
		synchronized(audioOutput) {
			audioOutput.setPaused(paused);
		}
		if (paused) {
			mediaPlayer.pause();
		} else {
			mediaPlayer.start();
		}
		listener.onPauseChanged(paused);
	}

	/**
	 * Applies a resume for the named track; a uri other than the current track's, or any state
	 * other than PAUSED, is ignored.
	 */
	synchronized void resumeTrack(String uri, long timestampCorrection) {
		if (state != PlaybackState.PAUSED) {
			// ignore if not paused
			return;
		} else if (!currentTrack.uri.equals(uri)) {
			// not the current track
			return;
		}
		// Returns to the mode the track had before it was paused.
		state = currentTrack.solo ? PlaybackState.SOLO : PlaybackState.STREAM;
		if (currentTrack.solo) {
			mediaPlayer.start();
		}
		listener.onControlsChanged();
		// The new correction applies to every later packet the loop decodes for this track.
		currentTrack.timestampCorrection = timestampCorrection;
		service.server.log("playback:controls", "resume " + uri + " after " + timestampCorrection + "ms");
		notify();
	}

	/**
	 * Pauses only during SOLO or STREAM and only for the current track. A streamed track is paused
	 * by the loop parking in wait; a local one also pauses the media player.
	 */
	synchronized void pauseTrack(String uri) {

		if (state != PlaybackState.SOLO && state != PlaybackState.STREAM) {
			// cannot pause if playback has not been started.
			return;
		} else if (!currentTrack.uri.equals(uri)) {
			// only the current track can be paused.
			return;
		}
		state = PlaybackState.PAUSED;
		listener.onControlsChanged();
		service.server.log("playback:controls", "pause " + uri);
		if (currentTrack.solo) {
			mediaPlayer.pause();
		}
	}

	/**
	 * Ends the current track without clearing it: a local file is stopped, a stream's queued
	 * packets are discarded, and the panel is shown a finished track.
	 */
	synchronized void skipTrack(String uri) {
		if (state == PlaybackState.STOP) {
			return;
		} else if (!currentTrack.uri.equals(uri)) {
			return;
		}

		state = PlaybackState.STOP;
		service.server.log("playback:controls", "skip " + uri);
		// stop what we are doing unconditionally
		if (currentTrack.solo) {
			mediaPlayer.stop();
		} else {
			queue.clear();
		}
		// Position equal to the duration and progress 100 draw the track as complete.
		listener.onProgress(currentTrack.duration, 100);
	}

	/**
	 * A local track resumes at once and wakes the loop. A streamed track only sends a play request
	 * and stays PAUSED until resumeTrack is called.
	 */
	void resumePlayback() {
		if (state != PlaybackState.PAUSED) {
			// ignore if not paused
			return;
		}
		Track track = getCurrentTrack();
		if (track.solo) {
			mediaPlayer.start();
			state = PlaybackState.SOLO;
			listener.onControlsChanged();
			service.server.log("playback:controls", "play " + track.uri);
			synchronized (this) {
				notify();
			}
		} else {
			sendControl("play", track.uri);
		}
	}
	
	/**
	 * Pauses locally first, then sends a pause control for the same uri to the session.
	 */
	void pauseCurrent() {
		if (state == PlaybackState.STOP || state == PlaybackState.PAUSED) {
			return;
		}
		Track track = getCurrentTrack();
		pauseTrack(track.uri);
		sendControl("pause", track.uri);
	}
	
	/**
	 * Skips locally first, then sends a skip control for the same uri to the session.
	 */
	void skipCurrent() {
		if (state == PlaybackState.STOP) return;
		Track track = getCurrentTrack();
		skipTrack(track.uri);
		sendControl("skip", track.uri);
	}

	/**
	 * Sends a one-field JSON object such as {"skip": uri} to the session; JSON and encoding errors
	 * are rethrown unchecked.
	 */
	private void sendControl(String name, Object value) {
		try {
			JSONObject control = new JSONObject();
			control.put(name, value);
			service.server.sendMessage(Recipient.SESSION, null, "mine", null, control.toString());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Opens the first path that the service's media query returns, prepares and starts the media
	 * player synchronously, then announces a local-start message with the uri and current server
	 * time. Called from the loop while in SOLO.
	 */
	private synchronized void startLocalPlayback() throws IOException, JSONException {
		String[] items = service.queryMediaInfo(currentTrack.sourceIndex, currentTrack.sourceCode);
		String source = items[0];

		FileInputStream file = new FileInputStream(source);
		FileDescriptor fd = file.getFD();
		mediaPlayer.reset();
		mediaPlayer.setDataSource(fd);
		// The player keeps its own copy of the descriptor.
		file.close();
		mediaPlayer.prepare();
		mediaPlayer.setLooping(false);
		mediaPlayer.setOnCompletionListener(new CompletionListener(this));
		// Local tracks count from zero and take their duration from the file, so the player's
		// position can be used directly for progress.
		currentTrack.startTimestamp = 0;
		currentTrack.duration = mediaPlayer.getDuration();
		mediaPlayer.start();
		positionMs = mediaPlayer.getCurrentPosition();

		dispatchCurrentState();
		// A pending seek first pauses the track, so it waits at the offset until resumed. Seeking
		// to 45,000 in a 180,000 ms file reports progress 25.
		if (seekOffset != 0) {
			pauseTrack(currentTrack.uri);
			mediaPlayer.seekTo(seekOffset);
			seekOffset = 0;
			// report the position after seeking
			positionMs = mediaPlayer.getCurrentPosition(); 
			listener.onProgress(positionMs, 100 * positionMs / mediaPlayer.getDuration());
		}
		service.setNotificationText(currentTrack.title + " | " + currentTrack.artist);

		service.server.log("sound:local", "started: " + currentTrack.title + " (" + currentTrack.uri + ")");
		JSONObject ls = new JSONObject();
		ls.put("uri", currentTrack.uri);
		ls.put("ts", service.server.now());
		JSONObject msg = new JSONObject();
		msg.put("local-start", ls);
		service.server.sendMessage(Recipient.SESSION, null, "mine", null, msg.toString());
	}

	/**
	 * Stops the file if it is playing, clears the track, then tells the session when local
	 * playback ended.
	 */
	final void stopLocalPlayback() {
		if (mediaPlayer.isPlaying()) mediaPlayer.stop();
		stopPlayback();
		sendControl("local-stop", service.server.now());
	}

	/**
	 * Result 0 feeds the decoded samples at the timestamp minus the server clock offset, so output
	 * lines up with the local clock. Result 3 reconfigures the output from the decoder's rate and
	 * channels. Result -1 is only counted, and other results are ignored.
	 */
	private void handleFrame(long timestamp, byte[] frame) throws SdkException {
		switch (decoder.decodePacket(frame)) {
		case 0:
			synchronized(audioOutput) {
				// compensate for the local clock shift
				audioOutput.feed(decoder.samples, decoder.decodedLength, timestamp - service.server.getClockOffset());
			}
			break;
		case 3:
			synchronized(audioOutput) {
				audioOutput.configure(decoder.getRate(), decoder.getChannels());
			}
			break;
		case -1:
			headersProbe.increment();
			break;
		default:
			break;
		}
	}
}
