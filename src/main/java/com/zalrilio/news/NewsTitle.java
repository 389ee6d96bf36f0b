package com.zalrilio.news;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrilio.market.common.NewsItem;

/**
 * Parcelable snapshot of a NewsItem, used for saved state and for passing a story to NewsStory.
 * Times are milliseconds since the epoch.
 */
public class NewsTitle implements Parcelable {
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#describeContents()
	 */
	public int describeContents() {
		// No file descriptors are written.
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match readFromParcel exactly: id, two longs, four strings, then the
		// int.
		dest.writeString(sNewsID);
		dest.writeLong(nLastUpdate);
		dest.writeLong(nCreate);

		dest.writeString(sLang);
		dest.writeString(sHeadline);
		dest.writeString(sStory);
		dest.writeString(sCharset);

		dest.writeInt(nTimezone);
	}

	/** The Constant CREATOR. */
	public static final Parcelable.Creator<NewsTitle> CREATOR = new Parcelable.Creator<NewsTitle>() {
		public NewsTitle createFromParcel(Parcel in) {
			return new NewsTitle(in);
		}

		public NewsTitle[] newArray(int size) {
			return new NewsTitle[size];
		}
	};

	public void readFromParcel(Parcel in) {
		sNewsID = in.readString();
		nLastUpdate = in.readLong();
		nCreate = in.readLong();

		sLang = in.readString();
		sHeadline = in.readString();
		sStory = in.readString();
		sCharset = in.readString();

		nTimezone = in.readInt();
	}

	/** The news ID. */
	private String sNewsID;

	/** The last update time. */
	private long nLastUpdate;

	/** The create time. */
	private long nCreate;

	/** The language of the news story. */
	private String sLang;

	/** The headline. */
	private String sHeadline;

	/** The story. */
	private String sStory;

	/** The character set of the news story. */
	private String sCharset;

	/** The time zone. */
	private int nTimezone;

	/**
	 * The item's update and create dates must be non-null, because getTime() is called on them.
	 */
	NewsTitle(NewsItem item) {
		sNewsID = item.getNewsID();
		nLastUpdate = item.getLastUpdate().getTime();
		nCreate = item.getCreate().getTime();

		sLang = item.getLang();
		sHeadline = item.getHeadline();
		sStory = item.getStory();
		sCharset = item.getCharset();

		nTimezone = item.getTimezone();
	}

	private NewsTitle(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Gets the news id.
	 * 
	 * @return the news id
	 */
	public String getNewsID() {
		return sNewsID;
	}

	/**
	 * Gets the last update time.
	 * 
	 * @return the last update time
	 */
	public long getLastUpdate() {
		return nLastUpdate;
	}

	/**
	 * Gets the create time.
	 * 
	 * @return the create time
	 */
	public long getCreate() {
		return nCreate;
	}

	/**
	 * Gets the language of the news story.
	 * 
	 * @return the language of the story
	 */
	public String getLang() {
		return sLang;
	}

	/**
	 * Gets the headline.
	 * 
	 * @return the headline
	 */
	public String getHeadline() {
		return sHeadline;
	}

	/**
	 * Used to fill in the story text once it has been requested, after the item was built from a
	 * headline.
	 */
	public void setStory(String sStory) {
		this.sStory = sStory;
	}

	/**
	 * Gets the story.
	 * 
	 * @return the story
	 */
	public String getStory() {
		return sStory;
	}

	/**
	 * Gets the charset.
	 * 
	 * @return the charset
	 */
	public String getCharset() {
		return sCharset;
	}

	/**
	 * Gets the time zone.
	 * 
	 * @return the time zone
	 */
	public int getTimezone() {
		return nTimezone;
	}
}
