/*
 * Merges a publication's issue list into the data held by PublicationStore and maps issue ids to
 * files under the magazines folder. Each issue has a package directory named by its id, with
 * id_thumb and id_image files beside it. Issue lookups go through the stored publication's list,
 * while the file methods take only an id and read or write through SolretoStore.
 */
package com.raldanex;

import com.solreto.content.Magazine;
import com.solreto.content.Publication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A publication's issues (kept in PublicationStore) and their files: the unzipped package, the
 * thumb and the cover, all under the magazines folder of the app's files directory.
 */
public class MagazineStore {

	/**
	 * The publication's issues become the list in its order. An issue already known keeps its
	 * instance, updated from the new one, so its local state stays. False when the publication
	 * isn't stored.
	 */
	public static boolean update(int pubId, List<Magazine> list) {
		// Locks the same monitor as PublicationStore's synchronized static methods, so the lookup,
		// merge and save run as one step against its loads and saves.
		synchronized (PublicationStore.class) {
			Publication pub = PublicationStore.get(pubId);
			if (pub == null) {
				return false;
			}
			List<Magazine> old = pub.getMagazines();
			List<Magazine> result = new ArrayList<Magazine>();
			// Order and membership come only from list, and issues missing from it are dropped.
			// Example: old [5, 7] and new [7, 9] give [old 7 updated, new 9].
			for (Magazine mgz : list) {
				Magazine known = find(old, mgz.getId());
				if (known != null) {
					known.updateBy(mgz);
					result.add(known);
				} else {
					result.add(mgz);
				}
			}
			pub.setMagazines(result);
			// Writes the whole publications file, not just this publication.
			PublicationStore.saveAll();
			return true;
		}
	}

	public static Magazine get(int pubId, int id) {
		synchronized (PublicationStore.class) {
			Publication pub = PublicationStore.get(pubId);
			if (pub == null) {
				return null;
			}
			return find(pub.getMagazines(), id);
		}
	}

	/**
	 * Linear scan that returns the first issue with the id; a null list or no match gives null.
	 */
	private static Magazine find(List<Magazine> list, int id) {
		if (list != null) {
			for (Magazine mgz : list) {
				if (mgz.getId() == id) {
					return mgz;
				}
			}
		}
		return null;
	}

	public static String getHomeFolder() {
		return new File(SolretoApp.getInstance().getFilesDir(), "magazines").getPath();
	}

	public static String getPath(int id) {
		return new File(getHomeFolder(), String.valueOf(id)).getPath();
	}

	/**
	 * True only when the id's package path exists as a directory; a plain file of that name
	 * doesn't count.
	 */
	public static boolean hasPackage(int id) {
		return SolretoStore.existDir(getPath(id));
	}

	private static File getThumbFile(int id) {
		return new File(getHomeFolder(), id + "_thumb");
	}

	private static File getImageFile(int id) {
		return new File(getHomeFolder(), id + "_image");
	}

	public static synchronized boolean hasThumb(int id) {
		return getThumbFile(id).isFile();
	}

	public static synchronized byte[] getThumb(int id) {
		return SolretoStore.readFile(getThumbFile(id));
	}

	public static synchronized void saveThumb(int id, byte[] data) {
		SolretoStore.writeFile(getThumbFile(id), data);
	}

	public static synchronized void removeThumb(int id) {
		getThumbFile(id).delete();
	}

	public static synchronized boolean hasImage(int id) {
		return getImageFile(id).isFile();
	}

	public static synchronized byte[] getImage(int id) {
		return SolretoStore.readFile(getImageFile(id));
	}

	public static synchronized void saveImage(int id, byte[] data) {
		SolretoStore.writeFile(getImageFile(id), data);
	}
}
