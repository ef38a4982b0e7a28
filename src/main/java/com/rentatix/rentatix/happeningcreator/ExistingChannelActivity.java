/*
 * Shows the current user's channels in a list and, when one is tapped, stores its UUID in the
 * shared NewAuraDTO and finishes with RESULT_OK. onCreate builds the progress task, which also
 * creates the adapter. Each onResume shows a wait dialog and asks the data manager for the channel
 * list; the callback fills myChannels, attaches the adapter and dismisses the dialog. While
 * resumed, the activity is registered as a channel listener, so updates, additions, removals, new
 * versions and clears are mirrored into myChannels, but only for channels whose owner matches the
 * data manager's username.
 */
package com.rentatix.rentatix.happeningcreator;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.interfaces.ChannelManagerListener;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.ui.ApplicationTheme;
import com.rentatix.rentatix.ui.RentatixWindowView;

import java.util.List;

public class ExistingChannelActivity extends ListActivity implements ChannelManagerListener {
	private static final ALog log = new ALog("existCh");

	/**
	 * Stays null until the first JobComplete; every listener callback except channelsReordered
	 * checks for null and drops events that arrive before then.
	 */
	protected List<Channel> myChannels;
	/**
	 * Assigned by the ProgressTask3 constructor, not by this class directly.
	 */
	protected ExistingChannelItemAdapter adapter;
	protected ProgressTask3 progressTask;

    @Override
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        ApplicationTheme.setTitleBarTheme(this);
        setContentView(R.layout.rentatix_existingchannel);
        
        // Building the task also creates the adapter, so adapter is non-null before the listener
        // is registered in onResume.
        progressTask = new ProgressTask3();
        RentatixWindowView windowView = (RentatixWindowView) findViewById(R.id.rentatix_container);
        windowView.setTitle(getString(R.string.rentatix_ExistingChannelActivity));
    }

	@Override
	public void onResume() {
		// The request is started before the listener is registered; events that arrive before the
		// results land are ignored because myChannels is still null.
		progressTask.execute();
		
		AppContext.getAppContext().getDataManager().registerChannelListener(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		AppContext.getAppContext().getDataManager().unregisterChannelListener(this);
	}

	protected DataManagerJob initiateChannelSet(DataManagerCallback responder)
			throws InterruptedException {
		return AppContext.getAppContext().getDataManager().requestMyChannels(responder, null);
	}

	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The position indexes myChannels directly, because the adapter's rows follow the list
        // order one to one.
        NewAuraDTO.getDTO().setChannelID(myChannels.get(position).getUUID());
		setResult(RESULT_OK);
        finish();
    }    

	@Override
	public void channelUpdated(Channel channel) {
		// Channels owned by someone else are ignored, even if they share a UUID with a listed one.
		if (channelIsMine(channel) && (myChannels != null)) {
			for (int i=0; i < myChannels.size(); i++) {
				// A channel with a null UUID never matches, so its update is dropped.
				if ((channel.getUUID() != null) && channel.getUUID().equals(myChannels.get(i).getUUID())) {
					myChannels.set(i, channel);
					adapter.notifyDataSetChanged();
					return;
				}	
			}			
		}
	}	
	
	@Override
	public void channelAdded(Channel channel) {
		if (channelIsMine(channel) && (myChannels != null)) {
			// New channels are appended at the end with no check for a matching UUID already in
			// the list.
			myChannels.add(channel);			
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void channelRemoved(Channel channel) {
		if (channelIsMine(channel) && (myChannels != null)) {
			for (int i=0; i < myChannels.size(); i++) {
				if ((channel.getUUID() != null) && channel.getUUID().equals(myChannels.get(i).getUUID())) {
					myChannels.remove(i);
					adapter.notifyDataSetChanged();									
					return;
				}
			}			
		}
	}

	@Override
	public void channelVersioned(Channel newChannelVersion) {
		if (channelIsMine(newChannelVersion) && (myChannels != null)) {
			for (int i=0; i < myChannels.size(); i++) {
				if ((newChannelVersion.getUUID() != null) && newChannelVersion.getUUID().equals(myChannels.get(i).getUUID())) {
					myChannels.set(i, newChannelVersion);
                    adapter.notifyDataSetChanged();
					return;
				}	
			}					
		}
	}

	@Override
	public void channelsCleared() {
		if (myChannels != null) {
			myChannels.clear();
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void channelsReordered() {
		// Only redraws the rows; the order of myChannels itself is not changed here.
		adapter.notifyDataSetChanged();
	}

	protected boolean channelIsMine(Channel c) {
		// The owner must be non-null and equal to the data manager's current username; a null
		// channel counts as not mine.
		return (c != null) && (c.getOwnerUsername() != null) 
		     && c.getOwnerUsername().equals(AppContext.getAppContext().getDataManager().getUsername());
	}
			
	/**
	 * Runs the channel request through the data manager's callback rather than on its own thread;
	 * execute only shows the dialog and starts the job.
	 */
	protected class ProgressTask3  {
		private DataManagerJob current = null;
		private final ProgressDialog dialog = new ProgressDialog(ExistingChannelActivity.this);

		public ProgressTask3() {
			dialog.setMessage(getResources().getString(R.string.rentatix_wait_message));
			adapter = new ExistingChannelItemAdapter();
		}

		@SuppressWarnings("unchecked")
		public void execute() {
			dialog.show();
			
			DataManagerCallback callback = new DataManagerCallback() {
				public void JobAbandoned(DataManagerJob job) {
					// Callbacks for any job other than the last one started are ignored, so a
					// stale result from an earlier onResume cannot overwrite the list.
					if (job.jobID == current.jobID) {
						if (dialog.isShowing()) { dialog.dismiss(); }							
					}
				}
				public void JobComplete(DataManagerJob job, Object results) {
					if (job.jobID == current.jobID) {
						// The data manager's results are taken to be a List of Channel, so the
						// cast is unchecked.
						myChannels = (List<Channel>) results;
						// The adapter is attached only here, so the list shows nothing until the
						// first results arrive.
						setListAdapter(adapter);
						adapter.notifyDataSetChanged();
						if (dialog.isShowing()) { dialog.dismiss(); }	
					}
				}
			};				
			
			try {
				current = initiateChannelSet(callback);
			} catch (InterruptedException e) {
				log.error("failed to fetch channels list %1$s", e, e.getMessage());
			}
		}
	}

	protected class ExistingChannelItemAdapter extends BaseAdapter {
		private final LayoutInflater myInflater = LayoutInflater.from(ExistingChannelActivity.this);

		public ExistingChannelItemAdapter() {
		}

		public int getCount() {
			// Safe to read only once myChannels is set, which holds once the adapter is attached
			// in JobComplete.
			return myChannels.size();
		}

		public Object getItem(int position) {
			return this;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused when the list recycles them, so a new cell is inflated only when
			// none is given.
			if (convertView == null) {
				convertView = myInflater.inflate(R.layout.rentatix_existingchannelcell, null);
			}

			TextView text = (TextView) convertView.findViewById(R.id.rentatix_list_text);
			TextView username = (TextView) convertView.findViewById(R.id.rentatix_username_text);
			ImageView icon = (ImageView) convertView.findViewById(R.id.rentatix_icon);

			Channel ch = myChannels.get(position);
			Drawable sm = null;
			if (ch.getIconImage() != null) {
				sm = ch.getNormalizedDrawableForContext(parent.getContext());
				icon.setImageDrawable(sm);
			}
			icon.setVisibility(View.VISIBLE);
			text.setText(ch.getCaption());
			username.setText(ch.getOwnerUsername());
			return convertView;
		}
	}
}
