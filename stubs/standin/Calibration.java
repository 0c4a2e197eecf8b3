package standin;

import java.util.List;
import java.util.Map;

/** Part of the stand-in server: the calibration server under /calib. */
class Calibration {
	final HubServer server;

	Calibration(HubServer server) {
		this.server = server;
	}

	Object handle(String call, Map<String, List<String>> query, byte[] body) throws Exception {
		throw new IllegalArgumentException("no such call " + call);
	}
}
