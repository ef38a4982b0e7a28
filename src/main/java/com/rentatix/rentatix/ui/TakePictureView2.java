/*
 * Base layout for the picture-taking screen. setupCallbacks binds the child views, callbacks and
 * click handlers, and it must run before the buttons or assessmentChanged are used, because it
 * assigns seekBar and typeSeekBar. The type slider snaps to one of two positions, anywhere or
 * happening. Tapping the camera stores that choice in NewAuraDTO and the preferences, autofocuses,
 * and then calls the subclass's onTakePicture. show and hide switch the tracker between assessing
 * and tracking mode and register this view for the assessment updates that move the quality
 * slider. The close button, the back key and onFinishRunnable share one path that runs
 * finishCallback once.
 */
package com.rentatix.rentatix.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rentatix.rentatix.ErrorDialog;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.happeningcreator.NewAuraDTO;
import com.rentatix.rentatix.interfaces.StackableView;
import com.rentatix.rentatix.interfaces.TrackerAssessmentListener;
import com.rentatix.rentatix.interfaces.TrackerMode;
import com.rentatix.rentatix.interfaces.TrainingAssessmentStatus;
import com.rentatix.rentatix.trackingar.CameraHandler;

public abstract class TakePictureView2 extends LinearLayout implements StackableView, TrackerAssessmentListener {
	private static final String lastAuraTypeKey = "lastAuraType";
	/**
	 * ANYWHERE and HAPPENING are the values saved under lastAuraTypeKey. The two _PROGRESS
	 * constants are the slider positions that typeSeekBar is forced to.
	 */
	private static final int ANYWHERE = 0;
	private static final int HAPPENING = 1;
	private static final int ANYWHERE_PROGRESS = 3;
	private static final int HAPPENING_PROGRESS = 47;
	protected static final ALog log = new ALog("TakePictureView2");
	protected CameraHandler camera = null;
	protected CropView cropView = null;
	protected SeekBar seekBar = null;
	protected SeekBar typeSeekBar = null;
	protected Dialog noLocationDialog = null;
	protected ImageView cameraImgBtn = null;
	protected TextView anywhereOrHappeningInfo = null;
	protected Runnable finishCallback = null;
	protected Runnable completeCallback = null;
	protected Runnable failCallback = null;
	protected abstract boolean onTakePicture();
	/**
	 * Runs finishCallback at most once, because it nulls the field afterwards. The camera button
	 * is made clickable again only when a callback was still present.
	 */
	protected Runnable onFinishRunnable = new Runnable() {
		@Override
		public void run() {
			if (finishCallback != null) {
				finishCallback.run();
				if(cameraImgBtn != null)cameraImgBtn.setClickable(true);
			}
			finishCallback = null;
		}
	};

