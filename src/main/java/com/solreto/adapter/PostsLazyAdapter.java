package com.solreto.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.raldanex.R;
import com.raldanex.SolretoApp;
import com.solreto.content.Post;

import java.util.ArrayList;
import java.util.List;

/**
 * News rows: image, title, date and short text. Images load through the image loader.
 */
public class PostsLazyAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private List<Post> mItems = new ArrayList<Post>();

	public PostsLazyAdapter(Activity activity) {
		mInflater = LayoutInflater.from(activity);
	}

	public void setItems(List<Post> items) {
		mItems = items != null ? items : new ArrayList<Post>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.item_post, parent, false);
		}
		Post post = mItems.get(position);
		((TextView) view.findViewById(R.id.title)).setText(post.getTitle());
		((TextView) view.findViewById(R.id.text)).setText(post.getPublished_at() + " - "
				+ post.getShort_text());
		ImageView image = (ImageView) view.findViewById(R.id.image);
		ImageLoader.getInstance().displayImage(
				SolretoApp.getUrl(R.string.url_base) + post.getImage_url(), image);
		return view;
	}
}
