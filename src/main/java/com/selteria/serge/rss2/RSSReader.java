/*
 * Fetches a feed over HttpURLConnection and reads it with a pull parser into an RSSFeed. load owns
 * the connection and the stream and closes both in finally blocks; parse only walks the events and
 * collects RSSItems. Every failure reaches the caller as RSSReaderException.
 */
package com.selteria.serge.rss2;

import android.net.Uri;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches an RSS 2.0 feed over HTTP and reads its items: title, link, pubDate (RFC 822) and
 * media:thumbnail urls.
 */
public class RSSReader {
	private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";

	public RSSFeed load(String uri) throws RSSReaderException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			try {
				// The throw happens inside the try, so the finally below still disconnects; a
				// non-200 status has no cause to attach.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new RSSReaderException("HTTP " + connection.getResponseCode() + " for " + uri, null);
				}
				InputStream in = connection.getInputStream();
				try {
					return parse(in);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			throw new RSSReaderException("Could not load " + uri, e);
		} catch (XmlPullParserException e) {
			throw new RSSReaderException("Could not read " + uri, e);
		}
	}

	private RSSFeed parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		// Without namespace processing, getNamespace would not return MEDIA_NS, and
		// media:thumbnail would never be matched.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);
		RSSFeed feed = new RSSFeed();
		RSSItem item = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			// Checked before the start-tag filter so that a finished item is stored; an item whose
			// end tag never arrives is dropped.
			if (event == XmlPullParser.END_TAG && item != null && parser.getName().equals("item")) {
				feed.items.add(item);
				item = null;
			}
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Media elements are tested first, so a media:title cannot overwrite the item's own
			// title.
			if (MEDIA_NS.equals(parser.getNamespace())) {
				if (item != null && name.equals("thumbnail") && parser.getAttributeValue(null, "url") != null) {
					item.thumbnails.add(new MediaThumbnail(Uri.parse(parser.getAttributeValue(null, "url"))));
				}
			} else if (name.equals("item")) {
				item = new RSSItem();
			} else if (item != null && name.equals("title")) {
				item.title = parser.nextText().trim();
			} else if (item != null && name.equals("link")) {
				item.link = Uri.parse(parser.nextText().trim());
			} else if (item != null && name.equals("pubDate")) {
				try {
					// Locale.US lets English day and month names parse whatever the device locale
					// is; an unreadable date leaves pubDate null.
					item.pubDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(parser.nextText().trim());
				} catch (ParseException e) {
					item.pubDate = null;
				}
			}
		}
		return feed;
	}
}
