/*
 * Holds one issue as received from the server, plus fields the app keeps itself, and round-trips
 * through JSON. The constructor reads what toJSON writes, so issues stored in publications.json
 * come back with their local state. updateBy merges a fresh server copy into a kept instance, and
 * compareTo orders issues newest first by date.
 */
package com.solreto.content;

import org.json.JSONException;
import org.json.JSONObject;

public class Magazine implements Comparable<Magazine> {

	/**
	 * Required: the constructor throws when id is missing, which fails the enclosing parse.
	 */
	private int id;
	private int pub_id;
	private String name;
	private String description;
	private String date;
	/**
	 * updateBy overwrites version, but it leaves content_version, new_version and confirm alone,
	 * so values set through their setters survive a server refresh.
	 */
	private int version;
	private int content_version;
	private int new_version;
	private int confirm;
	private boolean free;
	private boolean remove;
	private String thumb;
	private String image;
	private boolean has_detail;

	Magazine(JSONObject json) throws JSONException {
		id = json.getInt("id");
		// Optional fields default to 0, false or null when absent, so a stored file that lacks a
		// key still loads.
		pub_id = json.optInt("pub_id");
		name = ContentFactory.getString(json, "name");
		description = ContentFactory.getString(json, "description");
		date = ContentFactory.getString(json, "date");
		version = json.optInt("version");
		content_version = json.optInt("content_version");
		new_version = json.optInt("new_version");
		confirm = json.optInt("confirm");
		free = json.optBoolean("free");
		remove = json.optBoolean("remove");
		thumb = ContentFactory.getString(json, "thumb");
		image = ContentFactory.getString(json, "image");
		has_detail = json.optBoolean("has_detail");
	}

	public int getId() {
		return id;
	}

	public int getPubId() {
		return pub_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getContentVersion() {
		return content_version;
	}

	public void setContentVersion(int contentVersion) {
		this.content_version = contentVersion;
	}

	public int getNewVersion() {
		return new_version;
	}

	public void setNewVersion(int newVersion) {
		this.new_version = newVersion;
	}

	public int getConfirm() {
		return confirm;
	}

	public void setConfirm(int confirm) {
		this.confirm = confirm;
	}

	public boolean isFree() {
		return free;
	}

	public boolean isRemove() {
		return remove;
	}

	public String getThumb() {
		return thumb;
	}

	public String getImage() {
		return image;
	}

	public boolean hasDetail() {
		return has_detail;
	}

	public void setHasDetail(boolean hasDetail) {
		this.has_detail = hasDetail;
	}

	/**
	 * Takes the server's fields; the local state (content version, new version, confirm, detail
	 * flag) stays.
	 */
	public void updateBy(Magazine m) {
		// id is not copied; callers match issues by id before merging, as MagazineStore.update
		// does.
		pub_id = m.pub_id;
		name = m.name;
		description = m.description;
		date = m.date;
		version = m.version;
		free = m.free;
		remove = m.remove;
		thumb = m.thumb;
		image = m.image;
	}

	/**
	 * Newest first: dates are yyyy-MM-dd, so the string order is the date order.
	 */
	@Override
	public int compareTo(Magazine another) {
		// A null date counts as the empty string, the smallest string, so issues without a date
		// sort last in this newest-first order.
		String mine = date == null ? "" : date;
		String other = another.date == null ? "" : another.date;
		// Comparing other to mine, rather than mine to other, is what makes the order descending.
		return other.compareTo(mine);
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("pub_id", pub_id);
		// Putting a null value removes the key, so null strings are absent in the stored form and
		// read back as null.
		json.put("name", name);
		json.put("description", description);
		json.put("date", date);
		json.put("version", version);
		json.put("content_version", content_version);
		json.put("new_version", new_version);
		json.put("confirm", confirm);
		json.put("free", free);
		json.put("remove", remove);
		json.put("thumb", thumb);
		json.put("image", image);
		json.put("has_detail", has_detail);
		return json;
	}
}
