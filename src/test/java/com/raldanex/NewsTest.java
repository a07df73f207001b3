/*
 * Exercises the News tab of MainActivity: the post list, the background image taken from the first
 * post, the teaser strip, the two-column large layout and a paid download. view() finds a view
 * inside pager page 0. list() waits until an AdapterView there has its expected count and laid-out
 * rows. tap() clicks a row and waits for the intent MainActivity records as started. Each test
 * builds its own activity into main, which all three helpers read.
 */
package com.raldanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldanex.activity.BaseActivity;
import com.raldanex.activity.GalleryActivity;
import com.raldanex.activity.MainActivity;
import com.raldanex.activity.NewsActivity;
import com.raldanex.activity.PostActivity;
import com.raldanex.activity.PostWebActivity;
import com.solreto.content.Post;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Native graphics make decoded bitmaps hold real pixels, which the getPixel comparison in the
 * first test needs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsTest extends AppTestBase {

	private MainActivity main;

	private View view(int id) {
		Fragment f = main.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":0");
		return f == null || f.getView() == null ? null : f.getView().findViewById(id);
	}

	private AdapterView<?> list(final int id, final int count) throws Exception {
		waitFor("list " + id, new Callable<Boolean>() {
			public Boolean call() {
				AdapterView<?> l = (AdapterView<?>) view(id);
				// Requiring laid-out children as well as the count matters because tap passes
				// getChildAt(pos) as the clicked view.
				return l != null && l.getAdapter() != null && l.getAdapter().getCount() == count
						&& l.getChildCount() > 0;
			}
		});
		return (AdapterView<?>) view(id);
	}

	private Intent tap(AdapterView<?> l, int pos) throws Exception {
		// A negative position skips the click and only waits, for a start that an earlier action
		// such as an accepted login dialog sets off.
		if (pos >= 0) {
			l.performItemClick(l.getChildAt(pos), pos, l.getItemIdAtPosition(pos));
		}
		waitFor("a started activity", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(main).peekNextStartedActivity() != null;
			}
		});
		// The wait only peeks and leaves the intent in place. This call consumes it, so the next
		// tap waits for a new start.
		return shadowOf(main).getNextStartedActivity();
	}

	private static void assertOpens(Class<?> screen, Intent i) {
		assertEquals(screen.getName(), i.getComponent().getClassName());
	}

	@Test
	public void newsListsPostsShowsFirstImageAndOpensPosts() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AdapterView<?> list = list(R.id.newslistView, 4);
		assertEquals("The festival week is here", ((Post) list.getItemAtPosition(0)).getTitle());
		final ImageView bg = (ImageView) view(R.id.mainimageView);
		waitFor("the background", new Callable<Boolean>() {
			public Boolean call() {
				return bg.getDrawable() != null;
			}
		});
		// The shown background and p1.png, decoded the same way, must agree at pixel (5,5), which
		// shows the first post's image became the background.
		byte[] p1 = Files.readAllBytes(new File("stubs/data/images/p1.png").toPath());
		assertEquals(BitmapFactory.decodeByteArray(p1, 0, p1.length).getPixel(5, 5),
				((BitmapDrawable) bg.getDrawable()).getBitmap().getPixel(5, 5));
		// Row 0 opens PostActivity and row 2 opens PostWebActivity. Either way, the tapped Post
		// itself, the same instance, becomes PublicationStore's temp post.
		assertOpens(PostActivity.class, tap(list, 0));
		assertSame(list.getItemAtPosition(0), PublicationStore.getTempPost());
		assertOpens(PostWebActivity.class, tap(list, 2));
		assertSame(list.getItemAtPosition(2), PublicationStore.getTempPost());
	}

	@Test
	public void unreadableReloadKeepsTheShownTeasersAndPosts() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AdapterView<?> strip = list(R.id.tipslistview, 3);
		AdapterView<?> posts = list(R.id.newslistView, 4);
		settle();
		// Port 0 lets the system pick a free port. Every path is answered with a bare "<html>"
		// body, and http.proxyPort is set to that port for the reload.
		HttpServer garbage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		garbage.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write("<html>".getBytes());
				exchange.close();
			}
		});
		garbage.start();
		System.setProperty("http.proxyPort", String.valueOf(garbage.getAddress().getPort()));
		((NewsActivity) main.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":0")).loadData();
		settle();
		garbage.stop(0);
		// After the unreadable reload, the rows captured earlier still work: teaser 1 still opens
		// its link and post 0 still opens PostActivity.
		assertEquals(Intent.ACTION_VIEW, tap(strip, 1).getAction());
		assertOpens(PostActivity.class, tap(posts, 0));
	}

	@Test
	@Config(qualifiers = "large")
	public void largeLayoutSplitsPostsInTwoColumns() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the "large" qualifier the four posts split two per list. Row 0 of the right list is
		// the web post "Tickets for the evening shows", which is post 2, so the left list holds
		// posts 0–1 and the right list posts 2–3.
		list(R.id.newslistView, 2);
		AdapterView<?> right = list(R.id.newslistView2, 2);
		assertOpens(PostWebActivity.class, tap(right, 0));
		assertEquals("Tickets for the evening shows", PublicationStore.getTempPost().getTitle());
	}

	@Test
	public void teasersOpenTheirLinkOrDownloadTheirIssue() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AdapterView<?> strip = list(R.id.tipslistview, 3);
		// Teaser 0 can only resolve its issue once publication 137 is stored. It then downloads
		// issue 1001 and opens GalleryActivity on it, with three files in its package directory,
		// while teaser 1 opens a link.
		waitFor("publication 137", new Callable<Boolean>() {
			public Boolean call() {
				return PublicationStore.get(137) != null;
			}
		});
		Intent i = tap(strip, 1);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://www.event-host.example/", i.getDataString());
		i = tap(strip, 0);
		assertOpens(GalleryActivity.class, i);
		assertEquals(1001, i.getIntExtra(BaseActivity.KEY_ID, 0));
		assertEquals(3, new File(MagazineStore.getPath(1001)).list().length);
	}

	@Test
	public void paidTeaserDownloadsOnceLoggedInAndBought() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AdapterView<?> strip = list(R.id.tipslistview, 3);
		waitFor("publication 137", new Callable<Boolean>() {
			public Boolean call() {
				return PublicationStore.get(137) != null;
			}
		});
		// The purchase is recorded before the tap, so once the login prompt is accepted the paid
		// check passes and issue 1002 opens with no purchase dialog. performItemClick needs no row
		// view here, so null is passed.
		server.recordPurchase("demo", 1002);
		strip.performItemClick(null, 2, 2);
		waitFor("the login prompt", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) prompt.findViewById(R.id.login_user)).setText("demo");
		((TextView) prompt.findViewById(R.id.login_password)).setText("demo");
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent i = tap(strip, -1);
		assertOpens(GalleryActivity.class, i);
		assertEquals(1002, i.getIntExtra(BaseActivity.KEY_ID, 0));
	}
}
