/*
 * Exercises the three playlist lists. The global and nearby lists show Ann's playlist posted to
 * the hub; opening it lists its songs, and tapping a song queues it. The local list's first row
 * creates a playlist and opens the library in playlist mode. There a tap on a track adds it and a
 * second tap removes it, and each change is checked against the hub's stored copy.
 */
package com.lanroto.flockedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PlaylistsTest extends AppTest {
	/**
	 * The single song in Ann's playlist, with the same fields the tests send as song requests.
	 */
	static final String RAIN = "{\"uri\": \"device://1/2/7/7\", \"title\": \"Rain\", \"artist\": \"Ann's Band\","
			+ " \"album\": \"Weather\", \"duration\": 2000}";

	/**
	 * Returns the first row whose primary text equals name, or null if there is none. Rows are
	 * rebuilt on every call, since Robolectric lays out none itself and the list may have changed
	 * since the last call.
	 */
	static View row(ListView list, String name) {
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView primary = list.getChildAt(i).findViewById(R.id.playlist_primary);
			if (primary != null && primary.getText().toString().equals(name))
				return list.getChildAt(i);
		}
		return null;
	}

	/** Ann, with a playlist of one song and an empty one. */
	Peer annWithAPlaylist() throws Exception {
		Peer ann = ann();
		// The name is form-encoded in the query, and seq=1 with the add body puts one song in it.
		// The second call, with no body, creates Empty.
		Peer.post("/res/playlist/peer-ann?name=Ann%27s+mix&seq=1", "{\"add\": " + RAIN + "}");
		Peer.post("/res/playlist/peer-ann?name=Empty", null);
		return ann;
	}

	@Test
	public void showsTheThreeListsOpensOneAndQueuesFromIt() throws Exception {
		media();
		Peer ann = annWithAPlaylist();
		PlaylistActivity playlists = startNamed("Bob");
		await("in Ann's group", () -> service().members.size() == 2);
		host.step(10000);
		ListView global = playlists.findViewById(R.id.playlist_global);
		ListView nearby = playlists.findViewById(R.id.playlist_nearby);
		await("the global and nearby lists", () -> row(global, "Ann's mix") != null && row(nearby, "Ann's mix") != null);

		row(nearby, "Ann's mix").performClick();
		await("its songs", () -> row(nearby, "Rain") != null);
		assertEquals(View.VISIBLE, playlists.findViewById(R.id.playlist_banner).getVisibility());
		row(nearby, "Rain").performClick();
		await("Rain queued", () -> service().queue.songs.size() == 1);
		// Clicking add-song here must leave the queue at the one song already queued.
		playlists.findViewById(R.id.playlist_addsong).performClick();
		host.run(500);
		assertEquals(1, service().queue.songs.size());
		ann.close();
	}

	@Test
	public void createsAPlaylistAndEditsItThroughTheLibrary() throws Exception {
		media();
		PlaylistActivity playlists = startNamed("Bob");
		ListView local = playlists.findViewById(R.id.playlist_local);
		shadowOf(local).populateItems();
		// Row 0 of the local list opens the create dialog, whose view is the EditText for the new
		// name.
		local.getChildAt(0).performClick();
		AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(create).getView()).setText("Road trip");
		create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		LibraryActivity albums = awaitScreen(LibraryActivity.class);
		assertEquals("Road trip", albums.playlistName);
		await("the albums", () -> albums.songList.getCount() == 2);
		LibraryTest.row(albums, 1).performClick();
		LibraryActivity tracks = awaitScreen(LibraryActivity.class, albums);
		await("the tracks", () -> tracks.songList.getCount() == 2);
		// The first tap on this track adds it to Road trip, and the second tap on the same row
		// removes it.
		LibraryTest.row(tracks, 0).performClick();
		await("the server's copy", () -> songsOnTheServer("Road trip") == 1);
		assertTrue(service().playlists.getPlaylistNames(0).contains("Road trip"));
		LibraryTest.row(tracks, 0).performClick();
		await("the song taken off the server's copy", () -> songsOnTheServer("Road trip") == 0);
	}

	/**
	 * Fetches Bob's playlists from the hub by his device uuid and counts the songs in one of them.
	 * Any failure, including a playlist not there yet, gives -1, so an await keeps polling instead
	 * of ending the test.
	 */
	int songsOnTheServer(String playlist) {
		try {
			JSONObject mine = Peer.post("/res/playlist/" + service().server.deviceUuid + "?x=1", null);
			return mine.getJSONObject(playlist).getJSONObject("songs").length();
		} catch (Exception e) {
			return -1;
		}
	}
}
