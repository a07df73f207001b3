package com.raldanex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldanex.activity.MainActivity;
import com.solreto.content.Post;
import com.solreto.view.BookShelves;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: launches MainActivity against the stand-in, prints each tab and writes a
 * screenshot to target/start.png. Run with: mvn -B test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	private MainActivity activity;

	private View tab(int position) {
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":" + position);
		return f == null ? null : f.getView();
	}

	private ListAdapter list(int position, int id) {
		View tab = tab(position);
		return tab == null ? null : ((ListView) tab.findViewById(id)).getAdapter();
	}

	private static String text(View tab, int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	@Test
	public void start() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the tabs", new Callable<Boolean>() {
			public Boolean call() {
				return list(0, R.id.newslistView) != null && list(2, R.id.mainListView) != null
						&& tab(1) != null && text(tab(1), R.id.magagine_title).length() > 0
						&& tab(3) != null && text(tab(3), R.id.magagine_title).length() > 0;
			}
		});
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		for (int i = 0; i < 4; i++) {
			System.out.println("Tab " + i + ": " + activity.getmViewPager().getAdapter().getPageTitle(i));
		}
		ListAdapter posts = list(0, R.id.newslistView);
		for (int i = 0; i < posts.getCount(); i++) {
			System.out.println("  post: " + ((Post) posts.getItem(i)).getTitle());
		}
		for (int t = 1; t < 4; t += 2) {
			System.out.println("  " + activity.getmViewPager().getAdapter().getPageTitle(t) + ": "
					+ text(tab(t), R.id.magagine_title));
			BookShelves shelf = (BookShelves) tab(t).findViewById(R.id.magazine_others);
			for (int i = 0; i < shelf.getChildCount(); i++) {
				System.out.println("    issue: " + shelf.getChildAt(i).getContentDescription());
			}
		}
		ListAdapter days = list(2, R.id.mainListView);
		for (int i = 0; i < days.getCount(); i++) {
			System.out.println("  day: " + days.getItem(i));
		}
		View root = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/start.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/start.png");
	}
}
