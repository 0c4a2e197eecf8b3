/*
 * value starts at 0 and is set after construction, since the constructor takes only the text.
 */
package com.lanroto.SDK2;

/**
 * Speaker calibration progress: value is the sequence number of the last chirp upload.
 */
public class ResultMessage extends HubMessage {
	public int value;

	public ResultMessage(String text) {
		super(text);
	}
}
