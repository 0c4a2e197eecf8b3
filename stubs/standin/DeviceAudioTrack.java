package standin;

import android.media.AudioTrack;
import android.os.SystemClock;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the device's audio output under Robolectric (robolectric.properties names it): a
 * track plays what it is given at its sample rate on the device's clock and stalls when it runs
 * dry; every 16-bit sample it is given is kept in order for whoever listens, and the room (the
 * microphone) hears each one when it plays.
 */
@Implements(AudioTrack.class)
public class DeviceAudioTrack extends ShadowAudioTrack {
	private static short[] output = new short[0];
	private static int outputLength = 0;
	private static final java.util.List<DeviceAudioTrack> tracks = new java.util.ArrayList<>();

	@RealObject
	private AudioTrack track;
	private long written = 0;
	private long played = 0;
	private long lastUpdate = -1;
	private short[] given = new short[0];
	/** When frames played: {start time, first frame, end frame}. */
	private final java.util.List<long[]> segments = new java.util.ArrayList<>();

	/** The samples all tracks were given since the last call, interleaved as written. */
	public static synchronized short[] takeOutput() {
		short[] taken = Arrays.copyOf(output, outputLength);
		outputLength = 0;
		return taken;
	}

	private static synchronized void keep(short[] data, int offset, int size) {
		if (outputLength + size > output.length)
			output = Arrays.copyOf(output, Math.max(2 * output.length, outputLength + size));
		System.arraycopy(data, offset, output, outputLength, size);
		outputLength += size;
	}

	/** A new device: no speakers from before. */
	static synchronized void reset() {
		tracks.clear();
	}

	/** What the speakers play at that time, of the first channel. */
	static synchronized long emitted(long time) {
		long sample = 0;
		for (DeviceAudioTrack speaker : tracks)
			sample += speaker.at(time);
		return sample;
	}

	private synchronized long at(long time) {
		int rate = track.getSampleRate(), channels = track.getChannelCount();
		for (long[] segment : segments) {
			long frame = segment[1] + (time - segment[0]) * rate / 1000;
			if (time >= segment[0] && frame < segment[2])
				return given[(int) frame * channels];
		}
		return 0;
	}

	private synchronized void advance() {
		long now = SystemClock.elapsedRealtime();
		if (lastUpdate >= 0 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			long before = played;
			played = Math.min(written, played + (now - lastUpdate) * track.getSampleRate() / 1000);
			if (played > before)
				segments.add(new long[] { lastUpdate, before, played });
		}
		lastUpdate = now;
	}

	/** A write waits, as on a device, while the track's buffer (a second) has no room for it. */
	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		advance();
		long room = Math.max(track.getSampleRate(), size / track.getChannelCount());
		while (written + size / track.getChannelCount() > played + room) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return 0;
			}
			advance();
		}
		keep(data, offset, size);
		synchronized (DeviceAudioTrack.class) {
			if (!tracks.contains(this))
				tracks.add(this);
		}
		synchronized (this) {
			int at = (int) written * track.getChannelCount();
			if (at + size > given.length)
				given = Arrays.copyOf(given, Math.max(2 * given.length, at + size));
			System.arraycopy(data, offset, given, at, size);
			written += size / track.getChannelCount();
		}
		return size;
	}

	@Implementation
	@Override
	protected int getPlaybackHeadPosition() {
		advance();
		return (int) played;
	}

	@Implementation
	@Override
	protected void play() {
		advance();
		super.play();
	}

	@Implementation
	@Override
	protected void flush() {
		advance();
		synchronized (this) {
			// Drops what was written but not played in any play state, whereas AudioTrack's flush
			// does nothing unless the track is stopped or paused.
			written = played;
		}
		super.flush();
	}
}
