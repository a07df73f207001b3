package com.raldanex;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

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
		ConnectivityManager cm = (ConnectivityManager) getInstance().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
