/*
 * Published message carrying the tap calibration's good-tap count alongside its hint text.
 */
package com.lanroto.SDK2;

/**
 * Tap calibration progress: value is the number of good taps, text the hint or null.
 */
public class CalibrationStatus extends HubMessage {
	public int value;

	public CalibrationStatus(int value, String text) {
		super(text);
		this.value = value;
	}
}
