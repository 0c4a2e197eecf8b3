package standin;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in server: the calibration server under /calib. It keeps each device's tap
 * lags and answers their median, with the result at the tenth tap; keeps the debug records; and
 * finds each chirp's onset in the recorded audio to answer the speaker's lag.
 */
class Calibration {
	static final int TAPS = 10;

	final HubServer server;
	private final Map<String, List<Integer>> lags = new HashMap<>();
	/** The debug records, for whoever checks the stand-in. */
	final List<String> debug = Collections.synchronizedList(new ArrayList<>());

	Calibration(HubServer server) {
		this.server = server;
	}

	synchronized Object handle(String call, String uuid, Map<String, List<String>> query, byte[] body) throws JSONException {
		switch (call) {
		case "mic-calib": {
			List<Integer> device = lags.computeIfAbsent(uuid, k -> new ArrayList<>());
			device.add(Integer.parseInt(HubServer.param(query, "lag")));
			JSONObject reply = new JSONObject().put("taps", device.size()).put("lag", median(device));
			if (Integer.parseInt(HubServer.param(query, "seq")) >= TAPS)
				reply.put("result", new JSONObject().put("mic_lag", median(device)));
			return reply;
		}
		case "mic-dbg-calib":
			debug.add(HubServer.param(query, "seq") + " " + HubServer.param(query, "state") + " "
					+ HubServer.param(query, "t_lag"));
			return new JSONObject();
		case "spkr-calib":
			return speaker(query, body);
		default:
			throw new IllegalArgumentException("no such call " + call);
		}
	}

	static int median(List<Integer> values) {
		List<Integer> sorted = new ArrayList<>(values);
		Collections.sort(sorted);
		return sorted.get(sorted.size() / 2);
	}

	/**
	 * The recording (16-bit big-endian samples from mic_t_b) and the chirps played (f Hz at t):
	 * a chirp's onset is where the power of its frequency rises, from under a quarter of its peak
	 * 25 ms before to half of it, between 100 ms before its time and 300 ms after, for the chirps
	 * whose span the recording holds; the lag is the median of onset less time.
	 */
	private JSONObject speaker(Map<String, List<String>> query, byte[] body) throws JSONException {
		int rate = Integer.parseInt(HubServer.param(query, "Hz"));
		long begin = Long.parseLong(HubServer.param(query, "mic_t_b"));
		short[] audio = new short[body.length / 2];
		ByteBuffer.wrap(body).asShortBuffer().get(audio);
		List<String> frequencies = query.getOrDefault("f", List.of());
		List<String> times = query.getOrDefault("t", List.of());
		int window = rate / 40;
		long end = Long.parseLong(HubServer.param(query, "mic_t_e"));
		List<Integer> found = new ArrayList<>();
		for (int c = 0; c < frequencies.size(); c++) {
			int f = Integer.parseInt(frequencies.get(c));
			long t = Long.parseLong(times.get(c));
			if (t - 100 < begin || t + 300 > end)
				continue;
			int from = (int) Math.max(window, (t - 100 - begin) * rate / 1000);
			int to = (int) Math.min(audio.length - window, (t + 300 - begin) * rate / 1000);
			double peak = 0;
			for (int i = from; i < to; i++)
				peak = Math.max(peak, goertzel(audio, i, window, f, rate));
			for (int i = from; peak > 0 && i < to; i++) {
				if (goertzel(audio, i, window, f, rate) >= peak / 2 && goertzel(audio, i - window, window, f, rate) < peak / 4) {
					// Half the power is where the tone fills 0.7 of the window.
					found.add((int) (begin + (long) (i + window * 3 / 10) * 1000 / rate - t));
					break;
				}
			}
		}
		JSONObject reply = new JSONObject().put("lags", new JSONArray(found));
		return found.isEmpty() ? reply : reply.put("lag", median(found));
	}

	/** The power of one frequency in a window of samples. */
	static double goertzel(short[] audio, int start, int length, int frequency, int rate) {
		double coefficient = 2 * Math.cos(2 * Math.PI * frequency / rate);
		double s1 = 0, s2 = 0;
		for (int i = start; i < start + length; i++) {
			double s0 = audio[i] + coefficient * s1 - s2;
			s2 = s1;
			s1 = s0;
		}
		return s1 * s1 + s2 * s2 - coefficient * s1 * s2;
	}
}
