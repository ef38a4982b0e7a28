/*
 * Builds a ChannelManager over a DatabaseManagerHelper at version 4, then decodes a server
 * channels answer, stores its rankings and reads the popular list back. A second test runs
 * ResourceChecksumTest over the shipped resources and expects it to pass.
 */
package com.rentatix.rentatix.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.resources.ResourceChecksumTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The database is created from the schema in raw/rentatix_res, and the shipped resources pass their checksum file. */
@RunWith(RobolectricTestRunner.class)
public class SchemaTest {
	@Test
	public void channelsAndRankingsStoredFromTheServersJsonReadBack() throws Exception {
		// The main-looper Handler is where the manager posts its work.
		ChannelManager channels = new ChannelManager(new DatabaseManagerHelper(AppContext.getAppContext(), 4), new Handler(Looper.getMainLooper()));
		String json = "{\"channels\":{\"a\":{\"_id\":\"c1\",\"_rev\":\"1\",\"caption\":\"Parks\",\"description\":\"Green places\","
				+ "\"latitude\":51.5,\"longitude\":-0.12,\"privacy\":\"public\",\"rating\":\"4\",\"numLinks\":3,\"ownerUsername\":\"ann\"}},"
				+ "\"mostPopular\":[\"c1\"],\"forOwner\":[]}";
		// mostPopular lists c1, so storing the rankings flags c1 as popular; forOwner is empty and
		// there is no recent list, so RECENT stays empty.
		ChannelManager.WhoppingBigChannelJSONReturnValue decoded = channels.decodeJSON(json);
		channels.insertJSONRankings(decoded);

		List<Channel> popular = channels.getChannelsOfKind(ChannelManager.ChannelFlags.POPULAR);
		assertEquals(1, popular.size());
		assertEquals("c1", popular.get(0).getUUID());
		assertEquals("Parks", popular.get(0).getCaption());
		assertTrue(channels.getChannelsOfKind(ChannelManager.ChannelFlags.RECENT).isEmpty());
	}

	@Test
	public void shippedResourcesPassTheirChecksums() {
		assertTrue(new ResourceChecksumTest(AppContext.getAppContext()).checkResources());
	}
}
