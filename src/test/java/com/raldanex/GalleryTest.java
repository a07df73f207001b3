/*
 * Builds a page zip, unpacks it into the store path of issue 1001 and opens GalleryActivity on it,
 * checking that pages come in file name order and that PAGE_NR picks the starting page.
 */
package com.raldanex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.raldanex.activity.GalleryActivity;
import com.solreto.util.ZipHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class GalleryTest extends AppTestBase {

	private ViewPager open(Intent intent) {
		return (ViewPager) Robolectric.buildActivity(GalleryActivity.class, intent).setup().get()
				.findViewById(R.id.gallery_pager);
	}

	@Test
	public void pagesInNameOrderOpeningAtPageNr() throws Exception {
		// Pages of three widths (60, 200, 300), zipped out of name order.
		File zip = File.createTempFile("pages", ".zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		String[] images = { "3t1", "11001_thumb", "2p1" };
		for (String image : images) {
			// The first character gives the page number and the rest names the stub image, so the
			// entries are page03, page01, page02 from t1, 1001_thumb and p1.
			out.putNextEntry(new ZipEntry("page0" + image.charAt(0) + ".png"));
			out.write(Files.readAllBytes(
					new File("stubs/data/images/" + image.substring(1) + ".png").toPath()));
			out.closeEntry();
		}
		out.close();
		ZipHelper.unzip(zip.getPath(), MagazineStore.getPath(1001));
		zip.delete();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
				.putExtra(GalleryActivity.KEY_ID, 1001);
		ViewPager pager = open(intent);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		// Widths listed in page order, so each image landing at its name-sorted position is
		// checked by its size.
		int[] widths = { 60, 200, 300 };
		for (int i = 0; i < 3; i++) {
			// instantiateItem builds the page view directly, without scrolling the pager to it.
			ImageView page = (ImageView) pager.getAdapter().instantiateItem(pager, i);
			assertEquals(widths[i], ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
		}
		// PAGE_NR 2 opens item 1, so page numbers count from 1.
		assertEquals(1, open(intent.putExtra(GalleryActivity.PAGE_NR, 2)).getCurrentItem());
	}
}
