/*
 * Tests the tap rules of TapDetector and the chirp upload against a local HubServer, started
 * before and stopped after each test. The hub's state is replaced by one that records every
 * published HubMessage, so each check reads the text or value of the last message. tap builds
 * recorded chunks by hand and triggers one notification, so no real recording timing is involved.
 */
package com.lanroto.SDK2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DeviceMicrophone;
import standin.HubServer;

/** At 8000 Hz a 100 ms chunk is 800 samples; a loud sample is above 0.8 of the peak. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationRulesTest {
	private HubServer server;
	private Hub hub;
	private final List<HubMessage> published = new ArrayList<>();
	/**
	 * 1600 bytes are 800 16-bit samples, one 100 ms chunk; tap passes this recorder to
	 * onPeriodicNotification.
	 */
	private final AudioRecord quiet = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
			AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 1600);

	@Before
	public void start() throws Exception {
		server = new HubServer();
		server.quiet = true;
		String url = "http://127.0.0.1:" + HubServer.PORT;
		hub = new Hub(RuntimeEnvironment.getApplication(), "test", 1, url, url + "/calib", url + "/log");
		hub.awaitReady();
		hub.start();
		// Set after hub.start so the recording state is the one in place while the tests run.
		hub.setState(new HubState(hub) {
			@Override
			public void onMessage(HubMessage message) {
				published.add(message);
			}
		});
	}

	@After
	public void stop() {
		hub.shutdown();
		server.stop();
	}

	/** Three chunks of 100 ms from t=0 with loud samples from..to, a tap felt at 20 ms. */
	String tap(int[]... loud) {
		TapDetector detector = new TapDetector(hub.audioRouter, 10);
		for (int c = 0; c < 3; c++) {
			short[] samples = new short[800];
			// Spans are absolute sample indices over all 2400 samples, clipped to each chunk; e.g.
			// {400, 2400} fills samples 400 to 799 of chunk 0 and all of chunks 1 and 2.
			for (int[] span : loud)
				for (int i = Math.max(span[0], 800 * c); i < Math.min(span[1], 800 * (c + 1)); i++)
					samples[i - 800 * c] = 20000;
			detector.buffers.addLast(new AudioChunk(100 * c, 100 * (c + 1), samples));
		}
		// 2400 samples are the three chunks already queued.
		detector.sampleOffset = 2400;
		hub.audioRouter.sensors.samples.add(new SensorSample(hub.audioRouter.sensors, 20, 25, true, 0, 0, 25));
		// Cleared so the last message read is one published by this call.
		published.clear();
		detector.onPeriodicNotification(quiet);
		return published.get(published.size() - 1).text;
	}

	@Test
	public void aTapIsGoodOnlyWhenOneSpikeEndsWithin50Ms() {
		// With no loud sample at all the hint asks for a harder tap.
		assertEquals("Tap harder", tap());
		// Samples 400 to 480 are one spike from 50 to 60 ms.
		assertEquals("Good tap", tap(new int[] { 400, 480 }));
		// A second spike at 175 to 185 ms turns the same tap scratchy.
		assertEquals("Scratchy tap", tap(new int[] { 400, 480 }, new int[] { 1400, 1480 }));
		// A second spike at 75 to 80 ms still leaves the tap good.
		assertEquals("Good tap", tap(new int[] { 400, 480 }, new int[] { 600, 640 }));
		// Still loud when the window ends: the room stays loud through the chunk recorded now.
		DeviceMicrophone.sound(0, 1000, 20000);
		assertEquals("Scratchy tap", tap(new int[] { 400, 2400 }));
	}

	@Test
	public void theChirpUploadSendsItsRecordingAndChirpsAndGetsTheLag() throws Exception {
		// Three seconds at 8000 Hz is 24000 samples.
		short[] audio = new short[8000 * 3];
		int[][] chirps = { { 1000, 500 }, { 2000, 1500 } };
		for (int[] chirp : chirps)
			for (int i = (chirp[1] + 40) * 8; i < (chirp[1] + 140) * 8; i++)
				audio[i] = (short) (20000 * Math.sin(2 * Math.PI * chirp[0] * i / 8000));
		ByteBuffer bytes = ByteBuffer.allocate(audio.length * 2);
		// ByteBuffer defaults to big-endian, so the payload holds the samples high byte first.
		bytes.asShortBuffer().put(audio);

		ChirpCalibrator calibrator = new ChirpCalibrator(hub.audioRouter, 7);
		SpeakerCalibUpload upload = new SpeakerCalibUpload(calibrator);
		upload.payload = bytes.array();
		upload.sampleRate = 8000;
		// 800 samples are 100 ms at 8000 Hz, the length of each written tone.
		upload.chirpSamples = 800;
		upload.micStart = 0;
		upload.micEnd = 3000;
		upload.seq = 7;
		upload.speakerMode = "speaker";
		upload.tones = List.of(new ChirpTone(calibrator, 1000, 500), new ChirpTone(calibrator, 2000, 1500));
		JSONObject reply = upload.send();

		assertEquals(2, reply.getJSONArray("lags").length());
		// A lag of 40 within 3 matches the 40 ms offset written into both tones.
		assertEquals(40, reply.getInt("lag"), 3);
		// The upload stores the very reply object on the router, not a copy.
		assertSame(reply, hub.audioRouter.lastResult);
		// The published ResultMessage carries the upload's seq of 7 as its value.
		assertEquals(7, ((ResultMessage) published.get(published.size() - 1)).value);
	}
}
