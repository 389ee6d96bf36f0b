/*
 * Keeps string settings in a map held by one lazily created shared instance, mirrored from a
 * private SharedPreferences file named by LOCAL_SETTINGS. init must run before save, since it
 * obtains the SharedPreferences object. put only changes the map; save writes every entry and
 * commits synchronously.
 */
package com.zalrilio.ui.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class Preferences {

	public static final String LOCAL_SETTINGS = "Preferences";

	private static Preferences _instance;

	public static synchronized Preferences getInstance() {
		if (_instance == null)
			_instance = new Preferences();
		return _instance;
	}
	
	private Map<String,String> mapPreferences = new HashMap<String, String>();

	private SharedPreferences sharedPrefs;
	
	private Preferences() {

	}

	public void init(Context ctxt) {
		// Replacing the map drops any put that was not saved before init is called again.
		mapPreferences = new HashMap<String, String>();
		sharedPrefs = ctxt.getSharedPreferences(LOCAL_SETTINGS, Context.MODE_PRIVATE);
		Map<String, ?> items = sharedPrefs.getAll();
		for (String key : items.keySet()) {
			// Every stored value must be a String, or this cast throws ClassCastException.
			mapPreferences.put(key, (String) items.get(key));
		}
	}
	
	public void save() {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		for (String key : mapPreferences.keySet()) {
			editor.putString(key, mapPreferences.get(key));
		}
		editor.commit();
	}

	public void put(String key, String value) {
		mapPreferences.put(key,value);
	}

	public String get(String key, String def) {
		String res = mapPreferences.get(key);
		// A key that was put with a null value also yields def.
		if (res == null) res = def;
		return res;
	}
	
}
