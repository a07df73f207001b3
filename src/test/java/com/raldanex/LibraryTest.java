/*
 * Plain JUnit tests of ZipHelper, ZipReader, UrlHelper, ContentFactory and ProgrammaGroupUtility,
 * using zip files made in a temporary folder.
 */
package com.raldanex;

import static org.junit.Assert.*;

import com.solreto.content.ContentFactory;
import com.solreto.content.Magazine;
import com.solreto.content.Post;
import com.solreto.feed.activity.programma.ProgrammaGroupUtility;
import com.solreto.util.UrlHelper;
import com.solreto.util.ZipHelper;
import com.solreto.util.ZipReader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Library calls of the first commit and the content parsing rules; no Android needed. */
public class LibraryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A zip of name/text pairs; a name ending in "/" is a directory entry. */
	private String zip(String... entries) throws Exception {
		File f = tmp.newFile();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		// Entries come in name, text pairs, so an odd count runs past the array end.
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			out.write(entries[i + 1].getBytes("UTF-8"));
			out.closeEntry();
		}
		out.close();
		return f.getPath();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void unzipReplacesTargetAndRefusesZipSlip() throws Exception {
		File target = new File(tmp.getRoot(), "1001");
		target.mkdirs();
		// A file already in the target must be gone afterwards, showing that unzip replaces the
		// folder rather than merging into it.
		new File(target, "old.png").createNewFile();
		// e/page03.png has no directory entry of its own, so unzip has to create its parent.
		assertTrue(ZipHelper.unzip(zip("page01.png", "one", "d/", "", "d/page02.png", "two",
				"e/page03.png", "three"), target.getPath()));
		assertEquals("one", read(new File(target, "page01.png")));
		assertEquals("two", read(new File(target, "d/page02.png")));
		assertEquals("three", read(new File(target, "e/page03.png")));
		assertFalse(new File(target, "old.png").exists());

		// An entry whose path climbs out of the target makes unzip return false and remove the
		// target, including the page01 it had already written, and write nothing beside it.
		assertFalse(ZipHelper.unzip(zip("page01.png", "one", "../evil.png", "bad"), target.getPath()));
		assertFalse(target.exists());
		assertFalse(new File(tmp.getRoot(), "evil.png").exists());
	}

	@Test
	public void entriesByNameOrNull() throws Exception {
		String file = zip("page01.png", "one", "page02.png", "two");
		assertEquals("two", new String(ZipHelper.getEntry(file, "page02.png"), "UTF-8"));
		assertNull(ZipHelper.getEntry(file, "page09.png"));
		assertEquals(Arrays.asList("page01.png", "page02.png"), ZipHelper.getAllEntries(file));
		assertNull(ZipHelper.getAllEntries(new File(tmp.getRoot(), "none.zip").getPath()));
		// Counts this process's open descriptors through a Linux path: 50 calls may add fewer than
		// 25, so getAllEntries must close its zip each time.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++) {
			ZipHelper.getAllEntries(file);
		}
		assertTrue(new File("/proc/self/fd").list().length < open + 25);
		// One reader serves several lookups, found or not, before finish().
		ZipReader reader = new ZipReader(file);
		assertEquals("one", new String(reader.getEntry("page01.png"), "UTF-8"));
		assertEquals("two", new String(reader.getEntry("page02.png"), "UTF-8"));
		assertNull(reader.getEntry("page09.png"));
		reader.finish();
	}

	@Test
	public void urlEncodeRoundTrip() {
		String s = "a b&c=d/e+f%g?";
		String enc = UrlHelper.encode(s);
		// The encoding must hide every character that would split a query string, and decode must
		// invert it exactly.
		assertFalse(enc.matches(".*[ &=/?].*"));
		assertEquals(s, UrlHelper.decode(enc));
	}

	@Test
	public void contentFactoryRules() {
		String bad = "not json";
		assertNull(ContentFactory.getPublications(bad));
		// One publication without an id makes the whole list null, not a shorter list.
		assertNull(ContentFactory.getPublications("[{\"name\":\"no id\"}]"));
		assertNull(ContentFactory.getMagazines(bad));
		assertNull(ContentFactory.getMagazine(bad));
		assertNull(ContentFactory.getPurchaseInfo(bad));
		assertNull(ContentFactory.getTeasers(bad));
		assertNull(ContentFactory.getPosts(bad));

		List<Magazine> mgzs = ContentFactory.getMagazines("[{\"id\":1,\"date\":\"2014-06-01\"},"
				+ "{\"id\":2,\"date\":\"2014-08-01\"},{\"id\":3,\"date\":\"2013-12-31\"}]");
		// Magazine's natural order puts the latest date first, giving ids 2, 1, 3.
		Collections.sort(mgzs);
		assertEquals(2, mgzs.get(0).getId());
		assertEquals(3, mgzs.get(2).getId());

		List<Post> posts = ContentFactory.getPosts("[{\"id\":1},{\"id\":2,\"link\":null},"
				+ "{\"id\":3,\"link\":\"\"},{\"id\":4,\"link\":\"http://x.example/a\"}]");
		// A missing link, a JSON null and an empty string all read back as null.
		assertNull(posts.get(0).getLink());
		assertNull(posts.get(1).getLink());
		assertNull(posts.get(2).getLink());
		assertEquals("http://x.example/a", posts.get(3).getLink());
	}

	@Test
	public void eventsSortByGroupThenDate() {
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
		// Keys are group, space, timestamp; the expected order is by group, then by timestamp
		// within group 1.
		for (String key : new String[] { "2 1408878000", "1 1408960000", "1 1408878000" }) {
			HashMap<String, String> m = new HashMap<String, String>();
			m.put("groupAndDate", key);
			items.add(m);
		}
		new ProgrammaGroupUtility().sortItemsByGroup(items);
		assertEquals("1 1408878000", items.get(0).get("groupAndDate"));
		assertEquals("1 1408960000", items.get(1).get("groupAndDate"));
		assertEquals("2 1408878000", items.get(2).get("groupAndDate"));
	}
}
