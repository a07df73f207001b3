/*
 * Covers the Programme tab: the seven day rows, the per-day event screen
 * ProgrammaActivityCustomAdapter, the detail screen ProgrammaDetailActivity, and how the feed is
 * stored and read back offline. open() builds MainActivity and keeps the tab's day list in days.
 * day() taps a day and builds the event screen from the recorded intent, and detail() does the
 * same for one event row, since Robolectric records starts without following them. The "en"
 * qualifier fixes day names and labels such as "Time:".
 */
package com.raldanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldanex.activity.MainActivity;
import com.raldanex.activity.ProgrammaActivity;
import com.solreto.feed.activity.programma.ProgrammaActivityCustomAdapter;
import com.solreto.feed.activity.programma.ProgrammaDetailActivity;
import com.solreto.feed.utility.MyFileWriter;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@Config(qualifiers = "en")
public class ProgrammaTest extends AppTestBase {

	/**
	 * Replaced by every open() and read by day(), so a second open() in a test switches day() to
	 * the new activity.
	 */
	private ListView days;

	/** Starts MainActivity and waits for the Programme tab's days. */
	private void open() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the days", new Callable<Boolean>() {
			public Boolean call() {
				Fragment f = activity.getSupportFragmentManager().findFragmentByTag(
						"android:switcher:" + R.id.pager + ":2");
				// The list is assigned inside the condition so the one found is kept once the wait
				// ends.
				days = f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.mainListView);
				return days != null && days.getAdapter() != null;
			}
		});
	}

	/** Taps the day and returns the rows of the day screen it starts. */
	private ListView day(int position) {
		days.performItemClick(days.getChildAt(position), position, position);
		// The day list's context is MainActivity, whose recorded start this reads.
		Intent intent = shadowOf((Activity) days.getContext()).getNextStartedActivity();
		assertEquals(ProgrammaActivityCustomAdapter.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ProgrammaActivityCustomAdapter.class, intent).setup().get().getListView();
	}

	private static String rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		String rows = "";
		for (int i = 0; i < adapter.getCount(); i++) {
			rows += adapter.getItem(i) + ",";
		}
		return rows;
	}

	/** Taps the row's title and returns the detail screen's texts, or null when none starts. */
	private static String detail(ListView list, int position, int id) {
		// Header rows start nothing when tapped, so the result is null. Event rows give
		// "title|time|place|whether the subtitle shows".
		list.getChildAt(position).findViewById(id).performClick();
		Intent intent = shadowOf((Activity) list.getContext()).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		Activity detail = Robolectric.buildActivity(ProgrammaDetailActivity.class, intent).setup().get();
		return text(detail, R.id.titleTextView) + "|" + text(detail, R.id.timeTextView) + "|"
				+ text(detail, R.id.documentTextView) + "|"
				+ (detail.findViewById(R.id.subtitleTextView).getVisibility() == View.VISIBLE);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void daysEventsAndDetail() throws Exception {
		open();
		ListAdapter adapter = days.getAdapter();
		assertEquals(7, adapter.getCount());
		assertEquals(days.getContext().getString(R.string.day1), adapter.getItem(0));
		assertEquals(days.getContext().getString(R.string.day7), adapter.getItem(6));
		ListView events = day(0);
		// Group headers and events alternate: "Meetings" at 0, "Opening meeting" at 1, "Shows" at
		// 2, "Evening concert" at 3. Only the concert at 3 shows its subtitle view.
		assertEquals("Meetings,Opening meeting,Shows,Evening concert,", rows(events));
		assertNull(detail(events, 0, R.id.headertext));
		assertEquals("Evening concert|Time: 21:00|Place: Arena sul mare|true", detail(events, 3, R.id.mytv1));
		assertEquals("Opening meeting|Time: 10:00|Place: Sala Congressi|false", detail(events, 1, R.id.mytv1));
	}

	@Test
	public void offlineReadsStoredFeed() throws Exception {
		open();
		// The second open() runs with the server stopped and no active network. Its days can then
		// only come from the feed file that the first open saved.
		server.stop();
		ConnectivityManager cm = (ConnectivityManager) days.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		open();
		assertEquals(7, days.getAdapter().getCount());
		assertEquals("Readings,Morning readings,Shows,Theatre show,", rows(day(2)));
	}

	@Test
	public void unreadableStoredFeedGivesEmptyDays() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MyFileWriter w = new MyFileWriter();
		// Writing a broken feed and renewing the hour mark makes the tab read this file rather
		// than download; as RulesTest shows, updateTimeFile turns checkOneHourLastAccess false.
		// The unparseable feed must give an empty day, not a crash.
		w.saveOnInternalStorage(context, "<rss><item>", "programma_activity_data.txt");
		w.updateTimeFile(context);
		open();
		assertEquals("", rows(day(0)));
	}

	@Test
	public void feedEndingAfterTheScreenIsGoneIsStillStored() throws Exception {
		// The controller is kept so the activity can be paused, stopped and destroyed while the
		// fragment reference stays usable. reloadProgramma on that detached fragment must still
		// write the deleted feed file once its download ends.
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		ProgrammaActivity programme = (ProgrammaActivity) app.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":2");
		File feed = new File(app.get().getFilesDir(), "timeFileFolder/programma_activity_data.txt");
		app.pause().stop().destroy();
		assertTrue(feed.delete());
		programme.reloadProgramma();
		settle();
		assertTrue(feed.exists());
	}
}
