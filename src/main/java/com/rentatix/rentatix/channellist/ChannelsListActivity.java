/*
 * Shows a list of channels that a subclass loads through a DataManager job. The list is sorted by
 * name, and each row can show a subscription checkbox, or open a privacy/delete dialog or the
 * channel's info screen. ProgressTask2 starts the load through initiateChannelSet and applies only
 * the latest job's results to myChannels. ChannelItemAdapter, the click handlers and the dialogs
 * all index that one list by position. Checkbox clicks either subscribe at once, ask before
 * unsubscribing, or ask a super-guest user to sign in. The shared dialog field and the
 * hasSubscriptionPending flag stop a second click from acting while a prompt is open.
 */
package com.rentatix.rentatix.channellist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.ChannelPrivacy;
import com.rentatix.rentatix.ErrorDialog;
import com.rentatix.rentatix.LoginActivity;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.data.DataManager;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.interfaces.ReloadableActivity;
import com.rentatix.rentatix.ui.CheckableLinearLayout;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains elements common to showing lists of channels, with optional
 * subscription checkboxes and a privacy/delete dialog for each channel.
 */
public abstract class ChannelsListActivity extends ListActivity {

	/**
	 * Logger tagged "channel-subs"; used here only to report an interrupted channel load.
	 */
	private static final ALog log = new ALog("channel-subs");

	/**
	 * Built in onCreate after the layout is set, because its initializer looks up the progress bar
	 * in that layout.
	 */
	protected ProgressTask2 progressTask;

	/**
	 * Stays null until the first load job completes. After that it holds the job's results sorted
	 * by name, and the adapter and dialogs index it by position.
	 */
	protected List<Channel> myChannels;

