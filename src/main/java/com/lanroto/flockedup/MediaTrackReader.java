/*
 * Walks the device's music library across the internal and then the external media store, one row
 * at a time, and hands each usable track back as JSON. rewind opens the first source that has
 * rows, nextTrack reads and filters rows and moves on to the next source when one runs out, and
 * close ends the walk. The cursor, source index and exhausted flag are shared state, so calls must
 * go rewind, then nextTrack until it returns null.
 */
package com.lanroto.flockedup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;

import org.json.JSONException;
import org.json.JSONObject;

class MediaTrackReader {
	private Cursor cursor;
	private ContentResolver resolver;
	private int uriIndex = 0;
	private boolean exhausted = false;
	/**
	 * The order here is significant, because a track's position in this array, plus one, becomes
	 * the first segment of its uri.
	 */
	static final Uri[] mediaUris = { 
			Media.INTERNAL_CONTENT_URI, 
			Media.EXTERNAL_CONTENT_URI };
	/**
	 * The column order must match the getString and getInt indices 0 to 6 used in nextTrack.
	 */
	static final String[] projection = { 
			Media.TITLE, Media.ARTIST, Media.ALBUM, Media.DURATION, Media.TRACK, 
			Media.ALBUM_ID, Media._ID };
	MediaTrackReader(Context context) {
		resolver = context.getContentResolver();
	}
	/**
	 * Must be called before the first nextTrack, because until then the cursor is null and
	 * exhausted is still false.
	 */
	void rewind() {
		uriIndex = 0;
		advanceQuery();
	}
	void close() {
		if (cursor != null) {
			cursor.close();
		}
		exhausted = true;
	}
	JSONObject nextTrack() throws JSONException {
		JSONObject json = null;
		while (! exhausted) {
			// put the data into concatable form
			String title = cursor.getString(0);
			String artist = cursor.getString(1);
			String album = cursor.getString(2);
			int duration = cursor.getInt(3);
			int trackNo = cursor.getInt(4);
			// uriIndex has already been advanced past the source being read, so internal tracks
			// get 1 and external tracks get 2; for example album id 42 and media id 317 give
			// "2/42/317".
			String uri = "" + uriIndex 
					+ "/" + cursor.getString(5) 
					+ "/" + cursor.getString(6);
			
			// For example, 1003 becomes 3.
			if (trackNo > 1000) {
				// some albums show multiple discs as 1001, 1002...
				trackNo -= 1000;
			}
			// The cursor is advanced before the row is filtered, so skipped rows still move the
			// walk forward. If this was the last row, the next source is opened, or exhausted is
			// set and the loop ends after this row.
			if (! cursor.moveToNext()) {
				advanceQuery();
			}
			if (title == null || artist == null || album == null) {
				// skip music where important fields are null
				continue;
			} else if (album.equals("ui")) {
				// skip tracks of the "ui" album
				continue;
			}
			json = new JSONObject();
			json.put("album", album);
			json.put("artist", artist);
			json.put("track_no", trackNo);
			json.put("duration", duration);
			json.put("title", title);
			json.put("uri", uri);
			break;
		}
		// null means every source has been read.
		return json;
	}
	private void advanceQuery() {
		// The used-up cursor, and each empty one below, is closed before the next query.
		if (cursor != null)
			cursor.close();
		cursor = null;
		exhausted = true;
		// Sources whose query returns null or no rows are skipped; if none has rows, exhausted
		// stays true.
		while (uriIndex < mediaUris.length) {
			cursor = resolver.query(mediaUris[uriIndex++], projection, 
					Media.IS_MUSIC + " != 0", null, null);
			if (cursor != null && cursor.moveToFirst()) {
				exhausted = false;
				break;
			} else if (cursor != null)
				cursor.close();
		}		
	}
}
