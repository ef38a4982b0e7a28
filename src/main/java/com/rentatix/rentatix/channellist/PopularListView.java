/*
 * Supplies ChannelsListView with a request for popular channels through the data manager, passing
 * the caller's responder through, and names the string shown when that list is empty.
 */
package com.rentatix.rentatix.channellist;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.interfaces.DataManagerCallback;

public class PopularListView extends ChannelsListView {
	
	@Override
	protected DataManagerJob initiateChannelSet(DataManagerCallback responder) throws InterruptedException {
		return AppContext.getAppContext().getDataManager().requestPopularChannels(responder, null);
	}

	@Override
	protected int getEmptyListText() {
		return R.string.rentatix_noPopularChannels;
	}

}
