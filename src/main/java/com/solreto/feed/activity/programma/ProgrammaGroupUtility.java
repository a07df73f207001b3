/*
 * Parses the programme XML feed into one map per item and sorts the rows by group and date.
 * startToParse keeps only items whose genre attribute is 2 and reads their group, date and payment
 * attributes by position. For each item it builds a shortened title and a subtitle joining time,
 * location and the start of the description, with a paid-admission label in the app's language.
 * The maps collect in the menuItems field, so each call on the same instance appends to the
 * results of earlier calls.
 */
package com.solreto.feed.activity.programma;

import android.annotation.SuppressLint;
import android.text.Html;
import android.util.Log;

import com.solreto.feed.utility.XMLParser;
import com.raldanex.activity.ProgrammaActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProgrammaGroupUtility {

	ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String, String>>();
	Document doc;
	NodeList nl;
	
	static final String KEY_ITEM = "item"; 
	static final String KEY_TITLE = "title";
	static final String KEY_DESC = "description";
	static final String KEY_LOCATION = "location";
	

	public ArrayList<HashMap<String, String>> sortItemsByGroup(
			ArrayList<HashMap<String, String>> allItems) {
		
		// Sorts the given list in place by its "groupAndDate" value and returns that same list.
		Collections.sort(allItems, new MapComparator( "groupAndDate" ));
		return allItems;
	}

	public ArrayList<HashMap<String, String>> startToParse(String xml) {

		XMLParser parser = new XMLParser(xml);
		doc = parser.getDomElement(xml); // getting DOM element
		// When the XML cannot be turned into a DOM, menuItems is returned unchanged.
		if (doc == null) {
			return menuItems;
		}
		nl = doc.getElementsByTagName(KEY_ITEM);
		int genre;

		for (int i = 0; i < nl.getLength(); i++) {
			// creating new HashMap
			HashMap<String, String> map = new HashMap<String, String>();
			Element e = (Element) nl.item(i);

			genre = getGenreAttribute(e);
			
			if( genre == 2 ) {

				final String title = parser.getValue(e, KEY_TITLE);
				String aPagamento = getPaymentAttribute(e);
				String group = getGroupAttribute(e);
				String date =  getDateAttribute(e);
				String description = parser.getValue(e, KEY_DESC);
				String location = parser.getValue(e, KEY_LOCATION);
				final String time = getHHmmTime(date);

				String outputSubString = html2text(description);
				// Line breaks are removed so the subtitle and title each stay on one line.
				outputSubString = outputSubString.replaceAll( "(\\n)", "" );
				String newTitle = title.replaceAll( "(\\n)", "" );
				String subtitle = "";
				String titlecut = getNchar(newTitle, 25);
				outputSubString = getNchar(outputSubString, 50);
				
				int language = ProgrammaActivity.getLanguage();
				final String apagam;
				// Language 0 picks the Italian label; any other value picks the English one.
				if ( language == 0 ) {
					apagam = "A PAGAMENTO";
				} else {
					apagam = "PAID ADMISSION";
				}
				
				// A payment of 0 means free entry and gets no label; a non-numeric value throws
				// NumberFormatException.
				if (Integer.parseInt(aPagamento) == 0 ) {
					subtitle = time + " - " + location + " - " + outputSubString;
				} else {
					subtitle = " Û " + apagam + " - " + time + " - " + location + " - " + outputSubString;
				}

				// adding each child node to HashMap key => value
				map.put(KEY_TITLE , newTitle);
				map.put(KEY_DESC, description);
				map.put(KEY_LOCATION, location);
				map.put("payment", aPagamento);
				map.put("group", group);
				map.put("date", date);
				// Combined key that MapComparator reads in sortItemsByGroup.
				map.put("groupAndDate", group + " " + date);
				map.put("titlecut", titlecut);
				map.put("subtitle", subtitle);

				// adding HashList to ArrayList
				menuItems.add(map);
			}
		}

		return menuItems;
	}

	private int getGenreAttribute(Element e) {

		// Attributes are read by index in the element's attribute map, not by name; an index past
		// the end gives null and so a NullPointerException.
		return Integer.parseInt(e.getAttributes().item(1).getTextContent());
	}

	private String getPaymentAttribute(Element e) {

		return e.getAttributes().item(6).getTextContent();
	}

	private String getGroupAttribute(Element e) {

		return e.getAttributes().item(2).getTextContent();
	}

	private String getDateAttribute(Element e) {

		return e.getAttributes().item(4).getTextContent();
	}

	@SuppressLint("SimpleDateFormat")
	private String getHHmmTime(String feedDate) {
		// Seconds become milliseconds by appending three zeros, then are formatted as HH:mm in
		// UTC.
		long longDate = Long.parseLong(feedDate+ "000");
		Date date = new Date( longDate  );
		SimpleDateFormat df2 = new SimpleDateFormat("HH:mm");
		df2.setTimeZone(TimeZone.getTimeZone("UTC"));
		String dateText = df2.format(date);
		Log.d("UTC",  "utc: " + dateText);
		return dateText;
	}

	public static String html2text(String html) {
		return Html.fromHtml(html).toString();
	}
	
	/**
	 * Cuts to the first n characters and appends "..." when the text is at least n long, so a
	 * 25-character title with n = 25 still gets "..."; shorter text is returned unchanged.
	 */
	public String getNchar(String ss, int n){

	    if (ss.length() >= n){
	        return ss.substring(0, n) + "...";
	    }

	    return ss;
	}

}
