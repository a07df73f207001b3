/*
 * Opens one issue's package folder, named by the KEY_ID extra, and pages through its files with a
 * ViewPager. Each file is decoded into a full bitmap when its page is created, and the view is
 * dropped when the pager removes it.
 */
package com.raldanex.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.raldanex.MagazineStore;
import com.raldanex.R;

import java.io.File;
import java.util.Arrays;

/**
 * Shows the page images of a downloaded issue, one per screen, in file name order.
 */
public class GalleryActivity extends BaseActivity {

	public static final String PAGE_NR = "PAGE_NR";

	/**
	 * Stays empty unless the folder can be read, so a missing folder or missing extras give zero
	 * pages rather than a null array.
	 */
	private File[] mPages = new File[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gallery);
		setBackEnable(true);

		Bundle extras = getIntent().getExtras();
		int pageNr = 0;
		if (extras != null) {
			String title = extras.getString(KEY_TITLE);
			if (title != null) {
				setMyTitle(title);
			}
			File[] files = new File(MagazineStore.getPath(extras.getInt(KEY_ID))).listFiles();
			if (files != null) {
				// Sorting by path gives plain string order; for example, 10.jpg sorts before
				// 2.jpg.
				Arrays.sort(files);
				mPages = files;
			}
			pageNr = extras.getInt(PAGE_NR, 0);
		}

		ViewPager pager = (ViewPager) findViewById(R.id.gallery_pager);
		pager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return mPages.length;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(GalleryActivity.this);
				// Every file in the folder is decoded, so a file that isn't an image gives an
				// empty page.
				image.setImageBitmap(BitmapFactory.decodeFile(mPages[position].getPath()));
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});

		// PAGE_NR counts from 1.
		if (pageNr > 0 && pageNr <= mPages.length) {
			// Example: PAGE_NR 3 opens index 2, the third file; 0 or an out-of-range value leaves
			// the first page showing.
			pager.setCurrentItem(pageNr - 1);
		}
	}

}
