package com.lanroto.SDK2;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Controls the rate at which audio gets downloaded to the speaker.
 * 
 * Given a control algorithm, write chunks of audio, and force silence as
 * appropriate to pull forward or push back the decoded audio.
 * 
 */
public class AudioSyncPlayer {
	public int sampleRate;
	public int channels;

	// number of feeds since the last counter reset
	int writeCount = 0;

	int iterationCount = 1;
	private Hub hub;

	public long nextDeadline = 0;
	LinearRegression timeFilter = new LinearRegression();

	StatsMetric bufferedTime;
	StatsMetric packetLag;
	StatsMetric silence;
	StatsMetric silenceUr;

	public StatsMetric tDelta;
	public StatsMetric tErr;
	StatsMetric controllerTt;
	private CounterMetric overlap;

	// current number of samples we are behind for timing reasons
	int pendingLag = 0;
	// approximate timestamp on most recently played sample. would be more
	// precise obviously if not for pendingLag, silence, etc
	public long lastHeadTime = 0;

	private volatile boolean paused = false;
	private AudioTrack track = null;

	private int headOffset = 0;

	public AudioSyncPlayer(Hub hub, int streamSampleRate,
			int streamChannels) {
		this.hub = hub;

		bufferedTime = hub.createStatsMetric("sound:buffered_time");
		silenceUr = hub.createStatsMetric("sound:silence_ur");
		silence = hub.createStatsMetric("sound:silence");
		packetLag = hub.createStatsMetric("sound:packetlag");
		tErr = hub.createStatsMetric("sound:t_err", 1000);
		controllerTt = hub.createStatsMetric("sound:controller_tt", 1000);
		tDelta = hub.createStatsMetric("sound:t_delta", 1000);
		overlap = hub.createEventMetric("sound:overlap", 1000);
		configure(streamSampleRate, streamChannels);
	}

	/**
	 * Frames written minus frames played. headOffset is rebased to the playback head whenever
	 * playback restarts.
	 */
	public int queuedFrames() {
		return headOffset - track.getPlaybackHeadPosition();
	}

	/**
	 * Pauses or resumes output. Pausing stops and flushes the track, so the next write restarts it
	 * and rebases headOffset; while paused, silence is written in place of the fed audio.
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
		if (this.paused) {
			track.pause();
			track.flush();
		}
	}

	public boolean isPaused() {
		return this.paused;
	}

	/**
	 * Releases the audio track, if any.
	 */
	public void release() {
		if (track != null) {
			track.release();
			track = null;
		}
	}

	/**
	 * Builds a new track only when none exists or the rate or channel count changes. A desired
	 * rate of 0 keeps the current rate and channels.
	 */
	public void configure(int desiredRate, int desiredChannels) {
		if (track == null || channels != desiredChannels
				|| sampleRate != desiredRate) {
			if (desiredRate == 0) {
				desiredRate = this.sampleRate;
				desiredChannels = this.channels;
			}
			int format = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			if (desiredChannels != 1) {
				format = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			}

			AudioTrack oldTrack = track;
			// The buffer holds one second of 16-bit PCM: rate * 2 bytes * channels. For example,
			// 44100 Hz stereo gives 176400 bytes.
			track = new AudioTrack(AudioManager.STREAM_MUSIC, desiredRate,
					format, AudioFormat.ENCODING_PCM_16BIT, desiredRate * 2 * desiredChannels,
					AudioTrack.MODE_STREAM);

			// A new track's head starts at 0, so the offset restarts too. The old track is
			// released only after its replacement exists.
			headOffset = 0;
			if (oldTrack != null)
				oldTrack.release();
		}

		this.sampleRate = desiredRate;
		this.channels = desiredChannels;

	}

