/*
 * Repeating task that refetches this device's playlists, the shared "default" playlists and each
 * member's playlists. It tells the listener only when the summed playlist count differs from the
 * last poll. It reposts itself every ten seconds, even after an IO failure, which is logged.
 */
package com.lanroto.flockedup;

import java.io.IOException;

class PlaylistPoller implements Runnable {
	final PlaylistSyncThread sync;
	PlaylistPoller(PlaylistSyncThread sync) {
		this.sync = sync;
	}
    public void run() {
    	try {
    	    int total = sync.fetchPlaylists(sync.service.server.deviceUuid, PlaylistSyncThread.PLAYLIST_LOCAL_INDEX);
    	    total += sync.fetchPlaylists("default", PlaylistSyncThread.PLAYLIST_GLOBAL_INDEX);
    	    // Every member's playlists go into the one nearby map, so a name two members share
    	    // keeps whichever list was fetched last.
    	    for (Member m : sync.service.members.values()) {
    	        total += sync.fetchPlaylists(m.uuid, PlaylistSyncThread.PLAYLIST_NEARBY_INDEX);
    	    }
	    	if (total != sync.lastCount) {
	    		sync.listener.onChanged();
	    		sync.lastCount = total;
	    	}
        } catch (IOException e) {
			sync.service.server.logError("playlists", e);
        }
        
        sync.postDelayedTask(this, PlaylistSyncThread.POLL_INTERVAL_MS);
    }
}
