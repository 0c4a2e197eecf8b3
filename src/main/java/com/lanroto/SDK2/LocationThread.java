/*
 * Location flow for the SDK. onLooperPrepared starts the keep-alive, registers providers and
 * reports each provider's last known fix. Each accepted fix goes through handleLocation, which
 * sends it to the current server. The reply may switch the anchor server, change the update period
 * and distance, and build the NearbyResult that LocationChangeListener queues. quit unregisters
 * the listener and clears this device's data on the current server.
 */
package com.lanroto.SDK2;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HandlerThread that tracks the device location, reports it to the server at baseUrl and turns the
 * reply into a NearbyResult. Location callbacks, keep-alives and the no-location timeout all run on
 * its looper.
 */
class LocationThread extends HandlerThread
{
	/**
	 * Stays null until onLooperPrepared runs on the looper thread.
	 */
	Handler								handler = null;
	Hub									hub;
	private Set<String>					providers = new HashSet<String>();
	/**
	 * Server that receives location reports. It starts as hub.baseUrl, is switched by
	 * selectAnchor, and is set back to hub.baseUrl after a failed report.
	 */
	private String						baseUrl;
	HttpClientWrapper					httpClient = new HttpClientWrapper(5000);
	private ArrayList<AnchorCandidate>	anchors = new ArrayList<AnchorCandidate>(0);
	NoLocationTimeout					noLocationTimeout;
	private KeepAliveTask				keepAliveTask;
	/**
	 * Update interval passed to requestLocationUpdates; a "period" field in the server reply
	 * replaces it.
	 */
	private int							periodMs = 60000;
	float								minDistance = 10.f;
	private double						longitude = 0;
	private double						latitude = 0;
	/**
	 * Float.MAX_VALUE marks an unknown accuracy, including a reported accuracy of 0.
	 */
	private float						accuracy = Float.MAX_VALUE;
	long								timestamp = 0;
	/**
	 * An empty string means no fix has been accepted yet, and KeepAliveTask sends nothing until
	 * one has.
	 */
	String								provider = "";
	/**
	 * Latest NearbyResult; it stays null until a reply contains "nearby".
	 */
	NearbyResult						result;
	private LocationListener			locationListener = new LocationChangeListener(this);
	
	LocationThread(Hub hub)
	{
		super("LGD");
		this.hub = hub;
		this.baseUrl = hub.baseUrl;
		this.setDaemon(true);
		noLocationTimeout = new NoLocationTimeout(this);
		keepAliveTask = new KeepAliveTask(this);
	}
	
	@Override
	public boolean quit()
	{
		if(hub.locationManager != null)
			hub.locationManager.removeUpdates(this.locationListener);
		// Clears this device's data on the current server with a blocking request before the
		// looper is stopped.
		clearData();
		
		return super.quit();
	}
	
	/**
	 * handler must be created here, on the looper thread, because the keep-alive and timeout tasks
	 * post to it.
	 */
	@Override
    protected void onLooperPrepared()
    {
		handler = new Handler();
		// The keep-alive runs on the next pass of the loop, so providers are refreshed right away.
		handler.post(keepAliveTask);
		this.updateProviders();
		
		try
		{
			for(String provider : providers)
			{
				// getLastKnownLocation can return null, which handleLocation ignores. Each
				// provider's result is still queued.
				this.handleLocation(hub.locationManager.getLastKnownLocation(provider));
				hub.state.enqueue(this.result);
			}
		}
		catch(JSONException ex)
		{
			hub.logError("LGD", ex);
		}
		
		// With no provider, the missing location is reported at once. Otherwise the timeout fires
		// unless a live fix cancels it within 30 s.
		if(providers.size() == 0)
			hub.state.enqueue(new NoLocationEvent());
		else
			noLocationTimeout.schedule(30000);
    }
	
	private void clearData()
	{
		String url = baseUrl + "/lgd-clear/" + hub.deviceUuid;
		try
		{
			httpClient.get(url);
			hub.log("LGD:clear", "clearing LGD data on " + baseUrl);
		}
		catch(Exception ex)
		{
			hub.logError("LGD", ex);
		}
	}
	
