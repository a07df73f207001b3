/*
 * Checks the post screens PostActivity and PostWebActivity on their own, without MainActivity.
 * open() rebuilds the state the News tab would leave: it starts the image loader, fills
 * PublicationStore from a synchronous download of the publications list, and stores one downloaded
 * post as the temp post. Only then does it build the screen, which reads that state. readMore()
 * taps the read-more button and waits for the started intent; dialog() waits for a newly shown
 * dialog.
 */
package com.raldanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.raldanex.activity.BaseActivity;
import com.raldanex.activity.GalleryActivity;
import com.raldanex.activity.NewsActivity;
import com.raldanex.activity.PostActivity;
import com.raldanex.activity.PostWebActivity;
import com.solreto.content.ContentFactory;
import com.solreto.net.Downloader;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PostTest extends AppTestBase {

	private Activity activity;

	private static String get(int url) {
		// The URL comes from a string resource through SolretoApp.getUrl and is downloaded
		// synchronously; the body is decoded with the platform charset.
		return new String(Downloader.getInstance().getSync(SolretoApp.getUrl(url)).getData());
	}

	/** Sets up what NewsActivity leaves behind: image loader, publications, the tapped post. */
	private void open(Class<? extends Activity> screen, int post) {
		NewsActivity.initImageLoader(RuntimeEnvironment.getApplication());
		PublicationStore.update(ContentFactory.getPublications(get(R.string.url_publications)));
		PublicationStore.storeTempPost(ContentFactory.getPosts(get(R.string.url_posts)).get(post));
		activity = Robolectric.buildActivity(screen).setup().get();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Intent readMore() throws Exception {
		activity.findViewById(R.id.readmorebutton).performClick();
		waitFor("a started activity", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void assertGallery(int id, int page, Intent i) {
		// getIntExtra defaults to 0, so a missing id or page extra fails unless 0 was expected.
		// The three files in the issue's directory show that the download finished before the
		// gallery was started.
		assertEquals(GalleryActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getIntExtra(BaseActivity.KEY_ID, 0));
		assertEquals(page, i.getIntExtra(GalleryActivity.PAGE_NR, 0));
		assertEquals(3, new File(MagazineStore.getPath(id)).list().length);
	}

	private static AlertDialog dialog(final AlertDialog other) throws Exception {
		waitFor("a dialog", new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// other excludes a dialog already seen, so after the login prompt the wait ends
				// only on the next dialog; null accepts any showing dialog.
				return d != null && d != other && d.isShowing();
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void freePostShowsAndOpensItsIssueAtItsPage() throws Exception {
		open(PostActivity.class, 0);
		assertEquals("The festival week is here", text(R.id.titletextView1));
		// The read-more label ends with the page, " 2", which the gallery intent then carries as
		// PAGE_NR.
		assertTrue(text(R.id.readmorebutton).endsWith(" 2"));
		assertTrue(text(R.id.authortextView1).contains("Raldanex Magazine"));
		assertNull(((PostActivity) activity).getBlurImageFromMagazine());
		assertGallery(1001, 2, readMore());
	}

	@Test
	public void paidPostAsksLoginThenPurchaseThenDownloads() throws Exception {
		// Trace for paid post 1: the login prompt comes first. After login, with no purchase yet,
		// a purchase dialog mentioning 2.90 shows, nothing starts and issue 1002 has no package.
		// Once the purchase is recorded, read more downloads issue 1002 and opens it at page 3.
		open(PostActivity.class, 1);
		activity.findViewById(R.id.readmorebutton).performClick();
		AlertDialog prompt = dialog(null);
		assertEquals(activity.getString(R.string.text_prompt), shadowOf(prompt).getMessage().toString());
		((TextView) prompt.findViewById(R.id.login_user)).setText("demo");
		((TextView) prompt.findViewById(R.id.login_password)).setText("demo");
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog purchase = dialog(prompt);
		assertTrue(shadowOf(purchase).getMessage().toString().contains("2.90"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(MagazineStore.hasPackage(1002));
		server.recordPurchase("demo", 1002);
		assertGallery(1002, 3, readMore());
	}

	@Test
	public void webPostOpensItsLink() throws Exception {
		open(PostWebActivity.class, 2);
		assertEquals("Tickets for the evening shows", text(R.id.titletextView1));
		activity.findViewById(R.id.readmorebutton).performClick();
		// No wait is needed: the link's ACTION_VIEW intent is already recorded when the click
		// returns.
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://www.event-host.example/tickets", i.getDataString());
	}
}
