/*
 * Receives location fixes on LocationThread's looper. For each fix it cancels the pending
 * no-location timeout, lets the thread process the fix and queues the thread's current result on
 * the hub state. Provider and status changes are ignored.
 */
package com.lanroto.SDK2;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import org.json.JSONException;

class LocationChangeListener implements LocationListener
{
	final LocationThread thread;

	LocationChangeListener(LocationThread thread)
	{
		super();
		this.thread = thread;
	}

	@Override
	public void onLocationChanged(Location location)
	{
		thread.noLocationTimeout.cancel();
		
		try
		{
			thread.handleLocation(location);
			// result can still be the earlier NearbyResult, or null, when handleLocation skipped
			// this fix or the reply had no nearby list.
			thread.hub.state.enqueue(thread.result);
		}
		catch(JSONException e)
		{
			thread.hub.logError("LGD", e);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
