/*
 * Lets the user reorder the items included in a carousel by dragging them, and move items between
 * an included list and an excluded list. Both lists are read in onCreate, from the launching
 * intent or from saved state, and are edited in place. The drag listener and the shared add/delete
 * listener change the lists and then notify the adapters. The two buttons switch one TouchListView
 * between the two adapters. On back press both lists go back to the caller as the activity result.
 */
package com.selteria.serge.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenlebex.serge.library.CarouselItem;
import com.zenlebex.serge.library.CarouselItemInListView;
import com.zenlebex.serge.library.CarouselItemListAdapter;
import com.zenlebex.serge.library.TouchListView;
import com.selteria.serge.library.R;

import java.util.List;

public class RearrangeCarouselActivity extends Activity {
	private Button includedButton;
	private Button excludedButton;
	private TextView titleText;
	private TouchListView touchListView;
	private List<CarouselItem> includedItems;
	private List<CarouselItem> excludedItems;
	private CarouselItemListAdapter includedAdapter;
	private CarouselItemListAdapter excludedAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rearrange_carousel);
		
		titleText = (TextView)findViewById(R.id.titleText);
		includedButton = (Button)findViewById(R.id.includedButton);
		excludedButton = (Button)findViewById(R.id.excludedButton);
		
		includedButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showIncluded();
			}
		});
		
		excludedButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showExcluded();
			}
		});
		
		// On first creation the lists come from the launching intent; after recreation they come
		// from the state that onSaveInstanceState wrote under the same two keys, so edits made
		// before a rotation are kept.
		Bundle bundle = null;
		if (savedInstanceState == null) {
			bundle = getIntent().getExtras();
		} else {
			bundle = savedInstanceState;
		}
		includedItems = CarouselItem.getListOfItemsFromBundle(this, bundle, "carouselSurfaceViewBundleIncludedItems");
		excludedItems = CarouselItem.getListOfItemsFromBundle(this, bundle, "carouselSurfaceViewBundleExcludedItems");

		// Each adapter wraps the live list object, so the in-place changes made below appear once
		// notifyDataSetChanged is called.
		includedAdapter = new CarouselItemListAdapter(this, android.R.layout.simple_list_item_1, includedItems); 
		includedAdapter.setCarouselListItemListener(itemListener);
		excludedAdapter = new CarouselItemListAdapter(this, 0, excludedItems);
		excludedAdapter.setCarouselListItemListener(itemListener);

		touchListView = (TouchListView)findViewById(R.id.touchListView);
		touchListView.setGrabberId(100);
		// Converts 58 dp to pixels for the current screen density; for example, a density of 2.0
		// gives 116 px.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 58, getResources().getDisplayMetrics());
		touchListView.setItemHeightNormal((int)px);

		// The list view reports drops as positions; only includedItems is rearranged, whichever
		// adapter is showing.
		touchListView.setRearrangeListener(new TouchListView.RearrangeListener() {

			@Override
			public void drop(int from, int to) {
				// The item is removed first, so `to` is an index in the shortened list: [A,B,C]
				// with from 0 and to 2 becomes [B,C] and then [B,C,A].
				CarouselItem removed = includedItems.remove(from); 
				includedItems.add(to, removed); 
				includedAdapter.notifyDataSetChanged();
			}

			@Override
			public void drag(int from, int to) {} 
			
		  });		
		
		showIncluded();
	}
	
	/**
	 * Resets the flag on every included item before showing the list, so items moved in from the
	 * excluded list report as included.
	 */
	private void showIncluded() {
		titleText.setText("Included Items");
		for (CarouselItem item : includedItems) {
			item.setIncluded(true);
		}
		touchListView.setAdapter(includedAdapter);
	}
	
	private void showExcluded() {
		titleText.setText("Excluded Items");
		for (CarouselItem item : excludedItems) {
			item.setIncluded(false);
		}
		touchListView.setAdapter(excludedAdapter);
	}
	
	/**
	 * The result must be set before super.onBackPressed() finishes the activity, or the caller
	 * would not receive the edited lists.
	 */
	@Override
	public void onBackPressed() {
		Intent returnData = new Intent();
		Bundle bundle = new Bundle();
		CarouselItem.putListOfItemsToBundle(includedItems, bundle, "carouselSurfaceViewBundleIncludedItems");
		CarouselItem.putListOfItemsToBundle(excludedItems, bundle, "carouselSurfaceViewBundleExcludedItems");
		returnData.putExtras(bundle);
		setResult(RESULT_OK, returnData);
		
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		CarouselItem.putListOfItemsToBundle(includedItems, outState, "carouselSurfaceViewBundleIncludedItems");
		CarouselItem.putListOfItemsToBundle(excludedItems, outState, "carouselSurfaceViewBundleExcludedItems");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Serves both adapters. The index refers to the list being shown: add moves an excluded item
	 * to the end of the included list, and delete does the reverse. Both adapters are notified
	 * because both lists changed.
	 */
	private CarouselItemInListView.CarouselListItemListener itemListener = new CarouselItemInListView.CarouselListItemListener() {
		@Override
		public void onAddButtonClick(int index) {
			CarouselItem item = excludedItems.remove(index);
			includedItems.add(item);
			includedAdapter.notifyDataSetChanged();
			excludedAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void onDeleteButtonCLick(int index) {
			CarouselItem item = includedItems.remove(index);
			excludedItems.add(item);
			includedAdapter.notifyDataSetChanged();
			excludedAdapter.notifyDataSetChanged();
		}
	};
}
