/*
 * Stand-in for the analytics library's Tracker (not available here): it only logs the hits.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	static final String TAG = "Analytics";

	public void sendView(String screen) {
		Log.d(TAG, "view " + screen);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.d(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
	}
}
