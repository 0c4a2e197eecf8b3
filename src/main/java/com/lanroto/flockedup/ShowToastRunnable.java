/*
 * Shows a short toast with a location event's message text; FlockEventHandler posts one for each
 * LocationNotice.
 */
package com.lanroto.flockedup;

import android.widget.Toast;

import com.lanroto.SDK2.LocationEvent;

class ShowToastRunnable implements Runnable {
	final FlockEventHandler owner;
	private final LocationEvent message;
	
	ShowToastRunnable(FlockEventHandler owner, LocationEvent message) {
		this.owner = owner;
		this.message = message;
	}
	
	@Override
	public void run() {
		Toast.makeText(owner.owner, message.message, Toast.LENGTH_SHORT).show();
	}
}
