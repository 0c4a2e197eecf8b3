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
 * track plays what it is given at its sample rate in the host's time, stalls when it runs dry,
 * and every 16-bit sample it is given is kept in order for whoever listens.
 */
@Implements(AudioTrack.class)
public class DeviceAudioTrack extends ShadowAudioTrack {
	private static short[] output = new short[0];
	private static int outputLength = 0;

	@RealObject
	private AudioTrack track;
	private long written = 0;
	private long played = 0;
	private long lastUpdate = -1;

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

	private synchronized void advance() {
		long now = SystemClock.uptimeMillis();
		if (lastUpdate >= 0 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
			played = Math.min(written, played + (now - lastUpdate) * track.getSampleRate() / 1000);
		lastUpdate = now;
	}

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		advance();
		keep(data, offset, size);
		synchronized (this) {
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
			written = played;
		}
		super.flush();
	}
}
