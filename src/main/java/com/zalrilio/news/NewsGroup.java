/*
 * Tab container whose creation starts News as its first child; News later opens stories through
 * this group's startChildActivity.
 */
package com.zalrilio.news;

import android.content.Intent;
import android.os.Bundle;

import com.zalrilio.ui.util.TabGroupActivity;

public class NewsGroup extends TabGroupActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.startChildActivity(News.class.getName(), new Intent(this, News.class));
	}
}
