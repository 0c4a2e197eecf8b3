/*
 * Records a survey answer: the checked radio button's label is logged under "survey", the service
 * is stopped and a thank-you toast is shown. Half a second later SurveyRevealRunnable shows the
 * button and image and hides the survey layout.
 */
package com.lanroto.flockedup;

import android.app.Dialog;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

class SurveyCheckedListener implements RadioGroup.OnCheckedChangeListener {
	final BaseFlockedupActivity owner;
	private final Dialog dialog;
	private final Button button;
	private final ImageView image;
	private final LinearLayout layout;
	
	SurveyCheckedListener(BaseFlockedupActivity owner, Dialog dialog, Button button, ImageView image, LinearLayout layout) {
		this.owner = owner;
		this.dialog = dialog;
		this.button = button;
		this.image = image;
		this.layout = layout;
	}
	
	@Override
	public void onCheckedChanged(final RadioGroup group, int id) {
		// The checked id is looked up in the dialog, so the radio buttons must be part of that
		// dialog's views.
		RadioButton b = (RadioButton) dialog.findViewById(id);
		owner.service.server.log("survey", b.getText().toString());
		owner.stopFlockedupService();
		
		Toast.makeText(owner.getApplicationContext(), "got it! thanks.", Toast.LENGTH_SHORT).show();

		group.postDelayed(new SurveyRevealRunnable(this, button, image, layout), 500);
	}
}
