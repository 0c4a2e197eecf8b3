/*
 * Thread that runs its own Looper. start blocks until the LooperHandler exists, so post, send and
 * removeMessages can be used right after it returns. Subclasses handle messages by overriding
 * onMessage, and shutdown queues a looper quit ahead of all pending work.
 */
package com.lanroto.SDK2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CountDownLatch;

public class LooperThread
		extends Thread
{
	private	LooperHandler	handler = null;
	/**
	 * Released once run has created the handler.
	 */
	private CountDownLatch	readyLatch = new CountDownLatch(1);
	
	public LooperThread(String name)
	{
		super(name);
	}
	
	public void onMessage(Message msg) {}
	
    private void awaitReady()
	{
		do
			try
			{
				readyLatch.await();
			}
			catch(InterruptedException e)
			{
				handler = null;
				break;
			}
		while(handler == null);
	}
	
	public void post(Runnable runnable, long delayMs)
	{
		if(delayMs <= 0)
			handler.post(runnable);
		else
			handler.postDelayed(runnable, delayMs);
	}
	
	public void removeMessages(int what, Object ref)
	{
		handler.removeMessages(what, ref);
	}
	
	public void send(Message msg)
	{
		handler.sendMessage(msg);
	}
	
	public void sendDelayed(Message msg, long delayMs)
	{
		handler.sendMessageDelayed(msg, delayMs);
	}
	
	@Override
	public void run()
	{
		Looper.prepare();
		// The handler is created after Looper.prepare, so it binds to this thread's looper and not
		// the caller's.
		handler = new LooperHandler(this);
		readyLatch.countDown();
		Looper.loop();
	}
	
	@Override
	public void start()
	{
		super.start();
		awaitReady();
	}
	
	public void shutdown()
	{
		// QuitLooperTask runs on this thread, where Looper.myLooper is this thread's looper.
		handler.postAtFrontOfQueue(new QuitLooperTask(this));
		interrupt();
	}
	
	@Override
	protected void finalize()
			throws Throwable
	{
		shutdown();
		super.finalize();
	}
	
	public Handler getHandler()
	{
		return handler;
	}
}