	public void setupCallbacks(CameraHandler camera, Runnable newActivityCallback, Runnable finishedCallback, Runnable failedCallback){
		finishCallback = finishedCallback;
		completeCallback = newActivityCallback;
		failCallback = failedCallback;
		this.camera = camera;
		// These lookups expect the layout to be inflated into this view already, and the results
		// are used without null checks.
		cropView = (CropView) findViewById(R.id.rentatix_ImageSwitcher_QuestionImage);
		seekBar = (SeekBar) findViewById(R.id.rentatix_assess_slider);
		// The quality slider is display-only. Only assessmentChanged moves it.
		seekBar.setEnabled(false);
		
		anywhereOrHappeningInfo = (TextView) findViewById(R.id.rentatix_anywhereOrHappeningInfo);
		
		typeSeekBar = (SeekBar) findViewById(R.id.rentatix_type_slider);
		ImageView typeAnywheres = (ImageView)findViewById(R.id.rentatix_typeAnywheres);
		typeAnywheres.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				typeSeekBar.setProgress(0);
			}
		});
		ImageView typeHappenings =  (ImageView) findViewById(R.id.rentatix_typeHapppenings);
		typeHappenings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				typeSeekBar.setProgress(typeSeekBar.getMax());
			}
		});
		
		// The dialog is built once and reused. Its button moves the type slider back to the
		// anywhere position.
		noLocationDialog = new ErrorDialog(this.getContext(), R.string.rentatix_noLocationError, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				typeSeekBar.setProgress(ANYWHERE_PROGRESS);
			}
		}).setTitle(R.string.rentatix_errorOops).create();
				
		typeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Any value below half the maximum snaps to ANYWHERE_PROGRESS. The setProgress
				// call re-enters this listener with the snapped value. For example, with a maximum
				// of 48, a drag to 30 snaps to 47, which equals max-1. The re-entry then shows the
				// no-location dialog if the location is not good enough.
				if (progress < seekBar.getMax() / 2) {
					seekBar.setProgress(ANYWHERE_PROGRESS);
				}
				else{
					if(progress == seekBar.getMax() -1 && !AppContext.getAppContext().getLocationCentral().locationIsGoodEnough()){
						// If the dialog is already showing, the code skips the return and falls
						// through to the text update.
						if(noLocationDialog != null && !noLocationDialog.isShowing()){
							noLocationDialog.show();
							return;
						}
					}
					else {
						seekBar.setProgress(HAPPENING_PROGRESS);
					}
				}
				if (anywhereOrHappeningInfo != null) {
					// The text is chosen from the progress this call received, not from the value
					// just snapped to.
					anywhereOrHappeningInfo.setText(progress < seekBar.getMax() / 2 ? R.string.rentatix_AnywhereCreationInfo : R.string.rentatix_HappeningCreationInfo);
				}
			}
		});
		setButtonClickHandlers();
	}
	
	private void setButtonClickHandlers(){
		ImageView closeImgBtn = (ImageView) findViewById(R.id.rentatix_ImageView_Header_Close);
		closeImgBtn.bringToFront();
		closeImgBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onFinishRunnable.run();
			}
		});
		
		cameraImgBtn = (ImageView) findViewById(R.id.rentatix_ImageView_Header2_Camera);
		cameraImgBtn.bringToFront();
		cameraImgBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled to block repeated taps. onFinishRunnable, or the dialog in
				// showalreadyMatchedError, makes it clickable again.
				cameraImgBtn.setClickable(false);
				if (camera != null) {
					// The aura type is stored before focusing so that onTakePicture can read
					// isAnywhere.
					dealWithAuraType();
					camera.focusCameraWithCallback(new Camera.AutoFocusCallback(){

						@Override
						public void onAutoFocus(boolean success, Camera camera) {
							if (!success)
								log.warn("Camera auto focusing fail");
							// The picture is taken whether or not autofocus succeeded.
							onTakePicture();
						}
						});
				} else {
					if (finishCallback != null)
						finishCallback.run();
					finishCallback = null;
				}
			}
		});	
		int lastAuraType = AppContext.getAppContext().getPreferencesManager().getInt(TakePictureView2.lastAuraTypeKey, ANYWHERE);
		typeSeekBar.setVisibility(VISIBLE);
		
		// The saved happening type is restored only when the location is good enough. Otherwise
		// the slider starts at anywhere.
		if (lastAuraType == HAPPENING && AppContext.getAppContext().getLocationCentral().locationIsGoodEnough()) {
			typeSeekBar.setProgress(HAPPENING_PROGRESS);
			anywhereOrHappeningInfo.setText(R.string.rentatix_HappeningCreationInfo);
		}
		else{
			typeSeekBar.setProgress(ANYWHERE_PROGRESS);
			anywhereOrHappeningInfo.setText(R.string.rentatix_AnywhereCreationInfo);
		}
		anywhereOrHappeningInfo.setVisibility(VISIBLE);
	}
	private void showalreadyMatchedError(){
		final Dialog errorDialog = new ErrorDialog(this.getContext(),R.string.rentatix_imageExistsWarning, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Dismissing the warning re-enables the camera button that the tap disabled.
				cameraImgBtn.setClickable(true);
			}
		}).create();
		errorDialog.show();
	}
	private void dealWithAuraType() {
		if (typeSeekBar != null) {
			int progressValue = typeSeekBar.getProgress();
			// Any position other than ANYWHERE_PROGRESS counts as a happening, including values
			// left by the no-location dialog path.
			if (progressValue == ANYWHERE_PROGRESS){
				NewAuraDTO.getDTO().setAnywhere(true);
			}
			else {
				NewAuraDTO.getDTO().setAnywhere(false);
			}
			SharedPreferences.Editor editor = AppContext.getAppContext().getPreferencesManager().edit();
			editor.putInt(TakePictureView2.lastAuraTypeKey, progressValue == ANYWHERE_PROGRESS ? ANYWHERE : HAPPENING);
			// commit writes the preference synchronously, so the next setupCallbacks reads this
			// choice.
			editor.commit();
		}		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled here. Key repeats go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onFinishRunnable.run();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public TakePictureView2(Context context) {
		super(context);
	}

	public TakePictureView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TakePictureView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
	}

	public void setCropViewPadding(int[] heightAndTop){
		if (cropView != null)
			cropView.setMargins(heightAndTop);
	}

	public void show() {
		// Frames stay stored only while this screen is shown, and hide turns storage off again.
		AppContext.getAppContext().getTracker().setAlwaysStoreFrames(true);
		AppContext.getAppContext().getTracker().setTrackerMode(TrackerMode.kTrackerAssessing);
		AppContext.getAppContext().getTracker().registerTrackerAssessmentListener(this);
		if (cropView != null)
			cropView.loadImages(getContext());
		
		this.setVisibility(VISIBLE);
		// getParent must be non-null here, so the view must already be attached.
		getParent().bringChildToFront(this);
	}

	public void hide() {
		AppContext.getAppContext().getTracker().setAlwaysStoreFrames(false);
		AppContext.getAppContext().getTracker().setTrackerMode(TrackerMode.kTrackerTracking);
		AppContext.getAppContext().getTracker().unregisterTrackerAssessmentListener(this);
		this.setVisibility(INVISIBLE);
		if (cropView != null)
			cropView.unloadImages();
	}

	@Override
	public int getDefaultVisibility() {
		return INVISIBLE;
	}

	@Override
	public void assessmentChanged(TrainingAssessmentStatus tas) {
		// Red, amber and green map to 2, 15 and 28. Any other status, null included, falls back to
		// 2.
		if (tas == TrainingAssessmentStatus.kTrainingRed) {
			seekBar.setProgress(2);
		}
		else if (tas == TrainingAssessmentStatus.kTrainingAmber) {
			seekBar.setProgress(15);
		}
		else if (tas == TrainingAssessmentStatus.kTrainingGreen) {
			seekBar.setProgress(28);
		}
		else {
			seekBar.setProgress(2);
		}
	}

}
