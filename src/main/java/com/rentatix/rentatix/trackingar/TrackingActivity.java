/*
 * Runs the AR screen. It takes the shared tracker, wires up the camera preview, GL view, gallery,
 * connectivity icon and aura buttons, and opens the picture view for a new aura. onResume restarts
 * the camera, then the GL surface, tracker, callbacks, connection listener, sensors and events;
 * onPause stops them and saves the location. With the notifier enabled, onPause also passes the
 * tracker's known worlds and augmentations to a background service. Tracker, game and download
 * callbacks are all posted with runOnUiThread before they touch views.
 */
package com.rentatix.rentatix.trackingar;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentatix.rentatix.Augmentation;
import com.rentatix.rentatix.CTA.ActionLoadURL;
import com.rentatix.rentatix.CTA.ActionShowVideoStream;
import com.rentatix.rentatix.ErrorDialog;
import com.rentatix.rentatix.HappeningNotifierService;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.WorldModel;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.application.AppProperties;
import com.rentatix.rentatix.application.ConnectionManager;
import com.rentatix.rentatix.augmentationevents.AugmentationAttached;
import com.rentatix.rentatix.augmentationevents.AugmentationDetached;
import com.rentatix.rentatix.augmentationevents.AugmentationEvent;
import com.rentatix.rentatix.augmentationevents.AugmentationEventGameAvailable;
import com.rentatix.rentatix.augmentationevents.AugmentationEventGameMessage;
import com.rentatix.rentatix.augmentationevents.AugmentationEventGameOver;
import com.rentatix.rentatix.augmentationevents.AugmentationEventGameScoreUpdate;
import com.rentatix.rentatix.augmentationevents.AugmentationEventGameStarted;
import com.rentatix.rentatix.augmentationevents.AugmentationEventHandler;
import com.rentatix.rentatix.channellist.ChannelsTabBar;
import com.rentatix.rentatix.channellist.RegisterActivity;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;
import com.rentatix.rentatix.games.GameController;
import com.rentatix.rentatix.games.GameHandler;
import com.rentatix.rentatix.happeningcreator.NewAuraDTO;
import com.rentatix.rentatix.happeningcreator.SelectAugmentationActivity;
import com.rentatix.rentatix.help.HelpMainActivity;
import com.rentatix.rentatix.interfaces.ConnectionListener;
import com.rentatix.rentatix.interfaces.DownloadObserverCallback;
import com.rentatix.rentatix.interfaces.PersistentSensor;
import com.rentatix.rentatix.interfaces.TrackerInterface;
import com.rentatix.rentatix.sensors.TrackingActivityEventHelper;
import com.rentatix.rentatix.ui.GLContainer;
import com.rentatix.rentatix.ui.TakePictureView2;

import java.util.HashMap;

/**
 * The main AR screen: the camera preview with the tracker's GL surface over it. The tracker and
 * the sensors feeding it run while the screen is shown.
 */
