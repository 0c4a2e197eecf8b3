/*
 * Runs a background loop that keeps a small queue of tracks fetched from the song radar server and
 * posts tracks submitted on this device together with the last known location. Each pass sleeps
 * one second; when nothing waits to be posted and radarQueue is full, the thread blocks in wait()
 * until takeTrack or submitTrack calls notify. Callers feed the location with setLocation, add
 * tracks with submitTrack, take them with takeTrack and end the loop with shutdown.
 */
package com.lanroto.flockedup;

import android.content.Context;

import com.lanroto.SDK2.HttpClientWrapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RadarThread extends Thread {
	/**
	 * Target size of radarQueue and the count requested from the server per fetch.
	 */
	private final int capacity = 5;

	private FlockedupService service;
	private String serverUrl;
	private HttpClientWrapper http;
	private ConcurrentLinkedQueue<Track> radarQueue = new ConcurrentLinkedQueue<Track>();
	private ConcurrentLinkedQueue<Track> submitQueue = new ConcurrentLinkedQueue<Track>();
	/**
	 * URIs currently in radarQueue; queueRadarTrack skips duplicates and takeTrack removes a URI
	 * so it can be queued again later.
	 */
	private HashSet<String> seenUris = new HashSet<String>();
	private String nickname = null;
	private volatile boolean stopped = false;
	private boolean hasLocation = false;
	private double latitude = 0, longitude = 0;

	RadarThread(FlockedupService service, Context context) {
		super("SongRadar");

		this.service = service;

		serverUrl = context.getResources().getString(R.string.resource_server)
				+ "/songradar";
		http = new HttpClientWrapper(5000);
		setDaemon(true);
	}

	synchronized void setLocation(double lat, double lon) {
		latitude = lat;
		longitude = lon;
		hasLocation = true;
	}

	public void run() {
		while (!stopped) {
			try {
				sleep(1000);
				if (submitQueue.isEmpty() && radarQueue.size() >= capacity) {
					synchronized (this) {
						wait();
					}
				}

				// Nothing is posted until setLocation has run at least once.
				if (submitQueue.size() > 0 && hasLocation) {
					// The track leaves the queue only once it is posted, so a failed post is retried.
					Track t = submitQueue.peek();
					JSONObject j = new JSONObject();
					j.put("nickname", nickname);
					j.put("artist", t.artist);
					j.put("title", t.title);
					j.put("lon", longitude);
					j.put("lat", latitude);
					j.put("uri", t.uri);
					http.post(serverUrl + "/" + service.server.baseUrl, j
							.toString());
					submitQueue.remove();
				}
				if (radarQueue.size() < capacity) {
					// Every new track in the reply is queued, so with 4 queued and 5 new ones
					// returned the queue holds 9.
					JSONObject j = http.getJson(serverUrl + "?count=" + capacity);
					JSONArray a = j.getJSONArray("radar");
					for (int i = 0; i < a.length(); i++) {
						queueRadarTrack(new Track(a.getJSONObject(i)));
					}
				}
			} catch (IOException ioe) {
				service.server.logError("songradar", ioe);
			} catch (JSONException je) {
				service.server.logError("songradar", je);
			} catch (InterruptedException ie) {
				// Should this cause another run through the loop?
			}
		}
	}

	void shutdown() {
		stopped = true;
		// The interrupt ends a pending sleep or wait so the loop sees stopped at once.
		interrupt();
	}

	synchronized Track takeTrack() {
		notify();
		Track track = radarQueue.poll();
		if (track != null)
			seenUris.remove(track.uri);
		return track;
	}

	synchronized void submitTrack(Track t) {
		if (nickname == null) {
			nickname = service.prefs.getString("nickname",
					"Anonymous Flocker");
		}
		submitQueue.add(t);
		notify();
	}
	
	synchronized private void queueRadarTrack(Track t) throws MalformedURLException {
		if (!seenUris.contains(t.uri)) {
			radarQueue.add(t);
			seenUris.add(t.uri);
			service.artwork.enqueue(t.uri);
		}
	}
}
