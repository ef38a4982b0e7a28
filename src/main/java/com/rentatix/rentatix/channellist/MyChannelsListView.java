/*
 * Lists the channels the user created, adding a footer cell that opens the add-channel screen and
 * a 10-pixel spacer below it. While visible, it listens for channel events from the data manager
 * and applies them to the inherited myChannels list and adapter: updates and version changes
 * replace the entry with the same UUID, removals delete it, additions append, and clears empty the
 * list.
 */
package com.rentatix.rentatix.channellist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;

import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.happeningcreator.AddChannelActivity;
import com.rentatix.rentatix.interfaces.ChannelManagerListener;
import com.rentatix.rentatix.interfaces.DataManagerCallback;

/**
 *
 * Provides a list of all the channels that this user created.
 */
public class MyChannelsListView extends ChannelsListView implements ChannelManagerListener {
	/**
	 * Request code for the add-channel screen started from the footer.
	 */
	private static final int REQUEST_NEW_CHANNEL = 2;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		View footer = this.getLayoutInflater().inflate(R.layout.rentatix_add_channel_cell, null);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent addHappIntent = new Intent(MyChannelsListView.this.getApplicationContext(), AddChannelActivity.class);
				startActivityForResult(addHappIntent, REQUEST_NEW_CHANNEL);
			}
		});
		// False makes the footer unselectable as a list item; its own click listener handles taps.
		this.getListView().addFooterView(footer, null, false);
		
		View emptyView = new View(this);
		emptyView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT, 10));
		// Fixed 10-pixel spacer below the add-channel cell.
		this.getListView().addFooterView(emptyView, null, false);
	}

	@Override
	public void onResume() {
		// Registered on resume and unregistered after pause, so channel events reach this list
		// only while it is in the foreground.
		AppContext.getAppContext().getDataManager().registerChannelListener(this);
		super.onResume();
    }
	
	@Override
	public void onPause() {
		super.onPause();
		AppContext.getAppContext().getDataManager().unregisterChannelListener(this);
	}

	@Override
	protected boolean isHideSubscription() {
		// Returns true for this list of the user's own channels.
		return true;
	}
	
	@Override
	protected DataManagerJob initiateChannelSet(DataManagerCallback responder) throws InterruptedException {
		return AppContext.getAppContext().getDataManager().requestMyChannels(responder, null);
	}
	
	@Override
	public void channelUpdated(Channel updatedChannel) {
		// Only the first entry with a matching UUID is replaced; a channel with a null UUID never
		// matches, so nothing changes.
		if (channelIsMine(updatedChannel) && myChannels != null) {
			for (int i=0;i<myChannels.size();i++) {
				if (updatedChannel.getUUID() != null && updatedChannel.getUUID().equals(myChannels.get(i).getUUID())) {
					// we have a match
					myChannels.set(i, updatedChannel);
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	@Override
	public void channelAdded(Channel newChannel) {
		if (channelIsMine(newChannel)) {
			// Appended at the end; no UUID check is made, so a channel added twice appears twice.
			myChannels.add(newChannel);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void channelRemoved(Channel removedChannel) {
		if (channelIsMine(removedChannel) && myChannels != null) {
			for (int i=0;i<myChannels.size();i++) {
				if (removedChannel.getUUID() != null && removedChannel.getUUID().equals(myChannels.get(i).getUUID())) {
					// we have a match
					myChannels.remove(i);
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	@Override
	public void channelVersioned(Channel newChannel) {
		if (channelIsMine(newChannel) && myChannels != null) {
			for (int i=0;i<myChannels.size();i++) {
				if (newChannel.getUUID() != null && newChannel.getUUID().equals(myChannels.get(i).getUUID())) {
					// we have a match
					myChannels.set(i, newChannel);
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	@Override
	public void channelsCleared() {
		myChannels.clear();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void channelsReordered() {
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected int getEmptyListText() {
		return R.string.rentatix_noSubscribedChannels;
	}

}
