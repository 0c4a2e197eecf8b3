/*
 * Background thread that keeps the local music inventory database, the shared play queue and song
 * ownership in step with the session. It scans local tracks into the database and uploads them in
 * batches, stores inventories and playlists that arrive from the session, and sends song requests
 * and votes. Work is posted as tasks onto this thread. The queue list is guarded by listLock, and
 * lastChangeTime lets incoming playlist updates wait for recent local changes to settle.
 */
package com.lanroto.flockedup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanroto.SDK2.TaskThread;
import com.lanroto.SDK2.Recipient;

class MusicSyncThread extends TaskThread {
	FlockedupService service;
	/**
	 * Replaced and re-sorted under listLock; PlaylistUpdateTask swaps in a new list rather than
	 * mutating this one.
	 */
	List<Track> songs = new ArrayList<Track>();
	/**
	 * Uptime of the last local vote; PlaylistUpdateTask holds off for 5000 ms after it.
	 */
	long lastChangeTime = 0;
	private int deviceId;
	/**
	 * Maps a track uri to the device id that enqueued it.
	 */
	private ConcurrentHashMap<String, Integer> songOwners;
	MediaTrackReader mediaReader;
	LibraryDbHelper dbHelper;
	/**
	 * Running count of tracks in the current scan; it sets both the batch boundaries and the
	 * upload delay.
	 */
	private int batchCount = 0;
	ActionListener changes = new ActionListener();
	Object listLock = new Object();
	/**
	 * Key passed to postReplacing, so a newer playlist update replaces a pending one instead of
	 * queueing behind it.
	 */
	final Object delayLock = new Object();
	
	MusicSyncThread(FlockedupService svc, Context context) {
		super("Music");
		service = svc;
		mediaReader = new MediaTrackReader(context);
		dbHelper = new LibraryDbHelper(context);
		songOwners = new ConcurrentHashMap<String, Integer>();
		setDaemon(true);
	}
		
	@Override
	protected void onLooperReady() {
		// The inventory is wiped on startup, then this waits for the session id, which is needed
		// before any local track uri can be prefixed.
		dbHelper.getWritableDatabase().delete("inventory", null, null);
		deviceId = service.server.awaitSessionId();
	}

	@Override
	public boolean quit() {
		dbHelper.close();
		return super.quit();
	}

	/**
	 * groupBy and orderBy are pasted into the SQL, while the two patterns are bound as arguments.
	 * Grouping by album, for example, returns the lowest-_id row of each album that also matches
	 * both patterns.
	 */
	Cursor queryLibrary(String groupBy, String uriPattern, String artistPattern, String orderBy) {
		// first row of each group, filtered by uri and artist patterns
	    String sql = 
	    		"SELECT * FROM inventory" 
		    		+ " WHERE _id IN (SELECT MIN(_id) FROM inventory" 
				    + " GROUP BY " + groupBy + ")"
		    		+ "   AND uri LIKE ?"
		    		+ "   AND artist LIKE ?" 
		    		+ " ORDER BY " + orderBy + " ASC,title ASC";
	    String[] args = { uriPattern, artistPattern };
	    return dbHelper.getReadableDatabase().rawQuery(sql, args);
	}
	/**
	 * uriList is inserted verbatim, so it must already be a comma-separated list of quoted SQL
	 * literals.
	 */
	Cursor queryByUris(String uriList, String orderBy) {
	    String sql = "SELECT * FROM inventory" 
	    		+ " WHERE uri in (" + uriList + ")"
	    		+ " ORDER BY " + orderBy + " ASC, title ASC";
	    return dbHelper.getReadableDatabase().rawQuery(sql, null);
	}
	
	/**
	 * Works on a copy of songs and removes only the first entry whose uri matches the track now
	 * playing.
	 */
	ArrayList<Track> getQueueExcludingCurrent() {
		ArrayList<Track> queue = new ArrayList<Track>(songs);
		Track currentSong = service.player.getCurrentTrack();
		if (currentSong != null && queue.size() > 0) {
			Track target = null;
			for (Track track : queue) {
				if (currentSong.uri.equals(track.uri)) {
					target = track;
					break;
				}
			}
			if (target != null) {
				queue.remove(target);
			}
		}
		return queue;
	}
	
