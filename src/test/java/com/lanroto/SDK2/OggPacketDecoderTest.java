/*
 * Feeds the packets of the tone.ogg resource, split into frames by OggFrames, through
 * OggPacketDecoder one at a time. decodePacket returns a type for each packet and, for audio,
 * fills samples up to decodedLength. The first test checks the rate, channels, length, zero
 * crossings and peak of the decoded signal. The second checks that audio given before the headers
 * is dropped and that a packet with a wrong declared length is refused.
 */
package com.lanroto.SDK2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

import standin.OggFrames;

public class OggPacketDecoderTest {
	static OggFrames tone() throws Exception {
		try (InputStream in = OggPacketDecoderTest.class.getResourceAsStream("/tone.ogg")) {
			return new OggFrames(in.readAllBytes());
		}
	}

	@Test
	public void decodesARealVorbisStreamToItsSamples() throws Exception {
		OggFrames ogg = tone();
		OggPacketDecoder decoder = new OggPacketDecoder();
		long total = 0;
		int crossings = 0;
		int peak = 0;
		short last = 0;
		for (byte[] frame : ogg.frames) {
			int type = decoder.decodePacket(frame);
			if (type == 3) {
				assertEquals(22050, decoder.getRate());
				assertEquals(1, decoder.getChannels());
			}
			for (int i = 0; i < decoder.decodedLength; i++) {
				short s = decoder.samples[i];
				// A crossing is counted at each sign change between consecutive samples, including
				// across frame boundaries, since last carries over.
				if ((s >= 0) != (last >= 0))
					crossings++;
				peak = Math.max(peak, Math.abs(s));
				last = s;
			}
			total += decoder.decodedLength;
		}
		// One second of a 440 Hz sine at half scale: 880 sign changes, a peak near 16384. The
		// last block is not cut to the stream's end.
		assertEquals(ogg.totalSamples, total);
		assertTrue("total " + total, total >= 22050 && total < 22050 + 2048);
		// The expected count scales with the decoded length, for example 880 for exactly 22050
		// samples, with a tolerance of 20.
		assertTrue("crossings " + crossings, Math.abs(crossings - 880 * total / 22050) < 20);
		assertTrue("peak " + peak, peak > 14000 && peak < 19000);
	}

	@Test
	public void dropsAudioBeforeHeadersAndRejectsAWrongDeclaredLength() throws Exception {
		OggFrames ogg = tone();
		OggPacketDecoder decoder = new OggPacketDecoder();
		// A packet decoded before any header gives -1.
		assertEquals(-1, decoder.decodePacket(ogg.frames.get(5)));

		for (int i = 0; i < 3; i++)
			decoder.decodePacket(ogg.frames.get(i));
		int audio = 3;
		// Skips packets that decode to no samples, so the tampered packet is the first that
		// carries audio.
		while (ogg.samples.get(audio) == 0)
			decoder.decodePacket(ogg.frames.get(audio++));
		byte[] wrong = ogg.frames.get(audio).clone();
		// Flipping the low bit of byte 4 must make decodePacket throw SdkException.
		wrong[4] ^= 1;
		assertThrows(SdkException.class, () -> decoder.decodePacket(wrong));
	}
}
