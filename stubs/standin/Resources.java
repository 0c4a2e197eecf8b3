package standin;

import java.util.List;
import java.util.Map;

/** Part of the stand-in server: the resource server under /res. */
class Resources {
	final HubServer server;

	Resources(HubServer server) {
		this.server = server;
	}

	Object handle(String method, String path, Map<String, List<String>> query, byte[] body) throws Exception {
		throw new IllegalArgumentException("no such resource " + path);
	}
}
