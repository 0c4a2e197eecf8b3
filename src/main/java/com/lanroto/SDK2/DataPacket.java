/*
 * Holds one typed, timestamped packet and converts it to and from a big-endian wire form: a 2-byte
 * type, an 8-byte timestamp, a 4-byte length and then the payload.
 */
package com.lanroto.SDK2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataPacket {
	public short type;
	public long timestamp;
	public int length; // bytes
	public byte[] payload;

	DataPacket() {
	}
	
	DataPacket(short pType, long pStamp, byte[] pPayload) {
		type = pType;
		timestamp = pStamp;
		payload = pPayload;
		length = payload.length;
	}

	void readFrom(HttpClientWrapper http) throws IOException {
		DataInputStream is = http.openStream();
		type = is.readShort();
		timestamp = is.readLong();
		length = is.readInt();
		if (length < 0)
			throw new IOException("invalid packet length: " + length);
		payload = readPayload(is, length);
	}

	private static byte[] readPayload(DataInputStream is, int length)
			throws IOException {
		byte[] chunk = new byte[8192];
		// Reads in 8 KB pieces and caps the starting capacity, so a large declared length is not
		// allocated up front; a stream that ends early raises EOFException.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length,
				chunk.length));
		int remaining = length;
		while (remaining > 0) {
			int n = is.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0)
				throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	ByteBuffer toBuffer() {
		ByteBuffer buf = ByteBuffer.allocate(14 + length);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.putShort(type);
		buf.putLong(timestamp);
		buf.putInt(length);
		// Copies length bytes, so length must not exceed payload.length; the buffer is returned
		// with its position at the end.
		buf.put(payload, 0, length);
		return buf;
	}
}
