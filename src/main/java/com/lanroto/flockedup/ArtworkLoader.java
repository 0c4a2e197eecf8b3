package com.lanroto.flockedup;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * ArtworkLoader is a background thread which manages the retrieval and storage
 * of album covers for tracks.  Cover images are saved on local storage so they
 * do not need to be re-fetched the next time they are needed.
 */
class ArtworkLoader extends Thread {
    
    private Context context;
    private ContentResolver resolver;
    private com.lanroto.SDK2.HttpClientWrapper http;
    private final int maxRetries = 5;
    /**
     * Set only by shutdown; the loop runs while it is false.
     */
    private volatile boolean stopped = false;
    private ArrayList<StreamRequest> queue = new ArrayList<StreamRequest>();
    private Set<String> pending = new HashSet<String>();
    private com.lanroto.SDK2.Hub hub;
    String baseUrl;
    
    ArtworkLoader(com.lanroto.SDK2.Hub hub, Context context) {
        super("Albumart");
        this.hub = hub;
        this.context = context;
        baseUrl = context.getResources().getString(R.string.resource_server) + "/albumart";
        resolver = context.getContentResolver();
        http = new com.lanroto.SDK2.HttpClientWrapper(5000);
    }
    
    public void run() {
        // Requests whose device id equals this device's id are for its own artwork.
        final int ownDeviceId = hub.awaitSessionId();
        while (!stopped) {
            StreamRequest r;
            
            // Wait for a request; an interrupt goes back to check the
            // shutdown flag.
            synchronized(queue) {
                if (queue.isEmpty()) {
                    try {
                        // An interrupt while waiting goes back to the loop check, so shutdown
                        // takes effect.
                        queue.wait();
                    } catch (InterruptedException e) {
                        continue;
                    }
                }
                r = queue.remove(0);
            }
            
            // Check if we have the album cover in cache.  If so, we can proceed
            // with the next request.
            if (context.getFileStreamPath(r.artworkKey).exists()) {
                continue;
            }
            
            // Fetch the album cover; on failure the request is re-queued
            // until it runs out of attempts.
            try {
                byte[] image;
                if (r.deviceId == ownDeviceId) {
                    // artwork of this device: read it locally, cache it and
                    // upload it.
                    image = fetchArtwork(r.source, r.albumId);
                    saveArtwork(r.artworkKey, image);
                    http.post(r.url, image);
                } else {
                    // get it from a remote server and save it locally
                    image = http.getBytes(r.url);
                    saveArtwork(r.artworkKey, image);
                }
                // Spaces fetches 500 ms apart.
                Thread.sleep(500);
            } catch (IOException e) {
                // At most maxRetries (5) attempts per request. A retry goes to the back of the
                // queue.
                r.retries += 1;
                if (r.retries < maxRetries) {
                    synchronized (queue) { queue.add(r); }
                }
            } catch (InterruptedException e) {
                continue;
            }
        }
    }
    
    void shutdown() {
        // The flag is set before the interrupt, so a wait or sleep that ends sees it.
        stopped = true;
        interrupt();
    }
    
    /**
     * Returns null when the file is missing, unreadable, empty or not decodable.
     */
    Bitmap loadCachedBitmap(String trackUrl) {
        Bitmap bmp = null;
        String localArtworkFilename;
        
        try {
            localArtworkFilename = Track.artworkKey(trackUrl);
            
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int bytesRead = 0;
            FileInputStream artwork = context.openFileInput(localArtworkFilename);
            while ((bytesRead = artwork.read(chunk)) != -1) {
                data.write(chunk, 0, bytesRead);
            }
            data.close();
            artwork.close();
            chunk = data.toByteArray();
            // An empty file is what gets saved when fetchArtwork finds no cover.
            if (chunk.length > 0) {
                bmp = BitmapFactory.decodeByteArray(chunk, 0, chunk.length);
            }
        } catch (MalformedURLException e) {
        } catch (IOException e) {
            hub.log("albumart", "cannot find " + trackUrl + " in local artwork cache");
        }
        return bmp;
    }
    
    void enqueue(String trackUrl) throws MalformedURLException {
        enqueueAt(trackUrl, queue.size());
    }
    
    /**
     * Skips the pending check, so a url already queued can be added again at the front.
     */
    void enqueueFirst(String trackUrl) throws MalformedURLException {
        enqueueAt(trackUrl, 0);
    }
    
    private byte[] fetchArtwork(String source, String albumId) {
        byte[] jpg;
        Uri albumartUri = Uri.parse("content://media/" + source + "/audio/albumart");
        InputStream stream;
        try {
            stream = resolver.openInputStream(ContentUris.withAppendedId(albumartUri, Integer.valueOf(albumId)));
        } catch (FileNotFoundException e) {
            // An empty array is saved as an empty cache file. The request is then not repeated,
            // and loadCachedBitmap returns null.
            return new byte[0];
        }
        Bitmap bmp = BitmapFactory.decodeStream(stream);
        try { stream.close(); } catch (IOException e) { }
        if (bmp == null) {
            jpg = new byte[0];
        } else {
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            int targetWidth = width;
            int targetHeight = height;
            
            // Scale the longer side down to 100 pixels, keeping the aspect ratio.
            if (width > height) {
                if (width > 100) {
                    targetWidth = 100;
                    targetHeight = Math.max(1, height * 100 / width);
                }
            } else {
                if (height > 100) {
                    targetWidth = Math.max(1, width * 100 / height);
                    targetHeight = 100;
                }
            }
            
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, targetWidth, targetHeight, true);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 70, data);
            jpg = data.toByteArray();
        }
        return jpg;
    }
    
    private void enqueueAt(String trackUrl, int index) throws MalformedURLException {
        StreamRequest r = new StreamRequest(this, trackUrl);
        // Appends skip urls already in pending. Inserts at the front always go in.
        if (index != 0 && pending.contains(r.url)) {
            return;
        }
        pending.add(r.url);
        synchronized (queue) {
            if (index >= queue.size()) {
                queue.add(r);
            } else {
                queue.add(index, r);
            }
            // Wakes the run loop if it is waiting.
            queue.notify();
        }
    }
    
    private void saveArtwork(String localFilename, byte[] jpg) throws IOException {
        FileOutputStream out = context.openFileOutput(localFilename, Context.MODE_PRIVATE);
        try {
            out.write(jpg);
        } finally {
            out.close();
        }
    }
}
