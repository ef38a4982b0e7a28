/*
 * Shows a full-screen splash while several start-up tasks run in parallel, then hands off to the
 * content activity that a subclass supplies. readySemaphore needs five permits, one each from the
 * logon outcome, tracker creation, the resource checksum, the minimum splash wait, and location
 * being enabled or its warning being dismissed. intentSemaphore needs one permit, released once
 * the launch intent's URI is handled or found absent. setupCompleteRunable blocks on a pool thread
 * until both are available, then starts content and finishes if logged on, or shows the network
 * error dialog otherwise.
 */
package com.rentatix.rentatix;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.application.AppProperties;
import com.rentatix.rentatix.application.ChannelSync;
import com.rentatix.rentatix.application.TrackerAndHappeningDownloader;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;
import com.rentatix.rentatix.happeningcreator.SharedUrlCreator;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.interfaces.DownloadObserverCallback;
import com.rentatix.rentatix.interfaces.SessionManagerLogonEvents;
import com.rentatix.rentatix.resources.ResourceChecksumTest;

import java.util.concurrent.Semaphore;

/**
 * An activity showing the splash screen 
 */
 
public abstract class RentatixInitialisationActivity extends Activity {
    protected static final ALog log = new ALog("main");
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell the
     * splash animation's return apart from the content activity's.
     */
    private static final int DONE_SPLASH = 10;
    private static final int CONTENT_START = 30;

    /**
     * Holds the last dialog built by the catch-all branch of onCreateDialog, which covers the
     * intent error dialogs.
     */
    private Dialog intentDialog;
	/**
	 * Used to flag that an exit from this Activity is required due to the user leaving the application.
	 */
	private boolean userHasLeft = false;
	
	/**
	 * A semaphore used to indicate when the required starting conditions are met. Used in conjunction with the GPS alert.
	 */
	private final Semaphore readySemaphore = new Semaphore(0);
	/**
	 * A semaphore used to indicate when the the intent processing is complete or not required.
	 */
	private final Semaphore intentSemaphore = new Semaphore(0);
	
    /**
     * Handler used to handle session login events.
     */
    private final SessionManagerLogonEvents logonHandler = new SessionManagerLogonEvents() {

        @Override
        public void logonFailed(final int failureMessageId) {
            // log-in failed
            log.info("intentSemaphore released - login failed");
            // Without a logon the intent is never processed, so its permit is released here;
            // actOnIntent, the only other path that releases it, runs only after a successful
            // logon.
            intentSemaphore.release();
            handleEvent();
        }

        @Override
        public void logonSucceeded() {
            // actOnIntent releases intentSemaphore itself, either at once or later when the
            // subscription job completes or an error dialog is clicked.
            actOnIntent(getIntent());
            handleEvent();
        }

        @Override
        public void loggedOff() {
            // nothing to do
        }

        private void handleEvent() {
            // Either logon outcome supplies one readySemaphore permit. The listener unregisters
            // itself, so a later logon event cannot add a second permit.
            AppContext.getAppContext().getDataManager().unregisterSessionEventsListener(this);
            readySemaphore.release();
            log.info("Login semaphore released");
        }

    };
    
	/**
	 * Runnable used to perform the time consuming task of creating the <code>Tracker</code> and tickling <code>ChannelSync</code> and <code>TrackerAndHappeningDownloader</code>.
	 */
	private final Runnable trackerCreateRunnable = new Runnable() {

		// Runs on the thread pool. The permit is released only after getTracker has returned and
		// both sync components have been tickled.
		public void run() {
			AppContext.getAppContext().getTracker();
			ChannelSync.tickle();
			TrackerAndHappeningDownloader.tickle();
			readySemaphore.release();
			log.info("Tracker semaphore released");
		}
	};
	
	/**
	 * Runnable used to perform the time consuming task of verifying the checksums of the Rentatix resources.
	 */
	private final Runnable checksumRunnable = new Runnable() {
		
		public void run() {
			final ResourceChecksumTest resTest = new ResourceChecksumTest(getApplicationContext());
			
			// No permit is released when the check fails, so the acquire(5) in
			// setupCompleteRunable is not satisfied by this run and the activity finishes instead.
			if (resTest.checkResources()) {
				readySemaphore.release();
				log.info("Checksum test passed");
			} else {
				finish();
				Log.e("RentatixKernel", "Resource integrity check failed");
			}
		}
	};
	
	/**
	 * Runnable used to release the ready semaphore when the minimum splash wait time has passed.
	 */
	private final Runnable splashDelayRunnable = new Runnable() {

		public void run() {
			readySemaphore.release();
			log.info("Splash minimum wait semaphore released");
		}
		
	};
	
