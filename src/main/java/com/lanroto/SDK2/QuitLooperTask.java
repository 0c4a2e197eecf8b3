/*
 * Quits the looper of whichever thread runs it. LooperThread posts it to its own handler, so it
 * stops that thread's loop.
 */
package com.lanroto.SDK2;

import android.os.Looper;

class QuitLooperTask implements Runnable
{
	final LooperThread thread;
	
	QuitLooperTask(LooperThread thread)
	{
		super();
		this.thread = thread;
	}
	
	@Override
	public void run()
	{
		Looper.myLooper().quit();
	}
}
