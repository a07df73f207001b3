/*
 * Base list adapter where a subclass supplies one row layout and bind. A row is inflated only when
 * the list offers no recycled view, and the item at the position is then bound into it. showImage
 * prefixes an item's relative image path with the url_base string and loads it into the row view
 * with id image.
 */
package com.solreto.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.raldanex.R;
import com.raldanex.SolretoApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of one layout bound to a list of items. Images load through the image loader.
 */
public abstract class LazyAdapter<T> extends BaseAdapter {

	private final LayoutInflater mInflater;
	private final int mLayout;
	/**
	 * Never null, because setItems swaps null for an empty list. The list passed in is kept, not
	 * copied, so later changes to it need another notifyDataSetChanged.
	 */
	private List<T> mItems = new ArrayList<T>();

	protected LazyAdapter(Activity activity, int layout) {
		mInflater = LayoutInflater.from(activity);
		mLayout = layout;
	}

	public void setItems(List<T> items) {
		mItems = items != null ? items : new ArrayList<T>();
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
			view = mInflater.inflate(mLayout, parent, false);
		}
		bind(view, mItems.get(position));
		return view;
	}

	protected abstract void bind(View view, T item);

	protected void showImage(View view, String imageUrl) {
		ImageLoader.getInstance().displayImage(SolretoApp.getUrl(R.string.url_base) + imageUrl,
				(ImageView) view.findViewById(R.id.image));
	}
}
