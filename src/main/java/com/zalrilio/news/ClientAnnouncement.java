package com.zalrilio.news;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.Preferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClientAnnouncement extends BaseActivity{
	/**
	 * Non-null means this launch is an auto-prompt with the page already fetched. onStop clears it
	 * so a later launch fetches on its own.
	 */
	public static String sHTMLContent;
	
	private static final String tag = "Announcement";
	
	private AppContext ac;
	private boolean isAutoPrompt;
	private String sNewAnnouncementID;
	
	
	@InjectView(R.id.ckbRead)
	private CheckBox ckbRead;
	
	@InjectView(R.id.wvAnnouncement)
	private WebView wvAnnouncement;
	
	@InjectView(R.id.progressBar)
	private ProgressBar progressBar;
	
	@Override
	protected void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_announcement);
		injectViews();
		localizeViews(R.id.ckbRead, R.id.btnClose);
		ac = getApp();
		
		// Manual open: fetch without the last-read ID and hide the "read" box, since only
		// auto-prompt records it.
		if (sHTMLContent == null){
			isAutoPrompt = false;
			ckbRead.setVisibility(CheckBox.GONE);
			
			new CheckAndShowAnnouncementTask(this,ac){
				@Override
				protected void onPostExecute(String result){
					if (result!=null){
						sNewAnnouncementID = getsNewAnnouncementID();
						// The result may also be the retry error text, which then is shown in
						// place of the page.
						sHTMLContent = insertBaseRef(result, ac.getTradeMgr().getBaseAnnouncementHost());
						wvAnnouncement.loadDataWithBaseURL(null, sHTMLContent, "text/html", "UTF-8", null);						
					}
				}			
			}.execute(isAutoPrompt);

		}else{						
			isAutoPrompt = true;
			sNewAnnouncementID = getIntent().getStringExtra("sNewAnnouncementID");
			sHTMLContent = insertBaseRef(sHTMLContent, ac.getTradeMgr().getBaseAnnouncementHost());
			wvAnnouncement.loadDataWithBaseURL(null, sHTMLContent, "text/html", "UTF-8", null);
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		// The ID is stored only when the user ticks the box on an auto-prompt, under the same
		// "<loginID>.LastAnnouncementID" key the task reads.
		if (sNewAnnouncementID!=null && ckbRead.isChecked() && isAutoPrompt){
			Preferences pref = Preferences.getInstance();
			pref.put(ac.getUserInfo().getLoginID()+".LastAnnouncementID", sNewAnnouncementID);
		}
	}
	
	/**
	 * The page is loaded with no base URL, so a base tag is added to resolve relative links
	 * against the announcement host. For example, "<HEAD >" becomes "<HEAD ><base href=\"...\"
	 * />".
	 */
	private String insertBaseRef(String input_html, String url) {
		String output_html = input_html;
		String base_tag = "<base href=\"" + url + "\" />";
		Pattern pattern = Pattern.compile("<head\\s*>", Pattern.CASE_INSENSITIVE );
		Matcher match = pattern.matcher(output_html);
		
		// Tries the head tag first, then the html tag, and only then puts the base tag in front of
		// the whole text.
		if (match.find()) {
			// replace the found pattern
			output_html = match.replaceFirst(match.group() + base_tag);
		} else {
			// find the first occurence of <html> and inserts base_tag after
			// Will also handle illegal html file without head tags
			pattern = Pattern.compile("<html[^\\>]*>", Pattern.CASE_INSENSITIVE );
			match = pattern.matcher(output_html);
			if (match.find()) {
				// replace the found pattern
				output_html = match.replaceFirst(match.group() + base_tag);
			} else {
				// if we came this far, the html is absolute not well formed
				output_html = base_tag + output_html;
			}
		}
		
		return output_html;
	}
	
	@Override
	public void onStop(){
		super.onStop();
		sHTMLContent = null;
	}
	
	public void btnClose_onClick(View v){
		finish();
	}
}
