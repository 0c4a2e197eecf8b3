/*
 * Base for hub work items: execute does the work and returns the reply, or null when there is
 * nothing to report.
 */
package com.lanroto.SDK2;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One unit of work for the hub thread; the reply goes to callback, errors are logged under tag.
 */
abstract class HubTask {
	/**
	 * Set by each subclass constructor, e.g. connect, join, start or refresh.
	 */
	String tag;
	Callback callback;

	abstract JSONObject execute() throws IOException, JSONException;
}
