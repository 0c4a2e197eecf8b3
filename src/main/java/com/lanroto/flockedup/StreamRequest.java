/*
 * Holds what is needed to fetch a track's artwork: the key, device id, source and album id that
 * Track parses from the uri, plus a request url made of the loader's base url with the whole uri
 * URL-encoded as the uri query parameter.
 */
package com.lanroto.flockedup;

import java.net.MalformedURLException;
import java.net.URLEncoder;

final class StreamRequest {
	final ArtworkLoader owner;

	String url;

	String artworkKey;
	int deviceId;
	String source;
	String albumId;
	/**
	 * Starts at zero for a new request.
	 */
	int retries;

	StreamRequest(ArtworkLoader owner, String uri) throws MalformedURLException {
		this.owner = owner;
		this.retries = 0;
		this.artworkKey = Track.artworkKey(uri);
		this.deviceId = Track.deviceIdOf(uri);
		this.source = Track.sourceOf(uri);
		this.albumId = String.valueOf(Track.albumIdOf(uri));
		this.url = owner.baseUrl + "?uri=" + URLEncoder.encode(uri);
	}
}
