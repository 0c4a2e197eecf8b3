/*
 * Moves library notifications onto the UI thread: a refresh re-queries the library, while a reset
 * only schedules the throttled redraw.
 */
package com.lanroto.flockedup;

class LibraryRefreshListener extends ActionListener {
	final LibraryActivity activity;
	
	LibraryRefreshListener(LibraryActivity activity) {
		this.activity = activity;
	}
	
	@Override
	void onRefresh() {
		activity.runOnUiThread(new LibraryRefreshRunnable(this));
	}
	
	@Override
	void onReset() {
		activity.runOnUiThread(new LibraryNotifyRunnable(this));
	}
}
