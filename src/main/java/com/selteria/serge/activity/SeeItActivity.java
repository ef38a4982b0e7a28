/*
 * Shows a full-screen camera preview under an overlay of controls, configured from intent extras,
 * and returns either a cropped photo or a scanned barcode to the caller. The controls' listener
 * routes taps to the preview (focus, shoot) or to the barcode scanner. The JPEG from the camera
 * goes to the controls for cropping, and onCropped turns the result into the activity result. A
 * barcode comes back through onActivityResult. The preview is rebuilt in each onResume, so the
 * controls must already exist from onCreate.
 */
package com.selteria.serge.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.zenlebex.serge.library.Analytics;
import com.zenlebex.serge.library.CameraControls;
import com.zenlebex.serge.library.CameraPreview;
import com.selteria.serge.library.R;
import com.selteria.zxing.ZxingIntegrator;
import com.selteria.zxing.ZxingIntentResult;

public class SeeItActivity extends Activity {
	private CameraPreview preview;
	private CameraControls controls;
	private RelativeLayout layout;
	private int numberOfCameras;

	private int cameraBackground;
	private SergeActivity.BACKGROUND_IMAGE_MODE cameraBackgroundMode;
	private int cameraShutterButton;
	private int barcodeButton;
	
	public static final String BARCODE_DATA_KEY = "barcodeData";
	
	private static final String CAMERA_BAKGROUND_KEY = "cameraBackground";
	private static final String CAMERA_BAKGROUND_MODE_KEY = "cameraBackgroundMode";
	private static final String CAMERA_SHUTTER_BUTTON_KEY = "cameraShutterButton";
	private static final String BARCODE_BUTTON_KEY = "barcodeButton";
	
	public static final String RETURN_DATA_MODE_KEY = "returnDataMode";
	public static final int RETURN_DATA_MODE_PICTURE = 1;
	public static final int RETURN_DATA_MODE_PICTURE_TEST = 3;
	public static final int RETURN_DATA_MODE_BARCODE = 2;
	
	public static final String PICTURE_MODE_KEY = "pictureMode";
	public static final int PICTURE_MODE_LOGODRIVE = 2;
	public static final int PICTURE_MODE_SEARCH = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The extras are required. valueOf throws if the mode string is absent or is not the name
		// of a BACKGROUND_IMAGE_MODE constant.
		Bundle bundle = getIntent().getExtras();
		cameraBackground = bundle.getInt(CAMERA_BAKGROUND_KEY);
		cameraBackgroundMode = SergeActivity.BACKGROUND_IMAGE_MODE.valueOf(bundle.getString(CAMERA_BAKGROUND_MODE_KEY));
		cameraShutterButton = bundle.getInt(CAMERA_SHUTTER_BUTTON_KEY);
		barcodeButton = bundle.getInt(BARCODE_BUTTON_KEY);
		// When no picture mode is given it falls back to LOGODRIVE; only PICTURE_MODE_SEARCH turns
		// search mode on.
		int pictureMode = bundle.getInt(PICTURE_MODE_KEY, PICTURE_MODE_LOGODRIVE);
		
		layout = new RelativeLayout(this);
		setContentView(layout);

		controls = new CameraControls(this);
		controls.setTakePictureButton(cameraShutterButton, 0.27f, 0.1f, 0.2f, 0.43f);
		controls.setScanBarcodeButton(barcodeButton, 0.27f, 0.1f, -0.2f, 0.43f);
		controls.setCameraControlListener(controlListener);
		controls.setViewRect(0.88f, 0.4f, 0, -0.25f);
		controls.setSearchMode(pictureMode == PICTURE_MODE_SEARCH);
		
		// cameraBackground is read as a colour for SOLID_COLOR and as a drawable resource id for
		// IMAGE; DEFAULT ignores it.
		switch (cameraBackgroundMode) {
		
			case SOLID_COLOR:
				controls.setShroudColor(cameraBackground);			
				break;
				
			case IMAGE:
				Drawable backgroundDrawable = getResources().getDrawable(cameraBackground);
				controls.setShroudDrawable(backgroundDrawable);
				break;
				
			case DEFAULT:
				Drawable backgroundDrawableDefault = getResources().getDrawable(R.drawable.background);
				controls.setShroudDrawable(backgroundDrawableDefault);
		}
		layout.addView(controls);
		
		// During a test run a picture is taken automatically 2000 ms after creation, posted on the
		// main thread's handler.
		if (Analytics.isTestRunning()) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					controls.takePic();
				}
			}, 2000);
		}
	}
	
	/**
	 * The preview is stopped before the scanner takes over; its answer arrives in
	 * onActivityResult.
	 */
	private void barcodeClick() {
		preview.stopPreview();

		ZxingIntegrator.initiateScan(this);
	}

	@Override
	protected void onResume() {
		// Rebuild the camera preview on every resume
		if (preview != null) {
			layout.removeView(preview);
		}
		// The old preview is removed first so previews do not stack up. Inserting at index 0 puts
		// the new one behind the controls already in the layout.
		RelativeLayout.LayoutParams cameraLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		preview = new CameraPreview(this);
		layout.addView(preview, 0, cameraLp);
		
		controls.resetControls();

		super.onResume();
	}

	/**
	 * onTake passes pictureCallback to the preview, and that callback hands the JPEG to the
	 * controls. onCropped returns the cropped bytes tagged with RETURN_DATA_MODE_PICTURE and
	 * closes the screen.
	 */
	private CameraControls.CameraControlListener controlListener = new CameraControls.CameraControlListener() {

		@Override
		public void onFocus() {
			preview.requestAutoFocus();
		}

		@Override
		public void onTake() {
			Analytics.buttonPressed();
			preview.takePicture(pictureCallback);
		}

		@Override
		public void onPressBarcode() {
			barcodeClick();
		}

		@Override
		public void onCropped(byte[] croppedImage) {
			Intent returnData = new Intent();
			returnData.putExtra(SergeActivity.PICTURE_DATA_KEY, croppedImage);
			returnData.putExtra(RETURN_DATA_MODE_KEY, RETURN_DATA_MODE_PICTURE);
			setResult(RESULT_OK, returnData);
			finish();
		}
	};

	// this one gets called when picture taken
	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

		// Nothing is returned here; cropping is left to the controls, which hold the crop settings
		// set in onCreate.
		@Override
		public void onPictureTaken(byte[] jpegData, Camera camera) {
			Analytics.gotImageFromCamera();
			controls.getCroppedJpgByeArrayFromRawByteArray(jpegData);
		}
	};

	/**
	 * Only a parsed scan with non-null contents ends the activity. A cancelled scan or an
	 * unrelated request leaves the camera screen open, and onResume rebuilds the preview that
	 * barcodeClick stopped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		ZxingIntentResult scanResult = ZxingIntegrator.parseActivityResult(requestCode,
				resultCode, intent);
		if (scanResult != null) {
			if (scanResult.getContents() != null) {
				Intent returnData = new Intent();
				returnData.putExtra(RETURN_DATA_MODE_KEY, RETURN_DATA_MODE_BARCODE);
				returnData.putExtra(BARCODE_DATA_KEY, scanResult.getContents());
				setResult(RESULT_OK, returnData);
				finish();
			}
		}
	}
}
