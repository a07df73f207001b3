/*
 * Version prompt: build() inflates the checkbox layout, remembers the checkbox for isAlertDimiss()
 * and formats the stored name into the message; OK and Cancel route to onAccept and onCancel,
 * whose base versions dismiss the dialog.
 */
package com.solreto.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import com.raldanex.R;

/**
 * Asks whether to download an issue's new version. Callers override onAccept/onCancel and call
 * super; isAlertDimiss() tells whether "don't ask again" is checked.
 */
public class SolretoVersion extends SolretoDialog {

	private String name;
	/**
	 * Set in each build(), so it is null before the first show and isAlertDimiss() is then false.
	 */
	private CheckBox dismissBox;

	public SolretoVersion(Activity activity) {
		super(activity);
	}

	/**
	 * Must be called before show(), since build() reads the name only when the dialog is created.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public boolean isAlertDimiss() {
		return dismissBox != null && dismissBox.isChecked();
	}

	public void onAccept() {
		dialog.dismiss();
	}

	public void onCancel() {
		dialog.dismiss();
	}

	@Override
	protected AlertDialog.Builder build() {
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_version, null);
		dismissBox = (CheckBox) view.findViewById(R.id.version_dismiss);
		return new AlertDialog.Builder(activity).setTitle(R.string.text_version_title)
				.setMessage(String.format(activity.getString(R.string.text_version), name))
				.setView(view)
				.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						onAccept();
					}
				})
				.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						onCancel();
					}
				});
	}
}
