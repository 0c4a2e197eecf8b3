/*
 * Base listener with a single package-private change hook taking no arguments.
 */
package com.lanroto.flockedup;

/**
 * No-op default that the sync thread holds instead of null. Subclasses override onChanged.
 */
class PlaylistObserver {
	void onChanged() {
	}
}
