/*
 * Holds one teaser read from a JSON object: title, image URL, link and magazine id are read once
 * in the package-private constructor and only exposed through getters afterwards.
 */
package com.solreto.content;

import org.json.JSONException;
import org.json.JSONObject;

public class Teaser {

	private String title;
	private String image_url;
	private String link;
	private int magazine_id;

	Teaser(JSONObject json) throws JSONException {
		title = ContentFactory.getString(json, "title");
		image_url = ContentFactory.getString(json, "image_url");
		link = ContentFactory.getString(json, "link");
		// An empty link becomes null, so callers test only for null to know whether the teaser
		// links anywhere.
		if (link != null && link.length() == 0) {
			link = null;
		}
		magazine_id = json.optInt("magazine_id");
	}

	public String getTitle() {
		return title;
	}

	public String getImage_url() {
		return image_url;
	}

	public String getLink() {
		return link;
	}

	public int getMagazineId() {
		return magazine_id;
	}
}
