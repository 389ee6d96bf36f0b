/*
 * Turns the announcement feed into an AnnouncementDataSet. startElement records category and lang
 * from each notification's attributes and raises a flag when a text child opens. characters
 * gathers text only while a flag is up, and endElement appends that text, or the notification's
 * attributes, to the matching list. A new data set is created at startDocument, so getData gives
 * the full result only after parse returns.
 */
package com.zalrilio.news;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AnnouncementHandler extends DefaultHandler {

	private AnnouncementDataSet myData;

	private boolean in_notification = false;
	private boolean in_headline = false;
	private boolean in_date = false;
	private boolean in_dueDate = false;
	private boolean in_dateFormat = false;
	private boolean in_content = false;

	private String sCurrentValue = "";

	private String sCategory = null;
	private String sLang = null;

	public AnnouncementDataSet getData() {
		return myData;
	}

	@Override
	public void startDocument() throws SAXException {
		myData = new AnnouncementDataSet();
	}

	@Override
	public void endDocument() throws SAXException {
		// Nothing to do
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (localName.equals("notification")) {
			// Held until the notification closes and added then, so exactly one category and one
			// lang entry go in per notification; a missing attribute is stored as null.
			sCategory = atts.getValue("category");
			sLang = atts.getValue("lang");
		} else if (localName.equals("headline")) {
			in_headline = true;
		} else if (localName.equals("date")) {
			in_date = true;
		} else if (localName.equals("dueDate")) {
			in_dueDate = true;
		} else if (localName.equals("dateFormat")) {
			in_dateFormat = true;
		} else if (localName.equals("content")) {
			in_content = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("notification")) {
			myData.addCategory(sCategory);
			myData.addLang(sLang);
			in_notification = false;
		} else if (localName.equals("headline")) {
			myData.addHeadline(sCurrentValue);
			in_headline = false;
		} else if (localName.equals("date")) {
			myData.addDate(sCurrentValue);
			in_date = false;
		} else if (localName.equals("dueDate")) {
			myData.addDueDate(sCurrentValue);
			in_dueDate = false;
		} else if (localName.equals("dateFormat")) {
			myData.addDateFormat(sCurrentValue);
			in_dateFormat = false;
		} else if (localName.equals("content")) {
			myData.addContent(sCurrentValue);
			in_content = false;
		}

		// Cleared after every closing tag, so text from one element never carries into the next
		// one collected.
		sCurrentValue = "";
	}

	@Override
	public void characters(char ch[], int start, int length) {
		if (in_notification || in_headline || in_date || in_dueDate
				|| in_dateFormat || in_content) {
			// SAX may split an element's text across several calls, so the pieces are appended
			// rather than assigned.
			sCurrentValue += new String(ch, start, length);
		}
	}
}
