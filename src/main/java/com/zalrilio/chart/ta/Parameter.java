package com.zalrilio.chart.ta;

import android.content.Context;

/**
 * Settings shared by all chart canvases: the context whose resources they use, and the label
 * font size in sp (multiplied by the display's scaledDensity by the callers).
 */
public class Parameter {
	private static final float FONT_SIZE = 10f;
	private static Context m_context;

	public static Context getContext() {
		return m_context;
	}

	public static void setContext(Context context) {
		m_context = context;
	}

	public static float getFontSize() {
		return FONT_SIZE;
	}
}
