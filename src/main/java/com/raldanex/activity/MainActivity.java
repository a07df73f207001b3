/*
 * Hosts the app's main screen: a swipeable pager of content tabs with a title indicator, plus an
 * action bar holding search, refresh and an account submenu. onCreate builds the tab list, and the
 * tab order it chooses fixes the page indices that the refresh handler later maps back to fragment
 * types. The menu is built in onCreateOptionsMenu, and reloadScreen toggles the login, register
 * and logout items there from AccountStore state. Account, contact and privacy dialogs are created
 * on first use and reused after that. The refresh action finds live tab fragments through the tags
 * that FragmentPagerAdapter gives them.
 */
package com.raldanex.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.solreto.content.Publication;
import com.solreto.dialog.SolretoContact;
import com.solreto.dialog.SolretoLogin;
import com.solreto.dialog.SolretoPrivacy;
import com.solreto.dialog.SolretoRegister;
import com.solreto.dialog.SolretoSpc;
import com.solreto.feed.utility.MyFileWriter;
import com.google.analytics.tracking.android.EasyTracker;
import com.raldanex.AccountStore;
import com.raldanex.PublicationStore;
import com.raldanex.R;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SherlockFragmentActivity {

	/**
	 * Not read by the shown code; the tab titles come from string resources passed to
	 * TabsAdapter.addItem.
	 */
	private static final String[] CONTENT = {"News", "Magazines", "Catalogs"};

	public ViewPager getmViewPager() {
		return mViewPager;
	}

	TabsAdapter mTabsAdapter;

	ViewPager mViewPager;

	private boolean refreshmenu = false;
	/**
	 * Holds the last selected page index, which the page listener writes only while sortmenuitem
	 * is null.
	 */
	private int tempindicator = 0;

	/**
	 * Used only to check connectivity before magazine tabs reload.
	 */
	MyFileWriter mfw = new MyFileWriter();

	PageIndicator mIndicator;
	private MenuItem overflowmenuitem = null;
	private MenuItem loginmenuitem = null;
	private MenuItem logoutmenuitem = null;
	private MenuItem sortmenuitem = null;
	private MenuItem registermenuitem = null;

	private EditText search;

	private SolretoSpc spcDialog;
	private SolretoPrivacy privacyDialog;
	private SolretoContact contactDialog;
	private SolretoLogin loginDialog;
	private SolretoRegister registerDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.simple_titles_bottom);

		mTabsAdapter = new TabsAdapter(this, getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mTabsAdapter);
		// With at most four tabs, a limit of 3 keeps every page's fragment attached, so
		// getcachedFragment can find whichever tab is current when refresh is pressed.
		mViewPager.setOffscreenPageLimit(3);

		mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mViewPager);

		// The listener goes on the indicator rather than the pager, because the indicator has
		// already taken the pager's own listener slot and forwards page events.
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				if (sortmenuitem == null) {
					tempindicator = position;
					refreshmenu = true;
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

		});

		BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(
				R.drawable.bg_striped);
		// Repeating on both axes tiles the striped bitmap across the whole action bar instead of
		// stretching one copy.
		bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

		getSupportActionBar().setBackgroundDrawable(bg);
		getSupportActionBar().setIcon(R.drawable.ic_action_rimini);

		getSupportActionBar().setTitle(
				Html.fromHtml(getResources().getString(R.string.long_app_name)));

		// se la prima pubblicazione non ha data di pubblicazione
		// svuoto l'archivio delle pubblicazioni

		List<Publication> pubs = PublicationStore.getAll();
		// Only the first stored publication is checked; a missing last-published date there clears
		// the whole publication store, with the other entries unchecked.
		if (pubs != null && pubs.size() > 0) {
			Publication sub = pubs.get(0);
			if (sub.getLast_published_atAsString() == null) {
				PublicationStore.removeAll();
			}
		}

		// On API 11 and above there are four tabs: news 0, standard magazines 1, program 2,
		// catalogs 3. Older devices get only standard 0 and catalogs 1. onOptionsItemSelected
		// depends on this order.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {

			mTabsAdapter.addItem(getString(R.string.text_news),
					NewsActivity.class, null);

			Bundle b = new Bundle();
			// The "mode" flag is how one MagazineActivity class serves two tabs: false for the
			// standard list, true for catalogs.
			b.putBoolean("mode", false);
			mTabsAdapter.addItem(getString(R.string.text_standard),
					MagazineActivity.class, b);

			Bundle b1 = new Bundle();
			mTabsAdapter.addItem(getString(R.string.text_program),
					ProgrammaActivity.class, null);
			// b1 is filled after the program tab is added, but only the catalog tab receives it;
			// the program tab gets null arguments.
			b1.putBoolean("mode", true);
			mTabsAdapter.addItem(getString(R.string.text_catalog),
					MagazineActivity.class, b1);
		} else {

			Bundle b = new Bundle();
			b.putBoolean("mode", false);
			mTabsAdapter.addItem(getString(R.string.text_standard),
					MagazineActivity.class, b);

			Bundle b1 = new Bundle();
			b1.putBoolean("mode", true);
			mTabsAdapter.addItem(getString(R.string.text_catalog),
					MagazineActivity.class, b1);

		}

		EasyTracker.getInstance().activityStart(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Collapsible search field
		MenuItem searchItem = menu.add(getString(R.string.pref_search));
		searchItem.setIcon(R.drawable.ic_action_search);
		searchItem.setActionView(R.layout.collapsible_edittext);
		searchItem.setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		// Create Menu Refresh
		MenuItem refreshItem = menu.add(Menu.NONE, 1, Menu.NONE, "Refresh");
		refreshItem.setIcon(R.drawable.ic_action_reload);
		refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		SubMenu subMenu1 = menu.addSubMenu("Menu");

		subMenu1.add(R.string.pref_settings)
				.setIcon(R.drawable.ic_action_settings)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS
								| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		subMenu1.add(R.string.pref_account_contact)
				.setIcon(R.drawable.ic_action_globe)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		subMenu1.add(R.string.pref_account_privacy)
				.setIcon(R.drawable.ic_action_show)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		loginmenuitem = subMenu1.add(R.string.pref_account_login);
		registermenuitem = subMenu1.add(R.string.pref_account_register);
		logoutmenuitem = subMenu1.add(R.string.pref_account_logout);
		// Must run after the login, register and logout items are assigned above, because
		// reloadScreen dereferences all three.
		reloadScreen();

		// The submenu's own item becomes the overflow button that is always shown in the action
		// bar.
		overflowmenuitem = subMenu1.getItem();
		overflowmenuitem.setIcon(R.drawable.ic_action_overflow);
		overflowmenuitem
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Items are dispatched by comparing titles with string resources, so each title must stay
		// distinct and match the resource used when the item was added.
		if (item.getTitle().equals(getString(R.string.pref_search))) {

			// The action view is the collapsible EditText inflated from the layout set in
			// onCreateOptionsMenu; the listener is attached again each time the search item is
			// selected.
			search = (EditText) item.getActionView();

			search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {

					boolean handled = false;
					// Reacts only to a hardware-style Enter press (IME_NULL with a key-down
					// event). It hides the keyboard and then opens the search screen with the
					// typed text.
					if (actionId == EditorInfo.IME_NULL
							&& event.getAction() == KeyEvent.ACTION_DOWN
							&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
						performsearch(search.getText().toString());

						handled = true;
					}

					return handled;
				}
			});

			search.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_FORCED opens the soft keyboard as soon as the expanded field takes focus.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		}

		if (item.getTitle().equals(getString(R.string.pref_settings))) {
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);

		}

		if (item.getTitle().equals(getString(R.string.pref_account_login))) {
			login();
		}

		if (item.getTitle().equals(getString(R.string.pref_account_logout))) {
			logout();
		}

		if (item.getTitle().equals(getString(R.string.pref_account_register))) {
			register();
		}

		if (item.getTitle().equals(getString(R.string.pref_account_contact))) {
			contact();
		}

		if (item.getTitle().equals(getString(R.string.pref_account_privacy))) {
			privacy();
		}

		if (item.getItemId() == 1) {

			// The page index is mapped to a fragment type using the tab order built in onCreate.
			// Magazine and catalog tabs reload only when connectivity is available; news and
			// program reload without that check.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {

				if (mViewPager.getCurrentItem() == 0) {
					// The cast relies on index 0 being the news tab on this API level.
					NewsActivity na = (NewsActivity) getcachedFragment(mViewPager
							.getCurrentItem());
					na.loadData();
				}
				if (mViewPager.getCurrentItem() == 1) {
					MagazineActivity la = (MagazineActivity) getcachedFragment(mViewPager
							.getCurrentItem());
					if (mfw.checkForInternet(this)) {
						Log.d("VERO", "internet ce");
						la.reloadMagazines(false);
					}
				}
				if (mViewPager.getCurrentItem() == 2) {
					ProgrammaActivity pa = (ProgrammaActivity) getcachedFragment(mViewPager
							.getCurrentItem());
					pa.reloadProgramma();
				}
				if (mViewPager.getCurrentItem() == 3) {

					MagazineActivity la = (MagazineActivity) getcachedFragment(mViewPager
							.getCurrentItem());
					if (mfw.checkForInternet(this)) {
						Log.d("VERO", "internet ce");
						la.reloadMagazines(true);
					}
				}
			} else {
				// On older APIs there is no news or program tab, so index 0 is standard magazines
				// (false) and index 1 is catalogs (true).
				if (mViewPager.getCurrentItem() == 0) {
					MagazineActivity la = (MagazineActivity) getcachedFragment(mViewPager
							.getCurrentItem());
					if (mfw.checkForInternet(this)) {
						Log.d("VERO", "internet ce");
						la.reloadMagazines(false);
					}
				}
				if (mViewPager.getCurrentItem() == 1) {
					MagazineActivity la = (MagazineActivity) getcachedFragment(mViewPager
							.getCurrentItem());
					if (mfw.checkForInternet(this)) {
						Log.d("VERO", "internet ce");
						la.reloadMagazines(true);
					}
				}
			}

		}

		// Returns true for every item, including titles that match no branch.
		return true;
	}

	/**
	 * datesort true selects ic_action_sort_2 and false selects ic_action_sort_1; nothing happens
	 * while no sort item exists.
	 */
	private void setSortIcon(boolean datesort) {

		if (sortmenuitem != null) {

			if (datesort) {
				sortmenuitem.setIcon(R.drawable.ic_action_sort_2);
			} else {
				sortmenuitem.setIcon(R.drawable.ic_action_sort_1);
			}
		}

	}

	private void performsearch(String item) {

		Intent i = new Intent(this, SearchActivity.class);
		i.putExtra("SEARCHITEM", item);
		// LOCATION 0 is passed to SearchActivity unchanged, together with the raw query text.
		i.putExtra("LOCATION", 0);
		startActivity(i);

	}

	/*
	 * Metodo per il menu settings
	 */

	protected void login() {
		// The dialog is built once and reused. Its dismiss listener refreshes the menu only if the
		// login succeeded, so cancelling leaves the menu as it was.
		if (loginDialog == null) {
			loginDialog = new SolretoLogin(this);
			loginDialog.setOnDismiss(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dlg) {
					if (AccountStore.isLoggedIn()) {
						reloadScreen();
					}
				}
			});
		}
		loginDialog.show();
	}

	public void setSortEnabled(boolean enabled) {

		if (sortmenuitem != null) {

			sortmenuitem.setVisible(enabled);

		}

	}

	/**
	 * Shows login and register while logged out and logout while logged in; exactly one of these
	 * states is visible at a time. It must not run before onCreateOptionsMenu has created the
	 * items.
	 */
	protected void reloadScreen() {

		if (AccountStore.isLoggedIn()) {
			loginmenuitem.setVisible(false);
			registermenuitem.setVisible(false);
			logoutmenuitem.setVisible(true);
		} else {
			loginmenuitem.setVisible(true);
			registermenuitem.setVisible(true);
			logoutmenuitem.setVisible(false);
		}

	}

	protected void logout() {
		// The login is cleared before the menu refresh so that reloadScreen reads the logged-out
		// state.
		AccountStore.clearLogin();
		reloadScreen();
	}

	protected void register() {
		if (registerDialog == null) {
			registerDialog = new SolretoRegister(this);
			registerDialog.setOnDismiss(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dlg) {
					if (AccountStore.isLoggedIn()) {
						reloadScreen();
					}
					// After any dismissal the dialog's info code picks a follow-up: 1 opens the
					// subscription dialog, 2 opens the privacy dialog, and any other value opens
					// nothing.
					int info = registerDialog.getInfo();
					if (info == 1) {
						subscript();
					}
					if (info == 2) {
						privacy();
					}
				}
			});
		}
		registerDialog.show();
	}

	protected void contact() {

		// The analytics view is sent on every call, even when the cached dialog is reused.
		EasyTracker.getTracker().sendView("Information");

		if (contactDialog == null) {
			contactDialog = new SolretoContact(this);
		}
		contactDialog.show();
	}

	protected void subscript() {
		if (spcDialog == null) {
			spcDialog = new SolretoSpc(this);
		}
		spcDialog.show();
	}

	protected void privacy() {
		
		EasyTracker.getTracker().sendView("TermsConditions");
		
		if (privacyDialog == null) {
			privacyDialog = new SolretoPrivacy(this);
		}
		privacyDialog.show();
	}

	/**
	 * Holds an ordered list of tab descriptors. Each tab's fragment is created by class name and
	 * arguments only when the pager first asks for that position.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter {

		private final Context mContext;

		static final class TabInfo {

			private final Class<?> clss;
			private final Bundle args;
			private final String name;

			TabInfo(String _name, Class<?> _class, Bundle _args) {
				name = _name;
				clss = _class;
				args = _args;
			}
		}

		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

		public TabsAdapter(SherlockFragmentActivity activity, FragmentManager fm) {
			super(fm);
			mContext = activity;
		}

		public void addItem(String name, Class<?> clss, Bundle args) {
			TabInfo info = new TabInfo(name, clss, args);
			mTabs.add(info);
			// Notifying the pager lets tabs be added after setAdapter, which onCreate does.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);

			// FragmentPagerAdapter calls this only when no fragment with the position's tag
			// already exists, so each tab's class is instantiated once per fragment manager, with
			// its stored arguments.
			return Fragment.instantiate(mContext, info.clss.getName(),
					info.args);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			TabInfo info = mTabs.get(position);
			// The title indicator shows this name for the page.
			return info.name;
		}
	}

	/**
	 * FragmentPagerAdapter tags each fragment as "android:switcher:" + pager view id + ":" + item
	 * id, where the item id defaults to the position. This gives the live fragment for an index,
	 * or null if the pager has not created it.
	 */
	private SherlockFragment getcachedFragment(int index) {

		return (SherlockFragment) getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":"
						+ index);
	}

}