	/**
	 * Any showDialog id not listed here falls to the default branch and becomes an ErrorDialog.
	 * That is how string resource ids and job failure ids are shown as errors.
	 */
	private static final int PROGRESS_DIALOG_ID  = -1;
	private static final int CHANNEL_INFO_DIALOG_ID = 1;
	private static final int CHANNEL_DELETE_DIALOG_ID = 2;
	/**
	 * Request code for LoginActivity, checked in onActivityResult.
	 */
	private static final int DONE_LOGIN = 20;
	protected Map<String, ChannelPrivacy> channelPrivacyMap;
	/**
	 * Intent extra key under which a clicked channel is passed to ChannelInfoActivity.
	 */
	public final static String channelKey = "channelId";
	/**
	 * Created by the ProgressTask2 initializer, not by this class's constructor.
	 */
	protected ChannelItemAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before new ProgressTask2(), whose initializer calls findViewById on this
		// layout.
		setContentView(R.layout.rentatix_customlist);
		channelPrivacyMap = new HashMap<String, ChannelPrivacy>();
		progressTask =  new ProgressTask2();
		TextView emptyText = (TextView) findViewById(android.R.id.empty);
        // Text shown while the list is empty. It is replaced by getChannelsLoadedText once a load
        // finishes.
        emptyText.setText(getEmptyListText());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses an open sign-in or unsubscribe prompt. Clearing the pending flag keeps later
		// checkbox clicks from being toggled back after the prompt is gone.
		if(dialog != null && dialog.isShowing()) 
		{
			this.hasSubscriptionPending = false;
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;

		// Creates each dialog once. The per-channel content is filled in onPrepareDialog, which
		// runs on every showDialog call.
		switch(id) {
			case PROGRESS_DIALOG_ID:
	    		ProgressDialog progressDialog;
				dialog = progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getResources().getString(R.string.rentatix_wait_message));
				progressDialog.setIndeterminate(true);
				// Cannot be cancelled by the user; the job callbacks dismiss it when the request
				// finishes or is abandoned.
				progressDialog.setCancelable(false);
		        break;
			case CHANNEL_INFO_DIALOG_ID:
					// Left empty here; onPrepareDialog sets its layout and title for the chosen
					// channel.
					dialog = new Dialog(this);	
		        	break;
			case CHANNEL_DELETE_DIALOG_ID:
				Dialog alertDialog =
					new Dialog(this,R.style.rentatix_AlertDialog);
				alertDialog.setContentView(R.layout.rentatix_alertdialog);
				alertDialog.setTitle(R.string.rentatix_confirm_text);
			    Button OKButton = (Button) alertDialog
			            .findViewById(R.id.rentatix_OKButton);
			    // Only the label is set here. The OK click listener depends on the channel, so
			    // onPrepareDialog attaches it each time.
			    OKButton.setText(R.string.rentatix_ok);

			    Button cancelButton = (Button) alertDialog
			            .findViewById(R.id.rentatix_cancel_button);
			    cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						alertDialog.dismiss();			
						}
					});
				dialog = alertDialog;
			    break;
			default:
				dialog = new ErrorDialog(this, id).create();
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case(CHANNEL_INFO_DIALOG_ID):
			// The position comes from the Bundle built in onListItemClick and indexes myChannels
			// directly.
			final Channel channel = myChannels.get(args.getInt("position"));
			dialog.setContentView(R.layout.rentatix_channelcellinfo);
			dialog.setTitle(String.format(getString(R.string.rentatix_setPrivacyHeader), channel.getCaption()));
			// Fires on any checked change and sends the inverse of the channel's current privacy
			// without reading which button was picked. For a PUBLIC channel it requests
			// invert(PUBLIC).
			final RadioGroup.OnCheckedChangeListener radioGroupListener =new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup radioGroup, int i) {
					dialog.dismiss();
					final DataManager dataManager =
						AppContext.getAppContext().getDataManager();
					final ChannelPrivacy newPrivacy =
						ChannelPrivacy.invert(channel.getPrivacy());
					DataManagerCallback callback = new DataManagerCallback()
					{
						public void JobComplete(DataManagerJob job, Object results) {
							// Both outcomes dismiss the progress dialog shown before the request,
							// since it cannot be cancelled.
							dismissDialog(PROGRESS_DIALOG_ID);
							Toast.makeText(ChannelsListActivity.this,String.format(
								getString(R.string.rentatix_channelPrivacyChangeSuccess),
								channel.getCaption(),
								newPrivacy.getServerValue()),
								Toast.LENGTH_SHORT).show();
						}
						public void JobAbandoned(DataManagerJob job) {
							dismissDialog(PROGRESS_DIALOG_ID);
							// The string resource id is used as a dialog id, so onCreateDialog
							// builds an ErrorDialog for it.
							showDialog(R.string.rentatix_channelPrivacyChangeError);
						}
					};
					// Shown before the request starts, so the callback's dismissDialog always
					// finds it open.
					showDialog(PROGRESS_DIALOG_ID);
					dataManager.requestSubmitChannelForPrivacyChange(
							callback,
							channel.getUUID(),
							channel.getRevision(),
							newPrivacy);
				}
        	};
			RadioButton privateRadio = (RadioButton) dialog.findViewById(R.id.rentatix_privateRadio);
			RadioButton publicRadio = (RadioButton) dialog.findViewById(R.id.rentatix_publicRadio);
			RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.rentatix_privacyRadioGroup);
	        // The current privacy is checked before the listener is attached, so this initial
	        // check does not send a change request.
	        if (channel.getPrivacy().equals(ChannelPrivacy.PUBLIC))
	       		publicRadio.setChecked(true);
	        else
	        	privateRadio.setChecked(true);
	        radioGroup.setOnCheckedChangeListener(radioGroupListener);

			View deleteButton = dialog.findViewById(R.id.rentatix_deleteChannelButton);
			// Default channels cannot be deleted, so the button is hidden for them.
			if (channel.isDefault())
				deleteButton.setVisibility(View.GONE);
			else {
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Bundle bundle = new Bundle(1);
						// Passes the same position on to the delete confirmation dialog.
						bundle.putInt("position", args.getInt("position"));
				    	showDialog(CHANNEL_DELETE_DIALOG_ID,bundle);
					}
				});
			}
			break;
		case(CHANNEL_DELETE_DIALOG_ID):
			// Reads the channel for the position given by the info dialog's delete button.
			Channel deleteChannel =	myChannels.get(args.getInt("position"));
			TextView deleteText = (TextView) dialog.findViewById(R.id.rentatix_alert_text);
			deleteText.setText(String.format(getString(R.string.rentatix_delete_confirmation_message), deleteChannel.getCaption()));
			Button okButton = (Button) dialog.findViewById(R.id.rentatix_OKButton);
			okButton.setOnClickListener(
				new View.OnClickListener()
				{
					/**
					 * Callback method when the OK button is clicked
					 */
					public void onClick(View v) 
					{
						// Closes the confirmation dialog and the info dialog beneath it before
						// showing progress for the delete request.
						dismissDialog(CHANNEL_DELETE_DIALOG_ID);
						dismissDialog(CHANNEL_INFO_DIALOG_ID);
						showDialog(PROGRESS_DIALOG_ID);
						final Channel channelToDelete = deleteChannel;
						DataManagerCallback deletedCallback =
							new DataManagerCallback()
							{
								public void JobComplete(DataManagerJob job, Object results) {
									dismissDialog(PROGRESS_DIALOG_ID);
								}
								public void JobAbandoned(DataManagerJob job) {
									dismissDialog(PROGRESS_DIALOG_ID);
									showDialog(R.string.rentatix_channelDeleteError);
								}
							};
						// The final argument is passed as null; on success only the progress
						// dialog is dismissed.
						AppContext.getAppContext().getDataManager().requestDeleteChannel(
								deletedCallback,
								channelToDelete.getUUID(),
								channelToDelete.getRevision(), null);
					}
				}
			);
			break;
		}
	}

	/**
	 * Callback when list item selected; shows the channel info dialog
	 * when subscriptions are hidden, else opens the channel's info screen.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// With subscriptions hidden, a click opens the privacy/delete dialog; otherwise it opens
		// ChannelInfoActivity. Either way the position is reduced by one before indexing
		// myChannels, so list position 1 maps to channel 0.
		if (this.isHideSubscription()) {
		    Bundle bundle = new Bundle(1);
            bundle.putInt("position", position-1);
		   showDialog(CHANNEL_INFO_DIALOG_ID, bundle);
		} else {
			startActivity(new Intent(this, ChannelInfoActivity.class).putExtra(channelKey, myChannels.get(position-1)));
		}
		super.onListItemClick(l,v,position,id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a sign-in that was not cancelled, the channels screen is restarted as a fresh
		// ChannelsTabBar and this activity finishes.
		if (requestCode == DONE_LOGIN)
			if (resultCode != LoginActivity.RESULT_LOGIN_CANCELLED)  {
				startActivity(new Intent(this, ChannelsTabBar.class));
				finish();
			}
	}

	@Override
	public void onBackPressed() {
		// When hosted inside a parent activity such as a tab container, Back is handed to that
		// parent.
		Activity tabActivity = getParent();
		if (tabActivity!= null) {
			tabActivity.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}


	/**
	 * String resource used for "no channels that match that search"
	 */
	abstract
	protected int getEmptyListText();
	
	/**
	 * Defaults to the empty-list text; subclasses may override it to show different text once
	 * loading is done.
	 */
	protected int getChannelsLoadedText() {
		return getEmptyListText();
	}

	/**
	 * Runs one channel load at a time. Each execute starts a new job, and results from any earlier
	 * job are ignored.
	 */
	protected class ProgressTask2 {
		private DataManagerJob current = null;
		/**
		 * Compares channel names with the default-locale Collator, while the rows display
		 * captions.
		 */
		private final Comparator<Channel> sChannelComparator = new Comparator<Channel>() {
	        private final Collator collator = Collator.getInstance();

	        public int compare(Channel channel1, Channel channel2) {
	            return collator.compare(channel1.getName(), channel2.getName());
	        }
	    };
		private final ProgressBar progress;
		{
			progress = (ProgressBar) findViewById(R.id.rentatix_progress_large);
            progress.setIndeterminate(true);
            adapter = new ChannelItemAdapter();
		}
		public void execute() {
			progress.setVisibility(View.VISIBLE);
			DataManagerCallback callback = 
				new DataManagerCallback() {
					public void JobComplete(DataManagerJob job, Object results) {
						// Compares jobIDs so that a slower, earlier job finishing after a newer
						// execute cannot overwrite the list.
						if (job.jobID == current.jobID) {
							myChannels = (List<Channel>) results;
							Collections.sort(myChannels, sChannelComparator);
	                        // The adapter is attached only now, because getCount reads
	                        // myChannels.size() and the list is null before this.
	                        setListAdapter(adapter);
	                        adapter.notifyDataSetChanged();
	                        progress.setVisibility(View.GONE);
	                        TextView emptyText = (TextView) findViewById(android.R.id.empty);
	                        emptyText.setText(getChannelsLoadedText());
						}
					}
		
					public void JobAbandoned(DataManagerJob job) {
						if (job.jobID == current.jobID) {
		                    progress.setVisibility(View.GONE);
		                    // The job's failure message id is shown as a dialog, and the default
		                    // branch of onCreateDialog turns it into an ErrorDialog.
		                    showDialog(job.getFailureMessageId());
	                    }
					}
				
				};
			try {
				// The subclass decides which channel set to fetch. The job it returns becomes the
				// one callbacks are checked against.
				current = initiateChannelSet(callback);
			} catch (InterruptedException e) {
				// On interruption, current keeps its earlier job, and the exception is logged.
				log.error("failed to fetch channels list %1$s", e, e.getMessage());
			}
		}
	}

	abstract 
	protected DataManagerJob
	initiateChannelSet(DataManagerCallback callback) throws InterruptedException;

	
	/**
	 * True while the unsubscribe confirmation is open. It is cleared by either button and by
	 * onPause.
	 */
	private boolean hasSubscriptionPending;
	/**
	 * Subclasses return true to hide the checkboxes and make row clicks open the privacy/delete
	 * dialog instead.
	 */
	protected boolean isHideSubscription() {
		return false;
	}

	
	protected class ChannelItemAdapter extends BaseAdapter
	{
		private final LayoutInflater myInflater = LayoutInflater.from(ChannelsListActivity.this);

		public ChannelItemAdapter()
		{
		}

		public int getCount()
		{
			// Requires myChannels to be loaded; the adapter is set on the list only after that.
			return myChannels.size();
		}

		public Object getItem(int position)
		{
			// Returns the adapter itself, not a Channel; the click handlers read myChannels
			// directly.
			return this;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(final int position, View view, ViewGroup parent)
		{
			// Reuses a recycled row when one is given and inflates a new one only otherwise.
			if (null == view) {
				view = myInflater.inflate(R.layout.rentatix_listviewlayout, null);
			}

			final TextView text = (TextView)view.findViewById(R.id.rentatix_list_text);
			TextView description = (TextView)view.findViewById(R.id.rentatix_description_text);

			final CompoundButton checkbox = (CompoundButton)view.findViewById(R.id.rentatix_list_checkbox);
		    ImageView icon = (ImageView)view.findViewById(R.id.rentatix_icon);
		    RatingBar rating = (RatingBar)view.findViewById(R.id.rentatix_small_ratingbar);
		    TextView auraCount = (TextView)view.findViewById(R.id.rentatix_aura_count);
		    Channel channel = myChannels.get(position);

		    int count = channel.getAuraCount();
		    // A count of 1 gives "1 Aura" and a count of 3 gives "3 Auras". A non-empty distance
		    // is then appended, as in "3 Auras, " plus the distance.
		    StringBuilder auraCountStringBuilder = new StringBuilder(count + (count == 1 ? " Aura" : " Auras"));
		    
		    String distanceString = channel.getNearestDistanceString();
		    if ("".equals(distanceString) == false)
		    {
			    auraCountStringBuilder.append(", ");
			    auraCountStringBuilder.append(distanceString);
		    }
		    
		    auraCount.setText(auraCountStringBuilder.toString());
		    
		    icon.setImageDrawable(channel.getNormalizedDrawableForContext(parent.getContext()));

			// Rows for the user's own channels, and every row when subscriptions are hidden, have
			// no checkbox and are drawn as checked.
			if (isHideSubscription() || channelIsMine(channel)) {
			    checkbox.setVisibility(View.GONE);
	            ((CheckableLinearLayout)view).setChecked(true);
			} else {
			    checkbox.setVisibility(View.VISIBLE);
	            checkbox.setChecked(channel.isSubscribed());
	            ((CheckableLinearLayout)view).setChecked(channel.isSubscribed());
	            checkbox.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                    final CompoundButton cb = (CompoundButton) v;
	                    // When offline, the click shows a network error instead of subscribing. A
	                    // reloadable activity also refetches the list so rows return to the stored
	                    // subscription state.
	                    if (!AppContext.getAppContext().isConnected()) {
	                        showDialog(R.string.rentatix_networkError);
	                        if (ChannelsListActivity.this instanceof ReloadableActivity)
		    					((ReloadableActivity)ChannelsListActivity.this).reload();
		    			} else if (!AppContext.getAppContext().getDataManager().isSuperGuestUser()) {
		    				// While an unsubscribe prompt is open, a new click is undone by
		    				// toggling the box back.
		    				if (!hasSubscriptionPending) {
			                    ((CheckableLinearLayout)cb.getParent().getParent().getParent()).setChecked(cb.isChecked());
			                    // Runs after the row has been marked, so the row already matches
			                    // the new checkbox state.
			                    handleCheckBoxClick(cb,position);
		    				}
		    				else
		    				{
		    					cb.toggle();
		    				}
	                    } else {
	                    	// A super-guest user cannot subscribe; the user is asked to sign in
	                    	// and the click is undone with toggle.
	                    	final Context context = cb.getContext();

	                    	// Important - singleton dialog instance
	                    	if (dialog == null) {
		            			AlertDialog.Builder builder = new AlertDialog.Builder(context);
		            	        builder.setMessage(getString(R.string.rentatix_SignInRequiredForChannelSubscription))
		            	               .setCancelable(false)
		            	               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		            	                   public void onClick(DialogInterface dialog, int id) {
		            				         	Intent i  = new Intent(context, LoginActivity.class);
		            	                        ChannelsListActivity.this.startActivityForResult(i, DONE_LOGIN);
		            	                        // Clearing the field lets the next click build a
		            	                        // fresh prompt. The result is handled in
		            	                        // onActivityResult under DONE_LOGIN.
		            	                        ChannelsListActivity.this.dialog = null;
		            	                        }
		            	               })
		            	               .setNegativeButton("No", new DialogInterface.OnClickListener() {
		            	                   public void onClick(DialogInterface dialog, int id) {
		            	                        dialog.cancel();
		            	                        ChannelsListActivity.this.dialog = null;
		            	                   }
		            	               });
	                    		
		            	        ChannelsListActivity.this.dialog = builder.create();
	                    	}
	            	        
	            	        ChannelsListActivity.this.dialog.show();
	            	        cb.toggle();
	                    }
	                }
	            });
			}
            // Every row field is set on each call, because recycled views still hold the previous
            // channel's values.
            text.setText(channel.getCaption());
        	// The description is shown only when it is non-null and non-empty; otherwise it is
        	// hidden.
        	if (channel.getDescription() != null && channel.getDescription().length() > 0)
        	{
        		description.setVisibility(View.VISIBLE);
        		description.setText(channel.getDescription());
        	}
        	else
        		description.setVisibility(View.GONE);
			rating.setRating(channel.getRating());
			return view;
		}
	}

	protected boolean channelIsMine(Channel channel) {
		// Returns false for a null channel or a channel with no owner; otherwise it compares the
		// owner with the DataManager's username.
		return channel != null && channel.getOwnerUsername() != null
				&& channel.getOwnerUsername().equals(AppContext.getAppContext().getDataManager().getUsername());
	}


	/**
	 * Shared by the sign-in prompt and the unsubscribe confirmation. onPause dismisses whichever
	 * one is showing.
	 */
	private Dialog dialog;
	/**
	 * Method used to handle checkbox for subscription
	 * when a user clicks on a listitem.
	 * @param cb
	 * @param position
	 */
	private void handleCheckBoxClick(CompoundButton cb, int position) {
		// Checking a box subscribes immediately, while unchecking asks for confirmation first.
		if(cb.isChecked()){
			final Channel channelToSubscribe = myChannels.get(position);
			DataManager dataManager = AppContext.getAppContext().getDataManager();
			dataManager.subscribeChannel(channelToSubscribe);
		}else {
			onUnsubscribe(cb,position);
		}
	}

	private boolean onUnsubscribe(CompoundButton cb,final int position) {
		// Set before the prompt appears, so clicks on other checkboxes are reverted until the user
		// answers.
		hasSubscriptionPending = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(cb.getContext());
        builder.setMessage(getString(R.string.rentatix_unSubscribeQuestion) + " " + myChannels.get(position).getName()+"?")
               .setCancelable(false)
               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
	    			   			handleUnsubcription(position);
	    			   			hasSubscriptionPending = false;
                        }
               })
               .setNegativeButton("No", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
            	   				// Cancelling restores both the checkbox and its row to subscribed.
            	   				cb.setChecked(true);
	                            ((CheckableLinearLayout)cb.getParent().getParent().getParent()).setChecked(true);
	                            dialog.cancel();
	                            hasSubscriptionPending = false;
                   }
               });
        // Stored in the shared field so onPause can dismiss it.
        dialog = builder.create();
        dialog.show();
		return true;
	}

	/**
	 * This method is where unsubscription is performed for the user.
	 * @param position The position of the item in the ListView
	 */
	protected void handleUnsubcription(int position) {
		DataManager dataManager = AppContext.getAppContext().getDataManager();
		Channel channelToUnsubscribe = myChannels.get(position);
		dataManager.unsubscribeChannel(channelToUnsubscribe);
	}




}
