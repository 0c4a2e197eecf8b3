/*
 * Posted by SurveyCheckedListener with the radio group's postDelayed, so it runs on the UI thread
 * 500 ms after an answer.
 */
package com.lanroto.flockedup;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

class SurveyRevealRunnable implements Runnable {
	final SurveyCheckedListener parent;
	
	private final Button button;
	private final ImageView image;
	private final LinearLayout layout;
	
	SurveyRevealRunnable(SurveyCheckedListener parent, Button button, ImageView image, LinearLayout layout) {
		this.parent = parent;
		this.button = button;
		this.image = image;
		this.layout = layout;
	}
	
	@Override
	public void run() {
		button.setVisibility(View.VISIBLE);
		image.setVisibility(View.VISIBLE);
		// GONE also frees the layout's space, unlike INVISIBLE.
		layout.setVisibility(View.GONE);
	}
}
