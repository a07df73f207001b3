/*
 * Keeps the running Application in a static field set in onCreate, so the stores can reach
 * context, resources and files without one being passed in; getInstance returns null before
 * onCreate has run.
 */
package com.raldanex;

import android.app.Application;

import com.solreto.feed.utility.MyFileWriter;

public class SolretoApp extends Application {

	private static SolretoApp instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static SolretoApp getInstance() {
		return instance;
	}

	public static String getUrl(int resId) {
		return getInstance().getString(resId);
	}

	public static boolean hasInternetConnection() {
		return new MyFileWriter().checkForInternet(getInstance());
	}
}
