/*
 * Adapts a list of CarouselItem objects into CarouselItemInListView rows, reusing a recycled row
 * when one is passed in. Each row it returns is remembered, so a listener set later also reaches
 * rows that already exist.
 */
package com.zenlebex.serge.library;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zenlebex.serge.library.CarouselItemInListView.CarouselListItemListener;

import java.util.ArrayList;
import java.util.List;

public class CarouselItemListAdapter extends ArrayAdapter<CarouselItem> {

	private CarouselListItemListener carouselListItemListener;
	private List<CarouselItemInListView> listItems = new ArrayList<CarouselItemInListView>();
		
	public CarouselItemListAdapter(Context context, int resource,
			List<CarouselItem> objects) {
		super(context, resource, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CarouselItem entry = getItem(position);
		CarouselItemInListView layoutItem;
		
		if (convertView == null) {
			layoutItem = new CarouselItemInListView(getContext());
		} else {
			// The cast expects every recycled view to be a row that this adapter created.
			layoutItem = (CarouselItemInListView) convertView;
		}

		layoutItem.setCarouselItem(entry, position, carouselListItemListener);
		// A row is added on every call, including reuse, so the same row can appear many times in
		// listItems.
		listItems.add(layoutItem);
		return layoutItem;
	}
	
	public void setCarouselListItemListener(
			CarouselListItemListener carouselListItemListener) {
		this.carouselListItemListener = carouselListItemListener;
		
		for (CarouselItemInListView ciilv : listItems) {
			ciilv.setCarouselListItemListener(carouselListItemListener);
		}
	}
		
}
