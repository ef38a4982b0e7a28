package com.rentatix.rentatix.channellist;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.interfaces.DataManagerCallback;

/**
 * Channel list view that requests the list of subscribed channels from the DataManager
 * and removes channels from the list when they are unsubscribed.
 */
public class SubscribedListView extends ChannelsListView {

	/**
	 * Requests every subscribed channel; the list is rebuilt from this job.
	 */
	@Override
	protected DataManagerJob initiateChannelSet(DataManagerCallback responder) throws InterruptedException {
		return AppContext.getAppContext().getDataManager().requestSubscribedChannels(responder, null);
	}
	
	@Override
	protected void handleUnsubcription(int position)
	{
		super.handleUnsubcription(position);
		// The parent handling runs first, then the row is dropped locally so the list updates
		// without a new request.
		myChannels.remove(position);

		// The adapter must be told after removal or the list view keeps drawing the stale row.
		adapter.notifyDataSetChanged();

	}
	
	@Override
	protected int getEmptyListText()
	{
		return R.string.rentatix_noSubscribedChannels; 
	}
}
