/*
 * Displays the headline and story text of the NewsTitle passed by News; a missing extra or null
 * story makes onCreate throw.
 */
package com.zalrilio.news;

import android.os.Bundle;
import android.widget.TextView;

import com.zalrilio.R;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.InjectView;

/**
 * Shows one story. It needs a "com.zalrilio.NewsTitle" extra with a non-null story.
 */
public class NewsStory extends BaseActivity {

	private NewsTitle newsTitle;

	@InjectView(R.id.tvHeadline)
	private TextView tvHeadline;

	@InjectView(R.id.tvStory)
	private TextView tvStory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.news_story);
		this.injectViews();

		newsTitle = (NewsTitle) getIntent().getParcelableExtra("com.zalrilio.NewsTitle");

		tvHeadline.setText(newsTitle.getHeadline());
		// Removes every \r, so \r\n line ends become plain \n.
		tvStory.setText(newsTitle.getStory().replaceAll("\r", ""));
	}
}
