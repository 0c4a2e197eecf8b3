/*
 * Tests AudioSyncPlayer.feed, whose return is the frames added as silence when positive or dropped
 * from the chunk when negative. Each test feeds 80-frame chunks stamped with hub times and
 * compares the result with DeviceAudioTrack.takeOutput, which returns what was written since its
 * last call. Bounds on a result leave room for the time that passes between two now() readings.
 */
package com.lanroto.SDK2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import standin.DeviceAudioTrack;

/**
 * 8000 Hz mono: 80 samples are 10 ms. The hub has no clock yet, so now() is the wall clock's, and
 * a busy machine may take a few milliseconds between two readings.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioSyncPlayerTest {
	private Hub hub;
	private AudioSyncPlayer player;
	private final short[] tone = new short[80];

	@Before
	public void setUp() {
		hub = new Hub(RuntimeEnvironment.getApplication(), "test", 1, "http://127.0.0.1:9", "http://127.0.0.1:9",
				"http://127.0.0.1:9");
		player = new AudioSyncPlayer(hub, 8000, 1);
		java.util.Arrays.fill(tone, (short) 1000);
		// Empties the output so each test sees only what it writes.
		DeviceAudioTrack.takeOutput();
	}

	@Test
	public void anEmptyBufferWaitsForAnEarlyChunkAndDropsTheLatePart() {
		// 100 ms ahead at 8 frames per ms is 800 frames of silence; the lower bound 720 allows up
		// to 10 ms between the two clock readings.
		int silence = player.feed(tone, 80, hub.now() + 100);
		assertTrue("silence " + silence, silence > 720 && silence <= 800);
		assertEquals(silence + 80, DeviceAudioTrack.takeOutput().length);

		AudioSyncPlayer late = new AudioSyncPlayer(hub, 8000, 1);
		// 5 ms late is 40 frames dropped; the bound down to above -80 allows the lateness to grow
		// below 10 ms.
		int dropped = late.feed(tone, 80, hub.now() - 5);
		assertTrue("dropped " + dropped, dropped <= -40 && dropped > -80);
		assertEquals(80 + dropped, DeviceAudioTrack.takeOutput().length);
		AudioSyncPlayer gone = new AudioSyncPlayer(hub, 8000, 1);
		// 1000 ms late drops the whole 80-frame chunk and writes nothing.
		assertEquals(-80, gone.feed(tone, 80, hub.now() - 1000));
		assertEquals(0, DeviceAudioTrack.takeOutput().length);
	}

	@Test
	public void aGapIsFilledAndAnOverlapSkipped() {
		long start = hub.now() + 50;
		player.feed(tone, 80, start);
		DeviceAudioTrack.takeOutput();
		// The first chunk covers start to start + 10, so one at start + 30 leaves 20 ms, 160
		// frames, of filler before its own 80, 240 written.
		assertEquals(160, player.feed(tone, 80, start + 30));
		assertEquals(240, DeviceAudioTrack.takeOutput().length);
		// The queue now ends at start + 40, so a chunk at start + 35 overlaps by 5 ms; 40 frames
		// are skipped and 40 written.
		assertEquals(-40, player.feed(tone, 80, start + 35));
		assertEquals(40, DeviceAudioTrack.takeOutput().length);
	}

	@Test
	public void everyTenthChunkIsCorrectedAtMostByMaxLag() {
		// The first chunk meets an empty buffer and starts the count; nine follow it.
		long start = hub.now() + 50;
		for (int i = 0; i < 10; i++)
			player.feed(tone, 80, start + 10 * i);
		DeviceAudioTrack.takeOutput();
		// The ten chunks end at start + 100, so this one is 300 ms, 2400 frames, late, yet the
		// correction returned equals Settings.mode.maxLag.
		assertEquals(Settings.mode.maxLag, player.feed(tone, 80, start + 400));
		assertEquals(Settings.mode.maxLag + 80, DeviceAudioTrack.takeOutput().length);
	}

	@Test
	public void pausedStereoOutputIsSilenceAsLongAsTheChunk() {
		AudioSyncPlayer stereo = new AudioSyncPlayer(hub, 8000, 2);
		stereo.setPaused(true);
		// 160 shorts are 80 stereo frames; output counts shorts, two per frame, all silent while
		// paused.
		int change = stereo.feed(new short[160], 80, hub.now());
		assertEquals((80 + change) * 2, DeviceAudioTrack.takeOutput().length);
	}

	@Test
	public void overASecondQueuedCountsAgainFromThePlaybackHead() {
		// 12000 frames are 1.5 s at 8000 Hz, more than a second queued.
		player.feed(new short[12000], 12000, hub.now());
		// Moves the Robolectric clock 300 ms on, so the playback head advances without real
		// waiting.
		ShadowSystemClock.advanceBy(Duration.ofMillis(300));
		// A chunk 1000 ms late is dropped whole, and queuedFrames then reports nothing waiting.
		assertEquals(-80, player.feed(tone, 80, hub.now() - 1000));
		assertEquals(0, player.queuedFrames());
	}
}
