/*
 * Shelf thumbnail sized 80 by 110 dp with 4 dp margins as LinearLayout parameters; setRawData
 * swaps the grey background for the decoded image.
 */
package com.solreto.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A thumb on the shelf: its view id is the issue id. Grey until its image data is set.
 */
public class BookImage extends ImageView {

	private boolean mHasData = false;

	public BookImage(Context context, int id, String name) {
		super(context);
		setId(id);
		setContentDescription(name);
		float density = context.getResources().getDisplayMetrics().density;
		// Density scales dp to pixels: at density 2 this is 160 by 220 px with 8 px margins.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				(int) (80 * density), (int) (110 * density));
		int margin = (int) (4 * density);
		lp.setMargins(margin, margin, margin, margin);
		setLayoutParams(lp);
		setScaleType(ScaleType.FIT_CENTER);
		setBackgroundColor(0xFF999999);
	}

	public void setRawData(byte[] data) {
		Bitmap bitmap = null;
		if (data != null) {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		// Data that is null or fails to decode changes nothing, and once an image is set, hasData
		// never returns to false.
		if (bitmap != null) {
			setImageBitmap(bitmap);
			setBackgroundColor(0);
			mHasData = true;
		}
	}

	public boolean hasData() {
		return mHasData;
	}
}
