/*
 * Base for activities in a four-entry tab ring: updateSwipeTabs finds the current tab, builds
 * intents for its neighbours with wrap-around, draws faded partial titles for them and creates the
 * gesture detector. The click handlers start those intents with matching slides. It also provides
 * the shared options menu, shows the disconnect dialog on resume when the service isn't running,
 * and builds the now-playing panel once the service is bound.
 */
package com.lanroto.flockedup;

import android.content.Intent;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Activities that can be swiped inherit from this class. Swiping or tapping
 * the left and right tab titles moves to the neighbouring activity in the
 * tab ring.
 */
public class SwipeableActivity extends BaseFlockedupActivity {
	protected NowPlayingPanel nowPlaying;
	private GestureDetector gestureDetector;
	Intent leftIntent;
	Intent rightIntent;

	private Class[] tabClasses = { QueuedUpActivity.class,
			PlaylistActivity.class, NearbyActivity.class, LibraryActivity.class };
	private int[] tabTitleIds = { R.string.act_queuedup, R.string.act_playlist,
			R.string.act_nearby, R.string.act_library };

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees each touch first, and a gesture it consumes never reaches the views;
		// it stays null until updateSwipeTabs runs.
		if (gestureDetector != null && gestureDetector.onTouchEvent(ev))
			return true;

		return super.dispatchTouchEvent(ev);
	}

	public void onClickLeft(View v) {
		logButton(v);
		startActivity(leftIntent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	public void onClickRight(View v) {
		logButton(v);
		startActivity(rightIntent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		logButton(0, null);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		logButton(item.getItemId(), null);
		Intent intent = new Intent();

		switch (item.getItemId()) {
		case R.id.menu_disconnect:
			// Without a bound service nothing is saved, but the dialog still opens.
			if (service != null)
				service.saveAndStop();
			showDialog(ACTIVITY_DISCONNECT_ID);
			break;
		case R.id.menu_calibrate:
			openCalibration();
			break;
		case R.id.menu_nickname:
			intent.setClass(getApplicationContext(), ConfigurationActivity.class);
			intent.putExtra("button", getResources().getString(R.string.save_configuration));
			// Passes the save label as "button" and whether output is paused as "muted".
			intent.putExtra("muted", service.player.isOutputPaused());
			startActivity(intent);
			break;
		case R.id.menu_about:
			intent.setClass(getApplicationContext(), AboutActivity.class);
			startActivity(intent);
			break;
		default:
			// Unhandled items go to the superclass; handled ones return true to consume the
			// selection.
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}

	@Override
	protected void onPause() {
		// nowPlaying is only created once the service is ready, so the service check guards it.
		if (service != null)
			nowPlaying.detachListener();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume, so coming back to any tab while the service is down brings up
		// the ACTIVITY_DISCONNECT_ID dialog.
		if (!FlockedupService.running)
			showDialog(ACTIVITY_DISCONNECT_ID);
	}

	@Override
	protected void onServiceReady() {
		// BoundServiceConnection calls this after setting service, so service.player can be read
		// here.
		super.onServiceReady();
		nowPlaying = new NowPlayingPanel(this, service.player);
		nowPlaying.refreshState();
	}

	protected void updateSwipeTabs(Class myClass) {
		// myClass must be one of tabClasses; otherwise current ends equal to the array length.
		int current = 0;
		while (current < tabClasses.length && tabClasses[current] != myClass)
			current++;

		// With four tabs, current 0 gives left 3 and right 1, and current 3 gives left 2 and right
		// 0.
		int left = (current == 0) ? tabClasses.length - 1 : current - 1;
		int right = (current + 1) % tabClasses.length;

		leftIntent = new Intent(this, tabClasses[left]);
		rightIntent = new Intent(this, tabClasses[right]);

		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		// Measuring the tab row gives the side titles measured widths, which size the gradients
		// below.
		findViewById(R.id.swipeable_tabs).measure(width, height);

		int bright = getResources().getColor(R.color.swipe_bright);
		int faded = getResources().getColor(R.color.swipe_faded);

		String leftText = getResources().getString(tabTitleIds[left]);
		TextView leftTitle = (TextView) findViewById(R.id.tv_swipe_left);
		// Keeps the last two thirds: a 9-character title keeps its last 6 characters, from index
		// 3.
		leftTitle.setText(leftText.substring(leftText.length() / 3));

		// Faded at the outer edge, bright from half the title's width on, since CLAMP holds the
		// end colour.
		LinearGradient gradient = new LinearGradient(0, 0, leftTitle.getMeasuredWidth() / 2, 0,
				faded, bright, Shader.TileMode.CLAMP);
		leftTitle.getPaint().setShader(gradient);

		String center = getResources().getString(tabTitleIds[current]);
		((TextView) findViewById(R.id.tv_swipe_center)).setText(center);

		String rightText = getResources().getString(tabTitleIds[right]);
		// Keeps the first two thirds, so a 9-character title keeps characters 0 to 5.
		rightText = rightText.substring(0,
				rightText.length() * 2 / 3);
		TextView rightTitle = (TextView) findViewById(R.id.tv_swipe_right);
		rightTitle.setText(rightText);

		// Bright at the inner edge, fading across the whole title width.
		gradient = new LinearGradient(0, 0, rightTitle.getMeasuredWidth(), 0,
				bright, faded, Shader.TileMode.CLAMP);
		rightTitle.getPaint().setShader(gradient);

		gestureDetector = new GestureDetector(new GestureListener(this));
		gestureDetector.setIsLongpressEnabled(false);
	}
}
