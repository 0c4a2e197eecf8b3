package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in hub server: the devices' audio. A device uploads the song it shares
 * (upstream: 6 its description, 7 the file's bytes, 8 the end). When a group's playlist has an
 * uploaded song at its head, every member's downstream gets 6 its start (a moment ahead), each
 * Vorbis packet as a type 2 frame timed from that start and sent a little before its time, and 8
 * at its end; then the song leaves the playlist. Pause holds the frames back; type 10 keeps idle
 * downstreams open.
 */
class Streamer {
	static final long LEAD = 1000, AHEAD = 300, KEEP_ALIVE = 2000;

	final HubServer server;
	private final Map<HubServer.Device, OutputStream> downstreams = new HashMap<>();
	/** A device's upload under way. */
	private final Map<HubServer.Device, Upload> uploads = new HashMap<>();
	/** Finished uploads by uri. */
	private final Map<String, Upload> ready = new HashMap<>();
	/** Every finished upload's bytes by uri, for whoever checks the stand-in. */
	final Map<String, byte[]> received = new ConcurrentHashMap<>();
	private final Map<HubServer.Group, Thread> streaming = new HashMap<>();
	private final Map<HubServer.Group, Long> pausedFor = new ConcurrentHashMap<>();
	private final Map<HubServer.Group, Boolean> paused = new ConcurrentHashMap<>();
	private volatile boolean stopped = false;

	static class Upload {
		JSONObject track;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OggFrames frames;
	}

	Streamer(HubServer server) {
		this.server = server;
	}

	static byte[] packet(int type, long timestamp, byte[] payload) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(type);
		out.writeLong(timestamp);
		out.writeInt(payload.length);
		out.write(payload);
		return bytes.toByteArray();
	}

	/** A device's downstream: open until it opens another, fed packets and keep-alives. */
	void open(HubServer.Device d, HttpExchange exchange) throws IOException {
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		synchronized (this) {
			downstreams.put(d, out);
		}
		try {
			while (!stopped) {
				synchronized (this) {
					if (downstreams.get(d) != out)
						break;
				}
				send(out, packet(10, server.now(), new byte[0]));
				Thread.sleep(KEEP_ALIVE);
			}
		} catch (IOException | InterruptedException e) {
			// the device went away
		} finally {
			synchronized (this) {
				downstreams.remove(d, out);
			}
			exchange.close();
		}
	}

	private static void send(OutputStream out, byte[] packet) throws IOException {
		synchronized (out) {
			out.write(packet);
			out.flush();
		}
	}

	private void broadcast(HubServer.Group group, byte[] packet) {
		for (HubServer.Device member : server.members(group)) {
			OutputStream out;
			synchronized (this) {
				out = downstreams.get(member);
			}
			try {
				if (out != null)
					send(out, packet);
			} catch (IOException e) {
				// that device's downstream is gone; it opens another
			}
		}
	}

	/** /upstream/{id}?ts= with one packet, or /upstream/clear/{id}. */
	Object upstream(String path, byte[] body) throws Exception {
		String[] parts = path.split("/");
		if (parts[2].equals("clear")) {
			HubServer.Device d = server.device(parts[3]);
			synchronized (this) {
				uploads.remove(d);
			}
			return new JSONObject();
		}
		HubServer.Device d = server.device(parts[2]);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		int type = in.readShort();
		in.readLong();
		byte[] payload = new byte[in.readInt()];
		in.readFully(payload);
		Upload upload;
		synchronized (this) {
			if (type == 6) {
				upload = new Upload();
				upload.track = new JSONObject(new String(payload, StandardCharsets.UTF_8));
				uploads.put(d, upload);
			}
			upload = uploads.get(d);
		}
		if (upload != null && type == 7)
			upload.bytes.write(payload);
		if (upload != null && type == 8) {
			synchronized (this) {
				uploads.remove(d);
			}
			received.put(upload.track.getString("uri"), upload.bytes.toByteArray());
			upload.frames = new OggFrames(upload.bytes.toByteArray());
			synchronized (this) {
				ready.put(upload.track.getString("uri"), upload);
			}
			server.say("device " + d.id + " uploaded " + upload.track.optString("title"));
			if (d.group != null)
				playlistChanged(d.group);
		}
		boolean backpressure = upload != null && d.group != null && !upload.track.getString("uri").equals(head(d.group));
		return new JSONObject().put("backpressure", backpressure);
	}

	private String head(HubServer.Group group) throws JSONException {
		synchronized (group.playlist) {
			return group.playlist.songs.isEmpty() ? null : group.playlist.songs.get(0).getString("uri");
		}
	}

	/** Streams the head of the playlist when it is uploaded and nothing streams yet. */
	void playlistChanged(HubServer.Group group) throws JSONException {
		String uri = head(group);
		synchronized (this) {
			Upload upload = uri == null ? null : ready.get(uri);
			if (upload == null || streaming.containsKey(group) || stopped)
				return;
			Thread thread = new Thread(() -> stream(group, uri, upload), "stream " + uri);
			thread.setDaemon(true);
			streaming.put(group, thread);
			pausedFor.put(group, 0L);
			paused.put(group, false);
			thread.start();
		}
	}

	private void stream(HubServer.Group group, String uri, Upload upload) {
		try {
			synchronized (group.playlist) {
				group.playlist.current = uri;
			}
			long start = server.now() + LEAD;
			server.say("streaming " + upload.track.optString("title") + " to group " + group.code);
			broadcast(group, packet(6, start, upload.track.toString().getBytes(StandardCharsets.UTF_8)));
			long samples = 0;
			List<byte[]> frames = upload.frames.frames;
			for (int i = 0; i < frames.size() && !stopped; i++) {
				long timestamp = start + samples * 1000 / upload.frames.info.rate;
				while (!stopped && (paused.get(group) || server.now() < timestamp + pausedFor.get(group) - AHEAD))
					Thread.sleep(10);
				synchronized (group.playlist) {
					if (!uri.equals(group.playlist.current))
						return;
				}
				broadcast(group, packet(2, timestamp, frames.get(i)));
				samples += upload.frames.samples.get(i);
			}
			broadcast(group, packet(8, start + samples * 1000 / upload.frames.info.rate, new byte[0]));
			synchronized (group.playlist) {
				if (uri.equals(group.playlist.current))
					group.playlist.end();
			}
			synchronized (this) {
				ready.remove(uri);
			}
		} catch (IOException | InterruptedException e) {
			server.say("stream of " + uri + " failed: " + e);
		} finally {
			synchronized (this) {
				streaming.remove(group);
			}
			try {
				group.playlist.changed();
			} catch (JSONException e) {
				server.say("playlist of group " + group.code + ": " + e);
			}
		}
	}

	/** The title of the device's upload under way, or null. */
	synchronized String uploading(HubServer.Device d) {
		Upload upload = uploads.get(d);
		return upload == null ? null : upload.track.optString("title");
	}

	void pause(HubServer.Group group, boolean pause) {
		paused.put(group, pause);
	}

	/** Frames go on later by the time the song was paused. */
	void resume(HubServer.Group group, long offset) {
		pausedFor.merge(group, offset, Long::sum);
		paused.put(group, false);
	}

	void stop() {
		stopped = true;
	}
}
