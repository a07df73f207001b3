/*
 * Shows the programme rows for the selected day as a list grouped under section headers, and opens
 * a detail screen when a row is tapped. onCreate walks the rows from
 * ProgrammaActivity.getSelectedRow(). It adds a header to the adapter whenever the group number
 * changes, then adds each row's title, and records each header's list position in nullposition. It
 * then inserts placeholder maps into the static sortedItems list at those positions, so that list
 * indexes match adapter positions. getView and the click handlers rely on that match: they read
 * subtitles by position and pass the position to ProgrammaDetailActivity, which looks it up
 * through getSortedItems().
 */
package com.solreto.feed.activity.programma;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.raldanex.R;
import com.raldanex.activity.ProgrammaActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

@SuppressLint("NewApi")
public class ProgrammaActivityCustomAdapter extends SherlockListActivity {

	/**
	 * Adapter positions of the header rows, filled in onCreate; taps on these positions are
	 * ignored.
	 */
	ArrayList<Integer> nullposition = new ArrayList<Integer>();
	private MyCustomAdapter  mAdapter;
	/**
	 * Shared with ProgrammaDetailActivity through getSortedItems(); after onCreate it holds one
	 * map per adapter position, headers included.
	 */
	static ArrayList<HashMap<String, String>> sortedItems = new ArrayList<HashMap<String, String>>();
	String currentTitle = "";
	/**
	 * When true, list rows show the shortened "titlecut" value instead of the full title.
	 */
	Boolean shortTitle = false;

