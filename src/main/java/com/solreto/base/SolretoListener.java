/*
 * Download callbacks that may arrive on any thread, with each UI change posted to the activity.
 * With the short constructor only failure toasts appear. The titled constructor builds a
 * non-cancelable progress dialog in onStart, feeds it percentages in onProgress and dismisses it
 * in onFinish. onSuccess does nothing and leaves the data to subclasses.
 */
package com.solreto.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.raldanex.R;
import com.solreto.net.IDownloadListener;

/**
 * Download listener that tells the user about a failure and, when built with a title, shows the
 * download's progress. Every UI call is posted to the activity's UI thread.
 */
public class SolretoListener implements IDownloadListener {

	private final Activity activity;
	private ProgressDialog progress;
	private boolean indeterminate;
	/**
	 * Null marks the no-dialog mode, which onStart, onProgress and onFinish all check.
	 */
	private String title;

	public SolretoListener(Activity a) {
		this.activity = a;
	}

	public SolretoListener(Activity a, boolean indeterminate, String title, String subtitle) {
		this.activity = a;
		this.indeterminate = indeterminate;
		this.title = title + " - " + subtitle;
	}

	public void onStart() {
		if (title == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				progress = new ProgressDialog(activity);
				progress.setTitle(title);
				progress.setIndeterminate(indeterminate);
				if (!indeterminate) {
					progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progress.setMax(100);
				}
				progress.setCancelable(false);
				progress.show();
			}
		});
	}

	public void onSuccess(byte[] data) {
	}

	public void onProgress(long current, long total) {
		// An unknown or zero total is skipped, so the division below never divides by zero.
		if (title == null || total <= 0) {
			return;
		}
		// Multiplies before dividing, in long, so small fractions aren't lost: 512 of 2048 bytes
		// gives 25.
		final int percent = (int) (current * 100 / total);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// An update that runs before the dialog exists is ignored.
				if (progress != null) {
					progress.setProgress(percent);
				}
			}
		});
	}

	public void onFailure(int status) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, R.string.text_download_error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void onFinish() {
		if (title == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
			}
		});
	}
}
