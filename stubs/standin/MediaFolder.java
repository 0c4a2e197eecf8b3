package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's media store (the "media" content provider) under Robolectric, filled
 * from a folder of Ogg Vorbis files: title, artist, album and track number come from their
 * comments, the duration from their samples; "<album>.png" beside them is the album's art. The
 * songs are external storage's music; internal storage has none.
 */
public class MediaFolder extends ContentProvider {
	/** One song: its file, its tags, and the ids the media store gives it. */
	public static class Song {
		public File file;
		public String title, artist, album;
		public int track, id, albumId;
		public long duration;
	}

	public final List<Song> songs = new ArrayList<>();
	private final List<String> albums = new ArrayList<>();
	private File folder;

	public void load(File folder) throws IOException {
		this.folder = folder;
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".ogg"));
		java.util.Arrays.sort(files);
		for (File file : files) {
			OggFrames ogg = new OggFrames(Files.readAllBytes(file.toPath()));
			Song song = new Song();
			song.file = file;
			song.title = ogg.comment.query("TITLE");
			song.artist = ogg.comment.query("ARTIST");
			song.album = ogg.comment.query("ALBUM");
			String track = ogg.comment.query("TRACKNUMBER");
			song.track = track == null ? 0 : Integer.parseInt(track);
			song.duration = ogg.totalSamples * 1000 / ogg.info.rate;
			song.id = songs.size() + 1;
			if (!albums.contains(song.album))
				albums.add(song.album);
			song.albumId = albums.indexOf(song.album) + 1;
			songs.add(song);
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * The songs of external storage, all of them or the one of "_id=N", with the columns asked
	 * for.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// Sort order and selection arguments are ignored and only "_id=N" filters, unlike the
		// media store, which sorts and takes any SQL where clause.
		MatrixCursor cursor = new MatrixCursor(projection);
		if (!uri.getPathSegments().get(0).equals("external"))
			return cursor;
		for (Song song : songs) {
			if (selection != null && selection.startsWith("_id=") && Integer.parseInt(selection.substring(4)) != song.id)
				continue;
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				row[i] = column(song, projection[i]);
			cursor.addRow(row);
		}
		return cursor;
	}

	private static Object column(Song song, String name) {
		switch (name) {
		case "title": return song.title;
		case "artist": return song.artist;
		case "album": return song.album;
		case "duration": return song.duration;
		case "track": return song.track;
		case "album_id": return song.albumId;
		case "_id": return song.id;
		case "_data": return song.file.getAbsolutePath();
		case "mime_type": return "audio/ogg";
		default: return null;
		}
	}

	/** audio/albumart/{album id}: the album's picture. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		int albumId = Integer.parseInt(uri.getLastPathSegment());
		if (albumId < 1 || albumId > albums.size())
			throw new FileNotFoundException(uri.toString());
		File art = new File(folder, albums.get(albumId - 1) + ".png");
		if (!art.exists())
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Every uri gets "audio/ogg" here, while the media store gives a collection uri a
		// directory type.
		return "audio/ogg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes throw here, as in delete and update below, while the media store accepts them
		// from an app with permission.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}
}
