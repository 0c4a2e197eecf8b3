/*
 * Background thread that keeps three maps of playlist name to song URI list in step with the
 * playlist server: this device's own lists, the shared "default" lists, and those of nearby
 * members. Once its looper is ready it starts PlaylistPoller, which refetches all three every ten
 * seconds. Edits to the local map take effect at once and are sent by queued tasks that share the
 * backoff in retryDelay. Every fetched song list is also passed to the service queue's inventory.
 */
package com.lanroto.flockedup;

import android.content.Context;

import com.lanroto.SDK2.TaskThread;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PlaylistSyncThread extends TaskThread {
	// indexes into playlistMaps
	static final int PLAYLIST_LOCAL_INDEX = 0;
	static final int PLAYLIST_GLOBAL_INDEX = 1;
	static final int PLAYLIST_NEARBY_INDEX = 2;
	static final long POLL_INTERVAL_MS = 10000L;

	FlockedupService service;
	/**
	 * Indexed by the PLAYLIST_*_INDEX constants. Concurrent collections let the poller replace
	 * entries while callers read names and lists.
	 */
	private ConcurrentHashMap[] playlistMaps;
	
	PlaylistSyncThread(FlockedupService service, Context ctx) {
		super("Playlists");
		setDaemon(true);
		this.service = service;
		// Fetches go to this base plus an owner id, for example baseUrl + "default" for the global
		// lists.
		baseUrl = ctx.getResources().getString(com.lanroto.flockedup.R.string.resource_server) + "/playlist/";
    	httpClient = new com.lanroto.SDK2.HttpClientWrapper(5000);
    	
    	playlistMaps = new ConcurrentHashMap[3];
    	for (int i = 0; i < playlistMaps.length; i++) {
    	    playlistMaps[i] = new ConcurrentHashMap<String, CopyOnWriteArrayList<String>>();
    	}
	}
	
	
	String baseUrl;
	com.lanroto.SDK2.HttpClientWrapper httpClient;
	/**
	 * Holds the playlist count from the last poll. A change that keeps the count the same is not
	 * reported.
	 */
	int lastCount = 0;
	/**
	 * Shared retry delay in ms for the add, create and remove tasks. It starts at 5000 and stays
	 * between 1000 and 60000.
	 */
	long retryDelay = 5000;
	/**
	 * A real observer instead of null, so the poller can call onChanged without a check.
	 * clearListener puts a new one back.
	 */
	PlaylistObserver listener = new PlaylistObserver();
	private Runnable poller = new PlaylistPoller(this);

	@Override
	protected void onLooperReady() {
		postTask(poller);
	}
	
	/**
	 * Parses the response as an object of playlist name to an object whose "songs" keys are URIs.
	 * It replaces each named entry in the chosen map and returns how many playlists were read.
	 * Playlists missing from the response stay in the map. A JSON error ends the loop and returns
	 * the count reached so far.
	 */
	int fetchPlaylists(String uuid, int mapIndex) throws IOException {
    	int total = 0;
        try {
            byte[] responseBody = httpClient.getBytes(baseUrl + uuid);
            JSONObject data = new JSONObject(new String(responseBody, "utf-8"));
        	Iterator<String> playlistIter = data.keys();
        	while (playlistIter.hasNext()) {
        		String playlistName = playlistIter.next();
        		JSONObject songList = data.getJSONObject(playlistName).getJSONObject("songs");
        		service.queue.sendInventory(songList);

        		CopyOnWriteArrayList<String> songs = new CopyOnWriteArrayList<String>();
        		// The keys of the songs object are the song URIs; an empty object has no names.
        		JSONArray songUris = songList.names();
        		for (int i = 0; songUris != null && i < songUris.length(); i++) {
        			songs.add(songUris.getString(i));
        		}
        		
        		// The list is replaced, not merged, so after this the map holds exactly what the
        		// server returned for that name.
        		playlistMaps[mapIndex].put(playlistName, songs);
        		
        		total += 1;
        	}
        } catch (JSONException e) {
			service.server.logError("playlists", e);
        } catch (UnsupportedEncodingException e) {
            service.server.logError("playlists", e);
        }
    	return total;
    }
	
	void createPlaylist(String name) {
	    // Added locally first, so the name shows before the server request runs.
	    playlistMaps[PLAYLIST_LOCAL_INDEX].put(name, new CopyOnWriteArrayList<String>());
		postTask(new CreatePlaylistTask(this, name));
	}

	void addSongToPlaylist(String name, Track track) {
		// The playlist must already be in the local map.
		CopyOnWriteArrayList<String> playlist = (CopyOnWriteArrayList<String>)playlistMaps[PLAYLIST_LOCAL_INDEX].get(name);
		playlist.add(track.uri);
		
		// seq is the list size after the add, so a song added to a two-song list gets seq 3.
		int seq = playlist.size();
		postTask(new AddSongTask(this, track, name, seq));
	}

	void removeSongFromPlaylist(String name, Track track) {
	    CopyOnWriteArrayList<String> playlist = (CopyOnWriteArrayList<String>)playlistMaps[PLAYLIST_LOCAL_INDEX].get(name);
		// CopyOnWriteArrayList.remove drops only the first matching URI.
		playlist.remove(track.uri);
		
		postTask(new RemoveSongTask(this, track, name));
	}

    boolean containsSong(String name, Track track) {
        CopyOnWriteArrayList<String> playlist = (CopyOnWriteArrayList<String>)playlistMaps[PLAYLIST_LOCAL_INDEX].get(name);
        return playlist.contains(track.uri);
    }

    /**
     * Builds single-quoted, comma-separated URIs with 'abc' always first. For example, URIs a and
     * it's give 'abc','a','it''s', and an empty playlist still yields one item.
     */
    String buildSongIdList(String playlistName, int mapIndex) {
        CopyOnWriteArrayList<String> playlist = (CopyOnWriteArrayList<String>)playlistMaps[mapIndex].get(playlistName);
        StringBuilder sb = new StringBuilder();
        sb.append("'abc'");
        for (String uri : playlist) {
            sb.append(",");
            sb.append("'");
            // quotes are doubled so an id cannot end the quoted literal
            sb.append(uri.replace("'", "''"));
            sb.append("'");
        }
        return sb.toString();
    }
	
	Set<String> getPlaylistNames(int mapIndex) {
		// Returns the live key set, so names added later by the poller or createPlaylist appear in
		// it.
		return playlistMaps[mapIndex].keySet();
	}
	
    void setListener(PlaylistObserver listener) {
		this.listener = listener;
	}
	
	void clearListener() {
		listener = new PlaylistObserver();
	}
	
	final void shortenDelay() {
		// Each success takes off one second, for example 5000 to 4000, but never goes below 1000.
		retryDelay = Math.max(1000, retryDelay - 1000);
	}
	final void increaseDelay() {
		// Each failure doubles the delay, for example 5000, then 10000, then 20000, capped at
		// 60000.
		retryDelay = Math.min(60000, 2 * retryDelay);
	}
}
