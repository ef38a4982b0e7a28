package com.rentatix.rentatix.trackingar;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rentatix.rentatix.ErrorDialog;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.channellist.ChannelsTabBar;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;
import com.rentatix.rentatix.happeningcreator.NewAuraDTO;
import com.rentatix.rentatix.happeningcreator.SelectAugmentationActivity;
import com.rentatix.rentatix.interfaces.DownloadObserverCallback;
import com.rentatix.rentatix.interfaces.PersistentSensor;
import com.rentatix.rentatix.interfaces.TrackerInterface;
import com.rentatix.rentatix.sensors.TrackingActivityEventHelper;
import com.rentatix.rentatix.ui.GLContainer;
import com.rentatix.rentatix.ui.TakePictureView2;

/**
 * The main AR screen: the camera preview with the tracker's GL surface over it. The tracker and
 * the sensors feeding it run while the screen is shown.
 */
public class TrackingActivity extends Activity implements DownloadObserverCallback {
	private static final int REQUEST_NEW_AURA = 10;
	protected TrackerInterface tracker;
	protected CameraPreview cameraPreview;
	protected GLContainer glContainer;
	private TrackingActivityEventHelper eventHelper;
	/** Share and delete for the aura being tracked: AugmentationAttached/Detached set it. */
	TrackedAuraButtons auraButtons;
	private TakePictureView2 takePictureView;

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
		takePictureView = (TakePictureView2) findViewById(R.id.rentatix_anywhereUIContainer);
		findViewById(R.id.rentatix_channels).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(TrackingActivity.this, ChannelsTabBar.class));
			}
		});
		findViewById(R.id.rentatix_add_happening).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTakePicture();
			}
		});
	}

	/**
	 * The picture view for a new aura; its picture goes on to choosing the content, through
	 * registering first for a guest.
	 */
	private void showTakePicture() {
		try {
			takePictureView.setupCallbacks(cameraPreview.getCamera(), new Runnable() {
				public void run() {
					Intent intent = new Intent(TrackingActivity.this, SelectAugmentationActivity.class);
					if (AppContext.getAppContext().getDataManager().isSuperGuestUser()) {
						intent = new Intent().setClassName(TrackingActivity.this, "com.rentatix.rentatix.channellist.RegisterActivity").putExtra("isFromTrackingActivity", true);
					}
					startActivityForResult(intent, REQUEST_NEW_AURA);
				}
			}, new Runnable() {
				public void run() {
					takePictureView.hide();
				}
			}, new Runnable() {
				public void run() {
					Toast.makeText(TrackingActivity.this, R.string.rentatix_auraWorldCropFailed, Toast.LENGTH_LONG).show();
				}
			});
			takePictureView.show();
		} catch (RentatixNumberedException e) {
			showDialog(e.getMessageId());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_NEW_AURA) {
			NewAuraDTO.destroySingleton();
			if (resultCode != RESULT_OK && resultCode != RESULT_CANCELED) {
				Toast.makeText(this, R.string.rentatix_auraCreateFailed, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (takePictureView.getVisibility() == View.VISIBLE) {
			return takePictureView.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onAuraRetrieved(ObservableAuraType type) {
		notice(type == ObservableAuraType.TYPE_SHARED ? R.string.rentatix_receivedSharedAnywhere
				: type == ObservableAuraType.TYPE_ANYWHERE ? R.string.rentatix_anywhereCreatedToast : R.string.rentatix_happeningCreatedToast);
	}

	public void onAuraFailed(ObservableAuraType type) {
		notice(type == ObservableAuraType.TYPE_SHARED ? R.string.rentatix_receivedSharedAnywhereFailure : R.string.rentatix_auraCreateFailed);
	}

	private void notice(final int messageId) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(TrackingActivity.this, messageId, Toast.LENGTH_LONG).show();
			}
		});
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
		AppContext.getAppContext().getAuraObserver().registerCallbackListener(this);
	}

	@Override
	protected void onPause() {
		tracker.trackerStop();
		eventHelper.stopEvents();
		AppContext.getAppContext().getAuraObserver().registerCallbackListener(null);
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
