package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/** Part of the stand-in hub server: the devices' upstream and downstream audio. */
class Streamer {
	final HubServer server;

	Streamer(HubServer server) {
		this.server = server;
	}

	void open(HubServer.Device d, HttpExchange exchange) throws IOException {
		exchange.sendResponseHeaders(404, -1);
		exchange.close();
	}

	Object upstream(String id, Map<String, List<String>> query, byte[] body) {
		throw new IllegalArgumentException("no upstream yet");
	}

	void pause(HubServer.Group group, boolean paused) {
	}

	void resume(HubServer.Group group, long offset) {
	}

	void playlistChanged(HubServer.Group group) {
	}

	void stop() {
	}
}
