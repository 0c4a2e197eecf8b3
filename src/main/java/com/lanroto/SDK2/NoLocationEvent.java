/*
 * LocationError with a fixed message; NoLocationTimeout creates a fresh one on each run.
 */
package com.lanroto.SDK2;

/**
 * Queued when no provider exists or no fix arrives in time.
 */
public class NoLocationEvent extends LocationError {
	public NoLocationEvent() {
		super("no location could be found");
	}
}
