package com.selteria.serge.rss2;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One item of a feed: title, link, publication date and its media thumbnails.
 */
public class RSSItem {
	/**
	 * Each field stays null when the item lacks that element. pubDate is also null when the date
	 * does not parse.
	 */
	String title;
	Uri link;
	Date pubDate;
	final List<MediaThumbnail> thumbnails = new ArrayList<MediaThumbnail>();

	public String getTitle() {
		return title;
	}

	public Uri getLink() {
		return link;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public List<MediaThumbnail> getThumbnails() {
		return thumbnails;
	}
}