	/**
	 * Writes a chunk of audio, inserting silence or dropping samples to keep
	 * playback in sync with the clock.
	 * 
	 * @param sound
	 *            PCM audio sound data
	 * @param samplesLength
	 *            length of sound, in samples. note that this is not the size of
	 *            the 'sound' array!
	 * @param timestamp
	 *            time at which the chunk should start playing
	 * @return the number of samples of silence inserted, or, if negative, the
	 *         number of samples dropped
	 */
	public int feed(short[] sound, int samplesLength, long timestamp) {
		int lagChange = 0;
		long tsEnd = timestamp + samplesToMs(samplesLength);

		if (lastHeadTime == 0)
			lastHeadTime = timestamp;

		int queuedSamples = queuedFrames();

		// Lag suddenly so big that something is definitely out of whack
		if (queuedSamples > sampleRate) {
			// Something is amok. Reset the head offset to the playback head.
			headOffset = track.getPlaybackHeadPosition();
			queuedSamples = 0;
		}

		if (queuedSamples == 0) {
			// Aww man our buffer is empty, let's do the best we can
			long now = hub.now();
			packetLag.add(timestamp - now);
			if (now <= timestamp) {
				// We are early by this much; fill it with silence
				int count = (int) (timestamp - now);
				if (count != 0)
					silenceUr.add(count);
				lagChange += msToSamples(count);
				pendingLag = 0;
			} else {
				// Oh jeez we are late. Maybe? partially discard and write?
				if (now < tsEnd) {
					// Partly late: skip the samples whose time has already passed and play the
					// rest.
					pendingLag = msToSamples((int) (now - timestamp));
				} else {
					// oh boy way late, just ignore packet entirely
					pendingLag = samplesLength;

					// We made a data point
					if (timeFilter.addPoint(now, timestamp)
							&& timeFilter.pointCount > 5) {
						// Solves x = slope * x + intercept for the crossing point, then subtracts
						// now. Needs more than 5 points. A slope of 1 or less never crosses, so
						// the deadline is unbounded.
						if (timeFilter.slope <= 1)
							nextDeadline = Long.MAX_VALUE;
						else
							nextDeadline = (long) (-timeFilter.intercept
									/ (timeFilter.slope - 1) - now);
					}
				}
			}
			resetCounters();
			bufferedTime.add(0);
		} else {
			int bufTime = samplesToMs(queuedSamples);
			bufferedTime.add(bufTime);
			// The buffer has data again, so the deadline estimate and its fit are discarded.
			if (nextDeadline != 0) {
				nextDeadline = 0;
				timeFilter.reset();
			}
			// Only every 10th feed applies the controller. Other feeds only patch gaps or overlaps
			// against lastHeadTime, with 1 ms of tolerance.
			if (++writeCount % 10 == 0) {

				int tDelta = computeCorrection(bufTime, timestamp);
				this.tDelta.add(tDelta);
				controllerTt.add(iterationCount);

				lagChange += msToSamples(tDelta);
				if (lagChange > 0){
				    int limit = Settings.mode.maxLag;
				    // Positive corrections become silence, capped at maxLag samples. Negative ones
				    // become samples to drop from this chunk.
				    lagChange = Math.min(lagChange, limit);
				    pendingLag = 0;
				} else
					pendingLag = -lagChange;
			} else if (lastHeadTime < timestamp - 1) {
				// they actually skipped ahead
				int skipMs = (int) (timestamp - lastHeadTime);
				if (skipMs > 0) {
					silence.add(skipMs);
				}
				lagChange += msToSamples(skipMs);
			} else if (lastHeadTime > timestamp + 1) {
				// we wrote more than they thought - skip the overlap
				pendingLag += msToSamples((int) (lastHeadTime - timestamp));
				lagChange = 0;
				overlap.increment();
			}

		}
		if (lagChange > 0) {
			writeSilence(lagChange);
		}

		// write as much as we want to
		if (pendingLag >= samplesLength) {
			// we have to write nothing
			pendingLag -= samplesLength;
			// The whole chunk is dropped. The empty write still starts playback if it was stopped.
			writeSamples(null, 0, 0);
			lastHeadTime = tsEnd;
			lagChange = -samplesLength;
		} else {
			// While paused, silence is written in place of the audio, so lastHeadTime still
			// advances.
			if (paused) {
				writeSilence(samplesLength - pendingLag);
			} else {
				// Offsets count shorts. Samples are interleaved, so frames are multiplied by
				// channels.
				writeSamples(sound, pendingLag * channels,
						(samplesLength - pendingLag) * channels);
			}
			if (pendingLag > 0)
				lagChange = -pendingLag;
			pendingLag = 0;
			lastHeadTime = tsEnd;
		}
		return lagChange;
	}

	public void writeSamples(short[] sound, int off, int len) {
		// Starting playback rebases headOffset to the current head, e.g. after a flush.
		if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
			track.play();
			headOffset = track.getPlaybackHeadPosition();
		}

		// len counts shorts; headOffset counts frames.
		headOffset += len / channels;
		int cursor = off;
		int limit = off + len;
		while (cursor < limit) {
			int written = track.write(sound, cursor, limit - cursor);
			// A negative return is an error code and ends the write early.
			if (written >= 0)
				cursor += written;
			else
				break;
		}
	}

	protected void writeSilence(int numSamples) {
		// numSamples is in frames, so the array holds one zero per channel per frame.
		short[] silence = new short[numSamples * channels];
		writeSamples(silence, 0, silence.length);
	}

	public int msToSamples(int ms) {
		// Truncates. At 48000 Hz, 20 ms gives 960 samples, and samplesToMs(960) gives 20.
		return sampleRate * ms / 1000;
	}

	public int samplesToMs(int samples) {
		return samples * 1000 / sampleRate;
	}

	/**
	 * tt is how far the chunk's timestamp lies past the time it will actually play (now plus
	 * buffered time). Positive means silence is needed.
	 */
	private int computeCorrection(long bufTime, long timestamp) {
		int tDelta = 0;
		// difference between timestamp of what is being emitted, and
		// current time
		long tt = (int) (timestamp - (hub.now() + bufTime));
		float gain = Settings.mode.gain;
		tErr.add(tt);
		switch (Settings.mode) {
		case P:
			tDelta = (int) (tt * gain);
			break;
		case Stochastic_Gradient: {
			// using w = w - r * g
			// with g = d(Wdot) / dW
			tDelta = (int) gain * (int) tt / iterationCount++;
			break;
		}
		case Stochastic_Gradient_Change_Det: {
			tDelta = (int) tt / iterationCount++;
			// An error larger than gain shrinks iterationCount so steps grow again. For example,
			// gain 10 and tt 40 give 0.25, so a count of 8 becomes 2.
			double scaled = gain / Math.abs(tt);
			if (scaled < 1) {
				iterationCount = (int) Math.ceil(scaled * iterationCount);
			}

			break;
		}
		case None:
			break;
		}
		return tDelta;
	}

	/**
	 * Restarts the step schedule and the every-10th-feed cadence after an underrun.
	 */
	protected void resetCounters() {
		iterationCount = 1;
		writeCount = 0;
	}

}
