/*
 * A fixed information dialog showing the contact title and text, with a single OK button that only
 * closes it; SolretoDialog builds and shows it.
 */
package com.solreto.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import com.raldanex.R;

public class SolretoContact extends SolretoDialog {

	public SolretoContact(Activity activity) {
		super(activity);
	}

	@Override
	protected AlertDialog.Builder build() {
		return new AlertDialog.Builder(activity).setTitle(R.string.title_contact)
				.setMessage(R.string.text_contact).setPositiveButton(R.string.text_ok, null);
	}
}
