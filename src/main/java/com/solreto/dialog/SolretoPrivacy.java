/*
 * A fixed information dialog showing the privacy title and text, with a single OK button that only
 * closes it.
 */
package com.solreto.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import com.raldanex.R;

public class SolretoPrivacy extends SolretoDialog {

	public SolretoPrivacy(Activity activity) {
		super(activity);
	}

	@Override
	protected AlertDialog.Builder build() {
		return new AlertDialog.Builder(activity).setTitle(R.string.title_privacy)
				.setMessage(R.string.text_privacy).setPositiveButton(R.string.text_ok, null);
	}
}
