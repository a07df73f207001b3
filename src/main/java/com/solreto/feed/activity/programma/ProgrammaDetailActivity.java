/*
 * Shows the full details of one programme row: its title, description, start time, location and
 * whether it is paid. The row is chosen by the "element" extra, used as an index into the list
 * shared through ProgrammaActivityCustomAdapter.getSortedItems(), so that list must still hold the
 * placeholder-aligned rows when this screen opens.
 */
package com.solreto.feed.activity.programma;

import android.annotation.SuppressLint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.raldanex.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class ProgrammaDetailActivity extends SherlockActivity {

	public TextView timeTv;
	public TextView localeTv;
	public TextView titleTv;
	public TextView descriptionTv;
	public TextView paymentTv;
	String currentTitle = "";

	@Override
	public void onCreate (Bundle savedInstanceState)
	{   
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_programma_detail);

		BitmapDrawable bg = (BitmapDrawable)getResources().getDrawable(R.drawable.bg_striped);
		bg.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
		getSupportActionBar().setBackgroundDrawable(bg);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		titleTv =  (TextView)findViewById(R.id.titleTextView);
		descriptionTv = (TextView)findViewById(R.id.descriptionTextView);
		localeTv = (TextView)findViewById(R.id.documentTextView);
		timeTv = (TextView)findViewById(R.id.timeTextView);
		paymentTv = (TextView)findViewById(R.id.subtitleTextView);	
		
		Bundle extras = getIntent().getExtras();
		// Without extras, only an error text is shown and the action bar title stays empty.
		if(extras!=null) { 
			final int elem = extras.getInt("element");
			final ArrayList<HashMap<String, String>>  detailItem
			= ProgrammaActivityCustomAdapter.getSortedItems();
			// An index outside the shared list throws IndexOutOfBoundsException.
			final Map<String, String> selectedMap = detailItem.get(elem);

			currentTitle = selectedMap.get("title") ;

			// A payment value of "0" hides the paid label and any other value shows it; INVISIBLE
			// keeps the label's space in the layout.
			if ( selectedMap.get("payment").equals("0")) {
				paymentTv.setVisibility(TextView.INVISIBLE);
			} else {
				paymentTv.setVisibility(TextView.VISIBLE);
			}

			titleTv.setText(html2text(selectedMap.get("title")));
			descriptionTv.setText(html2text(selectedMap.get("description")));
			final String time = getHHmmTime(html2text(selectedMap.get("date")));
			timeTv.setText(getResources().getString(R.string.time_string) + time);
			localeTv.setText(getResources().getString(R.string.locale_string)
					+ ": " + html2text(selectedMap.get("location")));
		} else {
			titleTv.setText(getResources().getString(R.string.text_error));
		}

	}

	/**
	 * Removes HTML markup and decodes entities through Html.fromHtml, keeping only the text.
	 */
	public static String html2text(String html) {
		return Html.fromHtml(html).toString();
	}

	@Override   
	public boolean onCreateOptionsMenu(Menu menu) {

		// The row title goes to the action bar here, after onCreate has stored it.
		setTitle(currentTitle);

		return true;

	}

	@SuppressLint("SimpleDateFormat")
	private String getHHmmTime(String feedDate) {
		
		// The feed gives seconds since the epoch, and appending three zeros turns them into
		// milliseconds. Example: "3600" becomes 3600000 ms, formatted as "01:00" in UTC. A
		// non-numeric value throws NumberFormatException.
		long longDate = Long.parseLong(feedDate+ "000");
		Date date = new Date( longDate  );
		SimpleDateFormat df2 = new SimpleDateFormat("HH:mm");
		// UTC is set so the shown time stays the same whatever the device's time zone.
		df2.setTimeZone(TimeZone.getTimeZone("UTC"));
		String dateText = df2.format(date);
		Log.d("UTC",  "utc: " + dateText);
		return dateText;

	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retValue=true;

		switch (item.getItemId()) {

		// Up closes the screen and returns false.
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


}
