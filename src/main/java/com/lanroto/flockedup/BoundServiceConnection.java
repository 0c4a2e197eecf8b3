/*
 * Binds an activity to the service: on connection it stores the ServiceBinder's service in
 * owner.service before calling onServiceReady, and disconnection does nothing.
 */
package com.lanroto.flockedup;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class BoundServiceConnection implements ServiceConnection {
	final BaseFlockedupActivity owner;
	
	BoundServiceConnection(BaseFlockedupActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		owner.service = ((ServiceBinder) service).getService();
		owner.onServiceReady();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}
}