	@Override
	public void onCreate (Bundle savedInstanceState)
	{   
		super.onCreate (savedInstanceState);	

		getWindow().getDecorView().setBackgroundColor(Color.parseColor("#cccccc"));

		BitmapDrawable bg = (BitmapDrawable)getResources().getDrawable(R.drawable.bg_striped);
		bg.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
		getSupportActionBar().setBackgroundDrawable(bg);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		// The selected day indexes dayArray directly, so it must lie between 0 and 6.
		final int day = ProgrammaActivity.getSelectedDay();
		final ArrayList<String> dayArray = new ArrayList<String>();
		dayArray.add(getResources().getString(R.string.day1));
		dayArray.add(getResources().getString(R.string.day2));
		dayArray.add(getResources().getString(R.string.day3));
		dayArray.add(getResources().getString(R.string.day4));
		dayArray.add(getResources().getString(R.string.day5));
		dayArray.add(getResources().getString(R.string.day6));
		dayArray.add(getResources().getString(R.string.day7));
		currentTitle = dayArray.get(day);
		
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		
        int orientation = getResources().getConfiguration().orientation;
        Display display = getWindowManager().getDefaultDisplay(); 
        int width = display.getWidth();
        int height = display.getHeight();
        
        // Only portrait screens under 800 pixels wide and 1200 high get the shortened titles;
        // landscape or larger screens keep full titles.
        if (width<800 && height <1200 && orientation == Configuration.ORIENTATION_PORTRAIT ){
        	shortTitle = true;
        } else {
        	shortTitle = false;
        }

		mAdapter = new MyCustomAdapter();        
		final ArrayList<String> titleArray = new ArrayList<String>();
		titleArray.add(getResources().getString(R.string.incontri_string));
		titleArray.add(getResources().getString(R.string.focus_string));
		titleArray.add(getResources().getString(R.string.testi_string));
		titleArray.add(getResources().getString(R.string.spettacoli_string));
		titleArray.add(getResources().getString(R.string.sport_string));

		// The list from getSelectedRow() is assigned here and later has placeholders inserted into
		// it.
		sortedItems = ProgrammaActivity.getSelectedRow();

		// currentGroup holds the group of the last header added and starts at 0, so the first row
		// always opens a section; counter is the next adapter position, counting headers and items
		// alike.
		int currentGroup =0;
		int groupNumber =0;
		int counter = 0;
		Boolean separatorAdded = false;
		String titleCut= "";
		
		for (int i = 0; i < sortedItems.size(); i++) {

			// Group numbers are 1-based section indexes and 96 marks a placeholder row; a value
			// that is not an integer throws NumberFormatException.
			groupNumber = Integer.parseInt(sortedItems.get(i).get("group"));

			if ( groupNumber == 96 ) {
				// placeholder rows from a previous pass: separators are already in the list
				separatorAdded = true;
			} else {
			
				if (shortTitle) {
					titleCut = sortedItems.get(i).get("titlecut");
				} else {
					titleCut = sortedItems.get(i).get(ProgrammaGroupUtility.KEY_TITLE);
				}
				
				// Rows of the same group are expected to follow one another; a group that
				// reappears after another one gets a new header each time.
				if (currentGroup==groupNumber){
					mAdapter.addItem(titleCut);
					counter++;
					
				}else{
					
					// Groups count from 1 while titleArray counts from 0, so group 2 gets
					// titleArray.get(1); a group outside 1 to 5 throws IndexOutOfBoundsException.
					// currentGroup is set back to the unshifted value below.
					groupNumber--;             
					mAdapter.addSeparatorItem(titleArray.get(groupNumber));

					// The header takes position counter and its first item counter + 1, hence the
					// two increments.
					nullposition.add(counter);

					counter++;
					currentGroup=groupNumber+1;
					mAdapter.addItem(titleCut);
					counter++;

				}
			}
		}
		// Placeholders are inserted only when the list holds none yet, so a list that already has
		// group 96 rows does not get a second set.
		if (!separatorAdded) {
			for (int i = 0; i < nullposition.size(); i++) {
				int before = nullposition.get(i);

				HashMap<String, String> map = new HashMap<String, String>();
				// placeholder entry so item positions line up with the separator rows
				map.put(ProgrammaGroupUtility.KEY_TITLE , "fake");
				map.put("group", "96");
				map.put(ProgrammaGroupUtility.KEY_DESC, "fake");
				map.put(ProgrammaGroupUtility.KEY_LOCATION, "fake");
				map.put("payment", "0");
				map.put("date", "fake");
				map.put("subtitle", "fake");

				// Positions in nullposition rise, and each one counts the headers before it, so
				// inserting them in order lines up with the adapter. Example: groups 1, 1, 2 give
				// adapter rows header, a, b, header, c and nullposition [0, 3]; inserting at 0 and
				// then at 3 turns [a, b, c] into [P, a, b, P, c].
				sortedItems.add(before, map);
				setSortedItems(sortedItems);
			}
		}

		setListAdapter(mAdapter);

	}
	
	/**
	 * Logs the list's text form in chunks of at most 1000 characters. For 2500 characters it logs
	 * [0,1000), [1000,2000) and [2000,2500); when the length is an exact multiple of 1000, the
	 * last chunk is empty.
	 */
	void longMessageLogger(ArrayList<HashMap<String, String>> feeditems) {
		final int maxLogSize = 1000;
		String datafeed = feeditems.toString();
		for(int i = 0; i <= datafeed.length() / maxLogSize; i++) {
			int start = i * maxLogSize;
			int end = (i+1) * maxLogSize;
			end = end > datafeed.length() ? datafeed.length() : end;
			Log.v("TEST", datafeed.substring(start, end));
		}
	}
	
	
	@Override   
	public boolean onCreateOptionsMenu(Menu menu) {

		// The action bar title is set to the day name here, while the menu is being built.
		setTitle(currentTitle);

		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retValue=true;

		switch (item.getItemId()) {

		// The Up button closes this screen and returns false instead of the framework's result.
		case android.R.id.home:
			finish();
			retValue=false;
			break;

		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}

		return retValue;		

	}

	/**
	 * Keeps row texts in mData and header positions in mSeparatorsSet, and reports two view types
	 * so header and item views are recycled separately.
	 */
	private class MyCustomAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{

		ViewHolder holder = null; 

