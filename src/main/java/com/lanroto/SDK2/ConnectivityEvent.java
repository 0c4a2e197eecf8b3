/*
 * Message with no text; only the boolean flag carries information.
 */
package com.lanroto.SDK2;

/**
 * Published when the network comes or goes; value is true while connected.
 */
public class ConnectivityEvent extends HubMessage {
	public boolean value;

	public ConnectivityEvent(boolean value) {
		super(null);
		this.value = value;
	}
}
