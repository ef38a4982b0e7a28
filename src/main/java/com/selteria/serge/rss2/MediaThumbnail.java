package com.selteria.serge.rss2;

import android.net.Uri;

/**
 * A media:thumbnail of a feed item.
 */
public class MediaThumbnail {
	private final Uri url;

	/**
	 * The reader in this package builds these from the url attribute.
	 */
	MediaThumbnail(Uri url) {
		this.url = url;
	}

	public Uri getUrl() {
		return url;
	}
}
