/*
 * Drives the nearby screen from start to finish. Two song radar entries are posted to the hub, and
 * Ann shares a one-song inventory. Bob then starts in her group with his own media. Once the
 * service has counted both libraries, the test launches NearbyActivity, reads the people rows and
 * the radar card, and refreshes the radar. Finally it taps Ann's row and checks that her library
 * opens with her single album. Members are looked up by id, 1 for Ann and 2 for Bob.
 */
package com.lanroto.flockedup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

public class NearbyTest extends AppTest {
	/**
	 * Reads the text of the TextView with this id inside view; the cast fails if that id is not a
	 * TextView.
	 */
	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void showsMembersTheirLibrariesAndTheSongRadar() throws Exception {
		Peer ann = ann();
		// The posting order matters: the card first shows Cid's entry (Away), and the refresh
		// click moves it to Dee's (Home).
		Peer.post("/res/songradar/x", "{\"nickname\": \"Cid\", \"artist\": \"Far Band\", \"title\": \"Away\","
				+ " \"lon\": 4.9, \"lat\": 52.4, \"uri\": \"device://8/2/1/1\"}");
		Peer.post("/res/songradar/x", "{\"nickname\": \"Dee\", \"artist\": \"Near Band\", \"title\": \"Home\","
				+ " \"lon\": 4.9, \"lat\": 52.4, \"uri\": \"device://9/2/1/1\"}");
		// Ann sends her inventory before Bob starts, so the later await on songCount 1 checks that
		// a library shared before joining is still counted.
		ann.send(new JSONObject("{\"inventory\": {\"device://1/2/7/7\": {\"uri\": \"device://1/2/7/7\", \"title\": \"Rain\","
				+ " \"artist\": \"Ann's Band\", \"album\": \"Weather\", \"duration\": 2000}}}"));
		media();
		startNamed("Bob");
		await("in Ann's group", () -> service().members.size() == 2);
		await("Ann's songs, shared before Bob came, counted", () -> service().members.get(1).songCount == 1);
		await("Bob's own songs counted", () -> service().members.get(2).songCount == 3);
		// Lets further scheduled work run before the screen is launched.
		host.run(2500);

		NearbyActivity nearby = (NearbyActivity) host.launch(NearbyActivity.class);
		host.run(200);
		// Robolectric lays out no list rows by itself; populateItems creates them so that
		// getChildAt returns real rows.
		shadowOf(nearby.peopleList).populateItems();
		View annRow = nearby.peopleList.getChildAt(0);
		assertEquals("Ann", text(annRow, R.id.person_name));
		assertEquals("Sharing 1 songs", text(annRow, R.id.person_songs));
		assertEquals(R.drawable.ic_people_default_green,
				shadowOf(((android.widget.ImageView) annRow.findViewById(R.id.person_avatar)).getDrawable()).getCreatedFromResId());
		assertEquals("Sharing 3 songs", text(nearby.peopleList.getChildAt(1), R.id.person_songs));
		assertEquals("Away", text(nearby.findViewById(R.id.radar), R.id.songradar_title));
		assertEquals("Cid", text(nearby.findViewById(R.id.radar), R.id.songradar_who));
		nearby.findViewById(R.id.songradar_refresh).performClick();
		assertEquals("Home", text(nearby.findViewById(R.id.radar), R.id.songradar_title));

		annRow.performClick();
		LibraryActivity library = awaitScreen(LibraryActivity.class);
		assertEquals("Ann", text(library.getWindow().getDecorView(), R.id.library_nickname));
		assertEquals("sharing 1 songs", text(library.getWindow().getDecorView(), R.id.library_sharedcount));
		await("Ann's album", () -> library.songList.getCount() == 1);
		assertEquals("Weather", LibraryTest.primary(LibraryTest.row(library, 0)));
		ann.close();
	}
}
