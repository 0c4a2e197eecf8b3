/*
 * Runnable that stops the looper of the thread it runs on; TaskThread.quit posts it at the front
 * of its queue.
 */
package com.lanroto.SDK2;

import android.os.Looper;

class QuitTaskThreadTask implements Runnable {

	final TaskThread owner;

	QuitTaskThreadTask(TaskThread thread) {
		owner = thread;
	}

	@Override
	public void run() {
		// Runs on the owner's looper thread, so myLooper() returns that thread's looper.
		Looper.myLooper().quit();

	}

}
