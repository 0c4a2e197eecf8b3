package com.lanroto.SDK2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.InvalidParameterException;

public class OggPacketDecoder {
	public short[] samples = new short[] {};
	public int decodedLength = 0;

	private VorbisDecode dec = new VorbisDecode();

	/**
	 * Process a packet from the ogg packet stream
	 * 
	 * @param packet
	 *            a 29-byte header followed by the Vorbis packet data
	 * @return the packet type, or -1 if the packet was ignored
	 * @throws SdkException
	 *             if decoding fails
	 */
	public int decodePacket(byte[] packet) throws SdkException {
		// Header, big-endian: 1 type byte, then four ints and two longs, 29 bytes in all. This
		// matches the decode offset below.
		byte packetType;
		int bytes;
		int b_o_s;
		long bno;
		long packetno;
		try {
			DataInputStream header = new DataInputStream(
					new ByteArrayInputStream(packet));
			packetType = header.readByte();
			decodedLength = header.readInt();
			bytes = header.readInt();
			b_o_s = header.readInt();
			bno = header.readLong();
			packetno = header.readLong();
		} catch (IOException e) {
			throw new InvalidParameterException(
					"data array too short to contain an ogg packet");
		}

		// Hey here we go.
		if (packetType == 0 && !dec.inited) {
			// This is garbage data wasting my time. Return -1
			return -1;
		}

		// Type 1 starts a stream; the new decoder discards all earlier state.
		if (packetType == 1) {
			// New stream opening, create a fresh decoder
			dec = new VorbisDecode();
		}

		int decodedLen = dec
				.decode(packet, 29, packet.length - 29, bytes,
						b_o_s, bno, packetno);

		// This is the only way I know of to know how many samples
		// each packet is supposed to decode into
		if (decodedLen >= 0 && decodedLen != decodedLength) {
			throw new SdkException(
					"decoded length differs from declared decoded length in packet header");
		}
		if ((packetType == 3)
				&& (!dec.inited)) {
			throw new SdkException(
					"Vorbis failed to initialize after third header");
		}

		// The buffer only grows and is reused for each packet. It holds decodedLength interleaved
		// frames.
		int neededSize = decodedLength * dec.channels;
		if (samples.length < neededSize)
			samples = new short[neededSize];

		int pcmLen = dec.pcmout(samples, 0);
		if (decodedLength != pcmLen) {
			throw new SdkException(
					"pcmout length differs from decoded length");
		}

		return packetType;
	}

	public int getChannels() {
		return dec.channels;
	}

	public int getRate() {
		return dec.rate;
	}
}
