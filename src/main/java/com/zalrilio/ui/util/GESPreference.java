/*
 * Preference row that uses the ges_preference_item layout and a title, and carries one payload
 * given at construction: an Intent, a Runnable or any object.
 */
package com.zalrilio.ui.util;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import com.zalrilio.R;

public class GESPreference extends Preference
{
	/**
	 * Stored for callers through getRunnable. This class does not run it.
	 */
	private Runnable mRunnable;
	private Object mObject;
	
	public GESPreference(Context context, CharSequence title, Intent intent)
	{
		super(context);

		init(title);
		setIntent(intent);
	}

	public GESPreference(Context context, CharSequence title, Runnable r)
	{
		super(context);

		init(title);
		setRunnable(r);
	}
	
	public GESPreference(Context context, CharSequence title, Object obj)
	{
		super(context);

		init(title);
		setObject(obj);
	}

	/**
	 * Every constructor calls this before storing its payload, so all rows share the layout.
	 */
	private void init(CharSequence title)
	{
		setLayoutResource(R.layout.ges_preference_item);
		setTitle(title);
	}

	public Runnable getRunnable()
	{
		return mRunnable;
	}

	public void setRunnable(Runnable r)
	{
		mRunnable = r;
	}

	public Object getObject()
	{
		return mObject;
	}

	public void setObject(Object obj)
	{
		mObject = obj;
	}

}
