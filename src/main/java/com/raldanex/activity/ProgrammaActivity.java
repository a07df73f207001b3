/*
 * Fragment that lists seven programme days and opens a per-day list when one is tapped. On load it
 * picks a feed URL and a language index from the device locale. It then downloads the feed or
 * reads a cached copy from internal storage, depending on connectivity, checkOneHourLastAccess and
 * whether the cache file exists. Parsed items live in a static list. Tapping a day filters them by
 * timestamp window, sorts them by group, and publishes the day and rows through static fields
 * before starting ProgrammaActivityCustomAdapter. The host is also held statically and must be a
 * MainActivity, whose pager is read on attach.
 */
package com.raldanex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.solreto.base.SolretoListener;
import com.solreto.feed.activity.programma.ProgrammaActivityCustomAdapter;
import com.solreto.feed.activity.programma.ProgrammaGroupUtility;
import com.solreto.feed.utility.MyFileWriter;
import com.solreto.net.Downloader;
import com.google.analytics.tracking.android.EasyTracker;
import com.raldanex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ProgrammaActivity extends SherlockFragment{
	
	/**
	 * 0 for an Italian default locale, 1 for any other, set on every loadProgramma.
	 */
	public static int language;

	public static String KEY_ID = "ID";
	public static String KEY_SUB_ID = "SUB_ID";
	public static String KEY_TITLE = "TITLE";
	public static String KEY_CONTENT = "CONTENT";

	private View mainview = null;
	/**
	 * Helper used for the connectivity check, the last-access time file, and reading and writing
	 * the cache file.
	 */
	MyFileWriter mfw = new MyFileWriter();
	/**
	 * Cache file in internal storage, written after each successful download and read whenever
	 * cached data is used.
	 */
	private String FILENAME = "programma_activity_data.txt";

	/**
	 * Empty until loadProgramma sets it, so goDownloader must run after loadProgramma.
	 */
	String programmaUrl = "";
	

	ListView mylistView = null;

	private ViewPager pager = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		

		// The root view is kept because the list is looked up later, in onActivityCreated.
		mainview = inflater.inflate(R.layout.programma, container, false);
		
		EasyTracker.getTracker().sendView("News");
		
		return mainview;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		setHostActivity(activity);
		// The cast requires the host to be MainActivity; any other host throws ClassCastException
		// here.
		this.pager = ((MainActivity)hostActivity).getmViewPager();
	}

	/**
	 * Static, so it is shared by all instances and replaced on each attach; the download callback
	 * uses it as the listener context and to post to the UI thread.
	 */
	private static Activity hostActivity = null;


	public static Activity getHostActivity() {
		return hostActivity;
	}

	public static void setHostActivity(Activity hostActivity) {
		ProgrammaActivity.hostActivity = hostActivity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		
		// Safe to look up here because onActivityCreated runs after onCreateView has set mainview.
		mylistView = (ListView) mainview
				.findViewById(R.id.mainListView);
		mylistView.setBackgroundResource(R.drawable.customshape);
		
		loadProgramma();

	}

	private void loadProgramma() {
		
		
		 //I check the language and I update the relative url 
		if (Locale.getDefault().getLanguage().equals("it")) {
			programmaUrl = "http://www.event-host.example/app.asp?id=3";
			// Italian locale picks the Italian feed and index 0; any other language picks the
			// second feed and index 1.
			setLanguage(0);
		} else {
			programmaUrl = "http://www.event-host.example/app.asp?id=8";
			setLanguage(1);
		}

		initialControls(this.getActivity());
	}
	
	/**
	 * Always downloads: on success it updates the time file and caches the raw text before
	 * parsing, so the next load within the hour can read the cache.
	 */
	private void goDownloader() {
		Downloader.getInstance().get(programmaUrl, new SolretoListener(hostActivity) {

			@Override
			public void onSuccess(byte[] data) {
				// to save the data in a local file
				mfw.updateTimeFile(hostActivity);
				mfw.saveOnInternalStorage(hostActivity, new String(data), FILENAME);
				
				feeditems.clear(); // clear the actual feeditem array data
				ProgrammaGroupUtility pgu = new ProgrammaGroupUtility();
				// The shared list is replaced wholesale by the parser's result, not merged with
				// it.
				feeditems = pgu.startToParse(new String(data));

				// The list is redrawn on the UI thread only when parsing returned a list and the
				// fragment is still attached.
				if (feeditems != null) {
					hostActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isAdded())
								updateDayNews();
						}
					});
				}
			}
			
		});
	}


	/**
	 * Splits the text into 1000-character chunks to log it. For example, 2500 characters give
	 * chunks 0–1000, 1000–2000 and 2000–2500.
	 */
	void longMessageLogger(ArrayList<HashMap<String, String>> feeditems) { 	//LOG BIG ARRAY

		String text = feeditems.toString();
		int maxLogSize = 1000;
		for(int i = 0; i <= text.length() / maxLogSize; i++) {
		    int start = i * maxLogSize;
		    int end = (i+1) * maxLogSize;
		    end = end > text.length() ? text.length() : end;
		    Log.v("TEST", text.substring(start, end));
		}
	}
	
	/**
	 * Skips the connectivity and age checks in initialControls and always downloads.
	 */
	public void reloadProgramma() {
		//forzo un nuovo download e reset del file
		goDownloader();
	}

	/**
	 * Static so that the static returnOnlyDayElement can filter it; it outlives any single
	 * fragment instance.
	 */
	private static ArrayList<HashMap<String, String>> feeditems = new ArrayList<HashMap<String, String>>();
	
	/**
	 * Online and checkOneHourLastAccess true leads to a download; online, not due and with a cache
	 * file reads the cache; online, not due and without a cache file downloads. Offline with a
	 * cache file reads it, and offline without one shows nothing.
	 */
	private void initialControls(Context context) {
		
		if(mfw.checkForInternet(context)){
			//CONOSCIAMO ULTIMO ACCESSO
				Log.d("TEST","-->there is internet");
			if(mfw.checkOneHourLastAccess(context)){
				//DOWNLOAD!
				Log.d("TEST","--> >1h, downloading, updating time file, updating data file");
				
				goDownloader();
				
			}else{
				//LEGGIAMO IL FILE E UPDATE
				Log.d("TEST","--> <1h, check if datafile exist");
				if(mfw.checkIfFileExist(context,FILENAME)){
					Log.d("TEST","--> READ NEWS");
					// The cached text is read and parsed synchronously before the list is drawn;
					// the time file is not touched on this path.
					String xml = mfw.readOnInternalStorage(context,FILENAME);
					feeditems.clear(); // clear the actual feeditem array data
					ProgrammaGroupUtility pgu = new ProgrammaGroupUtility();
					feeditems = pgu.startToParse(xml);
					updateDayNews();
				}else{
					//SCARICIAMO
					Log.d("TEST","NO FILE, downloading, updating time file, updating data file");
					goDownloader();
				}
				
				}
		}
		else{
			Log.d("TEST","-->no internet, check if there is data file");
			//CONTROLLIAMO SE ESISTE IL FILE
			
			if(mfw.checkIfFileExist(context,FILENAME)){
				Log.d("TEST","--> READ NEWS");
	 		    String xml = mfw.readOnInternalStorage(context,FILENAME);
	 		   feeditems.clear(); // clear the actual feeditem array data
	 		    ProgrammaGroupUtility pgu = new ProgrammaGroupUtility();
	 		   feeditems = pgu.startToParse(xml);
	 		  updateDayNews();
	 		}else{
	 			 Log.d("TEST","No internet, no file!");
	 			//TODO: DA GESTIRE LA NON CONNESSIONE IN MODO MIGLIORE
	 		}
		}
		
	}

	/**
	 * Day titles come from string resources, not from the feed, so the list always shows seven
	 * rows whatever was parsed.
	 */
	private void updateDayNews() {
		Log.d("TEST","updateDaynews");

		ArrayList<String> titleArray = new ArrayList<String>();
		
		titleArray.add(getResources()
					.getString(R.string.day1));
		titleArray.add(getResources()
				.getString(R.string.day2));
		titleArray.add(getResources()
				.getString(R.string.day3));
		titleArray.add(getResources()
				.getString(R.string.day4));
		titleArray.add(getResources()
				.getString(R.string.day5));
		titleArray.add(getResources()
				.getString(R.string.day6));
		titleArray.add(getResources()
				.getString(R.string.day7));
		

		/**
		 * we will update the lisview with the new data array
		 */
		ArrayAdapter<String> myArrayAdapter = new ArrayAdapter<String>(
				getActivity(), R.layout.row_date,
				R.id.titleRowListView, titleArray);
		
		mylistView.setAdapter(myArrayAdapter);

		// if you click on one row
		mylistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Stores the tapped index, filters and group-sorts that day's items, and stores
				// them statically before starting the next screen.
				setSelectedDay(position);
					
					selectedRow.clear();
					selectedRow = ProgrammaActivity.returnOnlyDayElement(position);
					ProgrammaGroupUtility pgu = new ProgrammaGroupUtility();
					selectedRow = pgu.sortItemsByGroup(selectedRow);
					setSelectedRow(selectedRow);

				Intent i = new Intent(ProgrammaActivity.this.getActivity(),
						ProgrammaActivityCustomAdapter.class);
				startActivity(i);
			}
		});
		// Scrolls the list back to the first day each time it is rebuilt.
		mylistView.setSelection(0);
	}
	
	/**
	 * Public entry that repeats the whole load, including the locale and cache decisions.
	 */
	public void loadData(){
		loadProgramma();
	}
	
	// day bounds are unix timestamps (UTC midnights)
	public static ArrayList<HashMap<String, String>> returnOnlyDayElement(Integer i){
		// Index i picks one of seven consecutive 86400-second windows, with the start inclusive
		// and the end exclusive. For example, i=1 covers [1408924800, 1409011200), exactly one
		// window after i=0. Each item needs a numeric "date", or Long.parseLong throws. Matching
		// maps are tagged with "day" in place, so the shared feed items change, and any index
		// outside 0 to 6 matches nothing.
		ArrayList<HashMap<String, String>> dayItems = new ArrayList<HashMap<String, String>>(); 
		dayItems.clear();
		if(feeditems == null){Log.d("TEST","feeed null!");}

		if(i==0){
			for (HashMap<String, String> feedItem : feeditems) {
				long date = Long.parseLong(feedItem.get("date"));
				if(date >= 1408838400L && date < 1408924800L ){
					feedItem.put("day",i.toString());
						dayItems.add(feedItem);
				}
			}
		}
		
		if(i==1){
			for (HashMap<String, String> feedItem : feeditems) {
				long date = Long.parseLong(feedItem.get("date"));
				if(date >= 1408924800L && date < 1409011200L ){
					feedItem.put("day",i.toString());
						dayItems.add(feedItem);
				}
			}
		}
		
		if(i==2){
			for (HashMap<String, String> feedItem : feeditems) {
				long date = Long.parseLong(feedItem.get("date"));
				if(date >= 1409011200L && date < 1409097600L ){
					feedItem.put("day",i.toString());
						dayItems.add(feedItem);
				}
			}
		}
		if(i==3){
			for (HashMap<String, String> feedItem : feeditems) {
				long date = Long.parseLong(feedItem.get("date"));
				if(date >= 1409097600L && date < 1409184000L ){
					feedItem.put("day",i.toString());
						dayItems.add(feedItem);
				}
			}
		}
		
		if(i==4){
			for (HashMap<String, String> feedItem : feeditems) {
				long date = Long.parseLong(feedItem.get("date"));
				if(date >= 1409184000L && date < 1409270400L ){
					feedItem.put("day",i.toString());
						dayItems.add(feedItem);
				}
			}
		}
		
		
		if(i==5){
			for (HashMap<String, String> feedItem : feeditems) {
				long date = Long.parseLong(feedItem.get("date"));
				if(date >= 1409270400L && date < 1409356800L ){
					feedItem.put("day",i.toString());
						dayItems.add(feedItem);
				}
			}
		}
		
		if(i==6){
			for (HashMap<String, String> feedItem : feeditems) {
				long date = Long.parseLong(feedItem.get("date"));
				if(date >= 1409356800L && date < 1409443200L ){
					feedItem.put("day",i.toString());
						dayItems.add(feedItem);
				}
			}
		}
		
		
		// A day with no items returns seven placeholder rows carrying a title, the day and group
		// 96, which the day screen shows as no rows, never an empty list.
		if (dayItems.size() == 0) {
			for (int j = 0; j < 7; j++) { // this part is just for NOT FOUND
				HashMap<String, String> feeditem = new HashMap<String, String>();
				feeditem.put("title", "non ci sono feed finora");
				feeditem.put("day",i.toString());
				feeditem.put("group", "96");
				dayItems.add(feeditem);
			}
			return dayItems;
		}
		return dayItems;
	}
	
	/**
	 * Tapped day index, shared statically so other screens can read it through getSelectedDay.
	 */
	public static int selectedDay;
	
	public static int getSelectedDay() {
		return selectedDay;
	}

	public static void setSelectedDay(int selectedDay) {
		ProgrammaActivity.selectedDay = selectedDay;
	}

	/**
	 * Rows of the tapped day, replaced on each tap and read through getSelectedRow.
	 */
	private static ArrayList<HashMap<String, String>> selectedRow = new ArrayList<HashMap<String, String>>(); 

	public static ArrayList<HashMap<String, String>> getSelectedRow() {
		return ProgrammaActivity.selectedRow;
	}

	public static void setSelectedRow(
			ArrayList<HashMap<String, String>> selectedRow) {
		ProgrammaActivity.selectedRow = selectedRow;
	}

	public static int getLanguage() {
		return language;
	}

	public static void setLanguage(int language) {
		ProgrammaActivity.language = language;
	}

	

}
