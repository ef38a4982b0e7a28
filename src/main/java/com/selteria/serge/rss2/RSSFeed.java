package com.selteria.serge.rss2;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a loaded feed, in feed order.
 */
public class RSSFeed {
	/**
	 * The reader appends to this; getItems returns this same list.
	 */
	final List<RSSItem> items = new ArrayList<RSSItem>();

	public List<RSSItem> getItems() {
		return items;
	}
}
