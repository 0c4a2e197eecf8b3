package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's four servers, on 127.0.0.1 and the port that res/values/strings.xml
 * names, with the JDK's HTTP server: the hub (devices, control events, groups, session messages,
 * location, clock), and under path prefixes the log server (/log), the calibration server (/calib)
 * and the resource server (/res). It is not the real hub: it answers only what the app calls, and
 * computes each answer from what the app sent.
 */
public class HubServer {
	public static final int PORT = 8642;
	/** Devices within this many metres of each other are nearby. */
	static final double RADIUS = 200;
	/** A control poll with nothing to say answers watchdog after this long. */
	static final long POLL_MILLIS = 10000;

	final HttpServer http;
	/** The refresh warning, when the stand-in was started with one. */
	public volatile String warning = null;
	/** How far the hub's clock runs ahead of the devices'. */
	public volatile long clockSkew = 0;
	/** Log records as "category body", in the order they came. */
	public final List<String> records = new CopyOnWriteArrayList<>();
	/** How many of the next log posts fail, as a server in trouble does. */
	public volatile int failingLogPosts = 0;
	public volatile boolean quiet = false;
	private volatile boolean stopped = false;

	final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();
	final Map<Integer, Device> devices = new LinkedHashMap<>();
	final Map<Integer, Group> groups = new HashMap<>();
	private int nextGroup = 100;
	private int nextName = 0;
	final Resources resources = new Resources(this);
	final Calibration calibration = new Calibration(this);
	final Streamer streamer = new Streamer(this);

	/** A phone that called /start. */
	class Device {
		int id;
		String uuid;
		String nickname = "";
		Group group;
		final List<JSONObject> events = new ArrayList<>();
		int seqno = 0;
		boolean hasFix = false;
		double latitude, longitude;
		long lastNtp = -1;
		/** The inventory messages the device sent in its group, for those who join later. */
		final List<JSONObject> inventory = new ArrayList<>();

		JSONObject session(String what) throws JSONException {
			return new JSONObject().put("type", "session").put("what", what).put("device", id)
					.put("uuid", uuid).put("name", nickname);
		}
	}

	/** A group of devices with its playlist; code is its session number. */
	class Group {
		int code;
		final List<Device> members = new ArrayList<>();
		final Playlist playlist = new Playlist(HubServer.this, this);
	}

	public HubServer() throws IOException {
		this(PORT);
	}

