/*
 * Base of location reports, delivered to HubState.onLocationEvent through StateEventTask.
 */
package com.lanroto.SDK2;

/**
 * A location report for the current state; LocationNotice is shown, LocationError logged.
 */
public class LocationEvent {
	public String message;

	public LocationEvent(String message) {
		this.message = message;
	}
}
