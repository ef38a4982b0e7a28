/*
 * Shows places on a Google map as markers, in one of two modes picked in onCreate from the intent.
 * From a channel's info, the intent's auras become markers and the map zooms to fit them.
 * Otherwise the map centres on the user's location at zoom 15 and asks the data manager for nearby
 * happenings. A search geocodes a place name, moves there and asks for happenings around it. Every
 * server answer ends in JobComplete, and every marker change goes through
 * HappeningOverlay.setItems.
 */
package com.rentatix.rentatix.happeningmap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.Happening;
import com.rentatix.rentatix.LatLong;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.application.AppProperties;
import com.rentatix.rentatix.application.Statics;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.repository.HappeningManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Map of happenings. From a channel's info ("isFromChannelInfo") it shows the auras passed in
 * "auras"; otherwise the stored happenings around the user's location. The search
 * (AppProperties.MAPS_SHOWSEARCH) moves to an address and asks the server for the happenings there.
 */
public class HappeningMap extends MapActivity implements DataManagerCallback {
	private static final ALog log = new ALog("map");
	/**
	 * The radius passed with every happenings request, in degrees; 0.01 degree of latitude is
	 * about 1.1 km.
	 */
	private static final double radiusDegree = 0.01;
	/**
	 * Used as both the menu item id and the dialog id, so onOptionsItemSelected hands the item id
	 * straight to showDialog; onCreateDialog builds the search dialog whatever id it gets.
	 */
	private static final int SEARCH_DIALOG_ID = 1;

	private MapView mapView;
	private HappeningOverlay happeningOverlay;

	/** One marker per happening or aura, titled with its name. */
	static class HappeningOverlay extends ItemizedOverlay<OverlayItem> {
		/**
		 * Read by createItem and size; change it only through setItems, so that populate() runs
		 * after each change.
		 */
		private final List<OverlayItem> items = new ArrayList<OverlayItem>();

		HappeningOverlay(Drawable marker) {
			// boundCenterBottom sets the drawable's bounds so the bottom centre of the marker sits
			// on the point.
			super(boundCenterBottom(marker));
			// populate() reads size() and createItem() to build the overlay's items; calling it on
			// the empty list readies the overlay before any data arrives.
			populate();
		}

		/**
		 * Replaces every marker: markers missing from newItems disappear once populate() rebuilds
		 * from the list.
		 */
		void setItems(List<OverlayItem> newItems) {
			items.clear();
			items.addAll(newItems);
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return items.get(i);
		}

		@Override
		public int size() {
			return items.size();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rentatix_map);
		mapView = (MapView) findViewById(R.id.rentatix_mapviewt);
		happeningOverlay = new HappeningOverlay(getResources().getDrawable(R.drawable.google_maps_marker));
		mapView.getOverlays().add(happeningOverlay);

		// This path needs the "channel" and "auras" extras; without them getName or the loop below
		// gets null.
		if (getIntent().getBooleanExtra("isFromChannelInfo", false)) {
			final Channel channel = getIntent().getParcelableExtra("channel");
			setTitle(channel.getName());
			final ArrayList<Aura> auras = getIntent().getParcelableArrayListExtra("auras");
			final List<OverlayItem> items = new ArrayList<OverlayItem>();
			for (Aura aura : auras) {
				items.add(new OverlayItem(aura.getLocation().asGeoPoint(), aura.getName(), null));
			}
			happeningOverlay.setItems(items);
			// The span and centre come from the items just populated, so setItems must run before
			// these two calls.
			mapView.getController().zoomToSpan(happeningOverlay.getLatSpanE6(), happeningOverlay.getLonSpanE6());
			mapView.getController().animateTo(happeningOverlay.getCenter());
		} else {
			final LatLong here = AppContext.getAppContext().getLocationCentral().getLocationAsLatLong();
			mapView.getController().setZoom(15);
			mapView.getController().animateTo(here.asGeoPoint());
			// The answer reaches JobComplete on this activity, or JobAbandoned if the job fails.
			AppContext.getAppContext().getDataManager().requestHappenings(this, here, radiusDegree);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With the flag off no item is added, so the search dialog can't be opened from the menu.
		if (AppProperties.MAPS_SHOWSEARCH) {
			menu.add(Menu.NONE, SEARCH_DIALOG_ID, Menu.NONE, R.string.rentatix_searchTab);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == SEARCH_DIALOG_ID) {
			showDialog(SEARCH_DIALOG_ID);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// A dialog made for showDialog is kept and shown again, so this EditText keeps the last
		// search text between openings.
		final EditText searchText = new EditText(this);
		searchText.setHint(R.string.rentatix_mapSearchHint);
		return new AlertDialog.Builder(this)
			.setView(searchText)
			.setPositiveButton(R.string.rentatix_searchTab, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					searchFor(searchText.getText().toString());
				}
			})
			.create();
	}

	/** Moves to the first address found and asks the server for the happenings around it. */
	private void searchFor(String place) {
		List<Address> addresses;
		try {
			// Asks for at most one match; if the geocoder throws IOException, the error is logged
			// and the map stays put.
			addresses = new Geocoder(this).getFromLocationName(place, 1);
		} catch (IOException e) {
			log.error("searchFor - Exception: ", e);
			return;
		}
		// No match, or a null from Statics.asGeoPoint, ends the search without moving the map.
		final GeoPoint point = (addresses == null || addresses.isEmpty()) ? null : Statics.asGeoPoint(addresses.get(0));
		if (point == null) {
			return;
		}
		mapView.getController().animateTo(point);
		// The old markers stay until JobComplete replaces them.
		AppContext.getAppContext().getDataManager().requestLocalHappeningsForSomeOtherLocation(this, new LatLong(point), radiusDegree, null);
	}

	/**
	 * Gets the stored happenings as a list; the server's answer for another place is stored first,
	 * which again ends here with the happenings written.
	 */
	@Override
	public void JobComplete(DataManagerJob job, Object result) {
		// The early return matters: a decode result is not a List, so falling through would fail
		// at the cast below.
		if (result instanceof HappeningManager.HappeningManagerJSONDecodeResult) {
			AppContext.getAppContext().getDataManager().insertHappeningsJSON((HappeningManager.HappeningManagerJSONDecodeResult) result, this);
			return;
		}
		@SuppressWarnings("unchecked")
		final List<Happening> happenings = (List<Happening>) result;
		final List<OverlayItem> items = new ArrayList<OverlayItem>();
		for (Happening happening : happenings) {
			items.add(new OverlayItem(happening.getLocation().asGeoPoint(), happening.getName(), null));
		}
		happeningOverlay.setItems(items);
		// Redraws at once, so the new markers show without waiting for the next pan or zoom.
		mapView.invalidate();
	}

	@Override
	public void JobAbandoned(DataManagerJob job) {
		// Only logged: the map keeps its previous markers and the user sees no message.
		log.error("happenings for the map: %1$s", job.getFailureMessage());
	}
}
