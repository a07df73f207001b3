/*
 * Keeps the user name and token in private shared preferences, fetched through the application
 * instance on every call, so SolretoApp.onCreate must have run first. Both keys are written or
 * removed together, each time with a synchronous commit.
 */
package com.raldanex;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The logged-in account, kept in the "account" preferences across restarts.
 */
public class AccountStore {

	private static final String PREFS = "account";
	private static final String KEY_USER = "user";
	private static final String KEY_TOKEN = "token";

	private static SharedPreferences getPrefs() {
		return SolretoApp.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized boolean isLoggedIn() {
		// Only the token decides the state: a stored user name without a token counts as logged
		// out.
		return getToken() != null;
	}

	public static synchronized void clearLogin() {
		getPrefs().edit().remove(KEY_USER).remove(KEY_TOKEN).commit();
	}

	public static synchronized void setLogin(String user, String token) {
		getPrefs().edit().putString(KEY_USER, user).putString(KEY_TOKEN, token).commit();
	}

	public static synchronized String getUser() {
		return getPrefs().getString(KEY_USER, null);
	}

	public static synchronized String getToken() {
		return getPrefs().getString(KEY_TOKEN, null);
	}
}
