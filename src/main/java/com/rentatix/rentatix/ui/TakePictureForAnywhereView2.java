/*
 * Takes the picture for the base picture screen. It reads the tracker's latest RGB frame and packs
 * it, with the device orientation and the tracker's cropping rectangle, into a CroppedPhotoUpload.
 * That upload is stored as the world image on the shared NewAuraDTO, and location, heading and
 * pitch are added when the aura is not an anywhere aura. Success runs the finish and then the
 * complete callback, and a missing frame runs finish and then fail. A cropping exception instead
 * shows an error dialog whose button runs the finish callback.
 */
package com.rentatix.rentatix.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.rentatix.rentatix.ErrorDialog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.application.Statics;
import com.rentatix.rentatix.data.CroppedPhotoUpload;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;
import com.rentatix.rentatix.happeningcreator.NewAuraDTO;
import com.rentatix.rentatix.interfaces.StackableView;
import com.rentatix.rentatix.sensors.LocationCentral;

public class TakePictureForAnywhereView2 extends TakePictureView2 implements StackableView {

	@Override
	protected boolean onTakePicture() {
		int [] frameRGB = AppContext.getAppContext().getTracker().getFrameRGB();
		// With no frame there is nothing to upload. onFinishRunnable runs finishCallback at most
		// once and clears it, then failCallback reports the failure.
		if (frameRGB == null) {
			onFinishRunnable.run();
			failCallback.run();
			log.error("Camera is null or jpeg byte conversion failed in %1$s", "getPreviewJpegBytes");
			return false;
		}
		else {
			int orientation = AppContext.getAppContext().getOrientationManager().getLastMeasurementIn90();
			// get float rectangle
			RectF floatCroppingRect = AppContext.getAppContext().getTracker().getCroppingRectangle();
			// convert to int rectangle for the cropping library
			Rect croppingRect = new Rect((int)floatCroppingRect.left,(int)floatCroppingRect.top,(int)floatCroppingRect.right,(int)floatCroppingRect.bottom);
			try {
				final CroppedPhotoUpload image = new CroppedPhotoUpload("image", "worldImage.jpg",
						frameRGB, orientation,
						croppingRect, 
						false
						);
				
				NewAuraDTO newAura = NewAuraDTO.getDTO();
				newAura.setWorldImage(image);
				// dealWithAuraType in the base class sets the anywhere flag from the type slider
				// before autofocus calls this method. Only non-anywhere auras get a position, a
				// heading and a fixed pitch of 0.
				if (!newAura.isAnywhere()) {
					LocationCentral locationCentral = AppContext.getAppContext().getLocationCentral();
					newAura.setLocation(locationCentral.getLocationAsLatLong());
					newAura.setHeading(Statics.getHeadingForServer(Statics.getDeviceOrientation()[0]));
					newAura.setPitch(0.0);
				}
				// Finish runs before complete, and finishCallback is cleared after its single run.
				onFinishRunnable.run();
				completeCallback.run();
				return true;	
			} catch (RentatixNumberedException e) {
				log.error("Cropping error: x0: " + floatCroppingRect.left + ", y0: " + floatCroppingRect.top + ", w: " + floatCroppingRect.width() + ", h: " + floatCroppingRect.height(), e);
				// The dialog's button runs and clears finishCallback the same way onFinishRunnable
				// does, but it does not touch cameraImgBtn.
				Dialog errorDialog = new ErrorDialog(getContext(), e.getMessageId(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (finishCallback != null)
							finishCallback.run();
						finishCallback = null;
					}
				}).create();
				errorDialog.show();
				return false;
			}
		}
	}

	public TakePictureForAnywhereView2(Context context) {
		super(context);
	}

	public TakePictureForAnywhereView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TakePictureForAnywhereView2(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs);
	}

}
