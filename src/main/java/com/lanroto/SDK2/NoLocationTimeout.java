/*
 * Uses the location thread's handler, so scheduling, cancelling and running all happen on that
 * thread's looper, and run hands the event to the hub state, which posts it on to the hub thread.
 */
package com.lanroto.SDK2;

/**
 * One-shot timeout that queues NoLocationEvent unless cancel runs first.
 */
class NoLocationTimeout implements Runnable
{
	final LocationThread thread;
	
	NoLocationTimeout(LocationThread thread)
	{
		super();
		this.thread = thread;
	}
	
	/**
	 * Replaces any pending run, so only the latest delay counts.
	 */
	void schedule(int delayMs)
	{
		// removeCallbacks matches this instance, so only this timeout's pending run is dropped.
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
		thread.hub.state.enqueue(new NoLocationEvent());
	}
}
