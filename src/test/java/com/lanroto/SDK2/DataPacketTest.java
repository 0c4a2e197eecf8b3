/*
 * Checks DataPacket's wire format in both directions. toBuffer must write a big-endian short type,
 * a long timestamp, an int length and then the payload. readFrom must parse those same bytes back
 * from an HttpClientWrapper whose response stream comes from a throwaway local HttpServer. A
 * negative length must raise IOException, and a payload cut short must raise EOFException.
 */
package com.lanroto.SDK2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.apache.http.HttpEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataPacketTest {
	/** A client whose open stream holds these bytes. */
	static HttpClientWrapper serving(byte[] bytes) throws IOException {
		// Port 0 lets the system pick a free port, read back below, so repeated calls never clash
		// on a fixed port.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			// Declaring the exact length ends the stream right after these bytes, which is what
			// makes a short payload run into end of stream.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		http.start();
		HttpClientWrapper client = new HttpClientWrapper(5000);
		// The post only opens the client's response stream; readFrom later reads the served bytes
		// from it.
		client.post("http://127.0.0.1:" + http.getAddress().getPort() + "/", (HttpEntity) null);
		return client;
	}

	@Test
	public void packetsAreBigEndianTypeTimeLengthAndPayload() throws Exception {
		byte[] wire = new DataPacket((short) 7, 0x0102030405060708L, new byte[] { 9, 10 }).toBuffer().array();
		// The 16 bytes are 2 of type 7, then 8 of timestamp, then 4 of length 2, then the 2
		// payload bytes.
		assertArrayEquals(new byte[] { 0, 7, 1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 2, 9, 10 }, wire);

		DataPacket read = new DataPacket();
		read.readFrom(serving(wire));
		assertEquals(7, read.type);
		assertEquals(0x0102030405060708L, read.timestamp);
		assertArrayEquals(new byte[] { 9, 10 }, read.payload);
	}

	@Test
	public void aBadLengthOrAShortPayloadIsAnError() throws Exception {
		// The length field ff 00 00 00, read big-endian, is negative, so readFrom must refuse it
		// with an IOException.
		byte[] negative = { 0, 2, 0, 0, 0, 0, 0, 0, 0, 1, (byte) 0xff, 0, 0, 0 };
		assertThrows(IOException.class, () -> new DataPacket().readFrom(serving(negative)));
		// A length of 5 is declared but only 2 payload bytes follow, so the read hits the end of
		// the stream.
		byte[] shortPayload = { 0, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 5, 1, 2 };
		assertThrows(EOFException.class, () -> new DataPacket().readFrom(serving(shortPayload)));
	}
}
