/*
 * Starts a looper thread and offers posting helpers that all go to one Handler on that looper.
 * start returns only after onLooperPrepared has created the handler, so postTask, postDelayedTask
 * and postReplacing may be called right after start; before start they would find a null handler.
 * Subclasses override onLooperReady to run setup on the new thread once the handler exists. quit
 * puts a QuitTaskThreadTask ahead of pending work before calling HandlerThread.quit.
 */
package com.lanroto.SDK2;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A HandlerThread whose start() blocks until its Handler is ready, so tasks
 * can be posted to it as soon as start() returns.
 */
public class TaskThread extends HandlerThread {
	/**
	 * Written on the looper thread and read by start under this object's monitor.
	 */
	private Handler handler;

	public TaskThread(String name) {
		super(name);
	}

	/**
	 * Holding this monitor across super.start() means the new thread blocks at onLooperPrepared's
	 * synchronized block until wait() releases it, so the notify cannot arrive before the wait.
	 * HandlerThread.run notifies this monitor too, before the handler exists, so the wait repeats
	 * until it does.
	 */
	synchronized public void start() {
		super.start();
		try {
			while (handler == null)
				wait();
		} catch (InterruptedException e) {
		}
	}

	@Override
	public boolean quit() {
		// run a quit task ahead of any pending tasks
		handler.postAtFrontOfQueue(new QuitTaskThreadTask(this));
		return super.quit();
	}

	/**
	 * Creates the Handler, wakes up start() and then calls onLooperReady().
	 */
	protected void onLooperPrepared() {
		// Sets handler and notifies under the same monitor, so start() returns only after handler
		// is set.
		synchronized (this) {
			handler = new Handler(getLooper());
			notifyAll();
		}
		// Runs on this thread, outside the lock.
		onLooperReady();
	}

	protected void onLooperReady() {
	}

	/**
	 * Post a single task to be run on this Thread
	 * 
	 * @param task
	 *            the task
	 */
	protected void postTask(Runnable task) {
		// Runs the task on this thread's looper after tasks already queued.
		handler.post(task);
	}

	public void postDelayedTask(Runnable task, long delay) {
		handler.postDelayed(task, delay);
	}

	public void postReplacing(Runnable newTask, Object key, long delay) {
		// Drops any pending tasks posted with the same key before posting the new one.
		handler.removeCallbacksAndMessages(key);
		handler.postAtTime(newTask, key, delay);
	}
}
