/*
 * Follows album art across phones. Bob's own cover must be read from his media, cached in an app
 * file named by Track.artworkKey, and uploaded to the server. Ann's cover must be fetched once her
 * inventory names a song of hers, and the album list must show a bitmap on the row with art. Both
 * upload and fetch use the server's /res/albumart path with the song uri URL-encoded as a query
 * parameter.
 */
package com.lanroto.flockedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;

import standin.HubServer;

public class ArtTest extends AppTest {
	/**
	 * The uri Ann's inventory names for Rain, which differs from the uri her cover was uploaded
	 * under.
	 */
	static final String RAIN = "device://1/2/7/7";

	/** Ann's phone uploads her album's cover, as her ArtworkLoader does. */
	static void upload(String uri, byte[] image) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + HubServer.PORT
				+ "/res/albumart?uri=" + URLEncoder.encode(uri, "UTF-8")).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(image);
		}
		// Reading the response code completes the request; anything but 200 fails the test.
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void ownArtIsReadCachedAndUploadedOthersFetchedAndShown() throws Exception {
		media();
		Peer ann = ann();
		// Her phone uploaded the album's cover with another of its songs than the one Bob meets.
		upload("device://1/2/7/8", java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/test/resources/media/Low Water.png")));
		startNamed("Bob");
		await("in Ann's group", () -> service().members.size() == 2);
		String lowWater = "device://2/2/2/2";
		String key = Track.artworkKey(lowWater);
		// A non-empty cache file shows that Bob's own cover was read and stored.
		await("Bob's cover cached", () -> host.app.getFileStreamPath(key).length() > 0);
		await("and uploaded", () -> {
			// Any failure to open or read the URL counts as not yet uploaded, so await keeps
			// polling.
			try {
				return new URL("http://127.0.0.1:" + HubServer.PORT + "/res/albumart?uri="
						+ URLEncoder.encode(lowWater, "UTF-8")).openStream().readAllBytes().length > 0;
			} catch (Exception e) {
				return false;
			}
		});
		// This uri has no cached bitmap.
		assertNull(service().artwork.loadCachedBitmap("device://2/2/1/1"));

		ann.send(new JSONObject("{\"inventory\": {\"" + RAIN + "\": {\"uri\": \"" + RAIN + "\", \"title\": \"Rain\","
				+ " \"artist\": \"Ann's Band\", \"album\": \"Weather\", \"duration\": 2000}}}"));
		// Bob's phone must find Ann's cover through Rain's uri, though the cover was uploaded
		// under another uri of hers.
		await("Ann's cover fetched", () -> service().artwork.loadCachedBitmap(RAIN) != null);

		LibraryActivity albums = (LibraryActivity) host.launch(LibraryActivity.class);
		await("the albums", () -> albums.songList.getCount() == 2);
		// Row 1 of the album list is Low Water, whose cover Bob's phone cached above.
		ImageView lowWaterArt = LibraryTest.row(albums, 1).findViewById(R.id.library_button);
		assertTrue(lowWaterArt.getDrawable() instanceof BitmapDrawable);
		assertNotNull(((BitmapDrawable) lowWaterArt.getDrawable()).getBitmap());
		ann.close();
	}
}