	public HubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		stopped = true;
		later.shutdownNow();
		streamer.stop();
		http.stop(0);
		synchronized (this) {
			for (Device d : devices.values()) {
				synchronized (d) {
					d.notifyAll();
				}
			}
		}
	}

	public long now() {
		return System.currentTimeMillis() + clockSkew;
	}

	void say(String text) {
		if (!quiet)
			System.out.println("[stand-in] " + text);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		try {
			String[] parts = path.split("/", 4);
			String root = parts.length > 1 ? parts[1] : "";
			Object reply;
			if (root.equals("log"))
				reply = record(path, query, body);
			else if (root.equals("calib"))
				reply = calibration.handle(parts.length > 2 ? parts[2] : "", parts.length > 3 ? parts[3] : "", query, body);
			else if (root.equals("res"))
				reply = resources.handle(exchange.getRequestMethod(), path.substring(4), query, body);
			else if (root.equals("upstream"))
				reply = streamer.upstream(path, body);
			else if (root.equals("downstream")) {
				streamer.open(device(parts[2]), exchange);
				return;
			} else
				reply = hub(root, parts.length > 2 ? URLDecoder.decode(parts[2], StandardCharsets.UTF_8) : "",
						query, body);
			byte[] out = reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			byte[] out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(e instanceof IllegalArgumentException ? 404 : 500, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		}
	}

	static Map<String, List<String>> query(String raw) {
		Map<String, List<String>> query = new HashMap<>();
		if (raw == null)
			return query;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}
		return query;
	}

	static String param(Map<String, List<String>> query, String key) {
		List<String> values = query.get(key);
		return values == null ? null : values.get(0);
	}

	/** Asks every group the questions of a survey, as a group "survey" message. */
	public void survey(String... questions) throws JSONException {
		JSONObject msg = new JSONObject().put("survey", new JSONArray(java.util.Arrays.asList(questions)));
		for (Group group : new ArrayList<>(groups.values()))
			for (Device member : members(group))
				groupMessage(member, msg);
	}

	/** The tap debug records the calibration server kept: "seq state lag". */
	public List<String> tapRecords() {
		return new ArrayList<>(calibration.debug);
	}

	/** The bytes of a finished upload of the song, or null. */
	public byte[] uploaded(String uri) {
		return streamer.received.get(uri);
	}

	/** The title of the song the device is uploading now, or null. */
	public String uploading(int deviceId) {
		return streamer.uploading(device(String.valueOf(deviceId)));
	}

	/** The uri of the song playing in the device's group, or null. */
	public String playing(int deviceId) {
		Group group;
		synchronized (this) {
			Device d = devices.get(deviceId);
			group = d == null ? null : d.group;
		}
		if (group == null)
			return null;
		synchronized (group.playlist) {
			return group.playlist.current;
		}
	}

	/** The nickname the device set, for whoever checks the stand-in. */
	public synchronized String nickname(int deviceId) {
		Device d = devices.get(deviceId);
		return d == null ? "" : d.nickname;
	}

	/** The number of members in the device's group, 0 outside one. */
	public synchronized int groupSize(int deviceId) {
		Device d = devices.get(deviceId);
		return d == null || d.group == null ? 0 : d.group.members.size();
	}

	synchronized Device device(String id) {
		Device d = devices.get(Integer.valueOf(id));
		if (d == null)
			throw new IllegalArgumentException("no device " + id);
		return d;
	}

	synchronized Device byUuid(String uuid) {
		for (Device d : devices.values())
			if (d.uuid.equals(uuid))
				return d;
		return null;
	}

	private Object hub(String root, String id, Map<String, List<String>> query, byte[] body) throws Exception {
		switch (root) {
		case "start":
			return start(id, new JSONObject(new String(body, StandardCharsets.UTF_8)));
		case "connect":
			return connect(device(id));
		case "refresh":
			// The status follows the settings, as a new info event.
			Device refreshed = device(id);
			later.schedule(() -> {
				push(refreshed, "info", new JSONObject().put("verbose", true));
				return null;
			}, 200, TimeUnit.MILLISECONDS);
			JSONObject refresh = new JSONObject().put("playback", true).put("upload", true).put("chunk_size", 16384);
			return warning == null ? refresh : refresh.put("warning", warning);
		case "edit":
			return edit(device(id), param(query, "nickname"));
		case "control":
			return poll(device(id), Integer.parseInt(param(query, "last")));
		case "join":
			return join(device(id), query);
		case "accept":
			return accept(device(id), device(param(query, "dst")));
		case "message":
			return message(device(id), new JSONObject(new String(body, StandardCharsets.UTF_8)));
		case "char":
			return names(param(query, "c"));
		case "lgd-location":
			return location(id, query);
		case "lgd-clear":
			return clear(id);
		case "lookup":
			return lookup(new JSONArray(new String(body, StandardCharsets.UTF_8)));
		case "ntp":
			return ntp(id, query);
		default:
			throw new IllegalArgumentException("no such call: " + root);
		}
	}

	private synchronized JSONObject start(String uuid, JSONObject device) throws JSONException {
		Device d = byUuid(uuid);
		if (d == null) {
			d = new Device();
			d.id = devices.size() + 1;
			d.uuid = uuid;
			devices.put(d.id, d);
		}
		say("device " + d.id + " started: " + device.optString("MODEL"));
		return new JSONObject().put("id", d.id);
	}

	/** A connect starts the device's control events anew, with the server's info first. */
	private JSONObject connect(Device d) throws JSONException {
		synchronized (d) {
			d.events.clear();
			d.seqno = 0;
		}
		push(d, "info", new JSONObject().put("verbose", true));
		synchronized (this) {
			return d.group == null ? new JSONObject() : new JSONObject().put("session", d.group.code);
		}
	}

	void push(Device d, String kind, JSONObject params) throws JSONException {
		synchronized (d) {
			d.events.add(new JSONObject().put("seqno", ++d.seqno).put("kind", kind).put("params", params));
			d.notifyAll();
		}
	}

	void groupMessage(Device d, JSONObject msg) throws JSONException {
		push(d, "message", new JSONObject().put("type", "group").put("msg", msg.toString()));
	}

	private JSONObject poll(Device d, int last) throws InterruptedException {
		long end = System.nanoTime() + POLL_MILLIS * 1000000L;
		synchronized (d) {
			while (true) {
				for (JSONObject event : d.events)
					if (event.optInt("seqno") > last)
						return event;
				long left = (end - System.nanoTime()) / 1000000L;
				if (left <= 0 || stopped)
					break;
				d.wait(left);
			}
		}
		return new JSONObject(Map.of("seqno", last, "kind", "watchdog"));
	}

	private JSONObject edit(Device d, String nickname) throws JSONException {
		List<Device> others;
		synchronized (this) {
			d.nickname = nickname == null ? d.nickname : nickname;
			others = d.group == null ? List.of() : new ArrayList<>(d.group.members);
		}
		say("device " + d.id + " is " + d.nickname);
		JSONObject event = d.session("NICKNAME");
		for (Device member : others)
			push(member, "message", event);
		return new JSONObject();
	}

	private JSONObject join(Device d, Map<String, List<String>> query) throws JSONException {
		String uuid = param(query, "uuid");
		if (uuid != null) {
			Device callee = byUuid(uuid);
			if (callee == null)
				throw new IllegalArgumentException("no device " + uuid);
			push(callee, "call", new JSONObject().put("caller", d.id));
			push(d, "wait", new JSONObject().put("nickname", callee.nickname));
			return new JSONObject();
		}
		String code = param(query, "code") != null ? param(query, "code") : param(query, "id");
		Group group;
		synchronized (this) {
			group = code == null ? null : groups.get(Integer.valueOf(code));
		}
		if (group == null)
			group = newGroup();
		enter(d, group);
		return new JSONObject();
	}

	private JSONObject accept(Device callee, Device caller) throws JSONException {
		Group group;
		synchronized (this) {
			group = callee.group;
		}
		if (group == null) {
			group = newGroup();
			enter(callee, group);
		}
		enter(caller, group);
		return new JSONObject();
	}

	private synchronized Group newGroup() {
		Group group = new Group();
		group.code = nextGroup++;
		groups.put(group.code, group);
		return group;
	}

	/**
	 * The joiner gets start, every member's JOIN (its own too), active and the others' inventories;
	 * the others its JOIN.
	 */
	void enter(Device d, Group group) throws JSONException {
		leave(d);
		List<Device> members;
		synchronized (this) {
			group.members.add(d);
			d.group = group;
			members = new ArrayList<>(group.members);
		}
		say("device " + d.id + " joins group " + group.code + " of " + members.size());
		push(d, "start", new JSONObject().put("session", group.code).put("created", members.size() == 1));
		for (Device member : members)
			push(d, "message", member.session("JOIN"));
		push(d, "active", new JSONObject());
		for (Device member : members)
			if (member != d) {
				push(member, "message", d.session("JOIN"));
				for (JSONObject inventory : inventories(member))
					groupMessage(d, inventory);
			}
		group.playlist.changed();
	}

	/** Takes the device out of its group: LEAVE to the others, idle to itself. */
	void leave(Device d) throws JSONException {
		Group group;
		List<Device> others;
		synchronized (this) {
			group = d.group;
			if (group == null)
				return;
			group.members.remove(d);
			d.group = null;
			d.inventory.clear();
			others = new ArrayList<>(group.members);
			if (others.isEmpty())
				groups.remove(group.code);
		}
		push(d, "idle", new JSONObject());
		for (Device member : others)
			push(member, "message", d.session("LEAVE"));
		group.playlist.removeDevice(d.id);
	}

	private JSONObject message(Device d, JSONObject payload) throws Exception {
		Group group;
		synchronized (this) {
			group = d.group;
		}
		if (group == null)
			throw new IllegalArgumentException("device " + d.id + " is in no group");
		if (payload.has("inventory")) {
			synchronized (this) {
				d.inventory.add(payload);
			}
			for (Device member : members(group))
				groupMessage(member, payload);
		} else {
			group.playlist.handle(d, payload);
		}
		return new JSONObject();
	}

	synchronized List<Device> members(Group group) {
		return new ArrayList<>(group.members);
	}

	private synchronized List<JSONObject> inventories(Device d) {
		return new ArrayList<>(d.inventory);
	}

	private static final String[] ADJECTIVES = { "Quiet", "Brave", "Sunny", "Lucky", "Jolly", "Misty", "Rapid" };
	private static final String[] ANIMALS = { "Goose", "Otter", "Heron", "Badger", "Finch", "Marten", "Lynx" };

	/** 'r' answers five new nicknames. */
	private synchronized JSONObject names(String c) throws JSONException {
		if (!"r".equals(c))
			throw new IllegalArgumentException("unknown command " + c);
		JSONArray names = new JSONArray();
		for (int i = 0; i < 5; i++, nextName++)
			names.put(new JSONObject().put("name", ADJECTIVES[nextName % ADJECTIVES.length] + " "
					+ ANIMALS[(nextName / ADJECTIVES.length) % ANIMALS.length]));
		return new JSONObject().put("names", names);
	}

	private JSONObject location(String uuid, Map<String, List<String>> query) throws JSONException {
		Device d = byUuid(uuid);
		if (d == null)
			throw new IllegalArgumentException("no device " + uuid);
		JSONArray nearby = new JSONArray();
		synchronized (this) {
			d.latitude = Double.parseDouble(param(query, "latitude"));
			d.longitude = Double.parseDouble(param(query, "longitude"));
			d.hasFix = true;
			for (Device other : devices.values()) {
				double distance = distance(d, other);
				if (other != d && other.hasFix && distance <= RADIUS)
					nearby.put(new JSONObject().put("uuid", other.uuid).put("distance", distance)
							.put("nickname", other.nickname));
			}
		}
		return new JSONObject().put("nearby", nearby).put("period", 60000);
	}

	/** Metres between two fixes (haversine). */
	static double distance(Device a, Device b) {
		double dLat = Math.toRadians(b.latitude - a.latitude);
		double dLon = Math.toRadians(b.longitude - a.longitude);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.latitude))
				* Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** A phone shutting down: its fix goes, and it leaves its group. */
	private JSONObject clear(String uuid) throws JSONException {
		Device d = byUuid(uuid);
		if (d != null) {
			synchronized (this) {
				d.hasFix = false;
			}
			leave(d);
		}
		return new JSONObject();
	}

	/** The groups of the devices asked about, and which of them are off (no fix, no device). */
	private synchronized JSONObject lookup(JSONArray asked) throws JSONException {
		JSONArray response = new JSONArray();
		JSONArray off = new JSONArray();
		List<Group> seen = new ArrayList<>();
		for (int i = 0; i < asked.length(); i++) {
			JSONObject entry = asked.getJSONObject(i);
			Device d = byUuid(entry.getString("uuid"));
			if (d == null || !d.hasFix) {
				off.put(entry.getString("uuid"));
			} else if (d.group != null && !seen.contains(d.group)) {
				seen.add(d.group);
				JSONArray members = new JSONArray();
				for (Device m : d.group.members)
					members.put(new JSONObject().put("uuid", m.uuid).put("nickname", m.nickname)
							.put("distance", entry.getDouble("distance")));
				response.put(new JSONObject().put("id", d.group.code).put("name", "group " + d.group.code)
						.put("distance", entry.getDouble("distance")).put("devices", members));
			}
		}
		return new JSONObject().put("response", response).put("off", off);
	}

	/**
	 * The device reports its send and receive times of the last exchange (t0c, t2c) and this
	 * server's receive time of it (t1s); the delta is the server's clock less the device's at
	 * the middle of that exchange.
	 */
	private JSONObject ntp(String uuid, Map<String, List<String>> query) throws JSONException {
		long receive = now();
		long t0c = Long.parseLong(param(query, "t0c"));
		long t1s = Long.parseLong(param(query, "t1s"));
		long t2c = Long.parseLong(param(query, "t2c"));
		long delta = t0c < 0 || t1s < 0 || t2c < 0 ? 0 : t1s - (t0c + t2c) / 2;
		return new JSONObject().put("receive", receive).put("delta", delta).put("wait", 2000);
	}

	/** The log server: keeps and prints each record; a server in trouble fails some posts. */
	private JSONObject record(String path, Map<String, List<String>> query, byte[] body) {
		if (failingLogPosts > 0) {
			failingLogPosts--;
			throw new IllegalStateException("log server busy");
		}
		String record = param(query, "category") + " " + new String(body, StandardCharsets.UTF_8);
		records.add(record);
		if (!quiet && !new String(body, StandardCharsets.UTF_8).startsWith("{\"name\""))
			System.out.println("[log] " + (record.length() > 160 ? record.substring(0, 160) + "..." : record));
		return new JSONObject();
	}
}
