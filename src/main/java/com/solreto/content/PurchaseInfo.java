/*
 * Purchase answer from the server. allowed is required, so JSON without it makes getPurchaseInfo
 * return null; title, price and url are optional strings, null when absent.
 */
package com.solreto.content;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseInfo {

	private boolean allowed;
	private String title;
	private String price;
	private String url;

	PurchaseInfo(JSONObject json) throws JSONException {
		allowed = json.getBoolean("allowed");
		title = ContentFactory.getString(json, "title");
		price = ContentFactory.getString(json, "price");
		url = ContentFactory.getString(json, "url");
	}

	public boolean isAllowed() {
		return allowed;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}

	public String getUrl() {
		return url;
	}
}
