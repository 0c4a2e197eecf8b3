package com.lanroto.flockedup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class UploadTest extends AppTest {
	@Test
	public void uploadsWholeFilesOfTheFirstTwoSongsOnly() throws Exception {
		Peer ann = ann();
		startBesideAnn();
		Track bus = queue("Night Bus");
		await("one queued", () -> service().queue.songs.size() == 1);
		Track flats = queue("Salt Flats");
		await("two queued", () -> service().queue.songs.size() == 2);
		Track tide = queue("Morning Tide");
		await("three queued", () -> service().queue.songs.size() == 3);

		await("the head uploaded", () -> server.uploaded(bus.uri) != null);
		assertArrayEquals(Files.readAllBytes(Paths.get("src/test/resources/media/bus.ogg")), server.uploaded(bus.uri));
		await("the second next", () -> "Salt Flats".equals(server.uploading(2)));
		host.run(1000);
		assertEquals("Salt Flats", server.uploading(2));
		assertNull(server.uploaded(tide.uri));
		await("the second whole once it is the head", () -> server.uploaded(flats.uri) != null);
		assertArrayEquals(Files.readAllBytes(Paths.get("src/test/resources/media/flats.ogg")), server.uploaded(flats.uri));
		ann.close();
	}
}
