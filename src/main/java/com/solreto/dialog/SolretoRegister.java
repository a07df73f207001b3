/*
 * Registration form built on SolretoLogin: it uses the register layout and fields, sends the three
 * encoded values to the register URL through the inherited send(), and adds two links that record
 * a choice in info and close the dialog, so a dismiss listener can read the choice via getInfo().
 */
package com.solreto.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.raldanex.R;
import com.raldanex.SolretoApp;
import com.solreto.util.UrlHelper;

/**
 * User, password and e-mail; a success also logs in. Its two links close it and say which one
 * was chosen through getInfo(): 1 subscription conditions, 2 privacy.
 */
public class SolretoRegister extends SolretoLogin {

	private int info;

	public SolretoRegister(Activity activity) {
		super(activity);
	}

	public int getInfo() {
		return info;
	}

	@Override
	public void show() {
		// Reset before each show so a link chosen last time is not reported after a later close by
		// OK or Cancel.
		info = 0;
		super.show();
	}

	@Override
	protected AlertDialog.Builder build() {
		return form(R.string.pref_account_register, R.layout.dialog_register);
	}

	@Override
	protected void onShow() {
		super.onShow();
		link(R.id.register_spc, 1);
		link(R.id.register_privacy, 2);
	}

	private void link(int id, final int value) {
		dialog.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				info = value;
				dialog.dismiss();
			}
		});
	}

	@Override
	protected void submit() {
		String user = text(R.id.register_user);
		String password = text(R.id.register_password);
		String email = text(R.id.register_email);
		if (user.length() == 0 || password.length() == 0 || email.length() == 0) {
			toast(R.string.text_register_empty);
			return;
		}
		send(String.format(SolretoApp.getUrl(R.string.url_register), UrlHelper.encode(user),
				UrlHelper.encode(password), UrlHelper.encode(email)), R.string.text_register_refused);
	}
}
