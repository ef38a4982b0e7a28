/*
 * Shows a full-screen tracker view in which the user places the augmentation held in NewAuraDTO,
 * then saves the placement as rotated corner positions and finishes with RESULT_OK. onResume
 * rebuilds the layout, starts the tracker and creates a fixed augmentation. The create button
 * stays disabled until the tracker reports that the augmentation or its video has started. With no
 * augmentation the activity finishes with POSITION_FAILED. onPause stops the tracker, deletes the
 * augmentation and finishes with POSITION_PAUSED unless it is already finishing.
 */
package com.rentatix.rentatix.happeningcreator;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.rentatix.rentatix.ErrorDialog;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.augmentationevents.AugmentationEvent;
import com.rentatix.rentatix.augmentationevents.AugmentationEventHandler;
import com.rentatix.rentatix.augmentationevents.AugmentationStarted;
import com.rentatix.rentatix.augmentationevents.VideoStarted;
import com.rentatix.rentatix.interfaces.TrackerInterface;
import com.rentatix.rentatix.ui.GLContainer;

public class PositionAuraActivity extends Activity implements AugmentationEventHandler {
	protected TrackerInterface tracker;
	protected NewAuraDTO auraDTO;

	/**
	 * Result codes start at 1000, so they cannot clash with RESULT_OK (−1) or RESULT_CANCELED (0).
	 */
	public static int POSITION_FAILED = 1000;
	public static int POSITION_PAUSED = POSITION_FAILED + 1;
	private GLContainer glContainer;
	private PositionHappeningView rootView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set up the window as we want it
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		tracker = AppContext.getAppContext().getTracker();
	}

	public void onPause() {
		if (tracker != null) {
			tracker.trackerStop();
			tracker.deleteFixedAugmentation();
		}

		if (glContainer != null) {
			glContainer.onPause();
		}

		super.onPause();
		// When finish has already been called, this is skipped so that a RESULT_OK or
		// POSITION_FAILED set earlier is kept.
		if (!isFinishing()) {
			setResult(POSITION_PAUSED);
			finish();
		}
	}

	public void onResume() {
		setContentView(R.layout.rentatix_positionhappening);

		rootView = (PositionHappeningView) findViewById(R.id.rentatix_happeningPositionUI);
		//Setup the click handlers for buttons in the UI
		setButtonClickHandlers();

		glContainer = (GLContainer) findViewById(R.id.rentatix_happeningPosSurface);
		glContainer.setZOrderOnTop(false);

		if (glContainer != null) {
			glContainer.onResume();
		}

		auraDTO = NewAuraDTO.getDTO();

		if (tracker != null) {
			AugmentationDTO aug= auraDTO.getAugmentation();
			if(aug != null) {
				// Disabled until onAugmentationEvent sees the augmentation or video start, so
				// corners cannot be read before the tracker has placed it.
				rootView.setIfCreateButtonIsEnabled(false);
				tracker.trackerStart();
				tracker.setAugmentationEventCallback(this);
				tracker.setupBlankFixedPose();
				// The orientation is passed in radians from getOrientationForTracker, not in the
				// degrees the image stores.
				tracker.createFixedAugmentation(aug.getUid(),
						aug.getType().getcVal(),
						auraDTO.getOrientationForTracker(),
						aug.getAugDataUrl());
			} else {
				setResult(POSITION_FAILED);
				finish();
			}
		}

		super.onResume();
	}

	/**
	 * Sets the click handlers for the buttons on the layout
	 */
	protected void setButtonClickHandlers() {
		Button saveButton = (Button) findViewById(R.id.rentatix_createHappeningButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View button) {
				rootView.setIfCreateButtonIsEnabled(false);
				// On null corners the error dialog is shown and the button is re-enabled so the
				// user can try again.
				double corners[] = tracker.getFixedAugmentationCornersScaled();
				if(corners == null) {
					// The string resource id doubles as the dialog id; onCreateDialog builds an
					// ErrorDialog whose button finishes the activity.
					showDialog(R.string.rentatix_error_dialog);
					rootView.setIfCreateButtonIsEnabled(true);
				} else {
					auraDTO.setAugmentationPos(getRotatedCorners(corners,
							auraDTO.getOrientation()));
					setResult(RESULT_OK);
					finish();
				}
			}
		});
	}

	/**
	 * Rotates corner values given as x,y pairs in the 0–1 range. For a point (0.2, 0.3), 90 gives
	 * (0.7, 0.2), 180 gives (0.8, 0.7) and 270 gives (0.3, 0.8); any other rotation returns the
	 * same array, not a copy.
	 */
	private double[] getRotatedCorners(double unRotatedCorners[],
			int rotation) {
		final int cornersLength = unRotatedCorners.length;
		final int numValues = cornersLength / 2;
		double rotatedCorners[] = new double[cornersLength];
		switch (rotation){
		case 90:
			for (int i = 0; i < numValues; i++) {
				rotatedCorners[(i * 2)] = 1 - unRotatedCorners[(i * 2) + 1];
				rotatedCorners[(i * 2) + 1] = unRotatedCorners[i * 2];
			}
			break;
		case 180:
			for (int i = 0; i < numValues; i++) {
				rotatedCorners[(i * 2)] = 1 - unRotatedCorners[(i * 2)];
				rotatedCorners[(i * 2) + 1] = 1 - unRotatedCorners[(i * 2) + 1] ;
			}
			break;			
		case 270:
			for (int i = 0; i < numValues; i++) {
				rotatedCorners[(i * 2)] = unRotatedCorners[(i * 2) + 1];
				rotatedCorners[(i * 2) + 1] = 1 - unRotatedCorners[i * 2];
			}
			break;
		default:
			rotatedCorners = unRotatedCorners;
			break;
		}
		return rotatedCorners;
	}

	protected Dialog onCreateDialog(int id) {
		DialogInterface.OnClickListener finishListener = 
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		};
		return new ErrorDialog(this, id, finishListener).create();
	}
	
	public void onAugmentationEvent(AugmentationEvent augEvent) {
		if( augEvent instanceof VideoStarted ||
		    augEvent instanceof AugmentationStarted) {
			// Tracker events may come from another thread, and changing the button has to happen
			// on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					rootView.setIfCreateButtonIsEnabled(true);
				}
			});
		}

	}
}
