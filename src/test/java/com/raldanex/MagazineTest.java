/*
 * End-to-end tests on MainActivity against the local content server: start() builds the activity
 * and returns a pager tab once downloads settle, download() presses the tab's button until it
 * offers to read, and reload() makes PublicationStore read its file again. Tests cover loading and
 * reading a free issue, what a restart fetches, login and purchase of a paid issue, and the
 * new-version offer.
 */
package com.raldanex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.raldanex.activity.GalleryActivity;
import com.raldanex.activity.MagazineActivity;
import com.raldanex.activity.MainActivity;
import com.solreto.view.BookImage;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MagazineTest extends AppTestBase {

	private ActivityController<MainActivity> app;

	/** Starts MainActivity, waits until its download threads have ended and gives the tab. */
	private View start(int position) throws Exception {
		app = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		// FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>, which is
		// how the tab is found.
		return app.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
	}

	private static String text(View tab, int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	/** Presses the tab's button and waits until it offers to read. */
	private void download(final View tab) throws Exception {
		tab.findViewById(R.id.magazine_login).performClick();
		waitFor("the download", new Callable<Boolean>() {
			public Boolean call() {
				return text(tab, R.id.magazine_login).equals(
						tab.getContext().getString(R.string.text_read_magazine));
			}
		});
	}

	/** As after a restart: the store reads back its file. */
	private static void reload() throws Exception {
		Field loaded = PublicationStore.class.getDeclaredField("loaded");
		loaded.setAccessible(true);
		// loaded is a static field, hence the null target; clearing it makes the next access read
		// the stored file.
		loaded.setBoolean(null, false);
	}

	@Test
	public void magazinesLoadDownloadAndRead() throws Exception {
		View tab = start(1);
		assertEquals("Raldanex Magazine August 2014", text(tab, R.id.magagine_title));
		ViewGroup shelf = (ViewGroup) tab.findViewById(R.id.magazine_others);
		int[] ids = { 1001, 1002, 1003 };
		assertEquals(3, shelf.getChildCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(ids[i], shelf.getChildAt(i).getId());
			// Each thumb's id is its issue id, and hasData shows that its image has arrived.
			assertTrue(((BookImage) shelf.getChildAt(i)).hasData());
		}

		download(tab);
		assertTrue(MagazineStore.hasPackage(1001));
		assertTrue(text(tab, R.id.magazine_percent).endsWith("100%"));
		tab.findViewById(R.id.magazine_login).performClick();
		final MainActivity activity = app.get();
		waitFor("the gallery", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		// Reading the next started activity consumes it, so later checks see only newer intents.
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(1001, gallery.getIntExtra(GalleryActivity.KEY_ID, 0));

		// Selecting issue 1003, which is not downloaded, switches the title and puts the button
		// back to the download text.
		shelf.findViewById(1003).performClick();
		assertEquals("Raldanex Magazine June 2014", text(tab, R.id.magagine_title));
		assertEquals(activity.getString(R.string.text_download_content),
				text(tab, R.id.magazine_login));
	}

	@Test
	public void restartShowsStoredIssuesAndReloadSwitchesPublication() throws Exception {
		start(1);
		app.pause().stop().destroy();
		reload();
		// Counting before the second start isolates the requests the restart itself makes.
		int fetched = server.requests("/api/publications/137/issues");
		View tab = start(1);
		// the update check is the only request for the stored issues
		assertEquals(fetched + 1, server.requests("/api/publications/137/issues"));
		((MagazineActivity) app.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1")).reloadMagazines(true);
		// After reloadMagazines(true) the tab shows the publication that tab 3 opens with.
		assertEquals("Raldanex Catalogue Autumn 2014", text(tab, R.id.magagine_title));
	}

	@Test
	public void paidIssueNeedsLoginAndPurchase() throws Exception {
		View tab = start(3);
		assertEquals("Raldanex Catalogue Autumn 2014", text(tab, R.id.magagine_title));
		tab.findViewById(R.id.magazine_login).performClick();
		// Pressing the paid issue's button opens the login prompt, taken as the latest dialog.
		final AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) prompt.findViewById(R.id.login_user)).setText("demo");
		((TextView) prompt.findViewById(R.id.login_password)).setText("demo");
		// OK runs submit rather than closing, so the prompt stays until the server accepts
		// demo/demo.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the purchase dialog", new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// A showing dialog other than the prompt is the purchase offer, whose message
				// carries the price.
				return d != prompt && d.isShowing();
			}
		});
		assertTrue(AccountStore.isLoggedIn());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.contains("4.50"));
		// Logging in alone does not fetch a paid issue; only after the server records the purchase
		// does the download succeed.
		assertFalse(MagazineStore.hasPackage(2002));

		server.recordPurchase("demo", 2002);
		download(tab);
		assertTrue(MagazineStore.hasPackage(2002));
	}

	/** 1001 installed, the server's content version raised, the app restarted, 1001 reselected. */
	private AlertDialog offerNewVersion() throws Exception {
		download(start(1));
		server.setContentVersion(1001, 2);
		app.pause().stop().destroy();
		reload();

		View tab = start(1);
		// The stored copy of 1001 is flagged for confirmation after the restart's update check.
		assertEquals(1, MagazineStore.get(137, 1001).getConfirm());
		// Selecting another issue first, so that reselecting 1001 brings up the version dialog.
		tab.findViewById(1002).performClick();
		tab.findViewById(1001).performClick();
		AlertDialog version = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(version.isShowing());
		return version;
	}

	@Test
	public void newContentVersionIsOfferedAndDownloaded() throws Exception {
		offerNewVersion().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// Accepting installs version 2, which survives a reload, and clears the flag.
		assertEquals(2, MagazineStore.get(137, 1001).getContentVersion());
		reload();
		assertEquals(2, MagazineStore.get(137, 1001).getContentVersion());
		assertEquals(0, MagazineStore.get(137, 1001).getConfirm());
	}

	@Test
	public void dontAskAgainDropsTheOffer() throws Exception {
		AlertDialog version = offerNewVersion();
		((CheckBox) version.findViewById(R.id.version_dismiss)).setChecked(true);
		// Cancel with the don't-ask-again box checked clears the flag but keeps version 1.
		version.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		reload();
		assertEquals(0, MagazineStore.get(137, 1001).getConfirm());
		assertEquals(1, MagazineStore.get(137, 1001).getContentVersion());
	}
}
