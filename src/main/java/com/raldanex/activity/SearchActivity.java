/*
 * Takes the SEARCHITEM extra, lowercases it and scans every stored publication's issues in memory,
 * listing the name of each match. An absent extra acts as empty text, which matches every issue
 * that has a non-null name or description.
 */
package com.raldanex.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solreto.content.Magazine;
import com.solreto.content.Publication;
import com.raldanex.PublicationStore;
import com.raldanex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored issues whose name or description contains the searched text, ignoring case.
 */
public class SearchActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search);
		setBackEnable(true);

		String text = getIntent().getStringExtra("SEARCHITEM");
		if (text == null) {
			text = "";
		}
		// Both sides are lowercased with the default locale, here and in contains.
		text = text.toLowerCase();

		List<String> names = new ArrayList<String>();
		List<Publication> pubs = PublicationStore.getAll();
		if (pubs != null) {
			for (Publication pub : pubs) {
				List<Magazine> mgzs = pub.getMagazines();
				if (mgzs == null) {
					continue;
				}
				for (Magazine mgz : mgzs) {
					if (contains(mgz.getName(), text) || contains(mgz.getDescription(), text)) {
						// An issue that matches on its description alone still shows its name;
						// rows carry no issue id.
						names.add(mgz.getName());
					}
				}
			}
		}

		ListView list = (ListView) findViewById(R.id.search_list);
		// The empty view shows when no issue matched.
		list.setEmptyView(findViewById(R.id.search_empty));
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	private static boolean contains(String value, String text) {
		return value != null && value.toLowerCase().contains(text);
	}

}
