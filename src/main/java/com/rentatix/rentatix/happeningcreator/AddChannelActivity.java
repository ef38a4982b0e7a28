/*
 * Collects a name, description and gallery icon for a new channel and stores them in the DTO
 * returned by NewChannelDTO.getDTO(). The save button is visible only once a non-empty title and
 * an icon are present. Pressing it validates the DTO, shows progress dialog 0, starts a
 * create-channel job and records its id. On success the job callback finishes the activity with
 * the new channel's UUID; on failure it re-enables saving and shows an error dialog. Cancelling
 * the progress dialog or destroying the activity detaches the callback from the recorded job.
 */
package com.rentatix.rentatix.happeningcreator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.ErrorDialog;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.data.ImageUpload;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.ui.ApplicationTheme;
import com.rentatix.rentatix.ui.RentatixWindowView;
import com.rentatix.rentatix.ui.RoundedCornerBitmap;

public class AddChannelActivity extends Activity {
	
	/**
	 * Extra key under which the created channel's UUID is returned to the caller.
	 */
	public final static String CHANNEL_INTENT_KEY = "CHANNEL_ID";
	private static final ALog log = new ALog("addCh");
	
	private static final int REQUEST_PICK_PHOTO = 1;
	/**
	 * Id of the pending create-channel job. It stays -1 until save starts a job, and it is the id
	 * that cancel and onDestroy pass to modifyJobCallback.
	 */
	private int uploadJobId = -1;
	private Button saveButton;
	private AddChannelView rootView;
	private RentatixWindowView windowView;
	private NewChannelDTO channelDTO;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ApplicationTheme.setTitleBarTheme(this);
		setContentView(R.layout.rentatix_newchannel);

		channelDTO = NewChannelDTO.getDTO();
		
		rootView = (AddChannelView) findViewById(R.id.rentatix_newChannelUI);
		saveButton = (Button) findViewById(R.id.rentatix_saveButton);
		windowView = (RentatixWindowView) findViewById(R.id.rentatix_container);
		windowView.setTitle(getString(R.string.rentatix_createChannelTitle));

		setVisibilityOfButtons();
		setButtonClickHandlers();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		windowView.rotateBackground();
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A picked image is used only when the picker returned a non-cancelled result with data;
		// otherwise the DTO keeps its previous icon.
		if (requestCode == REQUEST_PICK_PHOTO && resultCode != Activity.RESULT_CANCELED && data!=null) {
			// An image has been selected from the gallery
			ImageUpload img = new ImageUpload(this, data, "image");
			channelDTO.setIconImage(img);
			rootView.setPreviewImage(RoundedCornerBitmap.getDrawableForContextWithSize(this, img.getBitmap(), 200, 200, false));

			checkTitleAndImage();
		}
	}	
	
	@Override
	protected void onResume() {
		super.onResume();

		// Update the icon from the currently chosen image.
		if (channelDTO.getIconImage() != null && channelDTO.getIconImage().getBitmap() != null) {
			// Redraws the preview as a 200 by 200 rounded drawable from the DTO's stored icon, so
			// a previously picked image reappears when the activity is shown again.
			rootView.setPreviewImage(RoundedCornerBitmap.getDrawableForContextWithSize(this, channelDTO.getIconImage().getBitmap(), 200, 200, false));
		}

	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passes a null callback for the recorded job so that the handler built in the save click
		// is detached from it. If save was never pressed, the id is still -1.
		AppContext.getAppContext().getDataManager().modifyJobCallback(uploadJobId, null);
	}
	
	private void setVisibilityOfButtons() {
		EditText nameText = (EditText) findViewById(R.id.rentatix_title);
		
		nameText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
				checkTitleAndImage();
			}
		});
	}

	private void setButtonClickHandlers() {
		
		Button photoButton = (Button) findViewById(R.id.rentatix_photoButton);
		photoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Let the user pick an image from the gallery
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_PICK_PHOTO);
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// Disabled first so that repeated taps cannot start a second job; each failure
				// path below re-enables it.
				saveButton.setEnabled(false);
				channelDTO.setTitle(rootView.getTitle());
				channelDTO.setDescription(rootView.getDescription());
				try {
					// Throws RentatixNumberedException on invalid metadata, in which case no job is
					// started and the exception's message id is shown as a dialog.
					channelDTO.validateMetaData();
					
					DataManagerCallback responseHandler = new DataManagerCallback() {

						public void JobComplete(DataManagerJob job, Object result) {
							
							Channel ch = (Channel)result; 
							// This is called on success.
							// The result of this call is the channel that was created.
							
							final Intent returnIntent = new Intent();
							returnIntent.putExtra(CHANNEL_INTENT_KEY, ch.getUUID());

							dismissDialog(0);
							setResult(RESULT_OK, returnIntent);
							finish();
							
						}

						public void JobAbandoned(DataManagerJob job) {
							dismissDialog(0);
							saveButton.setEnabled(true);
							// The failure message id is a string resource id, which is shown
							// through onCreateDialog and onPrepareDialog.
							showDialog(job.getFailureMessageId());
						}
					};

					showDialog(0);
					DataManagerJob createChannelJob = AppContext.getAppContext().getDataManager().requestCreateChannel(responseHandler, null);
					// Kept so that the progress dialog's cancel listener and onDestroy can detach
					// this job's callback.
					uploadJobId = createChannelJob.jobID;
					
				} catch (RentatixNumberedException ex) {
					saveButton.setEnabled(true);
					showDialog(ex.getMessageId());
				}
			}
		});
	}
	
	private void checkTitleAndImage() {
		// Visible only when getTitle returned non-null, meaning the field is not empty, and an
		// icon has been picked; a title of only spaces still counts.
		saveButton.setVisibility(((rootView.getTitle() != null) && (channelDTO.getIconImage() != null)) ? View.VISIBLE
				: View.INVISIBLE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog;
		
		// Id 0 is reserved for the progress dialog; every other id is treated as a string resource
		// id for an error message.
		if(id == 0)
		{
			ProgressDialog progressDialog = new ProgressDialog(AddChannelActivity.this);
	    	dialog = progressDialog;
			progressDialog.setMessage(getResources().getString(R.string.rentatix_wait_message));
			progressDialog.setIndeterminate(true);
			// Cancelable with back, which runs the listener below and detaches the callback from
			// uploadJobId.
			progressDialog.setCancelable(true);
			
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {	
				public void onCancel(DialogInterface dialog) {
					//Kill the job					
					AppContext.getAppContext().getDataManager().modifyJobCallback(uploadJobId, null);
				}
			});
		}
		else
		{
			dialog = new ErrorDialog(AddChannelActivity.this, id ).create();
		}
		
	    return dialog;
	}
	
	@Override
	protected void onPrepareDialog (int id, Dialog dialog, Bundle args)
	{
		// Android reuses a dialog already created for an id, so the message is set here on every
		// show to match that id.
		if(id!=0)
			((AlertDialog)dialog).setMessage(getString(id));
	}
}
