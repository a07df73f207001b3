/*
 * Base for the app's dialogs: subclasses supply build(), and show() turns it into a fresh
 * AlertDialog on the UI thread, stores it in the shared dialog field, attaches the stored dismiss
 * listener and then calls onShow for wiring that needs the shown dialog.
 */
package com.solreto.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Builds and shows its AlertDialog on the UI thread, so show() may be called from any thread.
 * Every show() builds a new dialog; the dismiss listener runs however it closes.
 */
public abstract class SolretoDialog {

	protected final Activity activity;
	/**
	 * Null until the first show() has run on the UI thread; each show() replaces it.
	 */
	protected AlertDialog dialog;
	private DialogInterface.OnDismissListener listener;

	public SolretoDialog(Activity activity) {
		this.activity = activity;
	}

	public void setOnDismiss(DialogInterface.OnDismissListener listener) {
		this.listener = listener;
	}

	public void show() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog = build().create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						// The listener is read when the dialog closes, so one set after show()
						// still applies.
						if (listener != null) {
							listener.onDismiss(d);
						}
					}
				});
				dialog.show();
				onShow();
			}
		});
	}

	protected abstract AlertDialog.Builder build();

	/** Runs on the UI thread once the dialog is on screen. */
	protected void onShow() {
	}

	protected void toast(final int resId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
