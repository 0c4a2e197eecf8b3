/*
 * Covers LibraryActivity and its ties to the group. It checks that the media store's songs are
 * shared and that other members' song counts are kept. It checks browsing by album, artist and
 * song, and that a phone may add or remove its own queued songs but not another's. row makes
 * Robolectric build the ListView's child views, and primary reads the main text of a row. Every
 * tab or row tap opens a new LibraryActivity, so awaitScreen is given the screen before it.
 */
package com.lanroto.flockedup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LibraryTest extends AppTest {
	static String primary(View row) {
		return ((TextView) row.findViewById(R.id.library_primary)).getText().toString();
	}

	static View row(LibraryActivity library, int position) {
		ListView list = library.songList;
		// Without populateItems the list has no child views, and getChildAt returns null.
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	@Test
	public void sharesTheMediaStoreAndKeepsOthersSongCounts() throws Exception {
		media();
		Peer ann = ann();
		startNamed("Bob");
		await("in Ann's group", () -> service().members.size() == 2);

		// Bob's inventory message must reach Ann and list all three of his songs.
		await("Bob's songs reach Ann", () -> ann.lastGroupMessage("inventory") != null
				&& ann.lastGroupMessage("inventory").optJSONObject("inventory").length() == 3);
		// Ann announces one song, so her member entry must count 1 while Bob's keeps 3.
		ann.send(new JSONObject("{\"inventory\": {\"device://1/2/1/1\": {\"uri\": \"device://1/2/1/1\","
				+ " \"title\": \"Rain\", \"artist\": \"Ann's Band\", \"album\": \"Weather\", \"duration\": 2000}}}"));
		await("Ann's song count", () -> service().members.get(1).songCount == 1);
		assertEquals(3, service().members.get(2).songCount);
	}

	@Test
	public void browsesArtistsAlbumsAndSongsAndQueuesThem() throws Exception {
		media();
		startNamed("Bob");
		LibraryActivity albums = (LibraryActivity) host.launch(LibraryActivity.class);
		await("the albums", () -> albums.songList.getCount() == 2);
		// City Lights is in row 0 and Low Water in row 1.
		assertEquals("City Lights", primary(row(albums, 0)));

		row(albums, 1).performClick();
		LibraryActivity tracks = awaitScreen(LibraryActivity.class, albums);
		assertEquals("Low Water", ((TextView) tracks.findViewById(R.id.library_album)).getText().toString());
		assertEquals(View.VISIBLE, tracks.findViewById(R.id.library_album_banner).getVisibility());
		assertEquals("Morning Tide", primary(row(tracks, 0)));
		assertEquals("Salt Flats", primary(row(tracks, 1)));

		// Tapping a song row queues it and shows the added toast.
		row(tracks, 1).performClick();
		assertEquals(host.app.getString(R.string.library_added), ShadowToast.getTextOfLatestToast());
		await("the group's playlist", () -> service().queue.songs.size() == 1);
		assertEquals("Salt Flats", service().queue.songs.get(0).title);

		// The artists tab opens a new screen grouped by artist.
		tracks.findViewById(R.id.artists_tab).performClick();
		LibraryActivity artists = awaitScreen(LibraryActivity.class, tracks);
		await("the artists", () -> artists.songList.getCount() == 2);
		assertEquals("Quiet Engines", primary(row(artists, 0)));
		row(artists, 0).performClick();
		LibraryActivity artistAlbums = awaitScreen(LibraryActivity.class, artists);
		await("the artist's album", () -> artistAlbums.songList.getCount() == 1);
		row(artistAlbums, 0).performClick();
		LibraryActivity album = awaitScreen(LibraryActivity.class, artistAlbums);
		await("its song", () -> album.songList.getCount() == 1);
		// The album screen's add button queues its song.
		album.findViewById(R.id.library_addsong).performClick();
		// The first song may have played and left the playlist by now.
		await("the album queued too",
				() -> service().queue.songs.stream().anyMatch(song -> song.title.equals("Night Bus")));

		// Going back from the album must restore the album grouping filtered by that artist.
		album.findViewById(R.id.library_arrow_left).performClick();
		LibraryActivity back = awaitScreen(LibraryActivity.class, album);
		assertEquals("album", back.groupBy);
		assertEquals("Quiet Engines", back.artistFilter);
	}

	@Test
	public void addsAndRemovesOwnQueuedSongsButNotOthers() throws Exception {
		media();
		Peer ann = ann();
		startNamed("Bob");
		await("in Ann's group", () -> service().members.size() == 2);
		LibraryActivity albums = (LibraryActivity) host.launch(LibraryActivity.class);
		albums.findViewById(R.id.songs_tab).performClick();
		LibraryActivity songs = awaitScreen(LibraryActivity.class, albums);
		await("the songs", () -> songs.songList.getCount() == 3);
		assertEquals("Night Bus", primary(row(songs, 1)));
		// Ann requests Night Bus, taken from Bob's row 1, so the queue holds one song that is
		// hers.
		ann.send(new JSONObject().put("reason", "add").put("song-request", ((Track) row(songs, 1).getTag()).toJson()));
		await("Ann's request", () -> service().queue.songs.size() == 1);

		// Tapping a song not yet queued adds it, and tapping it again removes it.
		row(songs, 0).performClick();
		await("Bob's request", () -> service().queue.songs.size() == 2);
		row(songs, 0).performClick();
		assertEquals(host.app.getString(R.string.library_removed), ShadowToast.getTextOfLatestToast());
		await("Bob's song gone", () -> service().queue.songs.size() == 1);
		// Night Bus was queued by Ann, so Bob's tap is refused and the queue stays at 1.
		row(songs, 1).performClick();
		assertEquals(host.app.getString(R.string.library_noperm), ShadowToast.getTextOfLatestToast());
		assertEquals(1, service().queue.songs.size());
		ann.close();
	}
}
