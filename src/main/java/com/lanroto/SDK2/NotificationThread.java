/*
 * Long-polls the hub's control endpoint in a loop. It passes the last sequence number so each
 * request asks only for newer notifications, and it dispatches each notification by kind to the
 * current HubState. A migrate notice moves the hub to another server instance. A protocol error,
 * or more than five I/O failures since the last reconnect, makes it ask the hub to reconnect and
 * then block until the hub is notified.
 */
package com.lanroto.SDK2;

import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

class NotificationThread extends Thread
{
	private Hub				hub;
	private final int		maxFailures = 5;
	private int				lastSeqno = 0;
	private HttpClientWrapper httpClient = new HttpClientWrapper(0);
	private int				failureCount = 0;
	/**
	 * Volatile because requestStop writes it from another thread.
	 */
	private volatile boolean stopped = false;

	public NotificationThread(Hub hub)
	{
		super("Notifications");
		this.hub = hub;
		setDaemon(true);
	}
	
	public void requestStop()
	{
		this.stopped = true;
		// The interrupt wakes a wait or sleep in waitForReconnect. An interrupted read ends in
		// ClosedByInterruptException, which the loop swallows before checking stopped.
		this.interrupt();
	}
	
	@Override
	public void run()
	{
		while(!stopped)
		{
			try
			{
				try
				{
					String url = this.hub.currentUrl + "/control/" + this.hub.awaitSessionId() + "?last=" + this.lastSeqno;
					JSONObject obj = httpClient.getJson(url);
					// The sequence number is stored before dispatch, so notifications of an
					// unknown kind are still skipped on the next poll.
					this.lastSeqno = obj.getInt("seqno");
					String kind = obj.getString("kind");
					// params is null when the notification has no params object.
					JSONObject params = obj.optJSONObject("params");
					HubState state = this.hub.getHubState();
					
					// Kinds that match none of these are ignored.
					if(kind.equalsIgnoreCase("message"))
						state.onMessage(params);
					else if(kind.equalsIgnoreCase("watchdog")); // nothing to do
					else if(kind.equalsIgnoreCase("start"))
						state.onStart(params);
					else if(kind.equalsIgnoreCase("idle"))
						state.onIdle(params);
					else if(kind.equalsIgnoreCase("wait"))
						state.onWait(params);
					else if(kind.equalsIgnoreCase("active"))
						state.onActive(params);
					else if(kind.equalsIgnoreCase("call"))
						state.onCall(params);
					else if(kind.equalsIgnoreCase("info"))
						state.onInfo(params);
					else if(kind.equalsIgnoreCase("migrate"))
					{
						this.handleMigrate(params);
						// The hub already points at the new server when the state is told about
						// the migration.
						state.onMigrate(params);
						this.lastSeqno = 0; // start over with the new server's sequence
					}
				}
				catch(JSONException e)
				{
					hub.logError("notifications", e);
				}
				catch(ClosedByInterruptException ex) {}
			}
			catch(ClientProtocolException ex)
			{
				hub.logError("notification", ex);
				this.waitForReconnect();
			}
			catch(IOException ex)
			{
				hub.logError("notification", ex);
				if(++this.failureCount > this.maxFailures)
				{
					hub.log("notification", "reached max failures. reset.");
					this.waitForReconnect();
				}
			}
		}
	}
	
	/**
	 * Resets the sequence and the failure count, asks Hub to connect, and waits for a notify on
	 * hub, then pauses 1 s. An interrupt ends the wait early.
	 */
	private void waitForReconnect()
	{
		this.lastSeqno = 0;
		this.failureCount = 0;
		hub.requestConnect();
		try
		{
			synchronized(this.hub)
			{
				this.hub.wait();
			}
			Thread.sleep(1000);
		}
		catch(InterruptedException ex) {}
	}
	
	private void handleMigrate(JSONObject params) throws IOException, JSONException
	{
		String instance = params.getString("instance");
		// optInt gives 0 when "session" is absent, and 0 means there is no session to rejoin.
		Integer code = params.optInt("session");
		
		// The instance is resolved through hub.baseUrl, not the current server.
		JSONObject obj = httpClient.getJson(hub.baseUrl + "/resolve?instance=" + instance);
		hub.currentUrl = obj.getString("url");
		hub.resetPoll();
		hub.connect();
		if(code != 0)
			hub.joinByCode(code, null);
	}
}
