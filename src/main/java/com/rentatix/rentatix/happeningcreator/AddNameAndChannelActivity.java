package com.rentatix.rentatix.happeningcreator;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.application.ChannelSync;
import com.rentatix.rentatix.ui.ApplicationTheme;
import com.rentatix.rentatix.ui.RentatixWindowView;

/**
 * Chooses a name and channel for the new aura (last used, existing or new), then starts
 * positioning it and passes the final outcome back to the caller.
 */
public class AddNameAndChannelActivity extends Activity {

	/**
	 * These values are both request codes and button-highlight ids; REQUEST_NEW_CHANNEL also
	 * serves as the highlight id for the new-channel button.
	 */
	private static final int LAST_CHANNEL = 2;
	private static final int EXISTING_CHANNEL = 3;
	private static final int REQUEST_NEW_CHANNEL = 4;

	private static final int REQUEST_POSITION = 5;

	private Button lastChannelButton;
	private Button existingChannelButton;
	private Button newChannelButton;
	private AddNameAndChannelView rootView;
	private NewAuraDTO auraDTO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ApplicationTheme.setTitleBarTheme(this);

		auraDTO = NewAuraDTO.getDTO();

		// Sync channels if we're creating a happening 
		if (!auraDTO.isAnywhere()) {
			// Anywheres have no channel, so the channel sync is only requested for happenings.
			ChannelSync.tickle();
		}

		setContentView(R.layout.rentatix_addnameandchannel);

		RentatixWindowView windowView = (RentatixWindowView) findViewById(R.id.rentatix_container);
		windowView.setTitle(getString(auraDTO.isAnywhere() ? R.string.rentatix_anywhere: R.string.rentatix_happening));

		rootView = (AddNameAndChannelView) findViewById(R.id.rentatix_addNameUI);
		lastChannelButton = (Button) findViewById(R.id.rentatix_lastChannelButton);
		existingChannelButton = (Button) findViewById(R.id.rentatix_existingChannelButton);
		newChannelButton = (Button) findViewById(R.id.rentatix_newChannelButton);

		setButtonClickHandlers();
		setButtonHighlighting(LAST_CHANNEL);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Check we have a world image (screenshot) to display as a background.
		// If not then we've been sent back too far.
		if (auraDTO.getWorldImage() == null) {
			setResult(auraDTO.isAnywhere() ? SelectAugmentationActivity.CREATE_ANYWHERE_FAILED
							: SelectAugmentationActivity.CREATE_HAPPENING_FAILED);
			finish();
		}

		Button saveButton = (Button) findViewById(R.id.rentatix_doneNamingButton);
		// Enable the save button only if the metadata is valid.
		saveButton.setEnabled(auraDTO.validateMetaData());
	}

	private void setButtonClickHandlers() {
		lastChannelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setButtonHighlighting(LAST_CHANNEL);
				// A null channel id means the last used channel is selected.
				auraDTO.setChannelID(null);
				rootView.setupChannelIcon();
			}
		});

		existingChannelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent existingChannelIntent = new Intent(
						AddNameAndChannelActivity.this,
						ExistingChannelActivity.class);
				startActivityForResult(existingChannelIntent, EXISTING_CHANNEL);
			}
		});

		newChannelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent newChannelIntent = new Intent(
						AddNameAndChannelActivity.this,
						AddChannelActivity.class);

				startActivityForResult(newChannelIntent, REQUEST_NEW_CHANNEL);
			}
		});

		final Button saveButton = (Button) findViewById(R.id.rentatix_doneNamingButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				saveButton.setEnabled(false);

				// Save the new metadata
				auraDTO.setTitle(rootView.getAuraTitle());

				if (!auraDTO.isAnywhere()) {
					// Save last used channel (used to pre-populate
					// spinner)
					SharedPreferences.Editor editor = AppContext
							.getAppContext().getPreferencesManager().edit();
					// For the last-channel choice the stored channel id is kept.
					if (auraDTO.getChannelID() != null) {
						editor.putString("lastChannelId", auraDTO.getChannelID());
					}
					editor.commit();
				}

				// Go to the position activity
				Intent intent = new Intent(AddNameAndChannelActivity.this,
						PositionAuraActivity.class);
				startActivityForResult(intent, REQUEST_POSITION);
			}
		});
	}

	private void setButtonHighlighting(int buttonNumber) {
		lastChannelButton.setSelected(buttonNumber == LAST_CHANNEL);
		existingChannelButton.setSelected(buttonNumber == EXISTING_CHANNEL);
		newChannelButton.setSelected(buttonNumber == REQUEST_NEW_CHANNEL);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Heads the else chain below, so the success branch cannot replace the failure result.
		if(requestCode == REQUEST_POSITION && resultCode == PositionAuraActivity.POSITION_FAILED) {
			// Positioning failed; report the creation as failed.
			setResult(auraDTO.isAnywhere() ? SelectAugmentationActivity.CREATE_ANYWHERE_FAILED : SelectAugmentationActivity.CREATE_HAPPENING_FAILED);	
			finish();
		}
		
		else if(requestCode == REQUEST_POSITION && resultCode == PositionAuraActivity.POSITION_PAUSED) {
			// Positioning was paused
			setResult(PositionAuraActivity.POSITION_PAUSED);
			finish();
		} 
		else if(requestCode == REQUEST_POSITION && resultCode != Activity.RESULT_CANCELED) {
			// Aura has been placed in the world, so return success
			setResult(Activity.RESULT_OK);
			finish();
		}
		else if (requestCode == REQUEST_NEW_CHANNEL &&
					resultCode != Activity.RESULT_CANCELED && data != null) {

			setButtonHighlighting(REQUEST_NEW_CHANNEL);

			// The new channel creation activity completed successfully.
			// Remember it and refresh the icon
			String channelID = data.getStringExtra(AddChannelActivity.CHANNEL_INTENT_KEY);
			auraDTO.setChannelID(channelID);
			rootView.setupChannelIcon();

		} else if (requestCode == EXISTING_CHANNEL && resultCode != Activity.RESULT_CANCELED) {
			setButtonHighlighting(EXISTING_CHANNEL);

			// Refresh icon
			rootView.setupChannelIcon();
		}
	}
}
