package com.lanroto.flockedup;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;

import com.lanroto.SDK2.Hub;

/**
 * Streams this device's queued tracks to the hub one at a time, in chunks, and picks again
 * whenever the queue changes.
 */
class UploadThread extends Thread {
	
	private FlockedupService service;
	private Hub hub;
	private InputStream inputStream = null;

	private volatile boolean stopRequested = false;
	private volatile boolean dirty = false;

	private boolean retryPending = false;

	private List<Track> queue = new ArrayList<Track>();	
	private Set<String> failedIds = new HashSet<String>();
	private Track current = null;
	private byte[] buffer = null;
	private int sessionId;
	
	UploadThread(FlockedupService service) {
		super("Uploader");
		
		this.service = service;
		this.hub = service.server;
		setDaemon(true);
	}
	
	/**
	 * Sets the chunk size for the thread's lifetime; start() means this can be called only once
	 * per instance.
	 */
	public void startStreaming(int length) {
		this.buffer = new byte[length];
		start();
	}
		
	public void run() {
		// Blocks until the hub has a session id; updateQueue compares each track's device id
		// against it.
		this.sessionId = hub.awaitSessionId();
		
		boolean wait = true;
		boolean backpressure = false;

		while (!stopRequested) {
			try {
				// Sleeps until updateQueue or onItemUploaded notifies, or requestStop interrupts.
				// A queue given before this first wait has already set dirty.
				if (wait) 
					synchronized (this) { if (!dirty) wait(); }
								
				wait = false;

				if (dirty || retryPending) {
					dirty = false;
					
					Track next = null;

					synchronized (this) {
						Iterator<Track> i = queue.iterator();
						
						// only the first two non-solo tracks are considered
						for (int counter = 0; i.hasNext(); ) {
							Track candidate = i.next();
							// The counter rises before the solo check, so solo tracks still take
							// one of the two places: with [solo, A, B], only A is a candidate.
							counter++;
							if (candidate.solo)
								continue;
							if (counter > 2) 
								break;
							if (failedIds.contains(candidate.uri))
								continue;
							next = candidate;
							break;
						}
					}

					// A different uri or solo flag ends the current stream before another one
					// starts.
					if (current != null && !isSameTrack(current, next)) {
						hub.log("upload", "stop streaming: " + current.title);
						hub.clearUpstream(); 
						current = null;
					}
					
					if (next != null && current == null) {
						current = next;
						retryPending = false;

						// info[0] is opened as the file path and info[1] becomes the track's mime.
						String[] info = service.queryMediaInfo(
								current.sourceIndex, current.sourceCode);
						current.mime = info[1];
						// The previous track's file is closed; while none is open, a failed send
						// picks this track again.
						closeStream();
						// Type 6 carries the track description ahead of its type 7 chunks; type 8
						// closes a track that failed or ended.
						hub.sendUpstream((short) 6, 0,
								current.toString().getBytes());

						try {
							inputStream = new FileInputStream(info[0]);
						} catch (FileNotFoundException e) {
							hub.logError("upload", e);
							hub.sendUpstream((short) 8, 0,
									new byte[] {});
							// Marking the uri keeps the picker from choosing it again;
							// retryPending forces a new pick without waiting.
							synchronized (this) { failedIds.add(current.uri); }
							current = null;
							retryPending = true;
							wait = false;
							continue;
						}
					}
				}
				
				if (current == null)
					wait = true;				
								
				else if (backpressure) {
					// the last send asked us to hold off: wait, then send an empty message
					synchronized (this) { wait(5000); }
					// Keeps sending while the hub answers true; a notify() cuts the 5 s wait
					// short.
					backpressure = hub.sendUpstream((short) 32767, 0, new byte[] {});
				} 
				
				else {
					int result = inputStream.read(buffer);					
					// A read of zero bytes, or any read while a new pick is pending, sends
					// nothing.
					if (result > 0)
						backpressure = hub.sendUpstream((short) 7, 0, java.util.Arrays.copyOf(buffer, result));
					
					else if (result != -1 || retryPending)
						; // ignore
					
					else {
						// At end of file the uri is marked so it is not streamed again.
						hub.sendUpstream((short) 8, 0, new byte[] {});
						synchronized (this) { failedIds.add(current.uri); }
						current = null;
						retryPending = true;
						wait = false;
					}
				} 
			
			} catch (ClientProtocolException e) {
				hub.logError("upload", e);
				synchronized (this) { failedIds.add(current.uri); }
				current = null;
				retryPending = true;
			} catch (IOException e) {
				hub.logError("upload", e);
				// An I/O error keeps the current track and retries after one second; a track whose
				// file is not open yet is picked again.
				if (inputStream == null) {
					current = null;
					retryPending = true;
				}
				try { Thread.sleep(1000); } catch (InterruptedException f) { }
				
			} catch (InterruptedException e) { }

		} // end while
		closeStream();
	}

	private void closeStream() {
		try {
			if (inputStream != null)
				inputStream.close();
		} catch (IOException e) {
			hub.logError("upload", e);
		}
		inputStream = null;
	}

	/**
	 * The interrupt breaks out of wait(); the loop then sees stopRequested and ends.
	 */
	void requestStop() {
		stopRequested = true;
		interrupt();
	}
	
	/**
	 * Keeps only this device's tracks and prunes failedIds to uris still queued, so the set never
	 * outgrows the queue.
	 */
	synchronized void updateQueue(List<Track> tracks) {
		// A queue can come before run() has read the session id.
		sessionId = hub.awaitSessionId();
		Set<String> newFailedIds = new HashSet<String>();
		queue.clear();
		Iterator<Track> i = tracks.iterator();
		
		while (i.hasNext()) {
			Track track = i.next();
			if (Track.deviceIdOf(track.uri) != sessionId)
				continue;
			queue.add(track);
			if (failedIds.contains(track.uri))
				newFailedIds.add(track.uri);
		}
		failedIds = newFailedIds;
		dirty = true;
		notify();
	}
	
	/**
	 * Also called on a skip; it only acts on the uri being streamed and marks it so it is not sent
	 * again. The loop, the only writer of current, then ends that stream at its next pick.
	 */
	synchronized void onItemUploaded(String uri) {
		Track streaming = current;
		if (streaming == null)	
			return;
		if (!uri.equals(streaming.uri)) 
			return;
		failedIds.add(streaming.uri);
		dirty = true;
		notify();
	}
	
	/**
	 * Two nulls count as the same; otherwise both uri and solo flag must match.
	 */
	private boolean isSameTrack(Track t1, Track t2) {
		if (t1 == null)
			return (t2 == null);
		
		else if (t2 == null)
			return false;
		
		else if (!t1.uri.equals(t2.uri))
			return false;
			
		else if (t1.solo != t2.solo)
			return false;
		
		return true;
	}
}
