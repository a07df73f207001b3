/*
 * Shows a PurchaseInfo's title and formatted price; the buy button starts an ACTION_VIEW intent
 * for the info's URL and the dialog then closes as usual, while Cancel just closes it.
 */
package com.solreto.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.raldanex.R;
import com.solreto.content.PurchaseInfo;

/**
 * The server's offer for a paid issue; buying opens the offer's page in the browser.
 */
public class SolretoPurchase extends SolretoDialog {

	private final PurchaseInfo info;

	public SolretoPurchase(Activity activity, PurchaseInfo info) {
		super(activity);
		this.info = info;
	}

	@Override
	protected AlertDialog.Builder build() {
		return new AlertDialog.Builder(activity).setTitle(info.getTitle())
				.setMessage(activity.getString(R.string.text_purchase_price, info.getPrice()))
				.setPositiveButton(R.string.text_purchase_buy, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// Uri.parse runs on each click; whatever activity handles ACTION_VIEW for
						// that URL takes over from here.
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getUrl())));
					}
				})
				.setNegativeButton(R.string.text_cancel, null);
	}
}
