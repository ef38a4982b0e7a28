package com.rentatix.rentatix.happeningcreator;

import android.net.Uri;
import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Builds and reads share links of the form scheme://host/<payload>, where the payload is the
 * URL-safe Base64 of a URI whose query is action=subscribe&channelid=<channel id>.
 */
public class SharedUrlCreator {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * Decoding must use these same flags: URL-safe alphabet, no line breaks and no '=' padding.
	 */
	private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	private final String scheme;
	private final String host;

	public SharedUrlCreator(String scheme, String host) {
		this.scheme = scheme;
		this.host = host;
	}

	public String encodeSharedURLForChannel(String channelId) {
		final Uri payload = new Uri.Builder().scheme(scheme).authority(host)
				.appendQueryParameter("action", "subscribe")
				.appendQueryParameter("channelid", channelId).build();
		// The scheme and host appear twice: in the link itself and inside the encoded payload.
		return scheme + "://" + host + "/" + Base64.encodeToString(payload.toString().getBytes(UTF8), FLAGS);
	}

	/**
	 * @param encoded The link's path without its leading "/".
	 * @return The URI the payload holds; an empty URI, with no query, when it is not Base64.
	 */
	public Uri decodeBase64ToUri(String encoded) {
		try {
			return Uri.parse(new String(Base64.decode(encoded, FLAGS), UTF8));
		} catch (IllegalArgumentException e) {
			// Base64.decode throws IllegalArgumentException on bad input, so callers get a URI
			// with no query instead of an exception.
			return Uri.EMPTY;
		}
	}
}
