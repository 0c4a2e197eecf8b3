/*
 * Acts as a second phone by sending plain HTTP POSTs to the hub on 127.0.0.1. The constructor
 * registers the device, sets its nickname and connects. It then starts a daemon thread that
 * long-polls /control and stores every event that is not a watchdog event in events.
 * lastGroupMessage scans those events from newest to oldest. Each other method maps to one hub
 * call, and tests must call close to end the polling.
 */
package com.lanroto.flockedup;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import standin.HubServer;

/** Another phone in a test: it speaks the hub protocol to the stand-in directly. */
class Peer {
	final String uuid;
	/**
	 * The id the hub returns from /start; every later path uses it except the location call, which
	 * uses uuid.
	 */
	final int id;
	/**
	 * The poller thread writes this list while test threads read it, so it is a synchronized list,
	 * and iteration must hold its lock, as lastGroupMessage does.
	 */
	final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
	private final Thread poller;
	private volatile boolean closed = false;

	Peer(String uuid, String nickname) throws Exception {
		this.uuid = uuid;
		// The order matters: /edit and /connect both need the id that /start answers.
		id = post("/start/" + uuid, "{}").getInt("id");
		post("/edit/" + id + "?a=1&nickname=" + URLEncoder.encode(nickname, "UTF-8"), null);
		post("/connect/" + id, null);
		poller = new Thread(this::poll, "peer " + uuid);
		poller.setDaemon(true);
		poller.start();
	}

	/**
	 * Every call opens and closes an output stream, even with no body, and parses the reply as one
	 * JSON object. An HTTP error status makes getInputStream throw an IOException, and a reply
	 * that is not an object throws a JSONException.
	 */
	static JSONObject post(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + HubServer.PORT + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			if (body != null)
				out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private void poll() {
		// last starts at 0 and then holds the seqno of the latest event, so each poll asks only
		// for what came after it.
		int last = 0;
		while (!closed) {
			try {
				JSONObject event = post("/control/" + id + "?last=" + last, null);
				last = event.getInt("seqno");
				if (!event.getString("kind").equals("watchdog"))
					events.add(event);
			} catch (Exception e) {
				// Any failure ends the poller for good, so events stops growing after a hub error.
				return;
			}
		}
	}

	void locate(double latitude, double longitude) throws Exception {
		post("/lgd-location/" + uuid + "?provider=gps&longitude=" + longitude + "&latitude=" + latitude
				+ "&ts=0&accuracy=10&nickname=" + id + "&keepalive=false", null);
	}

	void join(String query) throws Exception {
		post("/join/" + id + query, null);
	}

	void send(JSONObject payload) throws Exception {
		post("/message/" + id + "?to=SESSION&session=mine", payload.toString());
	}

	/** The last group message of this peer that holds the key, or null. */
	JSONObject lastGroupMessage(String key) {
		synchronized (events) {
			for (int i = events.size() - 1; i >= 0; i--) {
				// Events without params give null here, and a missing or non-JSON msg fails to
				// parse; the catch below skips both cases.
				JSONObject params = events.get(i).optJSONObject("params");
				try {
					JSONObject msg = new JSONObject(params.optString("msg"));
					if (params.optString("type").equals("group") && msg.has(key))
						return msg;
				} catch (JSONException | NullPointerException e) {
					// not a group message
				}
			}
		}
		return null;
	}

	void close() {
		// The loop checks closed only between polls, so a poll already in progress may still
		// finish and add one more event.
		closed = true;
		poller.interrupt();
	}
}
