/*
 * A horizontal LinearLayout; the orientation is set after super, so it overrides any orientation
 * in the XML attributes.
 */
package com.solreto.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The row that holds the issues' thumbs.
 */
public class BookShelves extends LinearLayout {

	public BookShelves(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}
}
