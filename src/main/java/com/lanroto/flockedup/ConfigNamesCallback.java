package com.lanroto.flockedup;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanroto.SDK2.Callback;

/**
 * Fills the activity's nickname choices from the "names" list, then shows the first on the UI
 * thread.
 */
class ConfigNamesCallback extends Callback {
	final ConfigurationActivity activity;
	
	public ConfigNamesCallback(ConfigurationActivity activity) {
		super(activity.service.server);
		this.activity = activity;
	}

	@Override
	public void onResponse(JSONObject jsonObj) throws JSONException {			
		JSONArray array = jsonObj.getJSONArray("names");
		
		String[] names = new String[array.length()];
		
		// The array is filled before it is published and the runnable posted, so the UI reads
		// complete data.
		for (int i = 0; i < array.length(); i++) 
			names[i] = array.getJSONObject(i).getString("name");
		activity.generatedNicknames = names;

		activity.runOnUiThread(new ConfigNamesRunnable(this));
		super.onResponse(jsonObj);
	}

	@Override
	public void onError(IOException e) {
		// Keep trying until successful
		activity.service.server.sendChar('r', new ConfigNamesCallback(activity));
		// Each failure sends a fresh 'r' request with a new callback, with no delay or limit.
		super.onError(e);
	}	
}
