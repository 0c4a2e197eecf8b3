/*
 * Asks the playlist server to create a playlist with a GET carrying the URL-encoded name. Success
 * shortens the shared retry delay. An IO failure reposts this task after that delay and doubles
 * it.
 */
package com.lanroto.flockedup;

import java.io.IOException;
import java.net.URLEncoder;

class CreatePlaylistTask implements Runnable {
	final PlaylistSyncThread sync;
	private final String name;
	CreatePlaylistTask(PlaylistSyncThread sync, String name) {
		this.sync = sync;
		this.name = name;
	}
	
	public void run() {
		try {
			sync.httpClient.get(sync.baseUrl + "?name=" + URLEncoder.encode(name, "UTF-8"));
			sync.shortenDelay();
        } catch (IOException e) {
        	sync.postDelayedTask(this, sync.retryDelay);
        	sync.increaseDelay();
        }
	}
}
