/*
 * Round-trips a share link through SharedUrlCreator. One instance encodes a channel id into a
 * link; another, built from the scheme and host string resources, decodes the link's path back
 * into a subscribe query. Text that isn't valid base64 still yields a URI, one with neither the
 * action nor the channelid parameter.
 */
package com.rentatix.rentatix.happeningcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.application.AppProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A link made for sharing decodes, as the launcher reads it, back to a subscription to its channel. */
@RunWith(RobolectricTestRunner.class)
public class SharedUrlCreatorTest {
	/**
	 * The decoder takes its scheme and host from string resources, while the encoder below takes
	 * them from AppProperties constants.
	 */
	private final SharedUrlCreator reader = new SharedUrlCreator(AppContext.getAppContext().getString(R.string.rentatix_share_link_scheme),
			AppContext.getAppContext().getString(R.string.rentatix_share_link_host));

	@Test
	public void sharedLinkRoundTrips() {
		// The id holds a space, an ampersand and a slash, so it only reads back intact if the
		// encoding keeps them out of query parsing.
		Uri link = Uri.parse(new SharedUrlCreator(AppProperties.SHARE_LINK_SCHEME, AppProperties.SHARE_LINK_URL).encodeSharedURLForChannel("ch an&nel/1"));
		assertEquals(AppProperties.SHARE_LINK_SCHEME, link.getScheme());
		assertEquals(AppProperties.SHARE_LINK_URL, link.getHost());

		// substring(1) drops the path's leading slash, leaving just the encoded part.
		Uri decoded = reader.decodeBase64ToUri(link.getPath().substring(1));
		assertEquals("subscribe", decoded.getQueryParameter("action"));
		assertEquals("ch an&nel/1", decoded.getQueryParameter("channelid"));
	}

	@Test
	public void aLinkThatDoesNotDecodeCarriesNoAction() {
		Uri decoded = reader.decodeBase64ToUri("not*base64!");
		assertNull(decoded.getQueryParameter("action"));
		assertNull(decoded.getQueryParameter("channelid"));
	}
}
