/*
 * Holds the publication list in a static field, loaded lazily from publications.json once per
 * process and written back whole by saveAll. Every public method synchronizes on the class, and
 * MagazineStore locks the same class when it merges issues. Callers change the returned objects in
 * place and then persist them with saveAll. tempPost is kept only in memory and is never written.
 */
package com.raldanex;

import com.solreto.content.ContentFactory;
import com.solreto.content.Magazine;
import com.solreto.content.Post;
import com.solreto.content.Publication;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * The publications and their issues, kept in publications.json under the app's files directory.
 * The list is read on first use and written by saveAll.
 */
public class PublicationStore {

	private static final String FILE_NAME = "publications.json";

	/**
	 * Null until a file has been read or a list stored; after removeAll it stays null and the file
	 * is not read again.
	 */
	private static List<Publication> publications;
	private static boolean loaded = false;
	private static Post tempPost;

	private static File getFile() {
		return new File(SolretoApp.getInstance().getFilesDir(), FILE_NAME);
	}

	private static void load() {
		if (loaded) {
			return;
		}
		// Marked loaded before reading, so a missing or unparseable file isn't read again, and
		// publications stays null until update stores a list.
		loaded = true;
		byte[] data = SolretoStore.readFile(getFile());
		if (data != null) {
			publications = ContentFactory.getPublications(new String(data));
		}
	}

	/**
	 * Null before the first list is stored.
	 */
	public static synchronized List<Publication> getAll() {
		load();
		return publications;
	}

	public static synchronized Publication get(int id) {
		load();
		if (publications != null) {
			for (Publication pub : publications) {
				if (pub.getId() == id) {
					return pub;
				}
			}
		}
		return null;
	}

	/**
	 * Stores the server's list. Publications already known keep their issues. Returns true when
	 * the list differs from the stored one.
	 */
	public static synchronized boolean update(List<Publication> list) {
		load();
		// The first stored list and any size difference count as a change; otherwise entries are
		// compared pairwise by position, so a reordering counts too. Example: stored [1, 2] and
		// new [2, 1] give true.
		boolean changed = publications == null || publications.size() != list.size();
		for (int i = 0; i < list.size(); i++) {
			Publication pub = list.get(i);
			if (!changed && !sameInfo(publications.get(i), pub)) {
				changed = true;
			}
			// get still searches the old list, because publications is replaced only after the
			// loop; this is how known publications carry over their issues. The old issue list
			// instance is shared, not copied.
			Publication old = get(pub.getId());
			if (old != null) {
				pub.setMagazines(old.getMagazines());
			}
		}
		publications = list;
		saveAll();
		return changed;
	}

	/**
	 * Compares only id, name, last-published time and the update flag; issue lists are ignored.
	 */
	private static boolean sameInfo(Publication a, Publication b) {
		return a.getId() == b.getId() && equal(a.getName(), b.getName())
				&& equal(a.getLast_published_atAsString(), b.getLast_published_atAsString())
				&& a.isUpdateMgz() == b.isUpdateMgz();
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static synchronized void removeAll() {
		loaded = true;
		publications = null;
		getFile().delete();
	}

	public static synchronized void saveAll() {
		// Nothing is written until a list exists, so saveAll before the first update leaves the
		// file absent.
		if (publications == null) {
			return;
		}
		try {
			JSONArray array = new JSONArray();
			for (Publication pub : publications) {
				array.put(pub.toJSON());
			}
			// The file's modification time is what getUpdateTime returns, so every save moves it,
			// including a save from MagazineStore.update.
			SolretoStore.writeFile(getFile(), array.toString().getBytes());
		} catch (JSONException e) {
		}
	}

	private static File getThumbFile(int pubId) {
		return new File(MagazineStore.getHomeFolder(), "pub_" + pubId + "_thumb");
	}

	public static synchronized boolean hasThumb(int pubId) {
		return getThumbFile(pubId).isFile();
	}

	public static synchronized byte[] getThumb(int pubId) {
		return SolretoStore.readFile(getThumbFile(pubId));
	}

	/**
	 * When the publication list was last stored, or null before that.
	 */
	public static synchronized Date getUpdateTime() {
		File file = getFile();
		if (!file.isFile()) {
			return null;
		}
		return new Date(file.lastModified());
	}

	/**
	 * The publication holding the magazine, or 0 when no stored publication does.
	 */
	public static synchronized int getPubID(int magazineId) {
		load();
		if (publications != null) {
			for (Publication pub : publications) {
				List<Magazine> mgzs = pub.getMagazines();
				if (mgzs == null) {
					continue;
				}
				for (Magazine mgz : mgzs) {
					if (mgz.getId() == magazineId) {
						return pub.getId();
					}
				}
			}
		}
		return 0;
	}

	public static synchronized void storeTempPost(Post post) {
		tempPost = post;
	}

	public static synchronized Post getTempPost() {
		return tempPost;
	}
}
