/*
 * Walks CalibrationActivity from the playlist menu through its headphone warning, ten microphone
 * taps and a speaker test. The Host fakes the headset state and each tap's clicks and amplitude.
 * The server's records show the lags the calibration reports. The second test shows that a busy
 * DeviceMicrophone leads to an error dialog, a return to Playlists and RESULT_CANCELED.
 */
package com.lanroto.flockedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.DeviceMicrophone;

public class CalibrationTest extends AppTest {
	@After
	public void freeTheMicrophone() {
		// busy is static, so it is reset after every test to keep a busy microphone out of the
		// next one.
		DeviceMicrophone.busy = false;
	}

	/**
	 * After the i-th good tap the image must be EGGS[i * 9 / 10]; for example, i = 1 gives index
	 * 0, i = 5 gives 4 and i = 9 gives 8.
	 */
	static final int[] EGGS = { R.drawable.egg1, R.drawable.egg2, R.drawable.egg3, R.drawable.egg4, R.drawable.egg5,
			R.drawable.egg6, R.drawable.egg7, R.drawable.egg8, R.drawable.egg9, R.drawable.egg10 };

	static String hint(CalibrationActivity calibration) {
		return calibration.hintView.getText().toString();
	}

	static int image(CalibrationActivity calibration) {
		// Identifies the image by the resource it was built from, so it can be compared with EGGS.
		return shadowOf(calibration.micImage.getDrawable()).getCreatedFromResId();
	}

	CalibrationActivity open() {
		PlaylistActivity playlists = startNamed("Bob");
		shadowOf(playlists).clickMenuItem(R.id.menu_calibrate);
		return awaitScreen(CalibrationActivity.class);
	}

	/** Taps and waits for the hint the tap gets. */
	void tap(CalibrationActivity calibration, int clicks, int amplitude, String hint) {
		// The app runs 150 ms before every tap, and then the test waits until the hint starts with
		// the expected text.
		host.run(150);
		host.tap(clicks, amplitude);
		await(hint, () -> hint(calibration).startsWith(hint));
	}

	@Test
	public void tenTapsThenChirpsCalibrateWhateverTheHubsClock() {
		// A 7500 ms skew on the server checks that the calibration result does not depend on the
		// hub's clock.
		server.clockSkew = 7500;
		host.headset(true);
		CalibrationActivity calibration = open();
		// While the user reads the headphone warning, the calibration's hub takes the hub's clock.
		await("the hub's clock", () -> Math.abs(calibration.calibrator.getClockOffset() - 7500) < 1000);
		host.headset(false);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(300);
		// Amplitude 0 is too soft, and two clicks in one tap are scratchy; neither counts, since
		// the first good tap still leaves 9 to go.
		tap(calibration, 1, 0, "Tap harder");
		tap(calibration, 2, 20000, "Scratchy tap");
		for (int i = 1; i <= 9; i++) {
			tap(calibration, 1, 20000, "Good tap\n" + (10 - i) + " more taps to go");
			int egg = EGGS[i * 9 / 10];
			await("egg frame " + i, () -> image(calibration) == egg);
		}
		// The tenth good tap ends the microphone stage and opens the speaker screen.
		host.tap(1, 20000);
		await("the speaker screen", () -> calibration.findViewById(R.id.calib_spkr_start) != null);
		// The reported mic_lag must be between 20 and 39 ms.
		await("a lag of about 30 ms", () -> server.records.stream().anyMatch(r -> r.matches(
				"calibration:result .*\"mic_lag\":(2[0-9]|3[0-9]).*")));

		calibration.findViewById(R.id.calib_spkr_start).performClick();
		await("analyzing", () -> hint(calibration).startsWith("Analyzing"));
		// The speaker analysis gets 40 seconds, longer than the 15-second default of await.
		assertTrue(host.await(() -> calibration.findViewById(R.id.calib_done_button) != null, 40000));
		// The reported speaker lag must be between 20 and 45 ms.
		await("a speaker lag of about 30 ms", () -> server.records.stream().anyMatch(r -> r.matches(
				"calibration:result \\{\"lags\".*\"lag\":(2[0-9]|3[0-9]|4[0-5])\\}")));
		calibration.findViewById(R.id.calib_done_button).performClick();
		awaitScreen(PlaylistActivity.class);
		assertEquals(Activity.RESULT_OK, shadowOf(calibration).getResultCode());
	}

	@Test
	public void headphonesAreWarnedOfAndABusyMicrophoneIsAnError() {
		host.headset(true);
		// The microphone is marked busy before opening, so recording fails only once the warning
		// is accepted.
		DeviceMicrophone.busy = true;
		CalibrationActivity calibration = open();
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(host.app.getString(R.string.calib_warn_headphones), DialogsTest.message(warning));
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(100);

		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("the microphone cannot start recording", DialogsTest.message(error));
		error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.run(100);
		awaitScreen(PlaylistActivity.class);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(calibration).getResultCode());
	}
}
