/*
 * Read-only news item built from server JSON. Every field is optional: strings are null when
 * absent, ids are 0, and page and publication are never null.
 */
package com.solreto.content;

import org.json.JSONException;
import org.json.JSONObject;

public class Post {

	private String title;
	private String short_text;
	private String text;
	private String published_at;
	private String image_url;
	private String link;
	private int magazine_id;
	private int publication_id;
	private JSONObject page;
	private JSONObject publication;

	Post(JSONObject json) throws JSONException {
		title = ContentFactory.getString(json, "title");
		short_text = ContentFactory.getString(json, "short_text");
		text = ContentFactory.getString(json, "text");
		published_at = ContentFactory.getString(json, "published_at");
		image_url = ContentFactory.getString(json, "image_url");
		link = ContentFactory.getString(json, "link");
		// An empty link becomes null, so callers test only for null to know whether a post links
		// anywhere.
		if (link != null && link.length() == 0) {
			link = null;
		}
		magazine_id = json.optInt("magazine_id");
		publication_id = json.optInt("publication_id");
		// Missing or non-object page data becomes an empty object, so getPage never returns null
		// and callers can use opt methods on it directly.
		page = json.optJSONObject("page");
		if (page == null) {
			page = new JSONObject();
		}
		publication = json.optJSONObject("publication");
		if (publication == null) {
			publication = new JSONObject();
		}
	}

	public String getTitle() {
		return title;
	}

	public String getShort_text() {
		return short_text;
	}

	public String getText() {
		return text;
	}

	public String getPublished_at() {
		return published_at;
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

	public int getPublicationId() {
		return publication_id;
	}

	public JSONObject getPage() {
		return page;
	}

	public JSONObject getPublication() {
		return publication;
	}
}
