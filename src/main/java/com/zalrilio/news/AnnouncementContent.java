/*
 * Shows one announcement in full, taking the headline and content from the HashMap that
 * Announcement puts in the intent extra "announcementMap".
 */
package com.zalrilio.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.zalrilio.R;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.InjectView;

import java.util.HashMap;

public class AnnouncementContent extends BaseActivity {
	
	@InjectView(R.id.tvHeadline)
	private TextView tvHeadline;
	
	@InjectView(R.id.tvContent)
	private TextView tvContent;
	
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.announcement_content);		
		injectViews();
		Intent intent = getIntent();  
		// The extra must be present, and its keys sHeadline and sContent are the ones Announcement
		// writes.
		HashMap <String,String> announcementMap = (HashMap<String, String>) intent.getSerializableExtra("announcementMap");
		tvHeadline.setText(announcementMap.get("sHeadline"));
		tvContent.setText((announcementMap.get("sContent")));
	}
	
	/**
	 * Returning false means no options menu is shown.
	 */
	public boolean onCreateOptionsMenu (Menu menu){
		return false;
	}
	
	
}
