/*
 * Gives each app test a fresh HubServer and a Host that runs the app, its service and its screens.
 * Helpers bring the app to known states: launched with a nickname, beside Ann, with a media
 * library, or with a song queued. Tests act through the Host and wait with awaitScreen or await,
 * which fail after 15 seconds. They then read results from the running FlockedupService, so
 * service() is called only after the app has been launched.
 */
package com.lanroto.flockedup;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.HubServer;

/** A test of the app as its user runs it: the stand-in servers, the host, a phone's place. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * The app and every Peer are placed at this one point, so they all count as nearby.
	 */
	static final double LATITUDE = 52.37, LONGITUDE = 4.89;
	protected HubServer server;
	protected final Host host = new Host();

	@Before
	public void startServer() throws Exception {
		server = new HubServer();
		// Server logging shows only when the JVM runs with the verbose system property set to
		// true.
		server.quiet = !Boolean.getBoolean("verbose");
	}

	@After
	public void stopAll() {
		host.close();
		server.stop();
	}

	FlockedupService service() {
		return host.service.get();
	}

	/** Waits until the top screen is of the class, and returns it. */
	<T extends Activity> T awaitScreen(Class<T> cls) {
		return awaitScreen(cls, null);
	}

	/** Waits until the top screen is a new one of the class, not the one before. */
	<T extends Activity> T awaitScreen(Class<T> cls, Activity before) {
		assertTrue("screen " + cls.getSimpleName() + ", not " + host.screen(),
				host.await(() -> cls.isInstance(host.screen()) && host.screen() != before, 15000));
		return cls.cast(host.screen());
	}

	void await(String what, java.util.function.BooleanSupplier condition) {
		assertTrue(what, host.await(condition, 15000));
	}

	/** The media store of the phone: three songs on two albums, one album with art. */
	void media() throws Exception {
		host.media(new java.io.File("src/test/resources/media"));
	}

	/**
	 * A returning user with a nickname, started at a place: the app reaches Playlists. The real
	 * hub knows a returning device's nickname; the stand-in is told it as Connect tells it.
	 */
	PlaylistActivity startNamed(String nickname) {
		// commit writes synchronously, so the nickname is stored before the launcher starts the
		// app.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("nickname", nickname).commit();
		host.locate(LATITUDE, LONGITUDE);
		host.launcher();
		PlaylistActivity playlists = awaitScreen(PlaylistActivity.class);
		service().server.edit(nickname);
		return playlists;
	}

	/** Ann's phone, beside Bob's, in a group of her own. */
	Peer ann() throws Exception {
		Peer ann = new Peer("peer-ann", "Ann");
		ann.locate(LATITUDE, LONGITUDE);
		// Ann joins with an empty query, with no code or uuid, unlike the joins in DialogsTest.
		ann.join("");
		return ann;
	}

	/** Bob, with his media, started beside Ann: they share her group and he has his library. */
	PlaylistActivity startBesideAnn() throws Exception {
		media();
		PlaylistActivity playlists = startNamed("Bob");
		// Two members means Bob landed in Ann's group, and three songs means his media store was
		// read.
		await("in Ann's group", () -> service().members.size() == 2);
		await("Bob's library", () -> songs() == 3);
		return playlists;
	}

	/** How many songs the library shows. */
	int songs() {
		// The same query as queue() below, so the songs counted here are the songs searched there.
		return service().queue.queryLibrary("uri", "%", "%", "title").getCount();
	}

	/** Queues Bob's song of that title from the library's songs. */
	Track queue(String title) {
		android.database.Cursor songs = service().queue.queryLibrary("uri", "%", "%", "title");
		for (songs.moveToFirst(); !songs.isAfterLast(); songs.moveToNext()) {
			// Each row becomes a Track; the first exact title match is requested with add, and a
			// title not found fails the test.
			Track track = new Track(songs);
			if (track.title.equals(title)) {
				service().queue.sendSongRequest("add", track);
				return track;
			}
		}
		throw new AssertionError("no song " + title);
	}
}
