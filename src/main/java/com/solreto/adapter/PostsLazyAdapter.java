/*
 * Binds a post row: the title, a text line that joins publish date and short text with a dash, and
 * the image from its relative URL.
 */
package com.solreto.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.raldanex.R;
import com.solreto.content.Post;

/**
 * News rows: image, title, date and short text.
 */
public class PostsLazyAdapter extends LazyAdapter<Post> {

	public PostsLazyAdapter(Activity activity) {
		// Rows use the item_post layout, which must contain title, text and image views.
		super(activity, R.layout.item_post);
	}

	@Override
	protected void bind(View view, Post post) {
		((TextView) view.findViewById(R.id.title)).setText(post.getTitle());
		((TextView) view.findViewById(R.id.text)).setText(post.getPublished_at() + " - "
				+ post.getShort_text());
		showImage(view, post.getImage_url());
	}
}