	/**
	 * Runnable used to wait until AppContext has completed initialisation and the splash screen is showing, then switch from this activity to the main Rentatix UI.
	 */
	private final Runnable setupCompleteRunable = new Runnable() {

        @Override
        public void run() {
            try {
                // acquire(5) takes all five readiness permits at once, so permits released earlier
                // by faster tasks just accumulate until the last one arrives.
                readySemaphore.acquire(5);
                intentSemaphore.acquire(1);
            } catch (InterruptedException e) {
                // ignore
            } finally {
                // This block also runs when the wait is interrupted, so the logon check below
                // decides the outcome in every case.
                log.info("AppContext and splash finished");
                if (AppContext.getAppContext().getDataManager().isLoggedOn()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // If the user has left the app (see onUserLeaveHint), content is not
                            // launched and the flag is reset for the next attempt.
                            if (!userHasLeft) {
                                final Intent i = getContentIntent();
                                startActivityForResult(i, CONTENT_START);
                                AppContext.getAppContext().getHappeningVideoUploader();
                            } else {
                                userHasLeft = false;
                            }
                        }
                    });
                    finish();
                } else {
                    // With no logon, the network error dialog's button finishes the activity.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(R.string.rentatix_networkStartError);
                        }
                    });
                }
            }
        }
	};
	
	private void actOnIntent(Intent intent) {
		// deal with intent url, if present
		Uri intentUri = intent.getData();
		// A URI that checkAndPerformAction does not handle is treated as a shared link. Its path,
		// minus the leading characters counted by getPathToIgnoreLength, is Base64-decoded into a
		// URI that carries action and channelid query parameters. With no URI, or one the hook
		// handled, the intent permit is released at once.
		if ((null != intentUri) && !checkAndPerformAction(intentUri)) {
				SharedUrlCreator sharedUrlCreator = new SharedUrlCreator(getString(R.string.rentatix_share_link_scheme), getString(R.string.rentatix_share_link_host));
				// For example, with the default length of 1, the path "/abc" passes "abc" to the
				// decoder.
				final Uri decodedUri = sharedUrlCreator.decodeBase64ToUri(intentUri.getPath().substring(getPathToIgnoreLength()));
				log.info("query: " + decodedUri.getQuery());
				String action = decodedUri.getQueryParameter("action");
				String channel = decodedUri.getQueryParameter("channelid");
				// This error dialog, like the one for an unknown action below, falls into the
				// catch-all branch of onCreateDialog, so the intent permit is released only when
				// the user clicks it.
				if ((action == null) || (channel == null)) {
					log.error("receivedSharedAnywhereFailure: action or channel is null, " + decodedUri.getQuery());
					showDialog(R.string.rentatix_receivedSharedAnywhereFailure);
				} else if (action.equals("subscribe")) {
                    // setup listeners to fetch list of channels
    				DataManagerCallback channelUpdateCallback = new DataManagerCallback () {

    					// The intent permit is released only when the job completes; if the job is
    					// abandoned, clicking the error dialog releases it instead.
    					@Override
    					public void JobComplete(DataManagerJob job, Object results) {
    						log.info("intentSemaphore released - share anywhere pending");
    						intentSemaphore.release();
    						Toast infoToast = Toast.makeText(RentatixInitialisationActivity.this, R.string.rentatix_receivedSharedAnywherePending, Toast.LENGTH_LONG);
    						infoToast.show();
    					}

    					@Override
    					public void JobAbandoned(DataManagerJob job) {
    						log.error("receivedSharedAnywhereFailure: JobAbandoned" + decodedUri.getQuery());
    						try {
    							showDialog(R.string.rentatix_receivedSharedAnywhereFailure);
    						} catch (WindowManager.BadTokenException e) {
    							// stop an exception from occurring when attempting to show the dialog after the activity has been destroyed
    						}
    					}
    				};
    				log.info("channelId: " + channel);
    				// The channel is registered with the aura observer as TYPE_SHARED before the
    				// subscription request is submitted.
    				AppContext.getAppContext().getAuraObserver().registerId(channel, DownloadObserverCallback.ObservableAuraType.TYPE_SHARED);
    				try {
       				 	AppContext.getAppContext().getDataManager().requestSubmitChannelForSubscription(channelUpdateCallback, channel);
    				} catch (Exception e ) {
    					log.error("failed to fetch channels list %1$s", e, new Object[]{e.getMessage()});
    				}
				} else {
					log.error("receivedSharedAnywhereFailure: action not subscribe: " + decodedUri.getQuery());
					showDialog(R.string.rentatix_receivedSharedAnywhereFailure);
				}
		} else {
			log.info("intentSemaphore released - no action");
			intentSemaphore.release();
		}
	}
	
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		log.info("main oncreate, build model: " + android.os.Build.MODEL + ", Build device: " + android.os.Build.DEVICE);
		// requestWindowFeature has to be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.rentatix_splash);
        ((ProgressBar) findViewById(R.id.rentatix_loadingIcon)).setIndeterminate(true);
        
        // Without external storage only the error dialog is shown, and none of the start-up tasks
        // begin; acknowledging the dialog finishes the activity.
        if (null == getExternalFilesDir(null)) {
        		showDialog(R.string.rentatix_sdCardError);
        } else {
	        // AppContext is initialised only when none exists yet, so a relaunched activity reuses
	        // the existing one.
	        if (null == AppContext.getAppContext()) {
	        	AppContext.init(getApplicationContext());
	        }
	
	        setupandRunTrackingActivity();
        }
        // The location permit is released after setupandRunTrackingActivity has drained the
        // semaphores, so the drain cannot remove it. With location disabled, the permit comes
        // instead from dismissing the warning dialog.
        if (!AppContext.getAppContext().getLocationCentral().isEnabled()) {
            showDialog(R.string.rentatix_noLocationWarning);
        } else {
        	readySemaphore.release();
        }
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Permits are cleared only when the activity is really finishing, not when it is destroyed
    	// for other reasons such as a configuration change.
    	if (isFinishing()) {
    		readySemaphore.drainPermits();
    		intentSemaphore.drainPermits();
    	}
    }
    
	@Override
	protected void onUserLeaveHint() {
		// Android calls this when the user navigates away, for example with Home; the flag stops
		// setupCompleteRunable from launching content.
		userHasLeft = true;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		log.info("new intent");
		super.onNewIntent(intent);
        if (null == getExternalFilesDir(null)) {
        		showDialog(R.string.rentatix_sdCardError);
        } else {
			// The new intent replaces the one returned by getIntent, so the logon handler
			// processes this URI, and the whole start-up sequence is run again.
			setIntent(intent);
			setupandRunTrackingActivity();
        }
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	    if (requestCode == DONE_SPLASH) {
	    	userHasLeft = false;
	    	// When the splash animation returns, the minimum-wait permit is posted 1000 ms later,
	    	// instead of the 4000 ms used when there is no animation.
	    	AppContext.getAppContext().getHandler().postDelayed(splashDelayRunnable, 1000);
	    	log.info("Splash semaphore released");
		} else if (requestCode == CONTENT_START) {
			// Only an OK result from the content activity closes this activity; any other result
			// leaves it open.
			if (resultCode == RESULT_OK) {
				finish();
			}
		}
	}
	
    
    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args) {
        Dialog dialog;
        // Acknowledging any of these startup errors finishes the activity.
        if ((id == R.string.rentatix_noPreviewSizeError)
                || (id == R.string.rentatix_cameraBeingUsedError) || (id == R.string.rentatix_sdCardError) || (id == R.string.rentatix_networkStartError)) {
            dialog = new ErrorDialog(this, id, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    finish();
                }
            }).create();
        } else if (id == R.string.rentatix_noLocationWarning) {
            dialog = new ErrorDialog(this, R.string.rentatix_noLocationWarning, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Dismissing the location warning supplies the location permit that onCreate
					// releases directly when location is enabled.
					readySemaphore.release();
				}
			}).setTitle(R.string.rentatix_errorWarning).create();
        } else {
        	// Any other id is treated as an intent-handling error, and acknowledging it releases
        	// the intent permit so that setupCompleteRunable can proceed.
        	intentDialog = new ErrorDialog(this, id, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    log.info("intentSemaphore released - error dialog clicked");
                    intentSemaphore.release();
                }
            }).create();
        	
        	dialog = intentDialog;
        }
        return dialog;
    }
    
    /**
     * Configure and start the tracking page.
     */
    private void setupandRunTrackingActivity() {
        AppContext app = AppContext.getAppContext();
        try {
            app.setCamSize();
            // Permits are drained before any task starts, so leftovers from a previous run, for
            // example before onNewIntent, cannot count toward this run's acquire.
            readySemaphore.drainPermits();
    		intentSemaphore.drainPermits();
    		// The listener is registered before attemptLogin so that the logon outcome cannot be
    		// missed.
    		app.getDataManager().registerSessionEventsListener(logonHandler);
    		app.getDataManager().attemptLogin();                
            // The three runnables share the app's thread pool, and setupCompleteRunable holds one
            // pool thread while it waits for the others and the splash wait.
            app.getThreadPool().execute(trackerCreateRunnable);
            app.getThreadPool().execute(checksumRunnable);
    		app.getThreadPool().execute(setupCompleteRunable);
    		if (AppProperties.SHOW_SPLASH_VIDEO) {
	    		final Intent i = new Intent(this, SplashAnim.class);
	    		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    		startActivityForResult(i, DONE_SPLASH);
    		} else {
    			// Without the splash animation, the minimum splash wait is a fixed 4000 ms.
    			AppContext.getAppContext().getHandler().postDelayed(splashDelayRunnable, 4000);
    		}
        } catch (RentatixNumberedException e) {
            // If the exception's message id is one of the ids in the first branch of
            // onCreateDialog, acknowledging the dialog finishes the activity; any other id is
            // handled as an intent error.
            showDialog(e.getMessageId());
        }
    }
    
	/**
	 * Retrieve the number of character to ignore from the path reported in an intent.
	 * @return The number of characters to ignore.
	 */
	protected int getPathToIgnoreLength() {
		// The default skips one character, typically the leading slash of a URI path.
		return 1;
	}

    /**
     * Executes an action specified by the intent URI.
     * 
     * @param intentUri The intent URI.
     * @return Whether an action has been executed.
     */
    protected boolean checkAndPerformAction(final Uri intentUri) {
        // The default handles nothing, so every intent URI goes through the shared-link decoding
        // in actOnIntent.
        return false;
    }
    /**
     * Supplies the intent started once logon has succeeded and all start-up permits are in.
     */
    protected abstract Intent getContentIntent();
}
