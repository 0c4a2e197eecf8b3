/*
 * Builds a queue of two of Bob's songs and Ann's Rain. In the queue screen it then checks who
 * shared each song, and that an up-vote moves Rain to the top at once and on the server later. It
 * also checks that tracks with equal votes and place compare as equal both ways, and that tapping
 * a row's art opens its album.
 */
package com.lanroto.flockedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

public class QueueTest extends AppTest {
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the first queue row with this title, or null; rows are created first, since
	 * Robolectric lays out none itself.
	 */
	static View row(QueuedUpActivity queue, String title) {
		shadowOf(queue.queueList).populateItems();
		for (int i = 0; i < queue.queueList.getChildCount(); i++)
			if (text(queue.queueList.getChildAt(i), R.id.nextup_title).equals(title))
				return queue.queueList.getChildAt(i);
		return null;
	}

	@Test
	public void showsWhoSharedEachSongAndVotesReorderIt() throws Exception {
		Peer ann = ann();
		startBesideAnn();
		// A cursor over the library ordered by title; the % patterns match every song. Its first
		// two rows are queued one at a time, each awaited, so their order of arrival is fixed.
		android.database.Cursor library = service().queue.queryLibrary("uri", "%", "%", "title");
		library.moveToFirst();
		service().queue.sendSongRequest("add", new Track(library));
		await("one queued", () -> service().queue.songs.size() == 1);
		library.moveToNext();
		service().queue.sendSongRequest("add", new Track(library));
		await("two queued", () -> service().queue.songs.size() == 2);
		ann.send(new JSONObject("{\"reason\": \"add\", \"song-request\": {\"uri\": \"device://1/2/7/7\","
				+ " \"title\": \"Rain\", \"artist\": \"Ann's Band\", \"album\": \"Weather\", \"duration\": 2000}}"));
		await("three queued", () -> service().queue.songs.size() == 3);

		QueuedUpActivity queue = (QueuedUpActivity) host.launch(QueuedUpActivity.class);
		host.run(200);
		View rain = row(queue, "Rain");
		// Ann's song arrived last, so with no votes it sits at index 2.
		assertEquals(2, queue.queueList.indexOfChild(rain));
		assertEquals("shared by Ann", text(rain, R.id.nextup_user));
		assertEquals("shared by Bob", text(queue.queueList.getChildAt(0), R.id.nextup_user));

		// The vote reorders the list at once, before the server answers; the button then reads +1
		// and is selected.
		rain.findViewById(R.id.voteup).performClick();
		shadowOf(queue.queueList).populateItems();
		assertEquals("Rain", text(queue.queueList.getChildAt(0), R.id.nextup_title));
		Button up = (Button) queue.queueList.getChildAt(0).findViewById(R.id.voteup);
		assertEquals("+1", up.getText().toString());
		assertTrue(up.isSelected());
		host.step(6000);
		// Rain may come first or second once the server's order arrives, but it must hold exactly
		// one up-vote.
		await("the server's order", () -> service().queue.songs.get(1).title.equals("Rain")
				|| service().queue.songs.get(0).title.equals("Rain"));
		assertEquals(1, service().queue.songs.stream().filter(t -> t.title.equals("Rain")).findFirst().get().upvotes);
		// Two songs of the same votes and place sort as equals, either way round.
		Track one = new Track(new JSONObject("{\"uri\": \"device://1/2/7/7\", \"seq\": 4}"));
		Track other = new Track(new JSONObject("{\"uri\": \"device://1/2/7/8\", \"seq\": 4}"));
		assertEquals(0, new ScoreComparator(service().queue).compare(one, other));
		assertEquals(0, new ScoreComparator(service().queue).compare(other, one));

		// After the vote, row 1 is one of Bob's songs; its art opens that album, where the album
		// banner shows.
		queue.queueList.getChildAt(1).findViewById(R.id.nextup_art).performClick();
		LibraryActivity album = awaitScreen(LibraryActivity.class);
		assertEquals(View.VISIBLE, album.findViewById(R.id.library_album_banner).getVisibility());
		ann.close();
	}
}
