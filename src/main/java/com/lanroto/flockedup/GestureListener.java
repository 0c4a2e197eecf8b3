/*
 * Turns horizontal flings into navigation between neighbouring screens of a SwipeableActivity,
 * logging each horizontal fling before deciding; every other gesture returns false and is not
 * consumed.
 */
package com.lanroto.flockedup;

import android.view.GestureDetector;
import android.view.MotionEvent;

class GestureListener implements GestureDetector.OnGestureListener {
	final SwipeableActivity activity;
	
	GestureListener(SwipeableActivity act) {
		activity = act;
	}
	
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Ignore flings that are more vertical than horizontal.
		if (Math.abs(velocityX) < Math.abs(velocityY)) return false;

		activity.service.server.log("UI:click:swipe", activity.activityName + ":" + velocityX);
		// A fling slower than 600 on the x axis is logged but does not navigate.
		if (Math.abs(velocityX) < 600) return false;

		// A positive velocity is a left-to-right swipe, which opens leftIntent with the
		// slide-from-left animation; a negative one opens rightIntent.
		if( velocityX > 0)
		{  					
			activity.startActivity(activity.leftIntent);
			activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			return true;
		}
		else
		{
			activity.startActivity(activity.rightIntent);
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			return true;
		}
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public void onLongPress(MotionEvent e) {   
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}	

}
