/*
 * Holds one server instance offered as an anchor, with its position, spread and weight read from
 * JSON. LocationThread scores each candidate with logLikelihood against the device position and
 * asks the winner for its URL through resolveUrl, which uses the thread's hub and HTTP client.
 */
package com.lanroto.SDK2;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

class AnchorCandidate
{
	final LocationThread				thread;
	String								instance;
	double								longitude;
	double								latitude;
	double								variance;
	double								weight;
	private String						resolvedUrl;
	
	AnchorCandidate(LocationThread thread, String instance, JSONObject params)
	{
		this.thread = thread;
		this.resolvedUrl = null;
		this.instance = instance;
		try
		{
			this.longitude = params.getDouble("longitude");
			this.latitude = params.getDouble("latitude");
			this.variance = params.getDouble("variance");
			this.weight = params.getDouble("weight");
		}
		catch(JSONException e)
		{
			// When a key is missing or not numeric, the error is logged and any fields not yet
			// read keep their default of 0.
			thread.hub.logError("LGD", e);
		}
	}
	
	/**
	 * Resolves the URL once through hub.baseUrl and caches it. JSON errors are rethrown as
	 * ClientProtocolException, an IOException, so callers handle one type.
	 */
	String resolveUrl() throws IOException
	{
		if(resolvedUrl == null)
		{
			try
			{
				String url = thread.hub.baseUrl + "/resolve?instance=" + URLEncoder.encode(instance);
				resolvedUrl = thread.httpClient.getJson(url).getString("url");
			}
			catch(JSONException e)
			{
				throw new ClientProtocolException(e);
			}
		}
		
		return resolvedUrl;
	}
	
	double logLikelihood(double longitude, double latitude)
	{
		double x = this.longitude - longitude;
		double y = this.latitude - latitude;
		// A two-dimensional Gaussian score up to a constant: the log of weight over variance,
		// minus half the squared distance over variance. The 1e-8 keeps the log finite when weight
		// is 0. For example, weight 1, variance 1 and an offset of (1, 1) give log(1.00000001) -
		// 1, about -1.
		return Math.log(1e-8 + weight / variance) - 0.5 * (x*x + y*y) / variance;
	}
}
