/*
 * Lets the user name a new happening or anywhere and, for happenings, pick a channel, keeping the
 * shared state in the NewAuraDTO singleton. Inflation branches on isAnywhere: anywhere mode shows
 * a spacer and requests an auto title at once, while happening mode shows the channel section and
 * fetches a channel, whose arrival fills the icon, the name and the auto title. An auto title is
 * the first "base N" not already used by the user. Every title change copies the text into the DTO
 * and enables the done button only when validateMetaData passes.
 */
package com.rentatix.rentatix.happeningcreator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.Happening;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.data.DataManager;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.interfaces.ChannelManagerListener;
import com.rentatix.rentatix.interfaces.DataManagerCallback;

import java.util.Iterator;
import java.util.List;

public class AddNameAndChannelView extends LinearLayout{
	
	private static final ALog log = new ALog("AddName");

	/**
	 * Set only by setupChannelViewFromChannel; in happening mode requestAuraCallback reads its
	 * name as the title base, so the title request must follow this assignment.
	 */
	private Channel chosenChannel;

	/**
	 * Becomes true on any key event or any text change not made by auto titling; once true, later
	 * channel loads stop replacing the title.
	 */
	private boolean titleChangedByUser;

	/**
	 * True only around the setText call in requestAuraCallback, so onTextChanged can tell
	 * generated text from typing.
	 */
	private boolean settingAutoTitle;

	
	public AddNameAndChannelView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public AddNameAndChannelView(Context context) {
		super(context);
	}
	
	@Override
	public void onAttachedToWindow(){
		super.onAttachedToWindow();
		// The same isAnywhere test in attach and detach keeps register and unregister paired,
		// provided the DTO's mode does not change while attached.
		if(!NewAuraDTO.getDTO().isAnywhere()){
			AppContext.getAppContext().getDataManager().registerChannelListener(channelListener);
		}
	}
	
	@Override
	public void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		if(!NewAuraDTO.getDTO().isAnywhere()){
			AppContext.getAppContext().getDataManager().unregisterChannelListener(channelListener);
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.setTextListener();
		// Reset here so an auto title can be generated until the user edits the title
		// field.
		this.titleChangedByUser = false;
		TextView giveNameText = (TextView)findViewById(R.id.rentatix_giveName);
		if (NewAuraDTO.getDTO().isAnywhere()) {
			EditText title = (EditText) findViewById(R.id.rentatix_newAuraTitle);
			title.setHint(R.string.rentatix_anywheredefaulttitle);
			//adjusting padding to account for channel section not visible.
			giveNameText.setPadding(10,50,10,10);
			View blankView = findViewById(R.id.rentatix_blankView);
			blankView.setVisibility(View.VISIBLE);
			// Anywhere mode needs no channel, so the title is requested immediately; its base is
			// the username or a standard string.
			this.generateAutoTitle();
		}else{
			//change the text to prompt for Happening name.
			giveNameText.setText(R.string.rentatix_happeningNameTitleText);
			LinearLayout channelsSection = (LinearLayout) findViewById(R.id.rentatix_channelsSection);
			channelsSection.setVisibility(View.VISIBLE);
			this.setupChannelIcon();
		}
	}
	
	public void setupChannelIcon(){
		//get the last channel/channel of happening from shared preferences
		String currentChannelId = NewAuraDTO.getDTO().getChannelID();
		// Precedence is the DTO's channel ID, then the last-used ID from preferences, then the
		// account default; e.g. DTO null and preference "abc" requests channel "abc" and relabels
		// the button.
		String lastChannelId = AppContext.getAppContext().getPreferencesManager().getString("lastChannelId", null);
		if(lastChannelId!=null){
			//label the button as the last used channel
			Button defaultChannelButton = (Button) findViewById(R.id.rentatix_lastChannelButton);
			defaultChannelButton.setText(R.string.rentatix_lastChannelButtonText);
			if(currentChannelId==null){
				currentChannelId = lastChannelId;
			}	
		}
		// The done button stays hidden until a channel arrives in setupChannelViewFromChannel; an
		// abandoned or null result leaves it hidden.
		this.setNextEnabled(false);
		if(currentChannelId!=null){
			AppContext.getAppContext().getDataManager().requestChannelByUUID(getChannelCallback, currentChannelId);
		}else{
			AppContext.getAppContext().getDataManager().requestMyDefaultChannel(getChannelCallback);
		}
	
	}	
	
	/**
	 * Makes a channel current: stores it, writes its UUID to the DTO, shows its name, and sets the
	 * icon only when it has an icon image, otherwise the previous icon stays.
	 */
	private void setupChannelViewFromChannel(Channel setChannel){
		this.chosenChannel=setChannel;
		// Only regenerate the title if the user hasn't typed one.
		if(!titleChangedByUser){
			this.generateAutoTitle();
		}
		NewAuraDTO.getDTO().setChannelID(setChannel.getUUID());
		if(setChannel.getIconImage()!=null){
			ImageView channelIcon = (ImageView) findViewById(R.id.rentatix_channelIcon);
			channelIcon.setImageDrawable(setChannel.getNormalizedDrawableForContextWithSize(this.getContext(), 200, 150));
		}
		TextView giveNameText = (TextView) findViewById(R.id.rentatix_channelNameText);
		giveNameText.setText(setChannel.getName());
		this.setNextEnabled(true);
		this.checkMetaData();
	}
	
