/*
 * Forwards each message it receives to its LooperThread's onMessage, on the thread whose looper it
 * was created on.
 */
package com.lanroto.SDK2;

import android.os.Handler;
import android.os.Message;

class LooperHandler extends Handler
{
	final LooperThread owner;
	
	LooperHandler(LooperThread owner)
	{
		super();
		this.owner = owner;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		owner.onMessage(msg);
	}
}
