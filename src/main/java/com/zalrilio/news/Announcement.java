/*
 * Shows the list of announcements for one language. onCreate reads the language and feed URL from
 * the launching intent and starts GetAnnouncementTask. That task downloads and SAX-parses the XML
 * off the main thread through AnnouncementHandler and keeps only entries whose lang matches. It
 * passes maps of date, headline and content to onPostExecute, which binds them to a striped
 * SimpleAdapter. Tapping a row sends that row's map to AnnouncementContent.
 */
package com.zalrilio.news;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.zalrilio.R;
import com.zalrilio.ui.util.BaseListActivity;

import java.io.Serializable;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Announcement extends BaseListActivity  {
	private static final String tag = "Announcement";
	private String sLang;
	private String announcementHost;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.announcement);
		getActionBar().hide();
		injectViews();		
		localizeViews(android.R.id.empty);
		
		
		// The background task builds its URL from announcementHost and filters by sLang, and any
		// exception while loading is caught in doInBackground, which leaves the list empty.
		sLang = getIntent().getStringExtra("language");
		announcementHost = getIntent().getStringExtra("announcementHost");
		// Started only after both fields are set, because the background thread reads them.
		new GetAnnouncementTask().execute();
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				onItemSelected(position);
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		// Returning false keeps the options menu from being shown.
		return false;
	}
	
	/**
	 * List items are the HashMaps built in doInBackground, so the cast to Serializable holds and
	 * the whole row map travels in the intent.
	 */
	private void onItemSelected(int position){
		Intent intent = new Intent(this, AnnouncementContent.class);
		intent.putExtra("announcementMap", (Serializable) getListView().getItemAtPosition(position));
		
		startActivity(intent);
	}
	
	
	private class GetAnnouncementTask extends AsyncTask <Void, Void, List<? extends Map<String,?>>>{
		@Override
		protected List<? extends Map<String, ?>> doInBackground(
				Void... params) {
			List<HashMap<String,String>> announceList=null;
			try{
				URL url = new URL(announcementHost);
				SAXParserFactory spf = SAXParserFactory.newInstance();
		        SAXParser sp = spf.newSAXParser();

		        XMLReader xr = sp.getXMLReader();
		        // Do not resolve external entities
		        xr.setEntityResolver(new EntityResolver() {
		        	// Every external entity resolves to an empty stream, so the parser reads
		        	// nothing from outside the feed itself.
		        	public InputSource resolveEntity(String publicId, String systemId) {
		        		return new InputSource(new StringReader(""));
		        	}
		        });

				AnnouncementHandler myAHandler = new AnnouncementHandler();
				xr.setContentHandler(myAHandler);
				xr.parse(new InputSource(url.openStream()));
		          	
				AnnouncementDataSet myData = myAHandler.getData();
				
				ArrayList<String> category = myData.getCategory();
				ArrayList<String> lang = myData.getLang();
				ArrayList<String> headline = myData.getHeadline();
				ArrayList<String> date =  myData.getDate();
				ArrayList<String> dueDate = myData.getDueDate();
				ArrayList<String> content = myData.getContent();

				// The handler fills parallel lists, and index i joins the fields of the i-th
				// notification, so each notification needs one of each child; the count comes from
				// the category list, which grows once per closing notification tag.
				int nNotification = category.size();
				announceList = new ArrayList<HashMap<String,String>> (nNotification);	
				for(int i=0; i< nNotification; i++){
					
					// Only entries whose lang equals the intent's language are kept; e.g. with
					// sLang "en" and langs [en, zh, en], entries 0 and 2 become rows.
					if (sLang.equals(lang.get(i))){
						
						HashMap <String,String> announceMap= new HashMap<String, String>();
						announceMap.put("dtDate", date.get(i));
						announceMap.put("sHeadline", headline.get(i));
						announceMap.put("sContent", content.get(i));						
						announceList.add(announceMap);
						
					};
				};
			}catch (Throwable t){
				// Any failure, from a bad URL to a parse error, yields null, which onPostExecute
				// treats as nothing to show.
				Log.e(tag, "getAnnouncementList", t);
				return null;
			}
			return announceList;
		}
		
		
		protected void onPreExecute(){
			showProgressBar(true);
		}
		
		@Override
		protected void onPostExecute(List<? extends Map<String,?>> result){
			showProgressBar(false);
			// A null result sets no adapter, so the list stays empty.
			if (result!=null){
				SimpleAdapter adapter;
				adapter = new SimpleAdapter(Announcement.this, result, R.layout.announcement_itemrow,new String[] {"dtDate","sHeadline"}, new int[] {R.id.tvDate,R.id.tvHeadline}){
					int row = getResources().getColor(R.color.row);   
				    int altRow = getResources().getColor(R.color.altRow);			      	  				  
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
				      final View view = super.getView(position, convertView, parent);
				      // Odd positions get row and even ones get altRow: position 0 is altRow, 1 is
				      // row, 2 is altRow.
				      view.setBackgroundColor(position % 2 != 0 ? row : altRow);
				      return view;
				    }
				};
				setListAdapter(adapter);
				
			}
			
			
		}
				
	}
	
}
