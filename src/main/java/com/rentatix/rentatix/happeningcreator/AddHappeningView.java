package com.rentatix.rentatix.happeningcreator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.Happening;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.data.DataManager;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.interfaces.ChannelManagerListener;
import com.rentatix.rentatix.interfaces.DataManagerCallback;

import java.util.List;

/**
 * Form for naming a new aura; it also keeps the channel spinner in step with channel changes while
 * attached.
 */
public class AddHappeningView extends LinearLayout implements ChannelManagerListener {
	
	private static final ALog log = new ALog("addHapp");
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		setTextListener();
		// Runs before the Anywhere check, so an automatic title is requested for both happenings
		// and Anywheres.
		generateAutoTitle();
		
		// Hide the channel stuff if we're creating an Anywhere
		if(NewAuraDTO.getDTO().isAnywhere()) {
			
			EditText et = (EditText) findViewById(R.id.rentatix_newHappeningTitle);
			et.setHint(R.string.rentatix_anywheredefaulttitle);
			
			Button newButton = (Button) findViewById(R.id.rentatix_newChannelButton);
			newButton.setVisibility(GONE);
			
			Spinner channelSpinner = (Spinner) findViewById(R.id.rentatix_newHappeningChannel);
			channelSpinner.setVisibility(GONE);
			
			Button saveButton = (Button)findViewById(R.id.rentatix_happeningSaveButton);			
			saveButton.setText(R.string.rentatix_anywhereSavebuttontext);
		}
		else
		{
			setupChannelSpinner();
		}
	}

	
	public AddHappeningView(Context context) {
		super(context);
	}
	
	public AddHappeningView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	private ArrayAdapter<Channel> channelAdapter;
	
	/*
	 * setupChannelSpinner
	 * Downloads the list of channels and sets them in the Spinner.
	 */
	private void setupChannelSpinner() {
		try {
			DataManagerCallback callback = new DataManagerCallback() {
				

				public void JobComplete(DataManagerJob job, Object result) {
					List<Channel> channels = (List<Channel>)result;
	        		
	        		channelAdapter = new ArrayAdapter<Channel> (getContext(), android.R.layout.simple_spinner_item, channels);
	    			channelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	    			channelAdapter.setNotifyOnChange(true);

				    // "lastChannelId" is written by getChannelId and by AddNameAndChannelActivity;
				    // an empty default matches no channel, so the first channel is selected.
				    String lastChannelId = AppContext.getAppContext().getPreferencesManager().getString("lastChannelId", "");
					
				    int lastChannelPosn = 0;
				    
				    // No break: if UUIDs repeat, the last match wins.
				    for(int i=0;i< channels.size();i++) {
				    	if(lastChannelId.equals(channels.get(i).getUUID())) {
				    		lastChannelPosn=i;
				    	}
				    }
				    
	    			Spinner channelSpinner = (Spinner) findViewById(R.id.rentatix_newHappeningChannel);
					channelSpinner.setAdapter(channelAdapter);
					channelSpinner.setSelection(lastChannelPosn);
				}

				public void JobAbandoned(DataManagerJob job) {
					// Tell the user the channels couldn't be downloaded
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setCancelable(false)
						.setMessage("Error occured downloading channels")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Do nothing
							}
						}).show();
				}
			};

			AppContext.getAppContext().getDataManager().requestMyChannels(callback, null);
		} catch (InterruptedException e) {
			log.error("setupChannelSpinner - InterruptedException: ",e);
		}
		
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(!NewAuraDTO.getDTO().isAnywhere()) {
			AppContext.getAppContext().getDataManager().registerChannelListener(this);
		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(!NewAuraDTO.getDTO().isAnywhere()) {
			AppContext.getAppContext().getDataManager().unregisterChannelListener(this);
		}
	}
	
	/**
	 * Hides the preview while an image loads, then rechecks whether Save can be enabled.
	 */
	public void setImageLoading() {
		// Show the progress spinner and hide the preview image...
		ProgressBar progressSpinner = (ProgressBar) findViewById(R.id.rentatix_previewLoading);
		progressSpinner.setIndeterminate(true);
		progressSpinner.setVisibility(View.VISIBLE);
		
		ImageView img = (ImageView) findViewById(R.id.rentatix_happeningPreview);
		img.setVisibility(View.INVISIBLE);

		// ...and update the save button state.
		checkMetaData();
	}

	public void setPreviewImage(Bitmap image) {
		//Stop the progress bar from spinning and make it invisible
		ProgressBar progressSpinner = (ProgressBar) findViewById(R.id.rentatix_previewLoading);
		progressSpinner.setVisibility(View.INVISIBLE);
		
		//Set the image on the preview view and make the whole thing appear
		if (image != null && !image.isRecycled()) {
			ImageView img = (ImageView) findViewById(R.id.rentatix_happeningPreview);
			img.setImageBitmap(image);
			img.setVisibility(View.VISIBLE);

			checkMetaData();
		}
	}
	
	/// <summary>
	/// Gets the title which the user has entered.
	/// If that title is the empty string then it gets converted to null 
	/// <summary>
	public String getHappeningTitle() {
		EditText titleText = (EditText)findViewById(R.id.rentatix_newHappeningTitle);
		String happeningTitle = titleText.getText().toString();
		
		if(happeningTitle==null || "".equals(happeningTitle)) {
			happeningTitle=null;
		}
		
		return happeningTitle;	
	}
	
	/**
	 * Has a side effect: reading the selection also saves it as the last used channel.
	 */
	public String getChannelId() {

		Spinner sp = (Spinner)findViewById(R.id.rentatix_newHappeningChannel);
		Channel selectedChannel  = (Channel)sp.getSelectedItem();

		// Save last used channel (used to pre-populate spinner)
		SharedPreferences.Editor editor = AppContext.getAppContext().getPreferencesManager().edit();
		// Throws if nothing is selected, for example before the channel list has loaded.
		editor.putString("lastChannelId", selectedChannel.getUUID());
		editor.commit();

		return selectedChannel.getUUID();
	}
	
	public void closeListener() {
		//Do nothing at the moment
		
	}
	
	/*
	 * channelAdded
	 * Adds a newly added channel to the spinner if it belongs to the current user.
	 */
	public void channelAdded(Channel channel) {
		// Only channels owned by the current user are shown in the spinner.
		if(channelAdapter!=null && channel!=null && channel.getOwnerUsername()!=null && channel.getOwnerUsername().equals(AppContext.getAppContext().getDataManager().getUsername()))
		{
			// channelAdapter stays null until the channel list has loaded, and it is never set for
			// Anywheres.
			channelAdapter.add(channel);
		}
	}

	public void channelRemoved(Channel channel) {
		if(channelAdapter!=null && channel!=null && channel.getOwnerUsername()!=null && channel.getOwnerUsername().equals(AppContext.getAppContext().getDataManager().getUsername()))
		{
			channelAdapter.remove(channel);
		}
	}

	public void channelsCleared() {
		if(channelAdapter!=null) {
			channelAdapter.clear();
		}
	}
	public void channelsReordered() {
		//Do nothing
	}

	public void channelUpdated(Channel channel) {
		if(channelAdapter!=null && channel!=null  && channel.getOwnerUsername()!=null &&  channel.getOwnerUsername().equals(AppContext.getAppContext().getDataManager().getUsername())) {
			// Removing while counting up means that, after a removal, the next item is skipped;
			// the updated channel is then appended at the end.
			for(int i=0;i<channelAdapter.getCount();i++) {
				if(channel.getUUID()!=null && channel.getUUID().equals(channelAdapter.getItem(i).getUUID()))
				{
					channelAdapter.remove(channelAdapter.getItem(i));
				}
			}
			channelAdapter.add(channel);
		}
	}

	public void channelVersioned(Channel newVersion) {
		//Do nothing
	}
	
	public String getAuraTitle() {
		EditText tv = (EditText) findViewById(R.id.rentatix_newHappeningTitle);
		String anywhereTitle = tv.getText().toString();
		if (anywhereTitle== null || "".equals(anywhereTitle)) {
			anywhereTitle = null;
		}
		return anywhereTitle;
	}
	
	/*
	 * setTextListener
	 * Listens for when the title of the aura is changed
	 */
	private void setTextListener() {
		EditText tv = (EditText) findViewById(R.id.rentatix_newHappeningTitle);

		tv.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				checkMetaData();
			}
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {}
			public void onTextChanged (CharSequence s, int start, int before, int count) {}
		});
	}

	/*
	 * checkMetaData
	 * Enables or disables the save button depending on whether the metadata is valid
	 */
	private void checkMetaData() {
		NewAuraDTO dto = NewAuraDTO.getDTO();
		// Writes the current title into the shared DTO on each check, so the DTO always holds the
		// latest text.
		dto.setTitle(getAuraTitle());
		Button saveButton = (Button) findViewById(R.id.rentatix_happeningSaveButton);
		saveButton.setEnabled(dto.validateMetaData());
	}
	
	/*
	 * generateAutoTitle
	 * Automatically generates a title for the new aura if none
	 * has been entered yet.
	 */
	private void generateAutoTitle() {
		
		if(getAuraTitle() == null) {
			// Get list of user auras
			DataManagerCallback callback = new DataManagerCallback() {
				
				@Override
				public void JobComplete(DataManagerJob job, Object result) {
					
					List<Happening> myAnywheres = (List<Happening>)result;
					DataManager dataManager = AppContext.getAppContext().getDataManager();

					final String username = dataManager.getUsername();							

					// Tries "<username> 1" up to "<username> 20", or "My Anywhere N" for a super
					// guest user, and takes the first unused name; if all 20 are taken, the field
					// is left empty.
					for(int i=1;i<=20;i++) {
						String anywhereName1=  (dataManager.isSuperGuestUser() ? "My Anywhere" :  username) + " " + i;
						boolean nameAlreadyUsed=false;
						
						// See if the anywhere name is already used
						for(Happening h : myAnywheres)
						{
							if(h.getName().equals(anywhereName1)) {
								// Name is already used
								nameAlreadyUsed=true;
							}
						}
						
						if(!nameAlreadyUsed) {
							// Have found an anywhere name which isn't already used
							EditText tv = (EditText) findViewById(R.id.rentatix_newHappeningTitle);
							// setText triggers the title watcher, which revalidates the metadata.
							tv.setText(anywhereName1);
							break;
						}
					}
				}

				@Override
				public void JobAbandoned(DataManagerJob job) {
					// Do nothing
				}
			};
			
			AppContext.getAppContext().getDataManager().requestMyAnywheres(callback, null);
		}
	}
}
