package com.zalrilio.feapp.ui;

/**
 * A table of UI texts: rows of {key, text}.
 */
public interface ResStringBundle {
	String[][] getContents();
}
