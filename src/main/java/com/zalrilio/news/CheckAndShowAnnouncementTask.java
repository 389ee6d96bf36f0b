/*
 * Fetches the current announcement page in the background and, when one arrives, opens
 * ClientAnnouncement with it. doInBackground takes one Boolean, the auto-prompt flag, builds the
 * request URL from the trade manager's host, the last read ID and the language, and retries on
 * exceptions. onPostExecute stores the HTML in ClientAnnouncement's static sHTMLContent before
 * starting that activity, which reads it from there. The ID from the response header stays
 * available through getsNewAnnouncementID.
 */
package com.zalrilio.news;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.zalrilio.AppContext;
import com.zalrilio.ui.util.Preferences;
import com.zalrilio.ui.util.ServerProperties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckAndShowAnnouncementTask extends AsyncTask<Boolean, Void, String>{
	private static final String tag = "CheckAndShowAnnouncementTask";
	private boolean isAnnouncementFound = false;
	private AppContext ac;
	private Activity activity;
	private String sNewAnnouncementID;
	
	public CheckAndShowAnnouncementTask(Activity activity,AppContext ac){
		this.activity = activity;
		this.ac = ac;
	}
	
	public String getsNewAnnouncementID() {
		return sNewAnnouncementID;
	}

	@Override
	protected String doInBackground(Boolean... params) {
		String sError = null;
		String sLogInID = null;
		// With no logged-in user there is no login ID to key the preference on, so nothing is
		// fetched.
		if (ac.getUserInfo() == null){
			return null;
		}
		
		HttpURLConnection con = null;
		boolean isLoadAnnounceSuccess;
		int maxRetry=30,count =1;
		String sAnnouncementHost = null;
		boolean isAutoPrompt = params[0];
		Preferences pref = Preferences.getInstance();
		sLogInID = ac.getUserInfo().getLoginID();
		
		String sLastAnnouncementID = pref.get(sLogInID + ".LastAnnouncementID",null);
		
		String sLastID="";
		// The saved ID is sent only for auto prompts; a manual request passes an empty string.
		if(sLastAnnouncementID!=null && isAutoPrompt){
		    sLastID = sLastAnnouncementID;
		}
		
		sAnnouncementHost = ac.getTradeMgr().getAnnouncementHost(ServerProperties.getInstance().getPlatform(), sLastID);			
		sAnnouncementHost +="&lang=" + ac.getResourceBundle().getLangCode();
		sAnnouncementHost +="&color=0";
		// Spaces are replaced with %20 so the string forms a URL that can be opened.
		sAnnouncementHost = sAnnouncementHost.replaceAll(" ", "%20");
		URL url = null;
		try{									
			url = new URL(sAnnouncementHost);				        	
		}catch (Throwable t){
			Log.e(tag, "getAnnouncement", t);
		}
		if (url != null){
			do{
				// Reset on each pass and cleared only by a thrown exception, so a non-200 reply
				// ends the loop and falls through to return null.
				isLoadAnnounceSuccess = true;						
				try {
					con = (HttpURLConnection) url.openConnection();
					if (con.getResponseCode() == HttpURLConnection.HTTP_OK){
						this.sNewAnnouncementID = con.getHeaderField("AnnouncementID");
						// An auto prompt without an AnnouncementID header returns null, so nothing
						// is shown.
						if (isAutoPrompt && sNewAnnouncementID == null){
							return null;
						}
						
						BufferedReader bufferReader = null;
						try{																
							bufferReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
							StringBuilder html = new StringBuilder();
							String line;
							// readLine drops line breaks, so the page comes back joined into one
							// line.
							while ((line = bufferReader.readLine()) != null){
								html.append(line);
							}
							this.isAnnouncementFound = true;
							return html.toString();
						} finally{
							if (bufferReader != null){
								bufferReader.close();
							}
						}
					}
				} catch (Throwable t){									
					isLoadAnnounceSuccess = false;
					Log.e(tag, "getAnnouncement", t);
					//Try when got error again
					if (count==maxRetry){
						sError = "Error retrieve Announcement from " + sAnnouncementHost + "!";
						return sError;
					}
					try{
						Thread.sleep(1000);
					}catch (Exception except){
						Log.e(tag, "refresh - Err in sleep", except);
					}
					// Stops retrying once the user is no longer logged in.
					if(ac.getUserInfo() == null){
						return null;
					}
				} finally{
					if (con != null){
						con.disconnect();
					}
				}
				count ++;
			}while((count <= maxRetry) && !isLoadAnnounceSuccess);			        	
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(String result){
		if (result!=null){
			if (isAnnouncementFound){
				ClientAnnouncement.sHTMLContent = result;
				Intent intent = new Intent(activity, ClientAnnouncement.class);
				intent.putExtra("sNewAnnouncementID", sNewAnnouncementID);
				activity.startActivity(intent);
			}
		}
	}
}
