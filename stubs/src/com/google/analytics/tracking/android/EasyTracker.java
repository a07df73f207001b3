/*
 * Stand-in for the analytics library's EasyTracker (not available here): it only logs the hits.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

public class EasyTracker {

	private static EasyTracker sInstance;
	private static Tracker sTracker;

	public static synchronized EasyTracker getInstance() {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public static synchronized Tracker getTracker() {
		if (sTracker == null) {
			sTracker = new Tracker();
		}
		return sTracker;
	}

	public void activityStart(Activity activity) {
		Log.d(Tracker.TAG, "activityStart " + activity.getClass().getName());
	}
}
