/*
 * Stops the looper of whichever thread runs it, ending that thread's task loop.
 */
package com.lanroto.SDK2;

import android.os.Looper;

class QuitLoggerTask implements Runnable {
	final DiagnosticsLogger owner;

	QuitLoggerTask(DiagnosticsLogger logger) {
		owner = logger;
	}

	@Override
	public void run() {
		Looper.myLooper().quit();

	}

}
