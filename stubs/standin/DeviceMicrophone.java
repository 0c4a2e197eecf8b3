package standin;

import android.media.AudioRecord;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's microphone under Robolectric (robolectric.properties names it): a
 * recording hears the room on the device's clock, that is the clicks of taps and what the
 * speaker plays, both after the microphone's lag; the host calls its position listener every
 * period of frames as they are recorded, as the device does.
 */
@Implements(AudioRecord.class)
public class DeviceMicrophone {
	/** How late the microphone hears what happens, in milliseconds. */
	public static volatile long lag = 30;
	/** A microphone another app holds: recordings do not start. */
	public static volatile boolean busy = false;
	private static final List<long[]> sounds = new ArrayList<>();
	private static final List<DeviceMicrophone> recording = new ArrayList<>();

	@RealObject
	private AudioRecord record;
	private long startedAt;
	private long framesRead;
	private long notified;
	private int period;

	/** A click the room hears from now on, for the milliseconds given, at this amplitude. */
	public static synchronized void sound(long at, long millis, int amplitude) {
		sounds.add(new long[] { at, at + millis, amplitude });
	}

	private static synchronized long room(long time) {
		long sample = DeviceAudioTrack.emitted(time);
		for (long[] sound : sounds)
			if (sound[0] <= time && time < sound[1])
				sample += sound[2] * ((time & 1) == 0 ? 1 : -1);
		return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
	}

	/** A new device's room: quiet, with no recordings from before. */
	static synchronized void reset() {
		sounds.clear();
		recording.clear();
	}

	@Implementation
	protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
		// A fixed fifth of the sample rate whatever the channels and format, unlike
		// AudioRecord.getMinBufferSize, which depends on all three and on the device.
		return sampleRate / 5;
	}

	@Implementation
	protected int native_start(int syncEvent, int sessionId) {
		if (busy)
			return AudioRecord.ERROR;
		startedAt = SystemClock.elapsedRealtime();
		framesRead = 0;
		notified = 0;
		synchronized (DeviceMicrophone.class) {
			recording.add(this);
		}
		return AudioRecord.SUCCESS;
	}

	@Implementation
	protected void native_stop() {
		synchronized (DeviceMicrophone.class) {
			recording.remove(this);
		}
	}

	@Implementation
	protected int native_set_pos_update_period(int frames) {
		period = frames;
		return AudioRecord.SUCCESS;
	}

	/** Reads the room as it sounded at each frame's time, mono. */
	@Implementation
	protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) {
		int rate = record.getSampleRate();
		for (int i = 0; i < size; i++, framesRead++)
			data[offset + i] = (short) room(startedAt + framesRead * 1000 / rate - lag);
		return size;
	}

	/** Calls the listeners of the recordings whose next period of frames is recorded by now. */
	static void notifyListeners() {
		List<DeviceMicrophone> due;
		synchronized (DeviceMicrophone.class) {
			due = new ArrayList<>(recording);
		}
		for (DeviceMicrophone mic : due) {
			AudioRecord.OnRecordPositionUpdateListener listener = ReflectionHelpers.getField(mic.record, "mPositionListener");
			long recorded = (SystemClock.elapsedRealtime() - mic.startedAt) * mic.record.getSampleRate() / 1000;
			while (listener != null && mic.period > 0 && recorded >= (mic.notified + 1) * mic.period && recording.contains(mic)) {
				mic.notified++;
				listener.onPeriodicNotification(mic.record);
			}
		}
	}
}
