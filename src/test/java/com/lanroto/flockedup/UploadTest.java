/*
 * Checks uploads to the hub. Of three queued songs, only the first two are uploaded, each as the
 * whole file; the second goes only after the first, and the third not at all. A new UploadThread
 * given a queue before it starts streaming uploads that queue.
 */
package com.lanroto.flockedup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class UploadTest extends AppTest {
	/** How many of the process's descriptors read the file. */
	static long open(String file) throws Exception {
		try (java.util.stream.Stream<java.nio.file.Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).endsWith(file);
				} catch (java.io.IOException e) {
					return false;
				}
			}).count();
		}
	}

	@Test
	public void uploadsWholeFilesOfTheFirstTwoSongsOnly() throws Exception {
		Peer ann = ann();
		startBesideAnn();
		long busOpen = open("bus.ogg");
		Track bus = queue("Night Bus");
		await("one queued", () -> service().queue.songs.size() == 1);
		Track flats = queue("Salt Flats");
		await("two queued", () -> service().queue.songs.size() == 2);
		Track tide = queue("Morning Tide");
		await("three queued", () -> service().queue.songs.size() == 3);

		await("the head uploaded", () -> server.uploaded(bus.uri) != null);
		assertArrayEquals(Files.readAllBytes(Paths.get("src/test/resources/media/bus.ogg")), server.uploaded(bus.uri));
		await("the second next", () -> "Salt Flats".equals(server.uploading(2)));
		// The count must not rise above the one taken before queuing, so bus.ogg was closed after
		// it was sent.
		assertTrue("the first file closed", open("bus.ogg") <= busOpen);
		host.run(1000);
		// A second later Salt Flats is still the upload in progress, and Morning Tide has not been
		// uploaded.
		assertEquals("Salt Flats", server.uploading(2));
		assertNull(server.uploaded(tide.uri));
		await("the second whole once it is the head", () -> server.uploaded(flats.uri) != null);
		assertArrayEquals(Files.readAllBytes(Paths.get("src/test/resources/media/flats.ogg")), server.uploaded(flats.uri));
		ann.close();
	}

	@Test
	public void aQueueGivenBeforeTheFirstWaitIsUploaded() throws Exception {
		Peer ann = ann();
		startBesideAnn();
		Track bus = queue("Night Bus");
		await("the head uploaded", () -> server.uploaded(bus.uri) != null);
		// Stops the service's own uploader, so only the new thread uploads.
		service().uploader.requestStop();
		UploadThread uploader = new UploadThread(service());
		Track tide = queue("Morning Tide");
		await("two queued", () -> service().queue.songs.size() == 2);
		// The queue is given before startStreaming, the order this test depends on.
		uploader.updateQueue(java.util.List.of(tide));
		uploader.startStreaming(service().chunkSize);
		await("the queued song uploaded", () -> server.uploaded(tide.uri) != null);
		uploader.requestStop();
		ann.close();
	}
}
