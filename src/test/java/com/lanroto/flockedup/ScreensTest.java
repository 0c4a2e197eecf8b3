/*
 * Covers moving between screens and the menu. Side titles and flings move among the queue,
 * library, playlists and nearby screens. Disconnect stops the service and offers a reconnect
 * dialog, or first asks a survey once the hub has one. The menu opens About and calibration, and
 * calibration stops the service until it is skipped.
 */
package com.lanroto.flockedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ScreensTest extends AppTest {
	/** A quick horizontal swipe across the screen, from one x to another. */
	static void fling(SwipeableActivity screen, float fromX, float toX) {
		// All three events share one down time. The move at the midpoint and the up 20 ms later
		// make a fast horizontal fling at y 200; for example, fromX 50 and toX 300 pass through x
		// 175.
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	@Test
	public void flingsAndSideTitlesMoveBetweenTheFourScreens() {
		PlaylistActivity playlists = startNamed("Bob");
		assertEquals("Playlists", ((TextView) playlists.findViewById(R.id.tv_swipe_center)).getText().toString());
		playlists.findViewById(R.id.tv_swipe_left).performClick();
		QueuedUpActivity queued = awaitScreen(QueuedUpActivity.class);
		// A rightward fling on the queue screen goes to the library, and a leftward one there
		// returns to the same queue screen.
		fling(queued, 50, 300);
		LibraryActivity library = awaitScreen(LibraryActivity.class);
		fling(library, 300, 50);
		awaitScreen(QueuedUpActivity.class, queued);
		host.screen().findViewById(R.id.tv_swipe_right).performClick();
		PlaylistActivity again = awaitScreen(PlaylistActivity.class, playlists);
		again.findViewById(R.id.tv_swipe_right).performClick();
		awaitScreen(NearbyActivity.class);
	}

	@Test
	public void disconnectAsksTheSurveyOrOffersToReconnect() throws Exception {
		PlaylistActivity playlists = startNamed("Bob");
		// Disconnect stops the service while the dialog stays up, with its reconnect button
		// visible.
		shadowOf(playlists).clickMenuItem(R.id.menu_disconnect);
		Dialog dialog = ShadowDialog.getLatestDialog();
		await("the service stopped", () -> host.service == null);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_reconnect).getVisibility());
		dialog.findViewById(R.id.dialog_reconnect).performClick();
		// Reconnect starts the service again, and the dialog closes; getSession is non-null once a
		// group is joined.
		await("a group again", () -> host.service != null && service().server.getSession() != null);
		assertFalse(dialog.isShowing());

		server.survey("Too quiet", "No friends near");
		await("the survey", () -> service().getSurveyQuestions() != null);
		// The host's activities prepare a dialog only when they make it, so this asks another screen.
		playlists.findViewById(R.id.tv_swipe_left).performClick();
		shadowOf(awaitScreen(QueuedUpActivity.class)).clickMenuItem(R.id.menu_disconnect);
		Dialog survey = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, survey.findViewById(R.id.survey).getVisibility());
		// survey1 is the second answer; clicking it logs that answer to the hub and stops the
		// service.
		RadioButton second = survey.findViewById(R.id.survey1);
		assertEquals("No friends near", second.getText().toString());
		second.performClick();
		await("the answer logged", () -> server.records.contains("survey No friends near"));
		await("the service stopped", () -> host.service == null);
		// After a further 600 the survey dialog shows the reconnect button as well.
		host.step(600);
		assertEquals(View.VISIBLE, survey.findViewById(R.id.dialog_reconnect).getVisibility());
	}

	@Test
	public void menuOpensCalibrationAndAbout() {
		PlaylistActivity playlists = startNamed("Bob");
		shadowOf(playlists).clickMenuItem(R.id.menu_about);
		AboutActivity about = awaitScreen(AboutActivity.class);
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		about.finish();
		awaitScreen(PlaylistActivity.class);

		shadowOf(playlists).clickMenuItem(R.id.menu_calibrate);
		CalibrationActivity calibration = awaitScreen(CalibrationActivity.class);
		// Opening calibration stops the service, and skipping the mic step returns to playlists.
		await("the service stopped", () -> host.service == null);
		calibration.findViewById(R.id.calib_mic_skip).performClick();
		awaitScreen(PlaylistActivity.class);
		// Back before the restarted service is up, the screen finds it stopped: dialog 3.
		Dialog disconnected = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, disconnected.findViewById(R.id.dialog_reconnect).getVisibility());
		disconnected.findViewById(R.id.dialog_reconnect).performClick();
		await("the service again", () -> host.service != null && service().server.getSession() != null);
		// FlockedupService.running is the service's static flag, true again once it has
		// reconnected.
		assertTrue(FlockedupService.running);
	}
}
