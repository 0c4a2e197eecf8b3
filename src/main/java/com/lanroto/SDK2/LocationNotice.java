/*
 * LocationEvent subtype for informational reports, the counterpart of LocationError.
 */
package com.lanroto.SDK2;

public class LocationNotice extends LocationEvent {
	public LocationNotice(String message) {
		super(message);
	}
}
