/*
 * Exercises the stores, Downloader, the ContentFactory parsers, MyFileWriter, the Programme feed
 * parser and BitmapHelper directly, with no screens. sync() downloads a resource URL, formats it
 * with its arguments and asserts one fixed status. async() logs the callbacks of an asynchronous
 * get in order and waits until the log ends with "finish". Data tests first load publications or
 * magazines through sync and then check how updates merge, persist and answer.
 */
package com.raldanex;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.solreto.content.ContentFactory;
import com.solreto.content.Magazine;
import com.solreto.content.Publication;
import com.solreto.feed.activity.programma.ProgrammaGroupUtility;
import com.solreto.feed.utility.MyFileWriter;
import com.solreto.net.DownloadResult;
import com.solreto.net.Downloader;
import com.solreto.net.IDownloadListener;
import com.raldanex.activity.ProgrammaActivity;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the screens rest on: stores, downloads and the purchase verdict, feed, file and blur. */
public class RulesTest extends AppTestBase {

	private static String sync(int resId, Object... args) {
		// String.format fills the URL template's placeholders, such as the publication id 137.
		DownloadResult r = Downloader.getInstance().getSync(String.format(SolretoApp.getUrl(resId), args));
		assertEquals(8, r.getStatus());
		return new String(r.getData());
	}

	private static String async(String url) throws Exception {
		// StringBuffer's synchronized appends let the listener's callbacks and the polling
		// condition share the log.
		final StringBuffer log = new StringBuffer();
		Downloader.getInstance().get(url, new IDownloadListener() {
			public void onSuccess(byte[] data) {
				log.append("success ");
			}

			public void onFailure(int status) {
				log.append("failure " + status + " ");
			}

			public void onFinish() {
				log.append("finish");
			}
		});
		waitFor("the request", new Callable<Boolean>() {
			public Boolean call() {
				// onFinish is expected last, after either onSuccess or onFailure.
				return log.toString().endsWith("finish");
			}
		});
		return log.toString();
	}

	@Test
	public void publicationStoreUpdate() {
		String text = sync(R.string.url_publications);
		// update reports a change: the first load gives true, the same text gives false, and a
		// changed date gives true. The three magazines loaded for 137 survive that update.
		// getPubID maps 1002 to 137 but gives 0 for 2001, because 139's list was never loaded. A
		// magazine update for the unknown publication 999 gives false.
		assertTrue(PublicationStore.update(ContentFactory.getPublications(text)));
		assertTrue(MagazineStore.update(137, ContentFactory.getMagazines(sync(R.string.url_publication_list, 137))));
		assertFalse(PublicationStore.update(ContentFactory.getPublications(text)));
		assertTrue(PublicationStore.update(ContentFactory.getPublications(text.replace("2014-08-01", "2014-09-01"))));
		assertEquals(3, PublicationStore.get(137).getMagazines().size());
		assertEquals(137, PublicationStore.getPubID(1002));
		assertEquals(0, PublicationStore.getPubID(2001));
		assertFalse(MagazineStore.update(999, ContentFactory.getMagazines("[{\"id\":1}]")));
	}

	@Test
	public void magazineStoreKeepsLocalStateAndSavesIt() throws Exception {
		PublicationStore.update(ContentFactory.getPublications(sync(R.string.url_publications)));
		MagazineStore.update(139, ContentFactory.getMagazines(sync(R.string.url_publication_list, 139)));
		Magazine m = MagazineStore.get(139, 2002);
		// Local fields set on the stored 2002 must survive a merge with a fresh list in which the
		// content version was raised to 2 and the entry, second in the list, was renamed. After
		// the merge the name is new but the content version stays 1.
		m.setContentVersion(1);
		m.setNewVersion(2);
		m.setConfirm(1);
		m.setHasDetail(true);
		server.setContentVersion(2002, 2);
		List<Magazine> fresh = ContentFactory.getMagazines(sync(R.string.url_publication_list, 139));
		fresh.get(1).setName("Renamed");
		MagazineStore.update(139, fresh);
		PublicationStore.saveAll();
		// what a restart reads back
		File file = new File(SolretoApp.getInstance().getFilesDir(), "publications.json");
		List<Publication> stored = ContentFactory.getPublications(new String(Files.readAllBytes(file.toPath())));
		// The same checks run on the live entry and on the copy read back from publications.json
		// after saveAll.
		for (Magazine s : new Magazine[] { MagazineStore.get(139, 2002), stored.get(1).getMagazines().get(1) }) {
			assertEquals(2002, s.getId());
			assertEquals("Renamed", s.getName());
			assertEquals(1, s.getContentVersion());
			assertEquals(2, s.getNewVersion());
			assertEquals(1, s.getConfirm());
			assertTrue(s.hasDetail());
		}
		assertEquals(2, stored.get(1).getMagazines().size());
	}