	void sendSongRequest(String reason, Track track) {
		try {
			JSONObject json = new JSONObject();
			json.put("reason", reason);
			json.put("song-request", track.toJson());
			// "add" marks this device as the owner and submits the track to the radar; any other
			// reason drops the ownership entry. The message is sent in both cases.
			if (reason.equals("add")) {
				songOwners.put(track.uri, deviceId);
				service.radar.submitTrack(track);
			} else {
				songOwners.remove(track.uri);
			}
			service.server.sendMessage(Recipient.SESSION, null, "mine", null, json.toString());
		} catch (JSONException e) {
			service.server.logError("EXCEPTION:music", e);
		} catch (UnsupportedEncodingException e) {
			service.server.logError("EXCEPTION:music", e);
		}
	}
	void sendVote(Track track, int vote) {
		try {
			String reason = vote > 0 ? "vote-up" : "vote-down";
			JSONObject json = new JSONObject();
			json.put(reason, track.uri);
			service.server.sendMessage(Recipient.SESSION, null, "mine", null, json.toString());
		} catch (JSONException e) {
			service.server.logError("EXCEPTION:music", e);
			return;
		} catch (UnsupportedEncodingException e) {
			service.server.logError("EXCEPTION:music", e);
			return;
		}
		// A second vote on a track that already has one only withdraws it. For example, fave 1
		// with upvotes 4 becomes fave 0 with upvotes 3 whatever the new vote is, while fave 0 with
		// vote 1 gives fave 1 and upvotes 5.
		if (track.fave == 1) {
			// take back your upvote
			track.fave = 0;
			track.upvotes--;
		} else if (track.fave == -1) {
			// take back your downvote
			track.fave = 0;
			track.downvotes--;
		} else if (track.fave == 0) {
			track.fave += vote;
			if (vote > 0) {
				track.upvotes++;
			} else {
				track.downvotes++;
			}
		}
		synchronized(listLock) {
			// Re-sorting and stamping the time together under listLock makes PlaylistUpdateTask
			// postpone any incoming server playlist for 5 seconds.
			Collections.sort(songs, new ScoreComparator(this));
			lastChangeTime = SystemClock.uptimeMillis();
		}
		
	}
	synchronized void setChangeTracker(ActionListener delegate) {
		changes = delegate;
	}
	synchronized void resetChangeTracker() {
		changes = new ActionListener();
	}
	boolean isQueueEmpty() {
		return songs.isEmpty();
	}
	Integer getSongOwner(Track t) {
		return songOwners.get(t.uri);
	}
	void removeDevice(final int devId) {
		postTask(new DeviceDeleteTask(this, devId));
	}
	
	// util methods to post tasks
	void updatePlaylist(final JSONArray arr) {
		// Scheduled to run at once, replacing any pending update that shares delayLock.
		postReplacing(new PlaylistUpdateTask(this, arr), delayLock, SystemClock.uptimeMillis());
	}
	void sendInventory(final JSONObject inventory) {
		postTask(new InventoryStoreTask(this, inventory));
	}
	void shareAllIfEnabled() {
		// Sharing is treated as enabled when the preference has never been set.
		if (service.prefs.getBoolean("shareall", true)) {
			postTask(new RefreshTask(this));
		}
	}
	/**
	 * Each inventory key is the track uri. An entry that fails to parse is logged and skipped
	 * without aborting the transaction, after which song counts per device are recomputed and
	 * written onto known members.
	 */
	void storeInventory(JSONObject inventory) {
		JSONArray keys = inventory.names();
    	if (keys == null) { return; }
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	db.beginTransaction();
    	for (int i = 0; i < keys.length(); i++) {
	    	try {
	    		String key = keys.getString(i);
	    		insertSong(db, inventory.getJSONObject(key));
	    		service.artwork.enqueue(key);
			} catch (JSONException e) {
				service.server.logError("inventory", e);
			} catch (UnsupportedEncodingException e) {
				service.server.logError("inventory", e);
			} catch (MalformedURLException e) {
				service.server.logError("inventory", e);
			}
    	}
    	db.setTransactionSuccessful();
    	db.endTransaction();
    	Cursor cursor = db.rawQuery(
    			"SELECT device, COUNT(uri) FROM inventory" 
    			+ " GROUP BY device", null);
    	for (boolean record = cursor.moveToFirst(); record; record = cursor.moveToNext()) {
    		int devId = cursor.getInt(0);
    		Member m = service.members.get(devId);
    		if (m != null) {
    			m.songCount = cursor.getInt(1);
    			service.members.put(devId, m);
    			service.server.log("inventory", m.nickname + ":" + m.songCount + " songs so far");
    		} else {
    			service.server.log("inventory", "counting songs of unknown device");
    		}
    	}
    	cursor.close();
		changes.onRefresh();
	}
	/**
	 * Rebuilds song ownership from the playlist and puts its artwork at the front of the queue. If
	 * one entry fails, the rest are dropped, but the rows already inserted are still committed.
	 */
	List<Track> storePlaylist(JSONArray playlist) {
    	List<Track> newPlaylist = new ArrayList<Track>();
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	db.beginTransaction();
		try {
	    	songOwners.clear();
        	for (int i = 0; i < playlist.length(); i++) {
        		JSONObject json = playlist.getJSONObject(i);
        		Track track = new Track(json);
        		insertSong(db, track.toJson());
        		newPlaylist.add(track);
        		songOwners.put(track.uri, track.enqueuedByDevId);
        		service.artwork.enqueueFirst(track.uri);
        	}
	    } catch (JSONException e) {
			service.server.logError("playlist", e);
		} catch (UnsupportedEncodingException e) {
			service.server.logError("playlist", e);
		} catch (MalformedURLException e) {
			service.server.logError("playlist", e);
		} finally {
			db.setTransactionSuccessful();
			db.endTransaction();
		}
    	return newPlaylist;
	}
	
