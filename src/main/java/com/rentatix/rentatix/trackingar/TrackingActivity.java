package com.rentatix.rentatix.trackingar;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.rentatix.rentatix.ErrorDialog;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;
import com.rentatix.rentatix.interfaces.PersistentSensor;
import com.rentatix.rentatix.interfaces.TrackerInterface;
import com.rentatix.rentatix.sensors.TrackingActivityEventHelper;
import com.rentatix.rentatix.ui.GLContainer;

/**
 * The main AR screen: the camera preview with the tracker's GL surface over it. The tracker and
 * the sensors feeding it run while the screen is shown.
 */
public class TrackingActivity extends Activity {
	protected TrackerInterface tracker;
	protected CameraPreview cameraPreview;
	protected GLContainer glContainer;
	private TrackingActivityEventHelper eventHelper;
	/** Share and delete for the aura being tracked: AugmentationAttached/Detached set it. */
	TrackedAuraButtons auraButtons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.rentatix_tracker);

		// built on demand when the screen is opened without the start-up sequence
		tracker = AppContext.getAppContext().getTracker();
		cameraPreview = (CameraPreview) findViewById(R.id.rentatix_cameraPreview);
		glContainer = (GLContainer) findViewById(R.id.rentatix_GLSurface);
		eventHelper = new TrackingActivityEventHelper(tracker);
		auraButtons = new TrackedAuraButtons(this, tracker);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			cameraPreview.getCamera().restartCamera();
		} catch (RentatixNumberedException e) {
			showDialog(e.getMessageId());
			return;
		}
		glContainer.onResume();
		tracker.trackerStart();
		for (PersistentSensor<?> sensor : getSensors()) {
			sensor.startMeasuring();
		}
		eventHelper.startEvents();
	}

	@Override
	protected void onPause() {
		tracker.trackerStop();
		eventHelper.stopEvents();
		for (PersistentSensor<?> sensor : getSensors()) {
			sensor.stopMeasuring();
		}
		AppContext.getAppContext().getLocationCentral().persistCurrentLocation();
		glContainer.onPause();
		try {
			cameraPreview.getCamera().stopCamera();
		} catch (RentatixNumberedException e) {
			// the camera was never ours
		}
		super.onPause();
	}

	private PersistentSensor<?>[] getSensors() {
		AppContext app = AppContext.getAppContext();
		return new PersistentSensor<?>[] {app.getAccelerationManager(), app.getCompassManager(),
				app.getRotationCentral(), app.getLocationCentral(), app.getOrientationManager()};
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		return new ErrorDialog(this, id, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).create();
	}
}