	void handleLocation(Location location) throws JSONException
	{
		if(location == null)
			return;
		else if(location.getTime() < System.currentTimeMillis() - 300000)
		{
			hub.log("LGD:location", String.format(
					"ignoring old location (%d ms old) from %s lat,long <a href=https://maps.google.com/maps?hl=en&q=%f,+%f target=_blank>%f, %f</a> acc %f ts %d",
					System.currentTimeMillis() - location.getTime(),
					location.getProvider(),
					location.getLatitude(),
					location.getLongitude(),
					location.getLatitude(),
					location.getLongitude(),
					location.getAccuracy(),
					location.getTime()));
			return;
		}
		
		this.timestamp = location.getTime();
		this.provider = location.getProvider();
		this.longitude = location.getLongitude();
		this.latitude = location.getLatitude();
		this.accuracy = location.getAccuracy();
		if(this.accuracy == 0)
			this.accuracy = Float.MAX_VALUE;
		
		JSONObject res;
		try
		{
			res = sendLocation(false);
		}
		catch(IOException ex)
		{
			// After a failed report, the next one goes back to hub.baseUrl.
			this.baseUrl = hub.baseUrl;
			hub.logError("LGD:anchor", ex);
			return;
		}
		
		hub.log("LGD:nearby", res.toString());
		
		if(res.has("addressbook"))
		{
			JSONObject addressbook = res.getJSONObject("addressbook");
			Iterator<String> it = addressbook.keys();
			
			// The candidate list is replaced as a whole each time a reply carries an addressbook.
			anchors.clear();
			anchors.ensureCapacity(addressbook.length());
			while(it.hasNext())
			{
				String id = it.next();
				anchors.add(new AnchorCandidate(this, id, addressbook.getJSONObject(id)));
			}
			
			try
			{
				selectAnchor();
			}
			catch(IOException ex)
			{
				// keep the current base URL
			}
		}
		
		if(res.has("period"))
		{
			int period = res.getInt("period");
			// min_distance is optional and keeps its current value when absent. It reaches the
			// location manager here only when the period also changes.
			minDistance = (float)res.optDouble("min_distance", minDistance);
			if(period != this.periodMs)
			{
				periodMs = period;
				// All registrations are dropped and redone, so every provider uses the new period.
				hub.locationManager.removeUpdates(locationListener);
				for(String provider : providers)
					hub.locationManager.requestLocationUpdates(
							provider,
							periodMs,
							minDistance,
							locationListener,
							this.getLooper());
			}
		}
		
		if(res.has("nearby"))
		{
			JSONArray uuids = res.getJSONArray("nearby");
			NearbyResult nearby = new NearbyResult();
			
			for(int i = 0; i < uuids.length(); i++)
			{
				NearbyDevice device = new NearbyDevice();
				JSONObject entry = uuids.getJSONObject(i);
				
				device.uuid = entry.getString("uuid");
				device.distance = entry.getDouble("distance");
				device.nickname = entry.getString("nickname");
				nearby.devicesByUuid.put(device.uuid, device);
			}
			
			// The lookup runs only when at least one device is nearby; otherwise groups stays an
			// empty array.
			if(uuids.length() > 0)
			{
				// If the POST fails with an IOException, the result is still published with the
				// device map and no groups. JSON errors propagate to the caller instead.
				try
				{
					// The lookup goes to hub.baseUrl, not to the anchor chosen in selectAnchor.
					res = httpClient.postJson(hub.baseUrl + "/lookup", uuids.toString());
					JSONArray group = res.getJSONArray("response");
					nearby.groups = new NearbyGroup[group.length()];
					for(int i = 0; i < group.length(); i++)
					{
						NearbyGroup grp = new NearbyGroup();
						JSONObject entry = group.getJSONObject(i);
						grp.id = entry.getInt("id");
						grp.name = entry.getString("name");
						grp.distance = entry.getDouble("distance");
						
						JSONArray devices = entry.getJSONArray("devices");
						grp.devices = new NearbyDevice[devices.length()];
						for(int j = 0; j < devices.length(); j++)
						{
							grp.devices[j] = new NearbyDevice();
							JSONObject deviceEntry = devices.getJSONObject(j);
							grp.devices[j].uuid = deviceEntry.getString("uuid");
							grp.devices[j].distance = deviceEntry.getDouble("distance");
							grp.devices[j].nickname = deviceEntry.getString("nickname");
						}
						
						nearby.groups[i] = grp;
					}
					
					// Devices listed under "off" are removed from devicesByUuid only; groups built
					// above keep them.
					uuids = res.getJSONArray("off");
					for(int i = 0; i < uuids.length(); i++)
						nearby.devicesByUuid.remove(uuids.getString(i));
				}
				catch(IOException e) {}
			}
			
			// The result records the position the server saw, not a later fix.
			nearby.longitude = longitude;
			nearby.latitude = latitude;
			
			result = nearby;
		}
	}
	
