/*
 * Holds parsed announcement fields in separate lists, one per child element. AnnouncementHandler
 * appends to them while parsing, and Announcement reads them by index afterwards. Entries line up
 * by position only, so the i-th value of each list belongs to the same notification when every
 * notification has each element once.
 */
package com.zalrilio.news;

import java.util.ArrayList;

public class AnnouncementDataSet {

	private ArrayList<String> category;
	private ArrayList<String> lang;
	private ArrayList<String> headline;
	private ArrayList<String> date;
	private ArrayList<String> dueDate;
	private ArrayList<String> dateFormat;
	private ArrayList<String> content;

	public AnnouncementDataSet() {

		category = new ArrayList<String>();
		lang = new ArrayList<String>();
		headline = new ArrayList<String>();
		date = new ArrayList<String>();
		dueDate = new ArrayList<String>();
		dateFormat = new ArrayList<String>();
		content = new ArrayList<String>();
	}

	public void addCategory(String sCategory) {
		category.add(sCategory);
	}

	public void addLang(String sLang) {
		lang.add(sLang);
	}

	public void addHeadline(String sHeadline) {
		headline.add(sHeadline);
	}

	public void addDate(String sDate) {
		date.add(sDate);
	}

	public void addDueDate(String sDueDate) {
		dueDate.add(sDueDate);
	}

	public void addDateFormat(String sDateFormat) {
		dateFormat.add(sDateFormat);
	}

	public void addContent(String sContent) {
		content.add(sContent);
	}

	/**
	 * Getters return the live lists rather than copies, so a caller's changes show up in this
	 * object.
	 */
	public ArrayList<String> getCategory() {
		return category;
	}

	public ArrayList<String> getLang() {
		return lang;
	}

	public ArrayList<String> getHeadline() {
		return headline;
	}

	public ArrayList<String> getDate() {
		return date;
	}

	public ArrayList<String> getDueDate() {
		return dueDate;
	}

	public ArrayList<String> getDateFormat() {
		return dateFormat;
	}

	public ArrayList<String> getContent() {
		return content;
	}		
}
