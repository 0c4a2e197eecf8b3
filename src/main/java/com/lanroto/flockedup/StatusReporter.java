/*
 * Logs battery level and the active network's type, subtype and operator once a minute, then
 * reschedules itself on the service handler. Passing a null receiver returns the last sticky
 * battery intent without registering anything.
 */
package com.lanroto.flockedup;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

class StatusReporter implements Runnable {
	final FlockedupService service;
	
	StatusReporter(FlockedupService service) {
		this.service = service;
	}
	
	public void run() {
		Intent batteryIntent = service.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
		
		// Logs the raw level and scale, such as 45/100; missing extras log as 0.
		service.server.log("battery", String.valueOf(level) + "/" + String.valueOf(scale));
		
		TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
							
		ConnectivityManager connectivityManager = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		
		if (networkInfo != null) {
			String type = networkInfo.getTypeName();
			String subtype = networkInfo.getSubtypeName();
			String operator = telephonyManager.getNetworkOperatorName();
		
			service.server.log("network-connection", type + ":" + subtype + ":" + operator);
		}

		// Clearing pending posts first keeps a single scheduled copy.
		service.handler.removeCallbacks(this);
		service.handler.postDelayed(this, 60000);
	}
}