	JSONObject sendLocation(boolean keepalive) throws IOException, JSONException
	{
		// Sends the stored fix, not a fresh reading, so keep-alives repeat the last accepted
		// position and timestamp.
		String url = baseUrl + "/lgd-location/" + hub.deviceUuid +
				"?provider=" + provider +
				"&longitude=" + longitude +
				"&latitude=" + latitude +
				"&ts=" + timestamp +
				"&accuracy=" + accuracy +
				"&nickname=" + hub.awaitSessionId() +
				"&keepalive=" + keepalive;
		hub.log("LGD:location", String.format(
				"from %s lat,long <a href=https://maps.google.com/maps?hl=en&q=%f,+%f target=_blank>%f, %f</a> acc %f ts %s keepalive=%b",
				provider,
				latitude,
				longitude,
				latitude,
				longitude,
				accuracy,
				timestamp,
				keepalive));
		
		return httpClient.getJson(url);
	}
	
	/**
	 * Picks the anchor with the highest logLikelihood for the stored position; because of >=, a
	 * later anchor wins a tie. With no anchors it falls back to hub.baseUrl.
	 */
	private void selectAnchor() throws IOException
	{
		AnchorCandidate maxAnchor = null;
		
		// Starting at negative infinity lets the first finite score win.
		double maxLogLikelihood = Double.NEGATIVE_INFINITY;
		for(AnchorCandidate anchor : anchors)
		{
			double loglikelihood = anchor.logLikelihood(longitude, latitude);
			if(loglikelihood >= maxLogLikelihood)
			{
				maxAnchor = anchor;
				maxLogLikelihood = loglikelihood;
			}
		}
		
		String baseUrl;
		if(maxAnchor != null)
			baseUrl = maxAnchor.resolveUrl();
		else
			baseUrl = hub.baseUrl;
		
		// clearData runs while this.baseUrl still names the old server, so the old server's data
		// is removed before the switch.
		if(!this.baseUrl.equals(baseUrl))
		{
			clearData();
			this.baseUrl = baseUrl;
		}
	}
	
	final void updateProviders()
	{
		Set<String> newProviders = new HashSet<String>();
		Criteria criteria = new Criteria();
		
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);
		criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
		criteria.setCostAllowed(false);
		
		// With enabledOnly true, only enabled providers are considered.
		String provider = hub.locationManager.getBestProvider(criteria, true);
		if(provider != null && hub.locationManager.isProviderEnabled(provider))
		{
			// Updates are requested only for providers that are new since the last call.
			if(!providers.contains(provider))
				hub.locationManager.requestLocationUpdates(
						provider,
						periodMs,
						minDistance,
						locationListener,
						this.getLooper());
			
			newProviders.add(provider);
		}
		
		// The network provider is added as a second source unless it is already the best one.
		if(hub.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
				!newProviders.contains(LocationManager.NETWORK_PROVIDER))
		{
			if(!providers.contains(LocationManager.NETWORK_PROVIDER))
				hub.locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER,
						periodMs,
						minDistance,
						locationListener,
						this.getLooper());
			
			newProviders.add(LocationManager.NETWORK_PROVIDER);
		}
		
		// The log shows the set from the previous call, because providers is replaced only on the
		// next line.
		hub.log("LGD:location", "providers: " + providers.toString());
		providers = newProviders;
	}
}
