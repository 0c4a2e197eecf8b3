/*
 * Binder wrapping the service, so a client in the same process can reach it through getService.
 */
package com.lanroto.flockedup;

import android.os.Binder;

public class ServiceBinder extends Binder {
	final FlockedupService service;
	
	public ServiceBinder(FlockedupService service) {
		this.service = service;
	}
	
	FlockedupService getService() {
		return service;
	}
}
