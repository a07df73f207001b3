/*
 * One publication with its issues, read from and written to JSON with the issues nested under
 * magazines. PublicationStore keeps the list of these objects, and MagazineStore replaces their
 * issue lists.
 */
package com.solreto.content;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Publication {

	private int id;
	private String name;
	private String last_published_at;
	private boolean update_mgz;
	/**
	 * Starts empty, so JSON without magazines gives an empty list. setMagazines may still put null
	 * here, and toJSON then writes an empty array.
	 */
	private List<Magazine> magazines = new ArrayList<Magazine>();

	Publication(JSONObject json) throws JSONException {
		// Only id is required; a missing id fails the whole parse.
		id = json.getInt("id");
		name = ContentFactory.getString(json, "name");
		last_published_at = ContentFactory.getString(json, "last_published_at");
		update_mgz = json.optBoolean("update_mgz");
		JSONArray array = json.optJSONArray("magazines");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				magazines.add(new Magazine(array.getJSONObject(i)));
			}
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLast_published_atAsString() {
		return last_published_at;
	}

	public boolean isUpdateMgz() {
		return update_mgz;
	}

	public List<Magazine> getMagazines() {
		return magazines;
	}

	public void setMagazines(List<Magazine> magazines) {
		this.magazines = magazines;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);
		json.put("last_published_at", last_published_at);
		json.put("update_mgz", update_mgz);
		JSONArray array = new JSONArray();
		if (magazines != null) {
			for (Magazine mgz : magazines) {
				array.put(mgz.toJSON());
			}
		}
		json.put("magazines", array);
		return json;
	}
}
