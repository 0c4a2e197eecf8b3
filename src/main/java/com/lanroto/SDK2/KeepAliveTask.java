/*
 * Runs every 30 seconds on LocationThread's handler. It refreshes the location providers and, once
 * a provider is known and the last fix is more than 30 s old, resends the stored position as a
 * keep-alive.
 */
package com.lanroto.SDK2;

import java.io.IOException;

import org.json.JSONException;

class KeepAliveTask implements Runnable
{
	final LocationThread thread;
	
	KeepAliveTask(LocationThread thread)
	{
		super();
		this.thread = thread;
	}
	
	@Override
	public void run()
	{
		thread.updateProviders();
		if(!thread.provider.equals("") && thread.timestamp + 30000 < System.currentTimeMillis())
		{
			try
			{
				thread.sendLocation(true);
			}
			catch(JSONException ex)
			{
				thread.hub.logError("LGD:keepalive", ex);
			}
			catch(IOException ex)
			{
				thread.hub.logError("LGD:keepalive", ex);
			}
		}
		
		// Removing first keeps a single pending copy of this task, even if it was also posted
		// elsewhere.
		thread.handler.removeCallbacks(this);
		thread.handler.postDelayed(this, 30000);
	}
}
