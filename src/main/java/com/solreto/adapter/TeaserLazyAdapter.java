/*
 * Binds a teaser row in the item_teaser layout: the title text, and the image loaded from the
 * teaser's relative URL, so that layout needs title and image views.
 */
package com.solreto.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.raldanex.R;
import com.solreto.content.Teaser;

/**
 * Teaser strip items: image and title.
 */
public class TeaserLazyAdapter extends LazyAdapter<Teaser> {

	public TeaserLazyAdapter(Activity activity) {
		super(activity, R.layout.item_teaser);
	}

	@Override
	protected void bind(View view, Teaser teaser) {
		((TextView) view.findViewById(R.id.title)).setText(teaser.getTitle());
		showImage(view, teaser.getImage_url());
	}
}
