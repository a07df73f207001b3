/*
 * Cover view: setBookImage decodes the bytes and shows them, with the one-argument form keeping
 * the current cover when decoding yields nothing.
 */
package com.solreto.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The big cover of the selected issue.
 */
public class BookShelf extends ImageView {

	public BookShelf(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBookImage(byte[] data) {
		setBookImage(data, false);
	}

	/**
	 * Data that is null or not an image clears the cover when clear is true, else keeps it.
	 */
	public void setBookImage(byte[] data, boolean clear) {
		Bitmap bitmap = null;
		if (data != null) {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		if (bitmap != null) {
			setImageBitmap(bitmap);
		} else if (clear) {
			// Clearing the drawable leaves the view empty rather than showing the previous issue's
			// cover.
			setImageDrawable(null);
		}
	}
}
