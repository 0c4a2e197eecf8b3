package com.lanroto.flockedup;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

class RemoveSongTask implements Runnable {
	final PlaylistSyncThread sync;
	private final Track song;
	private final String playlistName;
	RemoveSongTask(PlaylistSyncThread sync, Track song, String playlistName) {
		this.sync = sync;
		this.song = song;
		this.playlistName = playlistName;
	}
	
	/**
	 * Posts the removal to this device's named playlist. An IO failure reposts the task with backoff, and
	 * a JSON failure drops it silently.
	 */
	public void run() {
        try {
            JSONObject json = new JSONObject();
            json.put("del", song.uri);
            
			sync.httpClient.post(sync.baseUrl + sync.service.server.deviceUuid + 
					             "?name=" + URLEncoder.encode(playlistName, "UTF-8"),
			             json.toString());
			sync.shortenDelay();
        } catch (IOException e) {
        	sync.postDelayedTask(this, sync.retryDelay);
        	sync.increaseDelay();
        } catch (JSONException e) {
        }
	}
}
