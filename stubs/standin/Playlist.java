package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in hub server: a group's playlist. Song requests, votes and the playback
 * controls of the members change it; after each change every member gets it as a group
 * "playlist" message, with its own vote as "fave".
 */
class Playlist {
	final HubServer server;
	final HubServer.Group group;
	final List<JSONObject> songs = new ArrayList<>();
	/** uri to device id to its vote, +1 or -1. */
	private final Map<String, Map<Integer, Integer>> votes = new HashMap<>();
	private int seq = 0;
	/** The uri of the song playing at the head, or null. */
	String current = null;
	/** The head plays on its owner's phone alone: it stays solo until it ends. */
	private boolean currentSolo = false;
	private long pausedAt = 0;

	Playlist(HubServer server, HubServer.Group group) {
		this.server = server;
		this.group = group;
	}

	void handle(HubServer.Device d, JSONObject payload) throws Exception {
		synchronized (this) {
			if (payload.has("song-request")) {
				JSONObject track = payload.getJSONObject("song-request");
				String uri = track.getString("uri");
				if (payload.getString("reason").equals("add")) {
					if (find(uri) == null)
						songs.add(track.put("enqueued-by-dev-id", d.id).put("seq", ++seq));
				} else if (!uri.equals(current)) {
					songs.remove(find(uri));
				}
			} else if (payload.has("vote-up") || payload.has("vote-down")) {
				String uri = payload.optString("vote-up", payload.optString("vote-down"));
				Map<Integer, Integer> songVotes = votes.computeIfAbsent(uri, k -> new HashMap<>());
				// A second vote takes the first back, as the app counts it.
				if (songVotes.remove(d.id) == null)
					songVotes.put(d.id, payload.has("vote-up") ? 1 : -1);
			} else if (payload.has("skip")) {
				String uri = payload.getString("skip");
				broadcast(new JSONObject().put("skip", uri));
				if (uri.equals(current) || (!songs.isEmpty() && uri.equals(songs.get(0).getString("uri"))))
					end();
			} else if (payload.has("pause")) {
				pausedAt = server.now();
				server.streamer.pause(group, true);
				broadcast(new JSONObject().put("pause", payload.getString("pause")));
			} else if (payload.has("play")) {
				long offset = pausedAt == 0 ? 0 : server.now() - pausedAt;
				pausedAt = 0;
				server.streamer.resume(group, offset);
				broadcast(new JSONObject().put("resume",
						new JSONObject().put("uri", payload.getString("play")).put("offset", offset)));
			} else if (payload.has("local-start")) {
				current = payload.getJSONObject("local-start").getString("uri");
				currentSolo = true;
			} else if (payload.has("local-stop")) {
				end();
			} else {
				throw new IllegalArgumentException("unknown message " + payload);
			}
		}
		changed();
	}

	private JSONObject find(String uri) throws JSONException {
		for (JSONObject song : songs)
			if (song.getString("uri").equals(uri))
				return song;
		return null;
	}

	/** The song at the head has ended. */
	synchronized void end() {
		if (!songs.isEmpty())
			songs.remove(0);
		current = null;
		currentSolo = false;
		pausedAt = 0;
	}

	/** The songs of a device that left go with it. */
	void removeDevice(int deviceId) throws JSONException {
		synchronized (this) {
			songs.removeIf(song -> owner(song.optString("uri")) == deviceId);
		}
		changed();
	}

	static int owner(String uri) {
		String[] parts = uri.split("/");
		return uri.startsWith("device://") && parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
	}

	private int score(JSONObject song) {
		int score = 0;
		for (int vote : votes.getOrDefault(song.optString("uri"), Map.of()).values())
			score += vote;
		return score;
	}

	/** Sorts by votes, then by order of request, with a playing head kept first; sends it. */
	void changed() throws JSONException {
		List<HubServer.Device> members = server.members(group);
		List<JSONObject> sorted;
		synchronized (this) {
			JSONObject head = current != null ? find(current) : null;
			songs.remove(head);
			songs.sort(Comparator.comparingInt((JSONObject s) -> -score(s)).thenComparingInt(s -> s.optInt("seq")));
			if (head != null)
				songs.add(0, head);
			for (JSONObject song : songs) {
				Map<Integer, Integer> songVotes = votes.getOrDefault(song.getString("uri"), Map.of());
				song.put("upvotes", (int) songVotes.values().stream().filter(v -> v > 0).count());
				song.put("downvotes", (int) songVotes.values().stream().filter(v -> v < 0).count());
				song.put("solo", members.size() == 1 || (currentSolo && song == head));
			}
			sorted = new ArrayList<>(songs);
		}
		for (HubServer.Device member : members) {
			JSONArray list = new JSONArray();
			for (JSONObject song : sorted)
				list.put(new JSONObject(song.toString()).put("fave",
						votes.getOrDefault(song.getString("uri"), Map.of()).getOrDefault(member.id, 0)));
			server.groupMessage(member, new JSONObject().put("playlist", list));
		}
		server.streamer.playlistChanged(group);
	}

	synchronized void broadcast(JSONObject msg) throws JSONException {
		for (HubServer.Device member : server.members(group))
			server.groupMessage(member, msg);
	}
}
