package com.lanroto.SDK2;

/**
 * One-shot timeout that queues NoLocationEvent unless cancel runs first.
 */
class RefreshTask2 implements Runnable
{
	final LocationThread thread;
	
	RefreshTask2(LocationThread thread)
	{
		super();
		this.thread = thread;
	}
	
	/**
	 * Replaces any pending run, so only the latest delay counts.
	 */
	void schedule(int delayMs)
	{
		thread.handler.removeCallbacks(this);
		thread.handler.postDelayed(this, delayMs);
	}
	
	void cancel()
	{
		thread.handler.removeCallbacks(this);
	}
	
	@Override
	public void run()
	{
		thread.sdk.state.enqueue(new NoLocationEvent());
	}
}
