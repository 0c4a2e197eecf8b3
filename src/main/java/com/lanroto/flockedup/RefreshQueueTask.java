/*
 * Rebuilds QueuedUpActivity's adapter from the service queue's songs. It then shows either the
 * empty view or the list, depending on whether the queue is empty. It changes views, so it must
 * run on the UI thread, and it reads activity.service without a check.
 */
package com.lanroto.flockedup;

import android.view.View;

class RefreshQueueTask implements Runnable {
	final QueuedUpActivity activity;
	RefreshQueueTask(QueuedUpActivity activity) {
		this.activity = activity;
	}
	
	public void run() {
        activity.queueAdapter.clear();
        for (Track t: activity.service.queue.songs) {
            activity.queueAdapter.add(t);
        }
        activity.queueAdapter.notifyDataSetChanged();

        if (activity.service.queue.isQueueEmpty()) {
        	activity.emptyView.setVisibility(View.VISIBLE);
        	activity.queueList.setVisibility(View.GONE);
        } else {
        	activity.emptyView.setVisibility(View.GONE);
        	activity.queueList.setVisibility(View.VISIBLE);
        }
	}
}
