package com.lanroto.flockedup;

import android.database.Cursor;

import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

class Track implements Cloneable {
	// These "constants" get initialized when the class is loaded.
	static Pattern uriPattern; // matches any URI
	static Pattern devicePattern; // matches device://x/y/z/... URIs
	static Pattern deviceOnlyPattern; // matches device://x/..., without the
										// rest
	static {
		uriPattern = Pattern.compile("(.+)://(.+)");
		devicePattern = Pattern.compile("^device://(\\d+)/(\\d+)/(\\d+)/(.+)");
		deviceOnlyPattern = Pattern.compile("^device://(\\d+)/(.+)");
	}

	String title, artist, album;
	int trackNumber;
	long duration;
	String uri;
	int enqueuedByDevId;
	int sourceCode; // -1 when the URI is not a device URI
	int sourceIndex; // -1 when the URI is not a device URI
	String city;
	String nickname;
	String mime;
	String uuid;

	int seq;
	int upvotes;
	int downvotes;
	long startTimestamp;
	long timestampCorrection;
	boolean solo;
	int fave;

	// Reads the fields from the first seven columns of a cursor row.
	Track(Cursor raw) {
		startTimestamp = timestampCorrection = 0;
		solo = false;
		upvotes = downvotes = fave = 0;

		int index = -1;
		// Column order is uri, title, artist, album, track number, duration, enqueuing device id;
		// seq, city, nickname, mime and uuid keep their defaults.
		uri = raw.getString(++index);
		title = raw.getString(++index);
		artist = raw.getString(++index);
		album = raw.getString(++index);
		trackNumber = raw.getInt(++index);
		duration = raw.getInt(++index);
		enqueuedByDevId = raw.getInt(++index);

		Matcher m = devicePattern.matcher(uri);
		sourceCode = m.matches() ? Integer.valueOf(m.group(2)) : -1;
		sourceIndex = m.matches() ? Integer.valueOf(m.group(4)) : -1;
	}

	// These mapped Fields were loaded from JSON.
	Track(JSONObject raw) throws JSONException {
		startTimestamp = timestampCorrection = 0;
		solo = false;
		upvotes = downvotes = fave = 0;

		// Only uri is required and throws JSONException when absent; missing optional strings
		// become empty and missing numbers 0.
		uri = raw.getString("uri");
		album = raw.optString("album");
		artist = raw.optString("artist");
		trackNumber = raw.optInt("track_no");
		duration = raw.optInt("duration");
		title = raw.optString("title");
		seq = raw.optInt("seq");
		upvotes = raw.optInt("upvotes");
		downvotes = raw.optInt("downvotes");
		fave = raw.optInt("fave");
		enqueuedByDevId = raw.optInt("enqueued-by-dev-id");
		startTimestamp = raw.optLong("start_ts", 0);
		timestampCorrection = raw.optLong("ts_correction", 0);
		solo = raw.optBoolean("solo", false);
		city = raw.optString("city");
		nickname = raw.optString("nickname");
		uuid = raw.optString("uuid");
		mime = raw.optString("mime");

		Matcher m = devicePattern.matcher(uri);
		sourceCode = m.matches() ? Integer.valueOf(m.group(2)) : -1;
		sourceIndex = m.matches() ? Integer.valueOf(m.group(4)) : -1;
	}

	static int deviceIdOf(String uri) {
		Matcher m = deviceOnlyPattern.matcher(uri);
		// Non-device URIs give 0 here, while albumIdOf gives -1.
		return m.matches() ? Integer.valueOf(m.group(1)) : 0;
	}

	static int albumIdOf(String uri) {
		Matcher m = devicePattern.matcher(uri);
		return m.matches() ? Integer.valueOf(m.group(3)) : -1;
	}

	static String sourceOf(String uri) {
		Matcher m = devicePattern.matcher(uri);
		// Source code 1 maps to "internal"; every other value, including -1 for non-device URIs,
		// maps to "external".
		int sourceCode = m.matches() ? Integer.valueOf(m.group(2)) : -1;

		switch (sourceCode) {
		case 1:
			return "internal";
		default:
			return "external";
		}

	}

	static String artworkKey(String uri) throws MalformedURLException {
		String key;

		Matcher m = uriPattern.matcher(uri);

		// A string without "://" cannot be split into scheme and rest, so it is rejected.
		if (!m.matches())
			throw new MalformedURLException();

		if (m.group(1).equals("device"))
			key = "artwork_" + deviceIdOf(uri) + "_" + sourceOf(uri) + "_"
					+ albumIdOf(uri);
		else
			key = "artwork_" + m.group(1) + "_" + m.group(2);

		return key;
	}

	Track copy() {
		try {
			// Track implements Cloneable, so this exception cannot occur; the copy is shallow and
			// shares the String references.
			return (Track) this.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	JSONObject toJson() throws JSONException {
		JSONObject j = new JSONObject();

		j.put("album", album);
		j.put("artist", artist);
		j.put("track_no", trackNumber);
		j.put("duration", duration);
		j.put("title", title);
		j.put("uri", uri);
		j.put("enqueued-by-dev-id", enqueuedByDevId);
		// Keys match the JSON constructor, so these fields survive a round trip; a null field such
		// as mime from the cursor constructor is left out, since put with null removes the key.
		j.put("mime", mime);

		return j;
	}

	@Override
	public String toString() {
		String s = "Not JSONable";

		try {
			JSONObject j = this.toJson();
			s = j.toString();
		} catch (JSONException e) {
		}

		return s;
	}
}