		public void setOnClickListener(View.OnClickListener onClickListener) {
		}

		private ArrayList mData = new ArrayList();
		private TreeSet mSeparatorsSet = new TreeSet();
		private LayoutInflater mInflater;


		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

		public MyCustomAdapter() {    
			 mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItem(final String item) {
			mData.add(item);
			notifyDataSetChanged();
		}

		/**
		 * The header's index is its position in mData after the add, that is the new size minus
		 * one.
		 */
		public void addSeparatorItem(final String item) {
			mData.add(item);
			// save separator position
			mSeparatorsSet.add(mData.size() - 1);
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;

		}

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public String getItem(int position) {
			return (String)mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {


			holder = null;
			int type = getItemViewType(position);
			System.out.println("getView " + position + " " + convertView + " type = " + type);

			// A recycled view always has this position's type, because getItemViewType separates
			// headers from items, so its tag holds a ViewHolder of the matching layout.
			if (convertView == null) {
				holder = new ViewHolder();
				switch (type) {
				case TYPE_ITEM:
					convertView = mInflater.inflate(R.layout.programma_list_view, null);
					holder.textView = (TextView)convertView.findViewById(R.id.mytv1);
					holder.textView.setTextSize(18);


					holder.textView2 = (TextView)convertView.findViewById(R.id.mytv2);
					holder.textView2.setTextColor(Color.parseColor("#444444"));
					convertView.setTag(holder);

					break;
				case TYPE_SEPARATOR:
					convertView = mInflater.inflate(R.layout.header, null);			
					holder.textView = (TextView)convertView.findViewById(R.id.headertext);
					holder.textView2 = (TextView)convertView.findViewById(R.id.fakeview);
					break;
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			holder.textView.setText((String)mData.get(position));
			// The subtitle is read from sortedItems at the same position, which works only because
			// placeholders sit at header positions; header rows show the placeholder's subtitle in
			// their fakeview.
			holder.textView2.setText(sortedItems.get(position).get("subtitle"));
			
			// The position travels in the view's tag so the listener knows which row was tapped.
			holder.textView.setTag(new Integer(position));
			holder.textView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					int id = (Integer) v.getTag();

					Boolean idIsNull = false;

					for(int i=0 ; i< nullposition.size(); i++){
						// Header positions are skipped, so tapping a section title opens nothing.
						if( id == nullposition.get(i)){
							idIsNull = true;
							break;
						}
					}

					if (idIsNull == false){
						Intent i = new Intent(ProgrammaActivityCustomAdapter.this, ProgrammaDetailActivity.class);
						// The adapter position is passed unchanged; ProgrammaDetailActivity uses
						// it as an index into getSortedItems().
						i.putExtra("element", id);
						startActivity(i);

					}
				}
			});

			// The subtitle view repeats the title view's setup: same tag, same header check, same
			// detail screen.
			holder.textView2.setTag(new Integer(position));
			holder.textView2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					int id = (Integer) v.getTag();

					Boolean idIsNull = false;

					for(int i=0 ; i< nullposition.size(); i++){
						if( id == nullposition.get(i)){
							idIsNull = true;
							break;
						}
					}

					if (idIsNull == false){
						Intent i = new Intent(ProgrammaActivityCustomAdapter.this, ProgrammaDetailActivity.class);
						i.putExtra("element", id);
						startActivity(i);

					}
				}
			});

			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}

	}

	/**
	 * Holds the two text views of one inflated row; for headers, textView2 is the layout's
	 * fakeview.
	 */
	public static class ViewHolder {
		public TextView textView;
		public TextView textView2;
	}

	public static ArrayList<HashMap<String, String>> getSortedItems() {
		return sortedItems;
	}

	/**
	 * Replaces the shared list that ProgrammaDetailActivity reads.
	 */
	public static void setSortedItems(ArrayList<HashMap<String, String>> sortedItems) {
		ProgrammaActivityCustomAdapter.sortedItems = sortedItems;
	}

}
