/*
 * A tab-group activity that, as soon as it is created, opens the Chart activity as its first
 * child.
 */
package com.zalrilio.chart;

import android.content.Intent;
import android.os.Bundle;

import com.zalrilio.ui.util.TabGroupActivity;

public class ChartGroup extends TabGroupActivity {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		this.startChildActivity(Chart.class.getName(), new Intent(this, Chart.class));
	}
}
