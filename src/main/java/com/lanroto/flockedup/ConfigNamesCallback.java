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
		
		activity.generatedNicknames = new String[array.length()];
		
		// The array is filled before the runnable is posted, so the UI reads complete data.
		for (int i = 0; i < array.length(); i++) 
			activity.generatedNicknames[i] = array.getJSONObject(i).getString("name");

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
