/*
 * Single constant; SendMessageTask appends it to the query as to=SESSION.
 */
package com.lanroto.SDK2;

/**
 * Who a hub message goes to; the name is sent as the "to" query value.
 */
public enum Recipient {
	SESSION
}
