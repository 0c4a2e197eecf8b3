/*
 * Sends one track addition for this device's named playlist to the playlist server. The track's
 * JSON goes under the key "add", with a sequence number in the URL. Success shortens the sync
 * thread's shared retry delay. A JSON failure drops the request.
 */
package com.lanroto.flockedup;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

class AddSongTask implements Runnable {
	final PlaylistSyncThread sync;
	private final Track song;
	private final String playlistName;
	private final int seq;
	AddSongTask(PlaylistSyncThread sync, Track song, String playlistName, int seq) {
		this.sync = sync;
		this.song = song;
		this.playlistName = playlistName;
		this.seq = seq;
	}
	
	public void run() {
        try {
            JSONObject json = new JSONObject();
            json.put("add", song.toJson());

			sync.httpClient.post(sync.baseUrl + sync.service.server.deviceUuid + 
					             "?name=" + URLEncoder.encode(playlistName, "UTF-8") +
					             "&seq=" + seq, 
			             json.toString());
			sync.shortenDelay();
        } catch (IOException e) {
        	// An IO failure reposts this same task after the current delay and only then doubles
        	// it. So a first failure from 5000 ms retries after 5000 ms, and the next wait is
        	// 10000 ms.
        	sync.postDelayedTask(this, sync.retryDelay);
        	sync.increaseDelay();
        } catch (JSONException e) {
        }
	}
}
