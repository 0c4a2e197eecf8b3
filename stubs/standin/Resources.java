package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in server: the resource server under /res. It keeps the album covers the
 * devices upload, the songs they submit to the song radar, and each device's playlists.
 */
class Resources {
	final HubServer server;
	/** Covers by album: a device song's uri without its last part, as the app's artwork keys name them. */
	private final Map<String, byte[]> covers = new LinkedHashMap<>();
	private static final Pattern ALBUM = Pattern.compile("(device://\\d+/\\d+/\\d+)/.+");
	private final List<JSONObject> radar = new ArrayList<>();
	/** Device uuid ("" for a playlist made before any song) to name to uri to track. */
	private final Map<String, Map<String, Map<String, JSONObject>>> playlists = new LinkedHashMap<>();

	Resources(HubServer server) {
		this.server = server;
	}

	synchronized Object handle(String method, String path, Map<String, List<String>> query, byte[] body) throws Exception {
		if (path.equals("/albumart")) {
			Matcher album = ALBUM.matcher(HubServer.param(query, "uri"));
			String uri = album.matches() ? album.group(1) : HubServer.param(query, "uri");
			if (method.equals("POST") && body.length > 0) {
				covers.put(uri, body);
				return new JSONObject();
			}
			if (!covers.containsKey(uri))
				throw new IllegalArgumentException("no cover for " + uri);
			return covers.get(uri);
		}
		if (path.equals("/songradar")) {
			int count = Integer.parseInt(HubServer.param(query, "count"));
			JSONArray tracks = new JSONArray();
			for (int i = Math.max(0, radar.size() - count); i < radar.size(); i++)
				tracks.put(radar.get(i));
			return new JSONObject().put("radar", tracks);
		}
		if (path.startsWith("/songradar/")) {
			JSONObject song = new JSONObject(new String(body, "UTF-8"));
			song.put("city", String.format("%.2f, %.2f", song.getDouble("lat"), song.getDouble("lon")));
			radar.add(song);
			return new JSONObject();
		}
		if (path.startsWith("/playlist/"))
			return playlist(path.substring("/playlist/".length()), query, body);
		throw new IllegalArgumentException("no such resource " + path);
	}

	/**
	 * A device's playlists, or with "default" everyone's, as
	 * {name: {"songs": {uri: track}}}; a name with a body adds ({"add": track}) or removes
	 * ({"del": uri}); a name alone makes one.
	 */
	private Object playlist(String uuid, Map<String, List<String>> query, byte[] body) throws JSONException {
		String name = HubServer.param(query, "name");
		if (name == null) {
			JSONObject lists = new JSONObject();
			for (Map.Entry<String, Map<String, Map<String, JSONObject>>> owner : playlists.entrySet())
				if (uuid.equals("default") || owner.getKey().equals(uuid))
					for (Map.Entry<String, Map<String, JSONObject>> list : owner.getValue().entrySet())
						lists.put(list.getKey(), new JSONObject().put("songs", new JSONObject(list.getValue())));
			return lists;
		}
		Map<String, JSONObject> songs = playlists.computeIfAbsent(uuid, k -> new LinkedHashMap<>())
				.computeIfAbsent(name, k -> new LinkedHashMap<>());
		if (body.length > 0) {
			JSONObject change = new JSONObject(new String(body, java.nio.charset.StandardCharsets.UTF_8));
			if (change.has("add")) {
				JSONObject track = change.getJSONObject("add");
				songs.put(track.getString("uri"), track.put("seq", HubServer.param(query, "seq")));
			} else {
				songs.remove(change.getString("del"));
			}
		}
		Map<String, Map<String, JSONObject>> unowned = playlists.get("");
		if (!uuid.isEmpty() && unowned != null)
			unowned.remove(name);
		return new JSONObject();
	}
}
