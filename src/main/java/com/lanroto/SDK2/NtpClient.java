/*
 * Background thread that repeatedly exchanges timestamps with the server's ntp endpoint to learn
 * the offset between the local and server clocks. now adds that offset to a wall-clock estimate
 * built from elapsedRealtime. Each request reports the previous round's three timestamps, and the
 * reply sets the offset and the delay before the next round.
 */
package com.lanroto.SDK2;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class NtpClient extends Thread
{
	private Hub hub;
	private volatile boolean stopped = false;
	/**
	 * The three timestamps stay -1 until a round completes, so the first request reports -1 for
	 * each.
	 */
	private long clientSendTime = -1;
	private long serverReceiveTime = -1;
	private long clientReceiveTime = -1;
	/**
	 * Wall-clock time at boot, fixed at construction. Adding elapsedRealtime to it gives a clock
	 * that changes to the system clock do not shift.
	 */
	private long clockBase = System.currentTimeMillis() - SystemClock.elapsedRealtime();
	/**
	 * Volatile because now() reads it from other threads.
	 */
	private volatile long serverDelta = 0;
	char[] buffer = new char[1500];
	private CounterMetric stats;

	public NtpClient(Hub hub)
	{
		super("NTP");
		this.hub = hub;
		stats = hub.createEventMetric("NTP", 2000);
		setDaemon(true);
	}

	public long now()
	{
		return clockBase + SystemClock.elapsedRealtime() + serverDelta;
	}

	public void cancel()
	{
		this.stopped = true;
		this.interrupt();
	}

	@Override
	public void run()
	{
		while(!stopped)
		{
			// After a failure the next round comes 1 s later; after success the server's wait
			// value sets the delay.
			long wait = 1000;
			try
			{
				wait = sync();
				// The metric counts only successful rounds.
				stats.increment();
			}
			catch(IOException ex)
			{
				hub.logError("NTP", ex);
			}
			catch(JSONException ex)
			{
				hub.logError("NTP", ex);
			}

			try
			{
				Thread.sleep(wait);
			}
			catch(InterruptedException ex) {}
		}
	}

	private long sync() throws IOException, JSONException
	{
		URL url = new URL(hub.currentUrl + "/ntp/" + hub.deviceUuid +
			"?t0c=" + clientSendTime +
			"&t1s=" + serverReceiveTime +
			"&t2c=" + clientReceiveTime);

		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		try
		{
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.connect();
			// t0 is taken once connect returns and t2 once the response stream is available, so
			// the pair brackets the server's handling.
			clientSendTime = clockBase + SystemClock.elapsedRealtime();
			InputStream stream = conn.getInputStream();
			clientReceiveTime = clockBase + SystemClock.elapsedRealtime();
			InputStreamReader reader = new InputStreamReader(stream);
			// Reads at most 1500 chars of the reply, up to its end.
			int length = 0, count;
			while ((count = reader.read(buffer, length, buffer.length - length)) > 0)
				length += count;
			JSONObject json = new JSONObject(new String(buffer, 0, length));
			serverReceiveTime = json.getLong("receive");
			// delta is applied as given, so now() returns local time + delta.
			serverDelta = json.getLong("delta");
			return json.getLong("wait");
		}
		finally
		{
			// Closes the reply stream and releases the connection, after a failure too.
			conn.disconnect();
		}
	}
}
