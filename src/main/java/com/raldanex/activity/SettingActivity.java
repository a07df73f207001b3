/*
 * Shows the account preferences and keeps them in step with AccountStore. refreshAccount sets the
 * login summary, enables login and register only when logged out, and enables logout only when
 * logged in. It runs on creation, after logout, and whenever a login or register dialog is
 * dismissed, so whatever those dialogs store shows up once they close.
 */
package com.raldanex.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.solreto.dialog.SolretoLogin;
import com.solreto.dialog.SolretoRegister;
import com.raldanex.AccountStore;
import com.raldanex.R;

/**
 * The account settings: its state, and login, register and logout.
 */
public class SettingActivity extends SherlockPreferenceActivity {

	/**
	 * One listener is shared by both dialogs. Dismissal triggers the refresh, not success, so a
	 * cancelled dialog refreshes too.
	 */
	private final DialogInterface.OnDismissListener mRefresh = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dlg) {
			refreshAccount();
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);

		findPreference("login").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return open(new SolretoLogin(SettingActivity.this));
			}
		});

		findPreference("register").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// SolretoRegister can be passed to open, which takes a SolretoLogin, so it is a
				// subclass of it.
				return open(new SolretoRegister(SettingActivity.this));
			}
		});

		findPreference("logout").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Clears user and token together, then refreshes so that the logout item disables
				// itself.
				AccountStore.clearLogin();
				refreshAccount();
				return true;
			}
		});

		refreshAccount();
	}

	private boolean open(SolretoLogin dialog) {
		dialog.setOnDismiss(mRefresh);
		dialog.show();
		return true;
	}

	@SuppressWarnings("deprecation")
	private void refreshAccount() {
		boolean in = AccountStore.isLoggedIn();
		Preference login = findPreference("login");
		if (in) {
			login.setSummary(String.format(getString(R.string.pref_account_state_in), AccountStore.getUser()));
		} else {
			login.setSummary(R.string.pref_account_state_out);
		}
		login.setEnabled(!in);
		findPreference("register").setEnabled(!in);
		findPreference("logout").setEnabled(in);
	}

}