	private final DataManagerCallback getChannelCallback = new DataManagerCallback() {
	
		@Override
		public void JobComplete(DataManagerJob job, Object results) {
			Channel channel = (Channel)results;
			if(channel!=null){
				setupChannelViewFromChannel(channel);
			}
		}
		
		@Override
		public void JobAbandoned(DataManagerJob job) {
			new AlertDialog.Builder(getContext())
            .setCancelable(false)
            .setMessage("Error occured downloading channels")
            .setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // do nothing
                        }
                    }).show();
		}
	};
	
	private final ChannelManagerListener channelListener= new ChannelManagerListener(){

		@Override
		public void channelAdded(Channel newChannel) {
			// if there is currently no default chosen treat added as default
			if(NewAuraDTO.getDTO().getChannelID()==null){
				//if we the added Channel is the default for the account set it so
				if(newChannel.isDefault()){
					if(newChannel.getOwnerUsername().equals(AppContext.getAppContext().getDataManager().getUsername())) {
						setupChannelViewFromChannel(newChannel);
					}
				}
			}
		}

		@Override
		public void channelUpdated(Channel newChannel) {
			//we are only interested in the channel that has been chosen/approved to appear in the Happening.
			if(newChannel.getUUID().equals(NewAuraDTO.getDTO().getChannelID())){
				setupChannelViewFromChannel(newChannel);
			}
		}

		@Override
		public void channelRemoved(Channel newChannel) {
			//we are only interested in the channel that has been chosen/approved as currently in use in the happening.
			if(newChannel.getUUID().equals(NewAuraDTO.getDTO().getChannelID())){
				// Clearing the ID first makes setupChannelIcon fall back to the last-used
				// preference or the default channel instead of the removed one.
				NewAuraDTO.getDTO().setChannelID(null);
				setupChannelIcon();
			}
		}

		@Override
		public void channelVersioned(Channel newVersion) {
			
		}

		@Override
		public void channelsReordered() {
			
		}

		@Override
		public void channelsCleared() {
		}
	};
	
	public String getAuraTitle(){
		TextView nameText = (TextView) findViewById(R.id.rentatix_newAuraTitle);
		String auraTitle = nameText.getText().toString();
		// An empty field maps to null, so the DTO gets a null title rather than "".
		if(auraTitle==null || "".equals(auraTitle)) auraTitle=null;
		return auraTitle;
	}
	
	private void setTextListener() {
		TextView nameText = (TextView) findViewById(R.id.rentatix_newAuraTitle);
		nameText.setOnKeyListener(new OnKeyListener(){

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Any key event counts as an edit; returning false still lets the field handle the
				// key.
				AddNameAndChannelView.this.titleChangedByUser = true;
				return false;
			}
			
		});
		nameText.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				// Runs for typed and auto titles alike, so the DTO title and button state follow
				// every change.
				AddNameAndChannelView.this.checkMetaData();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!AddNameAndChannelView.this.settingAutoTitle){
					AddNameAndChannelView.this.titleChangedByUser = true;
				}
			}
		});	
	}
	
	private void checkMetaData() {
		NewAuraDTO anywhereDTO = NewAuraDTO.getDTO();
		anywhereDTO.setTitle(getAuraTitle());
		
		Button saveButton = (Button) findViewById(R.id.rentatix_doneNamingButton);
		// setNextEnabled controls this button's visibility while this line controls whether it is
		// enabled.
		saveButton.setEnabled(anywhereDTO.validateMetaData());

	}
	
	private void generateAutoTitle() {
		//generate automatic titles based on the channel name
		if (NewAuraDTO.getDTO().isAnywhere())
			AppContext.getAppContext().getDataManager().requestMyAnywheres(requestAuraCallback, null);
		else
			AppContext.getAppContext().getDataManager().requestMyHappenings(requestAuraCallback, null);		
	}

	private final DataManagerCallback requestAuraCallback = new DataManagerCallback() {
		
		public void JobComplete(DataManagerJob job, Object results) {
			List<Happening> myAnywheres = (List<Happening>)results;
			AppContext appContext = AppContext.getAppContext();
			DataManager dataManager = appContext.getDataManager();
			String username = dataManager.getUsername();
			int i = 1;
			// FIXME: shouldn't we have logic to allow more than 20
			int maxAnywheres = NewAuraDTO.getDTO().isAnywhere() ? 20 : Integer.MAX_VALUE;
			String testName = "";
			while(i<=maxAnywheres){
				if (NewAuraDTO.getDTO().isAnywhere())
					testName = (dataManager.isSuperGuestUser() ? getResources().getString(R.string.rentatix_standardAnywehereTitle) : username) + " "+ i;
				else
					testName = chosenChannel.getName()+" "+i;		
				boolean nameFound = false;
				
				Iterator<Happening> anywhereIt = myAnywheres.iterator();
				//compare all the happening names with the new one if not found then set text and exit the while loop.
				while(anywhereIt.hasNext()){
					if(anywhereIt.next().getName().equals(testName)){
						nameFound=true;
						break;
					}
				}
				if(!nameFound){
					//display the first free name
					TextView nameText = (TextView) findViewById(R.id.rentatix_newAuraTitle);
					settingAutoTitle = true;
					nameText.setText(testName);
					settingAutoTitle = false;
					return;
				}
				i++;
			}
		}
		public void JobAbandoned(DataManagerJob job) {
			
		}
	};
	
	public void setNextEnabled(boolean enabled){
		Button nextButton = (Button) findViewById(R.id.rentatix_doneNamingButton);
		nextButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
	}
	
	
}
