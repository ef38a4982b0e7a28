/*
 * Checks the markers HappeningMap puts on its map in two modes, reading the item titles off the
 * map's first overlay. Opened from channel info, the map shows the auras passed in its intent.
 * Opened plainly, it shows the happenings the DataManager has stored near the location AppStart
 * sets up, so a third one half a degree north is left out. world and link build the JSON records
 * of a stored sync answer.
 */
package com.rentatix.rentatix.happeningmap;

import static com.drareno.sapp.AppStart.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.drareno.sapp.AppStart;
import com.google.android.maps.MapView;
import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.data.DataManager;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.interfaces.DataManagerCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HappeningMapTest {
	/**
	 * The location AppStart sets up; the test's positions are offsets from it.
	 */
	private static final double LAT = AppStart.LATITUDE, LON = AppStart.LONGITUDE;

	@Test
	public void channelInfoShowsTheChannelsAuras() throws Exception {
		// The second aura is 0.2 degrees north and 0.3 west, far from the location, yet it still
		// shows, because this mode lists the auras it was given.
		ArrayList<Aura> auras = new ArrayList<Aura>(Arrays.asList(
				new Aura("a1", "w1", "Fountain", null, LAT + 0.001, LON),
				new Aura("a2", "w2", "Bridge", null, LAT + 0.2, LON - 0.3)));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HappeningMap.class)
				.putExtra("isFromChannelInfo", true)
				.putExtra("channel", new Channel(new JSONObject("{\"_id\":\"c1\",\"_rev\":\"1\",\"caption\":\"Walks\"}")))
				.putParcelableArrayListExtra("auras", auras);
		HappeningMap map = Robolectric.buildActivity(HappeningMap.class, intent).setup().get();
		assertEquals(Arrays.asList("Fountain", "Bridge"), titles(map));
	}

	@Test
	public void mapTabShowsStoredHappeningsAroundTheFix() throws Exception {
		AppStart.prepareDevice(RuntimeEnvironment.getApplication());
		// Stored as the sync stores the server's answer; the third one is out of range.
		String json = "{\"worlds\":[" + world("w1", LAT + 0.002, LON) + "," + world("w2", LAT, LON - 0.003) + ","
				+ world("w3", LAT + 0.5, LON) + "],\"links\":[" + link("l1", "w1", "Fountain") + ","
				+ link("l2", "w2", "Bridge") + "," + link("l3", "w3", "Far away")
				+ "],\"deleted\":{\"links\":[]},\"inactive\":{\"links\":[]}}";
		DataManager dataManager = AppContext.getAppContext().getDataManager();
		final List<Object> stored = new ArrayList<Object>();
		// The insert runs as a job; the callback records either completion or abandonment, so the
		// wait below ends in both cases.
		dataManager.insertHappeningsJSON(dataManager.decodeHapeningJSON(json), new DataManagerCallback() {
			public void JobComplete(DataManagerJob job, Object result) { stored.add(result); }
			public void JobAbandoned(DataManagerJob job) { stored.add(job); }
		});
		waitFor(() -> !stored.isEmpty());
		HappeningMap map = Robolectric.buildActivity(HappeningMap.class).setup().get();
		// The overlay fills only after the stored happenings load, so the test waits for any title
		// before comparing.
		waitFor(() -> !titles(map).isEmpty());
		assertEquals(Arrays.asList("Fountain", "Bridge"), titles(map));
	}

	private static String world(String id, double lat, double lon) {
		// %2$s and %3$s print each double as its Double.toString form, as a JSON number.
		return String.format("{\"uuid\":\"%1$s\",\"rev\":\"1\",\"lat\":%2$s,\"long\":%3$s}", id, lat, lon);
	}

	private static String link(String id, String world, String name) {
		// The aura id is "a" followed by the link id, e.g. l1 gives al1.
		return String.format("{\"uuid\":\"%1$s\",\"worlduuid\":\"%2$s\",\"rev\":\"1\",\"auraId\":\"a%1$s\",\"name\":\"%3$s\",\"actions\":[],\"layer\":\"0\"}", id, world, name);
	}

	private static List<String> titles(HappeningMap map) {
		MapView mapView = (MapView) map.findViewById(R.id.rentatix_mapviewt);
		// Expects the happening overlay to be the first one on the map.
		HappeningMap.HappeningOverlay overlay = (HappeningMap.HappeningOverlay) mapView.getOverlays().get(0);
		List<String> ret = new ArrayList<String>();
		for (int i = 0; i < overlay.size(); i++) {
			ret.add(overlay.createItem(i).getTitle());
		}
		return ret;
	}
}
