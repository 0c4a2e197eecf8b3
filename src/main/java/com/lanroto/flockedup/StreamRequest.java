package com.lanroto.flockedup;

import java.net.MalformedURLException;
import java.net.URLEncoder;

final class StreamRequest {
	final ArtworkLoader owner;

	String url;

	String host;
	int port;
	String path;
	String tag;
	int retries;

	/**
	 * Each field is split from the uri by Track helpers. The full uri is URL-encoded, so
	 * characters like & or spaces cannot break the query.
	 */
	StreamRequest(ArtworkLoader owner, String uri) throws MalformedURLException {
		this.owner = owner;
		this.retries = 0;
		this.host = Track.artworkKey(uri);
		this.port = Track.deviceIdOf(uri);
		this.path = Track.sourceOf(uri);
		this.tag = String.valueOf(Track.trackIdOf(uri));
		this.url = owner.baseUrl + "?uri=" + URLEncoder.encode(uri);
	}
}