	@Test
	public void downloaderFailures() throws Exception {
		// A missing path fails with status 404. A port with nothing listening fails with -1. Both
		// still end with onFinish, and a normal sync afterwards still returns the four posts.
		assertEquals("failure 404 finish", async(SolretoApp.getUrl(R.string.url_base) + "/nothing"));
		// Port 0 picks a free port; closing the socket leaves nothing listening on it.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		assertEquals("failure -1 finish", async("http://127.0.0.1:" + port + "/api/posts"));
		assertEquals(4, ContentFactory.getPosts(sync(R.string.url_posts)).size());
	}

	@Test
	public void verdictFollowsLoginAndPurchase() throws Exception {
		server.recordPurchase("demo", 1002);
		// Without a login the verdict is false even though the purchase is recorded. After logging
		// in with the returned token, 1002 is allowed and the unbought 2002 is not.
		assertFalse(new JSONObject(sync(R.string.url_magazine_verify, 1002)).getBoolean("allowed"));
		JSONObject login = new JSONObject(sync(R.string.url_login, "demo", "demo"));
		AccountStore.setLogin("demo", login.getString("token"));
		assertTrue(ContentFactory.getPurchaseInfo(sync(R.string.url_magazine_verify, 1002)).isAllowed());
		assertFalse(ContentFactory.getPurchaseInfo(sync(R.string.url_magazine_verify, 2002)).isAllowed());
	}

	@Test
	public void fileWriterKeepsDataAndHourMark() {
		MyFileWriter w = new MyFileWriter();
		w.saveOnInternalStorage(SolretoApp.getInstance(), "<rss/>", "feed.xml");
		assertEquals("<rss/>", w.readOnInternalStorage(SolretoApp.getInstance(), "feed.xml"));
		assertTrue(w.checkIfFileExist(SolretoApp.getInstance(), "feed.xml"));
		assertFalse(w.checkIfFileExist(SolretoApp.getInstance(), "data_last_access.txt"));
		// Trace of the hour mark: with no data_last_access.txt the check gives true and the file
		// now exists. It stays true on the next call, turns false after updateTimeFile, and is
		// true again once the file holds an empty string.
		assertTrue(w.checkOneHourLastAccess(SolretoApp.getInstance()));
		assertTrue(w.checkIfFileExist(SolretoApp.getInstance(), "data_last_access.txt"));
		assertTrue(w.checkOneHourLastAccess(SolretoApp.getInstance()));
		w.updateTimeFile(SolretoApp.getInstance());
		assertFalse(w.checkOneHourLastAccess(SolretoApp.getInstance()));
		w.saveOnInternalStorage(SolretoApp.getInstance(), "", "data_last_access.txt");
		assertTrue(w.checkOneHourLastAccess(SolretoApp.getInstance()));
	}

	@Test
	public void feedKeepsGenreTwoWithPaymentLabel() {
		// Of three items (genre 2 free, genre 1, genre 2 paid), only the two genre-2 items are
		// kept. groupAndDate joins c_group and e_date with a space. e_date 1408878000 mod 86400 is
		// 39600 s, which is 11:00 in UTC and is the time the subtitle shows. The subtitle strips
		// the description's markup. %1$d reuses the id.
		ProgrammaActivity.setLanguage(1);
		String item = "<item a_id='%d' b_genre='%d' c_group='3' d_kind='k' e_date='1408878000' f_end='0'"
				+ " g_payment='%d'><title>T%1$d</title><description>&lt;b&gt;D&lt;/b&gt;</description>"
				+ "<location>L</location></item>";
		List<HashMap<String, String>> items = new ProgrammaGroupUtility().startToParse("<rss><channel>"
				+ String.format(item, 1, 2, 0) + String.format(item, 2, 1, 0) + String.format(item, 3, 2, 1)
				+ "</channel></rss>");
		assertEquals(2, items.size());
		assertEquals("T1", items.get(0).get("title"));
		assertEquals("3 1408878000", items.get(0).get("groupAndDate"));
		assertEquals("11:00 - L - D", items.get(0).get("subtitle"));
		assertTrue(items.get(1).get("subtitle").contains("PAID ADMISSION - 11:00"));
	}

	@Test
	public void blurMixesAnEdge() {
		// The bitmap is 20×4, red in columns 0–9 and blue in 10–19, blurred with radius 3. Pixel
		// (9,2) borders the blue half, so both channels mix there. (0,0) is more than 3 columns
		// from blue and stays pure red. The input is left untouched and a new bitmap comes back.
		Bitmap b = Bitmap.createBitmap(20, 4, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		for (int x = 10; x < 20; x++) {
			for (int y = 0; y < 4; y++) {
				b.setPixel(x, y, Color.BLUE);
			}
		}
		Bitmap out = com.solreto.util.BitmapHelper.fastblur(b, 3);
		assertNotSame(b, out);
		int edge = out.getPixel(9, 2);
		assertTrue(Color.red(edge) > 0 && Color.red(edge) < 255);
		assertTrue(Color.blue(edge) > 0 && Color.blue(edge) < 255);
		assertEquals(Color.RED, b.getPixel(9, 2));
		assertEquals(Color.RED, out.getPixel(0, 0));
	}
}
