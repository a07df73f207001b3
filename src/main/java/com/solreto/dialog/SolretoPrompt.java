/*
 * SolretoLogin with the prompt text as its message; the form and submission are inherited.
 */
package com.solreto.dialog;

import android.app.Activity;

import com.raldanex.R;

/**
 * The login form, telling the user that the content needs an account.
 */
public class SolretoPrompt extends SolretoLogin {

	public SolretoPrompt(Activity activity) {
		super(activity, R.string.text_prompt);
	}
}