	final void scanLocalLibrary() {
		// batch the inventory into chunks of notifications
		boolean scannedAll = false;
		JSONObject batch = new JSONObject();
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	db.beginTransaction();
    	batchCount = 0;
    	while (! scannedAll) {
	    	try {
	    		JSONObject json = mediaReader.nextTrack();
	    		if (json != null) {
		    		// prefix the id
		    		String id = "device://" + deviceId + "/" + json.getString("uri");
		    		json.put("uri", id);
		    		batch.put(id, json);
               		insertSong(db, json);
               		service.artwork.enqueue(id);
               		batchCount++;
		    		// Every fifth track closes a batch, so a 12-track library sends batches of 5,
		    		// 5 and then the final 2.
		    		if (batchCount % 5 == 0) {
		    			sendBatch(batch);
		    			batch = new JSONObject();
		    		}
	    		} else {
		    		mediaReader.close();
		    		scannedAll = true;
		    		// The final batch is sent even when it is empty.
		    		sendBatch(batch);
	    		}
	    	} catch (JSONException e) {
				service.server.logError("inventory", e);
			} catch (UnsupportedEncodingException e) {
				service.server.logError("inventory", e);
			} catch (MalformedURLException e) {
				service.server.logError("inventory", e);
			}
    	}
		db.setTransactionSuccessful();
		db.endTransaction();
		changes.onRefresh();
	}
	private void sendBatch(JSONObject batch) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("inventory", batch);
		if (! service.server.hasNoSession()) {
			// The delay staggers uploads 100 ms apart per full batch; after 15 tracks, for
			// example, the upload is posted for 300 ms. Nothing is uploaded without a session.
			postDelayedTask(new InventoryUploadTask(this, json), (batchCount / 5) * 100);
		}
	}
	/**
	 * uri, album, title, artist and duration are required and throw JSONException when missing,
	 * while track_no and enqueued-by-dev-id fall back to 0. The device column is derived from the
	 * uri through Track.deviceIdOf.
	 */
	private void insertSong(SQLiteDatabase db, JSONObject json) throws UnsupportedEncodingException, JSONException {
		String id = json.getString("uri");
		ContentValues values = new ContentValues();
		values.put("uri", id);
		values.put("album", new String(json.getString("album").getBytes("UTF8"), "UTF8"));
		values.put("title", new String(json.getString("title").getBytes("UTF8"), "UTF8"));
		values.put("artist", new String(json.getString("artist").getBytes("UTF8"), "UTF8"));
		values.put("track_no", json.optInt("track_no"));
		values.put("duration", json.getInt("duration"));
		values.put("device", Track.deviceIdOf(id));
		values.put("added_by", json.optInt("enqueued-by-dev-id"));
		db.insert("inventory", null, values);
	}
}