public class TrackingActivity extends Activity implements AugmentationEventHandler, GameHandler,
		ConnectionListener, DownloadObserverCallback {
	/**
	 * onActivityResult acts only on this request code; the result of the help screen, started with
	 * HELP_REQUEST, is not handled.
	 */
	private static final int REQUEST_NEW_AURA = 10;
	private static final int HELP_REQUEST = 40;
	/** The indicator's image for each ConnectionListener.connectionType, in its order. */
	private static final int[] CONNECTIVITY_ICONS = {R.drawable.rentatix_connectivity_none,
			R.drawable.rentatix_connectivity_wifi, R.drawable.rentatix_connectivity_cell,
			R.drawable.rentatix_connectivity_noserver};

	protected TrackerInterface tracker;
	protected CameraPreview cameraPreview;
	protected GLContainer glContainer;
	private TrackingActivityEventHelper eventHelper;
	private HappeningGallery gallery;
	private ImageView connectivityView;
	/**
	 * Made on AugmentationEventGameAvailable and null until then.
	 */
	private SlamDunkUI slamDunkUI;
	/** Share and delete for the aura being tracked: AugmentationAttached/Detached set it. */
	TrackedAuraButtons auraButtons;
	private TakePictureView2 takePictureView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.rentatix_tracker);

		// built on demand when the screen is opened without the start-up sequence
		tracker = AppContext.getAppContext().getTracker();
		cameraPreview = (CameraPreview) findViewById(R.id.rentatix_cameraPreview);
		glContainer = (GLContainer) findViewById(R.id.rentatix_GLSurface);
		eventHelper = new TrackingActivityEventHelper(tracker);
		gallery = (HappeningGallery) findViewById(R.id.rentatix_content);
		connectivityView = (ImageView) findViewById(R.id.rentatix_connectivityId);
		// Registers this activity for new-aura notices; onDestroy clears it by registering null.
		AppContext.getAppContext().getAuraObserver().registerCallbackListener(this);
		// Needs the layout set and the tracker taken above, since it finds its buttons by id and
		// looks auras up in the tracker.
		auraButtons = new TrackedAuraButtons(this, tracker);
		takePictureView = (TakePictureView2) findViewById(R.id.rentatix_anywhereUIContainer);
		findViewById(R.id.rentatix_add_happening).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTakePicture();
			}
		});
		findViewById(R.id.rentatix_channels).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(TrackingActivity.this, ChannelsTabBar.class));
			}
		});
	}

	/**
	 * The picture view for a new aura; its picture goes on to choosing the content, through
	 * registering first for a guest.
	 */
	private void showTakePicture() {
		try {
			// A RentatixNumberedException from this block becomes an error dialog keyed by its
			// message id, and the picture view is not shown.
			takePictureView.setupCallbacks(cameraPreview.getCamera(), new Runnable() {
				public void run() {
					Intent intent = new Intent(TrackingActivity.this, SelectAugmentationActivity.class);
					// A super-guest is sent to registration instead, flagged as coming from
					// tracking; either way the result comes back under REQUEST_NEW_AURA.
					if (AppContext.getAppContext().getDataManager().isSuperGuestUser()) {
						intent = new Intent(TrackingActivity.this, RegisterActivity.class).putExtra(RegisterActivity.IS_FROM_TRACKING, true);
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
			// The new-aura singleton is destroyed whatever the result.
			NewAuraDTO.destroySingleton();
			// Only a custom result code counts as failure; OK and cancel both pass with no
			// message.
			if (resultCode != RESULT_OK && resultCode != RESULT_CANCELED) {
				Toast.makeText(this, R.string.rentatix_auraCreateFailed, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the picture view shows, it gets every key, Back included, and its return value
		// decides whether the key is consumed.
		if (takePictureView.getVisibility() == View.VISIBLE) {
			return takePictureView.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// If the camera can't restart, the error dialog shows and the rest of onResume is
			// skipped, so the tracker, listeners and sensors are not started.
			cameraPreview.getCamera().restartCamera();
		} catch (RentatixNumberedException e) {
			showDialog(e.getMessageId());
			return;
		}
		glContainer.onResume();
		tracker.trackerStart();
		tracker.setAugmentationEventCallback(this);
		tracker.registerGameHandler(this);
		ConnectionManager connections = AppContext.getAppContext().getConnectionManager();
		connections.registerConnectionListener(this);
		// Shows the current state now instead of waiting for the next change report.
		connectionChanged(connections.getLastKnownConnection());
		if (AppProperties.NOTIFIER_ENABLED) {
			// The notifier service runs only while this screen is paused: it is stopped here and
			// started again in onPause.
			stopService(new Intent(this, HappeningNotifierService.class));
		}
		for (PersistentSensor<?> sensor : getSensors()) {
			sensor.startMeasuring();
		}
		eventHelper.startEvents();
	}

	@Override
	protected void onPause() {
		// Stops things in nearly the reverse order of onResume, with the camera released last.
		tracker.trackerStop();
		tracker.unregisterGameHandler(this);
		AppContext.getAppContext().getConnectionManager().unregisterConnectionListener(this);
		if (AppProperties.NOTIFIER_ENABLED) {
			startNotifier();
		}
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
		// Built fresh on each call, so onResume and onPause start and stop the same five managers
		// in the same order.
		return new PersistentSensor<?>[] {app.getAccelerationManager(), app.getCompassManager(),
				app.getRotationCentral(), app.getLocationCentral(), app.getOrientationManager()};
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Every dialog id is treated as an error message id; clicking the dialog's button finishes
		// the activity.
		return new ErrorDialog(this, id, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).create();
	}

	@Override
	protected void onDestroy() {
		// Clears the listener set in onCreate by registering null in its place.
		AppContext.getAppContext().getAuraObserver().registerCallbackListener(null);
		super.onDestroy();
	}

	/** Watches for new content near the user while the screen is away, from what the tracker holds. */
	private void startNotifier() {
		// Maps each world id to its revision id, and below each link id to its revision id; a
		// repeated id keeps the last value. The service gets both maps as Serializable extras
		// under "knownWorlds" and "knownAugs".
		HashMap<String, String> worlds = new HashMap<String, String>();
		for (WorldModel world : tracker.getAllWorlds()) {
			worlds.put(world.getWorldId(), world.getRevisionId());
		}
		HashMap<String, String> augs = new HashMap<String, String>();
		for (Augmentation aug : tracker.getAllAugmentations()) {
			augs.put(aug.getLinkId(), aug.getRevisionId());
		}
		startService(new Intent(this, HappeningNotifierService.class)
				.putExtra("knownWorlds", worlds).putExtra("knownAugs", augs));
	}

	// *********** options menu: one addMenuItem line per item ***********

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		addMenuItem(menu, AppProperties.MENU_SHOW_HELP, R.string.rentatix_help, showHelp);
		// The Help item is added whenever its flag is on, but the menu is shown only when HAS_MENU
		// is true.
		return AppProperties.HAS_MENU;
	}

	/** Adds an item titled and identified by the string title, which runs action when chosen. */
	private void addMenuItem(Menu menu, boolean shown, int title, final Runnable action) {
		if (shown) {
			// The title's resource id doubles as the item id, so two items with the same title
			// would share an id.
			menu.add(Menu.NONE, title, Menu.NONE, title).setOnMenuItemClickListener(
					new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					action.run();
					return true;
				}
			});
		}
	}

	private final Runnable showHelp = new Runnable() {
		public void run() {
			startActivityForResult(new Intent(TrackingActivity.this, HelpMainActivity.class), HELP_REQUEST);
		}
	};

	// *********** AugmentationEventHandler: called on the tracker's thread ***********

	@Override
	public void onAugmentationEvent(final AugmentationEvent event) {
		// The event is final so the posted Runnable can read it; every view change happens on the
		// UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				if (event instanceof AugmentationAttached) {
					// Attach and detach switch the gallery's tracking mode and the share and
					// delete buttons together.
					gallery.setTracking(true);
					auraButtons.setTracked(event.getAugID());
				} else if (event instanceof AugmentationDetached) {
					gallery.setTracking(false);
					auraButtons.setTracked(null);
					// A detach can arrive when no game was ever made available.
					if (slamDunkUI != null) {
						slamDunkUI.stop();
					}
				} else if (event instanceof ActionLoadURL) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((ActionLoadURL) event).getUrl())));
				} else if (event instanceof ActionShowVideoStream) {
					Intent video = new Intent(Intent.ACTION_VIEW);
					video.setDataAndType(Uri.parse(((ActionShowVideoStream) event).getVideoURL()), "video/*");
					startActivity(video);
				} else if (event instanceof AugmentationEventGameAvailable) {
					// A new SlamDunkUI for each game-available event; the later game events use
					// slamDunkUI, so they must come after one.
					slamDunkUI = new SlamDunkUI(findViewById(R.id.rentatix_GameUI));
				} else if (event instanceof AugmentationEventGameStarted) {
					slamDunkUI.updateScore(((AugmentationEventGameStarted) event).getInitialScore());
				} else if (event instanceof AugmentationEventGameScoreUpdate) {
					slamDunkUI.updateScore(((AugmentationEventGameScoreUpdate) event).getScore());
				} else if (event instanceof AugmentationEventGameMessage) {
					slamDunkUI.showGameMessage(((AugmentationEventGameMessage) event).getMessage());
				} else if (event instanceof AugmentationEventGameOver) {
					slamDunkUI.showGameOverMessage(((AugmentationEventGameOver) event).getFinalScore());
				}
			}
		});
	}

	// *********** GameHandler: the football and air hockey controllers, on the tracker's thread ***********

	@Override
	public void displayBanner(final int gameId) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Any game id other than AIR_HOCKEY gets the football images.
				boolean hockey = gameId == GameController.AIR_HOCKEY;
				ImageView banner = (ImageView) findViewById(R.id.rentatix_game_banner_view);
				banner.setImageResource(hockey ? R.drawable.rentatix_hockey_banner : R.drawable.rentatix_football_banner);
				banner.setVisibility(View.VISIBLE);
				ImageView splash = (ImageView) findViewById(R.id.rentatix_game_splash_view);
				splash.setImageResource(hockey ? R.drawable.rentatix_hockey_splash_screen
						: R.drawable.rentatix_football_splash_screen);
				splash.setVisibility(View.VISIBLE);
				// Hides the previous game's final score, so a new game starts with only the banner
				// and the splash.
				findViewById(R.id.rentatix_final_score_board).setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void updatePlayerScore(final int player1, final int player2) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The first score update also hides the splash screen.
				findViewById(R.id.rentatix_game_splash_view).setVisibility(View.GONE);
				TextView score = (TextView) findViewById(R.id.rentatix_score_board);
				// For example, player1 2 and player2 1 show as "2 - 1".
				score.setText(player1 + " - " + player2);
				score.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void displayEndScore(int gameId, final boolean restart) {
		runOnUiThread(new Runnable() {
			public void run() {
				TextView score = (TextView) findViewById(R.id.rentatix_score_board);
				TextView finalScore = (TextView) findViewById(R.id.rentatix_final_score_board);
				// Copies the running score into the final board, so it shows the last value set by
				// updatePlayerScore.
				finalScore.setText(score.getText());
				finalScore.setVisibility(View.VISIBLE);
				score.setVisibility(View.GONE);
				// On restart the banner stays up for the next round; otherwise it is hidden.
				if (!restart) {
					findViewById(R.id.rentatix_game_banner_view).setVisibility(View.GONE);
				}
			}
		});
	}

	// *********** ConnectionListener: called on the main thread ***********

	@Override
	public void connectionChanged(ConnectionListener.connectionType current) {
		// null until the first report, and for a network that is neither Wi-Fi nor cell
		if (current != null) {
			// The enum's ordinal indexes the icon array: ordinal 1 picks the Wi-Fi icon, so adding
			// or reordering constants means changing the array to match.
			connectivityView.setImageResource(CONNECTIVITY_ICONS[current.ordinal()]);
		}
	}

	// *********** DownloadObserverCallback: new auras, off the main thread ***********

	@Override
	public void onAuraRetrieved(ObservableAuraType type) {
		// Any type other than anywhere or happening is reported as a received shared anywhere.
		showNotice(type == ObservableAuraType.TYPE_ANYWHERE ? R.string.rentatix_anywhereCreated
				: type == ObservableAuraType.TYPE_HAPPENING ? R.string.rentatix_happeningCreated
				: R.string.rentatix_receivedSharedAnywhere);
	}

	@Override
	public void onAuraFailed(ObservableAuraType type) {
		// Every failure type shows the same message.
		showNotice(R.string.rentatix_anywhereWorldCreateFailed);
	}

	private void showNotice(final int message) {
		// Posted because these callbacks arrive off the main thread, and the Toast is made and
		// shown on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(TrackingActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
