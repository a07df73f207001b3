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
import com.solreto.content.Teaser;

import java.util.ArrayList;
import java.util.List;

/**
 * Teaser strip items: image and title. Images load through the image loader.
 */
public class TeaserLazyAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private List<Teaser> mItems = new ArrayList<Teaser>();

	public TeaserLazyAdapter(Activity activity) {
		mInflater = LayoutInflater.from(activity);
	}

	public void setItems(List<Teaser> items) {
		mItems = items != null ? items : new ArrayList<Teaser>();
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
			view = mInflater.inflate(R.layout.item_teaser, parent, false);
		}
		Teaser teaser = mItems.get(position);
		((TextView) view.findViewById(R.id.title)).setText(teaser.getTitle());
		ImageView image = (ImageView) view.findViewById(R.id.image);
		ImageLoader.getInstance().displayImage(
				SolretoApp.getUrl(R.string.url_base) + teaser.getImage_url(), image);
		return view;
	}
}
