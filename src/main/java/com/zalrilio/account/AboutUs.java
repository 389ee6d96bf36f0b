/*
 * Shows a padded, scrollable text view holding the "about us" text from server properties, chosen
 * by language, and suppresses the options menu.
 */
package com.zalrilio.account;

import android.os.Bundle;
import android.view.Menu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrilio.R;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.ServerProperties;
import com.zalrilio.ui.util.UIHelper;

public class AboutUs extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView tv = new TextView(this);
		tv.setText(getAboutUsByLanguage());
		tv.setTextColor(getResources().getColor(R.color.labelColor));

		// Converts 5 dp to pixels for the current screen density.
		int padding = (int) UIHelper.dp2px(5, getResources());

		ScrollView scr = new ScrollView(this);
		scr.setBackgroundResource(R.drawable.background);
		scr.setPadding(padding, padding, padding, padding);
		scr.addView(tv);
		setContentView(scr);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false here and in onPrepareOptionsMenu keeps the options menu from showing.
		return false;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}
	
	/**
	 * 用途：取得各語系關於我們的設定值
	 *  參數：無
	 *  回傳：取得各語系關於我們的設定值
	 */
	private static String getAboutUsByLanguage(){
		ServerProperties properties = ServerProperties.getInstance();
		String result = null;
		// The translated value of "aboutUs" acts as a language key: "aboutUs_en", "aboutUs_zh_GB"
		// or "aboutUs_zh_TW" selects that language's text.
		String sLangCode = RS.T("aboutUs");
		if("aboutUs_en".equals(sLangCode)){
			result = properties.getAboutUs_en();
		}else if("aboutUs_zh_GB".equals(sLangCode)){
			result = properties.getAboutUs_zh_GB();
		}else if("aboutUs_zh_TW".equals(sLangCode)){
			result = properties.getAboutUs_zh_TW();
		}
		
		// Falls back to the English text when no key matched or the chosen text is empty.
		if(result==null||result.length()==0){
			result = properties.getAboutUs_en();
		}
		
		return result;
	}	
}
