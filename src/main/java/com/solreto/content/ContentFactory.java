/*
 * Turns server JSON text into content objects through their package-private JSON constructors.
 * Each list parser is all-or-nothing: one bad element, such as an object without its required id,
 * makes the whole call return null rather than a partial list. Callers must tell a null result,
 * meaning a parse failure, from an empty list, meaning a valid empty array.
 */
package com.solreto.content;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the content objects from the server's JSON. Text that does not parse gives null.
 */
public class ContentFactory {

	public static List<Publication> getPublications(String text) {
		try {
			JSONArray array = new JSONArray(text);
			List<Publication> result = new ArrayList<Publication>();
			for (int i = 0; i < array.length(); i++) {
				// Publication also parses its nested magazines, so one bad issue fails the whole
				// list.
				result.add(new Publication(array.getJSONObject(i)));
			}
			return result;
		} catch (JSONException e) {
			return null;
		}
	}

	public static List<Magazine> getMagazines(String text) {
		try {
			JSONArray array = new JSONArray(text);
			List<Magazine> result = new ArrayList<Magazine>();
			for (int i = 0; i < array.length(); i++) {
				result.add(new Magazine(array.getJSONObject(i)));
			}
			return result;
		} catch (JSONException e) {
			return null;
		}
	}

	public static Magazine getMagazine(String text) {
		try {
			// Expects a single object; any text that isn't a JSON object, including an array,
			// gives null.
			return new Magazine(new JSONObject(text));
		} catch (JSONException e) {
			return null;
		}
	}

	public static PurchaseInfo getPurchaseInfo(String text) {
		try {
			return new PurchaseInfo(new JSONObject(text));
		} catch (JSONException e) {
			return null;
		}
	}

	public static List<Teaser> getTeasers(String text) {
		try {
			JSONArray array = new JSONArray(text);
			List<Teaser> result = new ArrayList<Teaser>();
			for (int i = 0; i < array.length(); i++) {
				result.add(new Teaser(array.getJSONObject(i)));
			}
			return result;
		} catch (JSONException e) {
			return null;
		}
	}

	public static List<Post> getPosts(String text) {
		try {
			JSONArray array = new JSONArray(text);
			List<Post> result = new ArrayList<Post>();
			for (int i = 0; i < array.length(); i++) {
				result.add(new Post(array.getJSONObject(i)));
			}
			return result;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The string at name, or null when it is absent or JSON null (optString would give "null").
	 */
	static String getString(JSONObject json, String name) {
		if (json.isNull(name)) {
			return null;
		}
		// Non-string values such as numbers come back in their string form, so 42 gives "42".
		return json.optString(name);
	}
}
