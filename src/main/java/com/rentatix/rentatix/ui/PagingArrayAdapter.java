package com.rentatix.rentatix.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import com.rentatix.rentatix.R;

import java.util.Collection;

/**
 * Custom array adapter which adds some functionality we need for paging.
 */
public abstract class PagingArrayAdapter<ItemType> extends ArrayAdapter {
		
	/**
	 * Once set, the extra loading row is dropped from the count; clear resets it.
	 */
	private boolean fetchedAll = false;
	
	public PagingArrayAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}
	

	@Override
	public int getCount() {
		// Adds one trailing loading row until all pages have been fetched.
		return super.getCount() + (fetchedAll ? 0 : 1);
	}

	@Override
	public int getItemViewType(int position)
	{
		// Type 1 is the loading row at the index just past the last real item.
		return (position == super.getCount()) ? 1 : 0;  
	}

	@Override
	public boolean isEnabled(int position) {
		// The loading row cannot be selected.
		return position < super.getCount();
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}
	

	@Override
	public void clear() {
	    fetchedAll = false;
		super.clear();
        notifyDataSetChanged();
	}

	
	/**
	 * Override default implementation - adds the items one by one and
	 * determines when all results have been fetched based on number of additions in this call.
	 */
	@Override
	public void addAll(Collection items) {
	   // A page shorter than the maximum is taken as the last page; a full page that is also the
	   // end leaves one more fetch, which returns empty.
	   if (items.size() < getMaxResultsPerFetch())
	   {
	       // Fewer than requested must mean we have fetched all records.
	       fetchedAll = true;
	   }
	   
		for(Object item : items) {
			add((ItemType) item);
		}
		notifyDataSetChanged();
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == 0)
		{
			convertView = getViewForItem((ItemType) getItem(position), convertView, parent);
		}
		else // If it's the spinner view
		{
		    // Showing the loading row starts the next fetch at the current item count; this can
		    // run again each time the row is rebound.
		    initiateNextPageFetch(super.getCount());
		    
		    // Inflate the loading row if there is no view to reuse.
		    if (convertView == null) {
		        LayoutInflater inflator = (LayoutInflater) getContext().getSystemService(
		            Context.LAYOUT_INFLATER_SERVICE);
		        convertView = inflator.inflate(R.layout.rentatix_augmentationloadingrow, null);
	          	ProgressBar bar = (ProgressBar)convertView.findViewById(R.id.rentatix_augloadingspinner);
		        bar.setIndeterminate(true);
		    }
		}
		
		return convertView;
	}


    protected abstract int getMaxResultsPerFetch();

    protected abstract View getViewForItem(ItemType item, View convertView, ViewGroup parent);

    protected abstract void initiateNextPageFetch(
        int currentOffset);

}
