/*
 * LocationEvent subtype marking a failed lookup; NoLocationEvent extends it.
 */
package com.lanroto.SDK2;

public class LocationError extends LocationEvent {
	public LocationError(String message) {
		super(message);
	}
}
