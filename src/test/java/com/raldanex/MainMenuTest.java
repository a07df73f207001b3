/*
 * Drives MainActivity's action bar and options menu under Robolectric: the pager tabs, the title
 * bar, refreshing the Programme feed, the search field, Settings, the info dialogs, and the login,
 * logout and register dialogs. Before each test, open() builds the activity and waits until the
 * News and Programme tabs have adapters and two magazines are in MagazineStore, so no test has to
 * wait for the first load. item() finds a menu item by its visible title, and select() fires it
 * and then runs posted work. shows, fill, ok and closed then check and drive the most recent
 * AlertDialog.
 */
package com.raldanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldanex.activity.MainActivity;
import com.raldanex.activity.SearchActivity;
import com.raldanex.activity.SettingActivity;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MainMenuTest extends AppTestBase {

	private MainActivity activity;

	/** Starts MainActivity and lets every tab finish its first download. */
	@Before
	public void open() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the tabs", new Callable<Boolean>() {
			public Boolean call() {
				// The wait needs both tab lists and the magazine entries 1001 under 137 and 2001
				// under 139; refreshReloadsProgrammeOnScreen compares against the Programme
				// adapter captured here.
				return list(0, R.id.newslistView) != null && list(2, R.id.mainListView) != null
						&& MagazineStore.get(137, 1001) != null && MagazineStore.get(139, 2001) != null;
			}
		});
	}

	/**
	 * Pages are looked up by the tag format FragmentPagerAdapter uses, "android:switcher:<pager
	 * id>:<position>", so tab 2 is the third page. The method returns null until that fragment
	 * exists and has inflated its view, which lets waitFor poll it safely.
	 */
	private ListAdapter list(int tab, int id) {
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":" + tab);
		return f == null || f.getView() == null ? null : ((ListView) f.getView().findViewById(id)).getAdapter();
	}

	/** The native menu item MainActivity.onCreateOptionsMenu added, found by title. */
	private MenuItem item(Menu menu, String title) {
		// With a null menu, the options menu is read by reflection out of the window's panel state
		// for FEATURE_OPTIONS_PANEL, because the activity does not hand out the Menu it built.
		if (menu == null) {
			Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
					from(int.class, Window.FEATURE_OPTIONS_PANEL), from(boolean.class, false));
			menu = ReflectionHelpers.getField(panel, "menu");
		}
		MenuItem found = null;
		// The search is depth first: an item matches by title, or else its submenu is searched.
		// The loop stops at the first hit, and null comes back when no title matches.
		for (int i = 0; found == null && i < menu.size(); i++) {
			MenuItem it = menu.getItem(i);
			found = title.equals(it.getTitle().toString()) ? it
					: it.hasSubMenu() ? item(it.getSubMenu(), title) : null;
		}
		return found;
	}

	private void select(String title) {
		// Calls onMenuItemSelected as the framework would for a tapped item, then idles the main
		// looper so work the handler posted, such as showing a dialog, has run before any assert.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(null, title));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A text of 0 skips the message check; the login and register dialogs use it because their
	 * fields are read by view id. The dialog is returned so fill and ok can act on it.
	 */
	private AlertDialog shows(int title, int text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(title), shadowOf(dialog).getTitle().toString());
		if (text != 0) {
			assertEquals(activity.getString(text), shadowOf(dialog).getMessage().toString());
		}
		return dialog;
	}

	private static void fill(AlertDialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	private static void ok(AlertDialog dialog) {
		// Whether the dialog then closes is up to the activity's handler;
		// accountLoginLogoutRegister relies on a refused login leaving it open.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Gives waitFor a condition that turns true once the dialog is no longer showing, which
	 * happens only after a login or registration has been answered.
	 */
	private static Callable<Boolean> closed(final AlertDialog dialog) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return !dialog.isShowing();
			}
		};
	}

	@Test
	public void startShowsTabsTitleAndBar() {
		PagerAdapter tabs = activity.getmViewPager().getAdapter();
		String titles = "";
		for (int i = 0; i < tabs.getCount(); i++) {
			// Each title is followed by a comma, so the four tabs join to exactly
			// "News,Magazines,Programme,Catalogue,".
			titles += tabs.getPageTitle(i) + ",";
		}
		assertEquals("News,Magazines,Programme,Catalogue,", titles);
		CharSequence title = activity.getSupportActionBar().getTitle();
		assertEquals("Raldanex Newsstand", title.toString());
		// The title must be styled text, not a plain String.
		assertTrue(title instanceof Spanned);
		Drawable icon = ((ImageView) activity.findViewById(android.R.id.home)).getDrawable();
		// The icon and the bar background are compared by the resource id they were created from,
		// not by pixels; the bar container and its background are private fields reached by
		// reflection.
		assertEquals(R.drawable.ic_action_rimini, shadowOf(icon).getCreatedFromResId());
		Object bar = ReflectionHelpers.getField(activity.getActionBar(), "mContainerView");
		Drawable bg = ReflectionHelpers.getField(bar, "mBackground");
		assertEquals(R.drawable.bg_striped, shadowOf(bg).getCreatedFromResId());
	}

	@Test
	public void refreshReloadsProgrammeOnScreen() throws Exception {
		// Deleting the stored feed before Refresh means its return proves a new download. The
		// adapter identity check proves the Programme page also replaced the list on screen.
		final File feed = new File(activity.getFilesDir(), "timeFileFolder/programma_activity_data.txt");
		final ListAdapter days = list(2, R.id.mainListView);
		activity.getmViewPager().setCurrentItem(2);
		assertTrue(feed.delete());
		select("Refresh");
		waitFor("the feed again", new Callable<Boolean>() {
			public Boolean call() {
				return feed.exists() && list(2, R.id.mainListView) != days;
			}
		});
	}

	@Test
	public void enterInSearchFieldListsMatchingIssues() throws Exception {
		// The Search item's action view is this EditText. Enter before the item is selected starts
		// nothing, as the null check shows. After select("Search") the same key starts
		// SearchActivity with the typed text under SEARCHITEM.
		EditText field = (EditText) item(null, "Search").getActionView();
		field.setText("SUMMER");
		KeyEvent enter = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
		field.dispatchKeyEvent(enter);
		assertNull(shadowOf(activity).getNextStartedActivity());
		select("Search");
		field.dispatchKeyEvent(enter);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("SUMMER", intent.getStringExtra("SEARCHITEM"));
		assertEquals("Raldanex Magazine August 2014,Raldanex Catalogue Summer 2014,", found(intent));
		// putExtra replaces the query on the same intent. A query with no hits must give no rows
		// and the visible empty text, which found() reports as a lone "-".
		assertEquals("-", found(intent.putExtra("SEARCHITEM", "zzz")));
	}

	/** What SearchActivity lists for the intent, or "-" with its empty text on screen. */
	private static String found(Intent intent) {
		// SearchActivity is built by hand from the recorded intent, because Robolectric only
		// records a start and does not follow it.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		ListAdapter list = ((ListView) search.findViewById(R.id.search_list)).getAdapter();
		TextView empty = (TextView) search.findViewById(R.id.search_empty);
		String names = "";
		for (int i = 0; i < list.getCount(); i++) {
			names += list.getItem(i) + ",";
		}
		// The empty view's text is also asserted, so "-" means the empty state was shown with the
		// right message.
		if (empty.getVisibility() == View.VISIBLE) {
			assertEquals(search.getString(R.string.text_search_empty), empty.getText().toString());
			names += "-";
		}
		return names;
	}

	@Test
	public void settingsShowsAccountState() {
		select("Settings");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The same intent builds SettingActivity twice. The second build sees the login that
		// AccountStore.setLogin has just stored, so the summary changes.
		assertEquals("Not logged in", summary(intent));
		AccountStore.setLogin("demo", "t-1");
		assertEquals("Logged in as demo", summary(intent));
	}

	/**
	 * findPreference on the activity is a deprecated API, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	private static String summary(Intent intent) {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		return settings.findPreference("login").getSummary().toString();
	}

	@Test
	public void contactAndPrivacyShowTheirDialogs() {
		select("Contact");
		shows(R.string.title_contact, R.string.text_contact);
		select("Privacy");
		shows(R.string.title_privacy, R.string.text_privacy);
	}

	@Test
	public void accountLoginLogoutRegister() throws Exception {
		select("Login");
		// Trace of the login: with only a user name, the empty-field toast shows (count 1). A
		// wrong password gives the refusal toast once the answer arrives (count 2) and the dialog
		// stays open. The right password closes the dialog with no third toast, which the count of
		// 2 on the later line confirms.
		AlertDialog login = shows(R.string.pref_account_login, 0);
		fill(login, R.id.login_user, "demo");
		ok(login);
		assertEquals(activity.getString(R.string.text_login_empty), ShadowToast.getTextOfLatestToast());
		fill(login, R.id.login_password, "wrong");
		ok(login);
		waitFor("the refusal", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() == 2;
			}
		});
		assertEquals(activity.getString(R.string.text_login_refused), ShadowToast.getTextOfLatestToast());
		assertTrue(login.isShowing());
		fill(login, R.id.login_password, "demo");
		ok(login);
		waitFor("the login", closed(login));
		assertTrue(AccountStore.isLoggedIn());
		assertEquals(2, ShadowToast.shownToastCount());
		// After login the menu hides Login and Register and shows Logout. Logout takes effect with
		// no wait and swaps them back.
		assertFalse(item(null, "Login").isVisible() || item(null, "Register").isVisible());
		assertTrue(item(null, "Logout").isVisible());
		select("Logout");
		assertFalse(AccountStore.isLoggedIn());
		assertTrue(item(null, "Login").isVisible() && item(null, "Register").isVisible());
		assertFalse(item(null, "Logout").isVisible());

		select("Register");
		// Each link in the register dialog opens a second dialog, which must become the latest
		// before shows() checks it, hence the idle. Register is reopened every round because the
		// link dialog has replaced it as the latest.
		shows(R.string.pref_account_register, 0).findViewById(R.id.register_spc).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shows(R.string.title_spc, R.string.text_spc);
		select("Register");
		shows(R.string.pref_account_register, 0).findViewById(R.id.register_privacy).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shows(R.string.title_privacy, R.string.text_privacy);
		select("Register");
		AlertDialog register = shows(R.string.pref_account_register, 0);
		fill(register, R.id.register_user, "anna");
		fill(register, R.id.register_password, "pw");
		fill(register, R.id.register_email, "anna@mail.example");
		// A successful registration closes the dialog and leaves the new user logged in, as shown
		// by AccountStore's user and the visible Logout item.
		ok(register);
		waitFor("the new account", closed(register));
		assertEquals("anna", AccountStore.getUser());
		assertTrue(item(null, "Logout").isVisible());
	}
}
