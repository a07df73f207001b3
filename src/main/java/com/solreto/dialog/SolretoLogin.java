/*
 * The login dialog: onShow replaces OK's click handling with submit(), which checks both fields
 * and hands a URL to send(); send requests it and, on a successful answer, stores the login and
 * closes the dialog. Subclasses reuse form, text and send with other layouts and URLs.
 */
package com.solreto.dialog;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.raldanex.AccountStore;
import com.raldanex.R;
import com.raldanex.SolretoApp;
import com.solreto.base.SolretoListener;
import com.solreto.net.Downloader;
import com.solreto.util.UrlHelper;

/**
 * User and password. OK keeps the dialog open until the server accepts the login.
 */
public class SolretoLogin extends SolretoDialog {

	/**
	 * A string resource shown above the form, 0 for none.
	 */
	private final int message;

	public SolretoLogin(Activity activity) {
		this(activity, 0);
	}

	protected SolretoLogin(Activity activity, int message) {
		super(activity);
		this.message = message;
	}

	@Override
	protected AlertDialog.Builder build() {
		AlertDialog.Builder builder = form(R.string.pref_account_login, R.layout.dialog_login);
		if (message != 0) {
			builder.setMessage(message);
		}
		return builder;
	}

	protected AlertDialog.Builder form(int title, int layout) {
		return new AlertDialog.Builder(activity).setTitle(title)
				.setView(activity.getLayoutInflater().inflate(layout, null))
				.setPositiveButton(R.string.text_ok, null)
				.setNegativeButton(R.string.text_cancel, null);
	}

	@Override
	protected void onShow() {
		// Setting the listener on the shown button itself bypasses AlertDialog's dismiss-on-click,
		// so a refused or empty login leaves the form open.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	protected void submit() {
		String user = text(R.id.login_user);
		String password = text(R.id.login_password);
		if (user.length() == 0 || password.length() == 0) {
			toast(R.string.text_login_empty);
			return;
		}
		send(String.format(SolretoApp.getUrl(R.string.url_login), UrlHelper.encode(user),
				UrlHelper.encode(password)), R.string.text_login_refused);
	}

	/**
	 * Valid only while dialog holds the shown form; the view with this id must be a TextView.
	 */
	protected String text(int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * A successful answer logs in and closes the dialog; a refusal keeps it open.
	 */
	protected void send(String url, final int refused) {
		// Captured so the dismiss closes the dialog this request came from even if show() has
		// replaced dialog meanwhile; onSuccess runs on the download thread, hence the posting
		// below.
		final AlertDialog current = dialog;
		Downloader.getInstance().get(url, new SolretoListener(activity) {
			@Override
			public void onSuccess(byte[] data) {
				try {
					JSONObject answer = new JSONObject(new String(data));
					if (answer.optBoolean("success")) {
						AccountStore.setLogin(answer.getString("user"), answer.getString("token"));
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								current.dismiss();
							}
						});
						return;
					}
				} catch (JSONException e) {
				}
				// Reached on a false or missing success flag, and on an answer that is not JSON or
				// lacks user or token.
				toast(refused);
			}
		});
	}
}
