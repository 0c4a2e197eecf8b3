/*
 * Base of the messages passed to HubState.onMessage; subclasses add a value field.
 */
package com.lanroto.SDK2;

/**
 * A message the hub publishes to its current state; text may be null.
 */
public class HubMessage {
	public String text;

	public HubMessage(String text) {
		this.text = text;
	}
}
