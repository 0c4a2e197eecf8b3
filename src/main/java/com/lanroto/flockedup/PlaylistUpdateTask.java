/*
 * Task that applies a playlist received from the session: it stores the tracks, replaces the
 * shared queue, starts or stops playback, updates the uploader and resets listeners. It defers
 * itself while a local vote is recent, so the server's order does not overwrite a fresher local
 * sort.
 */
package com.lanroto.flockedup;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

class PlaylistUpdateTask implements Runnable {
	final MusicSyncThread owner;
	private final JSONArray playlist;
	PlaylistUpdateTask(MusicSyncThread owner, final JSONArray playlist) {
		this.owner = owner;
		this.playlist = playlist;
	}
	public void run() {
		long millis = SystemClock.uptimeMillis();
		// For example, a vote at uptime 10000 and an update at 12000 gives a gap of 2000, which is
		// under 5000, so the update is reposted for 14000 and then 16000, where the gap of 6000
		// lets it run. Reposting with delayLock means a newer update replaces this one.
		if (millis - owner.lastChangeTime < 5000) {
			// postpone while a local change is recent
			owner.postReplacing(this, owner.delayLock, millis + 2000);
	    } else {
			// ok to go ahead
	    	List<Track> newPlaylist = owner.storePlaylist(playlist);
	    	synchronized (owner.listLock) {
	    		owner.songs = new ArrayList<Track>(newPlaylist);
	    	}
	    	// The first track of a non-empty playlist is always started; an empty one stops
	    	// playback.
	    	if (newPlaylist.size() > 0) {
				owner.service.player.startTrack(newPlaylist.get(0));
	    	} else {
	    		owner.service.player.stopPlayback();
	    	}
	    	owner.service.uploader.updateQueue(newPlaylist);
			owner.changes.onReset();
	    }
	}
}
