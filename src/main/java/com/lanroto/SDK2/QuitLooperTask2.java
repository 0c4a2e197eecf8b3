package com.lanroto.SDK2;

import android.os.Looper;

class QuitLooperTask2 implements Runnable {

	final LooperThread2 owner;

	QuitLooperTask2(LooperThread2 looperThread) {
		owner = looperThread;
	}

	@Override
	public void run() {
		// Runs on the owner's looper thread, so myLooper() returns that thread's looper.
		Looper.myLooper().quit();

	}

}
