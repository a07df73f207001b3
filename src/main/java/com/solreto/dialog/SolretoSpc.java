/*
 * A fixed information dialog showing the subscription conditions title and text, with a single OK
 * button that only closes it.
 */
package com.solreto.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import com.raldanex.R;

public class SolretoSpc extends SolretoDialog {

	public SolretoSpc(Activity activity) {
		super(activity);
	}

	@Override
	protected AlertDialog.Builder build() {
		return new AlertDialog.Builder(activity).setTitle(R.string.title_spc)
				.setMessage(R.string.text_spc).setPositiveButton(R.string.text_ok, null);
	}
}
