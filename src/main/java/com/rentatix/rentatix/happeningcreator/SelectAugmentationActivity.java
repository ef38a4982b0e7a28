/*
 * Lets the user choose the augmentation for a new aura: a server search result, a Blinkx video, or
 * a photo or video picked from the device. Each choice starts a DataManager job. The job's
 * callback stores the augmentation in the NewAuraDTO, and startNameActivity then opens
 * AddNameAndChannelActivity once a world ID and an augmentation are both present, creating the
 * world first if the ID is missing. A success from that screen triggers createAura, and the create
 * callback ends this activity with RESULT_OK. Job IDs live in fields so they can be cancelled,
 * saved in instance state, re-bound to the new instance's callbacks in onCreate, and detached in
 * onDestroy when finishing.
 */
package com.rentatix.rentatix.happeningcreator;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentatix.rentatix.ErrorDialog;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.data.DataManager;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.data.ImageUpload;
import com.rentatix.rentatix.data.MediaUpload;
import com.rentatix.rentatix.data.VideoUpload;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.interfaces.DownloadObserverCallback;
import com.rentatix.rentatix.ui.ApplicationTheme;
import com.rentatix.rentatix.ui.RentatixWindowView;
import com.rentatix.rentatix.ui.PagingArrayAdapter;
import com.rentatix.rentatix.ui.RoundedCornerBitmap;
import com.rentatix.rentatix.ui.URLLoadingImageView;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class SelectAugmentationActivity extends ListActivity {
    
	//result values
	public static int WORLD_TRAINING_FAILED = 1;
	/**
	 * Each code is one more than the previous, so WORLD_TRAINING_FAILED is 1,
	 * CREATE_ANYWHERE_FAILED is 2, and so on up to BLINKX_UPLOAD_FAILED_HAPPENING at 7. They are
	 * passed to setResult, so callers compare result codes against these values.
	 */
	public static int CREATE_ANYWHERE_FAILED = WORLD_TRAINING_FAILED + 1;
	public static int CREATE_HAPPENING_FAILED = CREATE_ANYWHERE_FAILED + 1;
	public static int UPLOAD_ANYWHERE_FAILED = CREATE_HAPPENING_FAILED + 1;
	public static int UPLOAD_HAPPENING_FAILED = UPLOAD_ANYWHERE_FAILED + 1;
	public static int BLINKX_UPLOAD_FAILED_ANYWHERE = UPLOAD_HAPPENING_FAILED + 1;
	public static int BLINKX_UPLOAD_FAILED_HAPPENING = BLINKX_UPLOAD_FAILED_ANYWHERE + 1;
	
	
    //dialog identifiers for showDialog
    private static final int DIALOG_PROGRESS = 0;
    /**
     * showDialog is also called with REQUEST_ANDROID (4) and with string resource IDs, so new
     * dialog IDs must not reuse those values. Any ID not matched in onCreateDialog falls through
     * to ErrorDialog.
     */
    private static final int DIALOG_UPLOAD_ERROR = 5;
    private static final int DIALOG_SEARCH_ERROR=6;
    
    //request identifiers for startActivityForResult and onActivityResult
    private static final int REQUEST_PICK_PHOTO = 1;
    /**
     * REQUEST_ANDROID is never passed to startActivityForResult. It is used only as the dialog ID
     * for the photo-or-video chooser.
     */
    private static final int REQUEST_PICK_VIDEO=2;
    private static final int REQUEST_NAME=3;
    private static final int REQUEST_ANDROID=4;
    
	/**
	 * Bundle keys for onSaveInstanceState, so running jobs and flags survive the activity being
	 * re-created.
	 */
	private static final String IS_UPLOADING_WORLD = "isUploadingWorld";
	private static final String IS_UPLOADING_AUG = "isUploadingAug";    
	private static final String ADD_WORLD_JOB_ID_KEY = "addWorldJobId";
	private static final String DO_UPLOAD_JOB_ID_KEY = "doUploadJobId";
	private static final String DO_VIDEO_UPLOAD_JOB_ID_KEY = "doVideoUploadJobId";
	private static final String DO_BLINKX_UPLOAD_JOB_ID_KEY = "doBlinkxUploadJobId";
	private static final String CREATE_ANYWHERE_JOB_ID_KEY = "createAnywhereJobId";
	private static final String SEARCH_JOB_ID_KEY = "searchJob";

	/**
	 * isInBlinkx decides which adapter the list shows, which search callback a re-created instance
	 * binds, and how onListItemClick reads the clicked item.
	 */
	private static final String IS_IN_BLINKX_KEY = "isInBlinkx";
	private boolean isInBlinkx=false;
	
	//jobIds. used to track, cancel, and deregister jobs and callbacks
	private int addWorldJobId=-1;
	/**
	 * -1 means no job has been requested. Each ID is overwritten when a new job of that kind
	 * starts, so only the latest job can be cancelled or re-bound.
	 */
	private int doUploadJobId=-1;
	private int doVideoUploadJobId=-1;
	private int doBlinkxUploadJobId=-1;
	private int createAnywhereJobId=-1;
	private int searchJobId=-1;
	
	//these are set as job callbacks are called
	private boolean isUploadingAug=false;
	/**
	 * isUploadingWorld is true while an addWorld job is in flight. startNameActivity checks it so
	 * it does not start a second world job.
	 */
	private boolean isUploadingWorld=false;
	
 
	private Button rentatixButton;
	private Button galleryButton;
	private Button blinkxButton;
	private ImageButton searchButton;
	private AugmentationAdapter rentatixAdapter;
	private BlinkxAdapter blinkxAdapter;
	private SelectAugmentationView rootView;
	private static final ALog log = new ALog("selAug");
	/**
	 * Shared record of the aura being built (world image, world ID, augmentation, channel),
	 * obtained from NewAuraDTO.getDTO(). This activity fills in the augmentation and world ID.
	 */
	private NewAuraDTO auraDTO;
	/**
	 * Last dialog passed to onPrepareDialog, kept so a newly shown dialog can dismiss the one
	 * before it.
	 */
	private Dialog dialog = null;

	
    /**
     * Restores saved job IDs and flags before re-binding callbacks. The callbacks are final
     * instance fields built at construction, so rebinding hands jobs started by a destroyed
     * instance over to this one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationTheme.setTitleBarTheme(this);
 	
        // Read before the title is set, because isAnywhere picks between the anywhere and
        // happening titles.
        auraDTO=NewAuraDTO.getDTO();
        
        setContentView(R.layout.rentatix_selectaugmentation);
        
        RentatixWindowView windowView=(RentatixWindowView)findViewById(R.id.rentatix_container);
        windowView.setTitle(getString(auraDTO.isAnywhere() ? R.string.rentatix_anywhere : R.string.rentatix_happening));
        rootView=(SelectAugmentationView)findViewById(R.id.rentatix_selectAugmentationUI);
        rentatixAdapter=new AugmentationAdapter(this, R.layout.rentatix_augmentationresultrow);
        blinkxAdapter=new BlinkxAdapter(this, R.layout.rentatix_blinkxresultrow);

        searchButton=(ImageButton)findViewById(R.id.rentatix_searchButton);
        rentatixButton=(Button)findViewById(R.id.rentatix_rentatixButton);
        galleryButton=(Button)findViewById(R.id.rentatix_androidButton);
        blinkxButton=(Button)findViewById(R.id.rentatix_blinkxButton);
        setButtonClickHandlers();       
        
        DataManager dataService = AppContext.getAppContext().getDataManager();

        // Null on a fresh start, so every ID stays -1 and every flag stays false.
        if(savedInstanceState!=null)
        {
    		isUploadingWorld=savedInstanceState.getBoolean(IS_UPLOADING_WORLD,false);
    		isUploadingAug=savedInstanceState.getBoolean(IS_UPLOADING_AUG,false);
    		addWorldJobId=savedInstanceState.getInt(ADD_WORLD_JOB_ID_KEY, -1);
    		doUploadJobId=savedInstanceState.getInt(DO_UPLOAD_JOB_ID_KEY,-1);
    		doVideoUploadJobId=savedInstanceState.getInt(DO_VIDEO_UPLOAD_JOB_ID_KEY, -1);
    		doBlinkxUploadJobId=savedInstanceState.getInt(DO_BLINKX_UPLOAD_JOB_ID_KEY, -1);
    		createAnywhereJobId=savedInstanceState.getInt(CREATE_ANYWHERE_JOB_ID_KEY, -1);
    		isInBlinkx=savedInstanceState.getBoolean(IS_IN_BLINKX_KEY, false);
        }
 

		// Video uploads report to doUploadCallback, the same callback as image uploads.
		dataService.modifyJobCallback(addWorldJobId, addWorldCallback);
        dataService.modifyJobCallback(doUploadJobId, doUploadCallback);
        dataService.modifyJobCallback(doVideoUploadJobId, doUploadCallback);
        dataService.modifyJobCallback(doBlinkxUploadJobId, doBlinkxUploadCallback);
        dataService.modifyJobCallback(createAnywhereJobId, createAnywhereCallback);
        // Must come after isInBlinkx is restored, so a pending search reports to the callback that
        // fills the adapter now shown.
        dataService.modifyJobCallback(searchJobId, isInBlinkx ? searchBlinkxResultsCallback : searchRentatixResultsCallback);

		// Restores the tab selection and the adapter that matches the restored mode.
		setWhetherInBlinkx(isInBlinkx);
		setListAdapter(isInBlinkx ? blinkxAdapter : rentatixAdapter);

    } 

    /**
     * Callbacks are detached only when finishing. On a configuration change the jobs keep running
     * and the next instance re-binds them in onCreate.
     */
    @Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Setting each callback to null stops late job results from calling into a finished
		// activity.
		if(isFinishing())
		{
	        DataManager dataService = AppContext.getAppContext().getDataManager();
			
			//deregister all our callbacks
			dataService.modifyJobCallback(addWorldJobId, null);
			dataService.modifyJobCallback(doUploadJobId, null);
			dataService.modifyJobCallback(doVideoUploadJobId, null);
			dataService.modifyJobCallback(doBlinkxUploadJobId, null);
			dataService.modifyJobCallback(createAnywhereJobId, null);
			dataService.modifyJobCallback(searchJobId, null);
		}
	}
    
	/**
	 * Both lists are emptied when the screen is left. onResume calls doSearch again when it
	 * returns.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		//clean up data
		rentatixAdapter.clear();
		blinkxAdapter.clear();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Without a world image there is nothing to build on, so the activity ends with
	 * CREATE_ANYWHERE_FAILED (2) or CREATE_HAPPENING_FAILED (3), depending on isAnywhere.
	 * Otherwise the search for the current box text is rerun.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		//check to make sure we have an image to show the user
		if(auraDTO.getWorldImage()==null)
		{
			//no image END!
			setResult(auraDTO.isAnywhere() ? CREATE_ANYWHERE_FAILED : CREATE_HAPPENING_FAILED);
			finish();
		}
		
		//show search results (whats in the search box)
		doSearch();
		
	}

	/**
	 * An augmentation with a bitmap that is not recycled means the upload already finished, so the
	 * flag restored from saved state is cleared.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		//if we have a current aug that is valid we're not waiting on upload!
		if(auraDTO.getAugmentation()!=null && auraDTO.getAugmentation().getImage()!=null && !auraDTO.getAugmentation().getImage().isRecycled())
			isUploadingAug=false;
	}

    @Override
    protected void onStop() {
        super.onStop();
    }
    
	/**
	 * Saves every job ID and flag under the keys above so onCreate can restore them after
	 * re-creation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		//any job ids we have we save
		outState.putBoolean(IS_UPLOADING_WORLD,isUploadingWorld);		
		outState.putBoolean(IS_UPLOADING_AUG,isUploadingAug);		
 		outState.putInt(ADD_WORLD_JOB_ID_KEY, addWorldJobId);
 		outState.putInt(CREATE_ANYWHERE_JOB_ID_KEY, createAnywhereJobId);
 		outState.putInt(DO_UPLOAD_JOB_ID_KEY, doUploadJobId);
 		outState.putInt(DO_VIDEO_UPLOAD_JOB_ID_KEY, doVideoUploadJobId);
 		outState.putInt(DO_BLINKX_UPLOAD_JOB_ID_KEY, doBlinkxUploadJobId);
 		outState.putInt(SEARCH_JOB_ID_KEY, searchJobId);
 		outState.putBoolean(IS_IN_BLINKX_KEY, isInBlinkx);
	}

	/**
	 * Dispatches on which child activity returned. The REQUEST_NAME failure and paused branches
	 * are checked before the generic success branch, because their result codes (2, 3 and
	 * POSITION_PAUSED) are not RESULT_CANCELED and would otherwise be treated as success.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {      

    	// The picked image is wrapped and uploaded on a thread-pool thread, not the UI thread. The
    	// old augmentation is cleared first so startNameActivity cannot proceed with a stale one.
    	if ((requestCode == REQUEST_PICK_PHOTO) && (resultCode != RESULT_CANCELED)&& data!=null) {
    		
            // They picked a photo so upload!
    		auraDTO.setAugmentation(null);
    		showDialog(DIALOG_PROGRESS);
    		// doUpload runs on the pool thread here, so its failure path calls setResult and
    		// finish off the UI thread.
    		AppContext.getAppContext().getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
		    		ImageUpload img=new ImageUpload(SelectAugmentationActivity.this,data, "augData");
		        	doUpload(img);
				}
			});
            
            
        } else  if ((requestCode==REQUEST_PICK_VIDEO) && (resultCode != RESULT_CANCELED) && data!=null) {

            // They picked a video so upload!
            VideoUpload vid = new VideoUpload(this,data, "augData");
            
            // A video that is too large or in an unsupported format shows an error through the
            // ErrorDialog fallback in onCreateDialog, keyed by the string ID, and no upload
            // starts.
            if (vid.isOverSizeLimit())
    		{
    			showDialog(R.string.rentatix_anywhereUploadTooLarge);
    		}
            else if (!vid.isSupportedFormat())
            {
    			showDialog(R.string.rentatix_unsupportedVideoFormat);
            }
    		else
    		{
        		auraDTO.setAugmentation(null);
        		showDialog(DIALOG_PROGRESS);
    			addPlaceholder(vid);
    		}
        }
    	else if((requestCode==REQUEST_PICK_PHOTO || requestCode==REQUEST_PICK_VIDEO) && resultCode==RESULT_CANCELED)
    	{
    		//user cancelled on these requests. So cancel this request as well!
    		auraDTO.setAugmentation(null);
			// Cancelling the picker returns to the server search tab, re-selects it and reruns the
			// search.
			rentatixButton.performClick();
    	}
    	else if(requestCode==REQUEST_NAME && (resultCode==CREATE_ANYWHERE_FAILED || resultCode==CREATE_HAPPENING_FAILED))
    	{
    		//there was a problem creating the aura. So pass this along and end activity
    		setResult(resultCode);
    		// A creation failure reported by the name screen is passed up unchanged as this
    		// activity's result.
    		finish();
    	}
    	else if(requestCode==REQUEST_NAME && resultCode==PositionAuraActivity.POSITION_PAUSED)
    	{
    		//positioning was paused, so end this activity as cancelled
    		setResult(RESULT_CANCELED);
    		// POSITION_PAUSED is mapped to RESULT_CANCELED, so the caller sees a plain cancel.
    		finish();
    	}
    	else if(requestCode==REQUEST_NAME && resultCode != RESULT_CANCELED)
    	{
    		//that worked! The create callback ends this activity once the aura is made
    		createAura();
    		setResult(resultCode);
    	}
    	else if(requestCode==REQUEST_NAME && resultCode==RESULT_CANCELED)
    	{
    		//the user hit cancel on the edit name screen so
    		auraDTO.setAugmentation(null);
    	}

    }
    /**
     * Starts a video augmentation upload and stores its ID in doVideoUploadJobId, so the progress
     * dialog's cancel and onDestroy can reach it. Completion goes to doUploadCallback.
     */
    private void addPlaceholder(MediaUpload file)
    {
    
    	// The setting is applied to the single static mapper, so it stays in effect for every
    	// later read, including those in callbacks that do not set it.
    	mapper.getDeserializationConfig().set(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    	isUploadingAug=true;
        try
    	{
	        // If the request is interrupted, the activity ends with UPLOAD_ANYWHERE_FAILED (4) or
	        // UPLOAD_HAPPENING_FAILED (5).
	        doVideoUploadJobId = AppContext.getAppContext().getDataManager().requestCreateVideoAugmentation(doUploadCallback, "", file).jobID;
    	}
        catch(InterruptedException e)
        {
    		log.error("doUpload error, InterruptedException: ", e);            	
			setResult(auraDTO.isAnywhere() ? UPLOAD_ANYWHERE_FAILED : UPLOAD_HAPPENING_FAILED);
			// Closes the name screen if it was started, so the failure result is not overtaken by
			// it.
			finishActivity(REQUEST_NAME);
			finish();
        }   	
    }
    
    /**
     * Wires the tabs, the search button and the search box. Each path that searches goes through
     * searchButton.performClick or doSearch, so there is a single search entry point.
     */
    private void setButtonClickHandlers()
    {
    	searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doSearch();
			}
		});
    	
    	rentatixButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setWhetherInBlinkx(false);
		        if(getListAdapter()!=rentatixAdapter)
		        	setListAdapter(rentatixAdapter);
				doSearch();
			}
		});
    	
    	galleryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
    			showDialog(REQUEST_ANDROID);
			}
		});
    	
    	blinkxButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setWhetherInBlinkx(true);
		        if(getListAdapter()!=blinkxAdapter)
		        	setListAdapter(blinkxAdapter);				
				doSearch();
			}
		});
    	
        TextView searchTextView=(TextView)findViewById(R.id.rentatix_searchForAuraText);
        // The IME action button arrives with a null event, and hardware Enter arrives as a key
        // event. Both trigger the search, but only non-null events are reported as consumed.
        searchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean consumed=false;
				// Only ACTION_DOWN is handled, so a key press does not search twice on down and
				// up.
				if(event==null || event.getAction()==KeyEvent.ACTION_DOWN)
				{
					searchButton.performClick();
					consumed=event!=null;
				}
				return consumed;	
			}
		});
        
        // Covers the D-pad center key and the search key, which may not produce an editor action.
        searchTextView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed=false;
				if(event!=null && event.getAction()==KeyEvent.ACTION_DOWN && (event.getKeyCode()==KeyEvent.KEYCODE_DPAD_CENTER ||event.getKeyCode()==KeyEvent.KEYCODE_SEARCH))
				{
					searchButton.performClick();
					consumed=true;
				}
				return consumed;	

			}
		});
    	
    }
    
    /**
     * Keeps the tab highlights consistent with the mode. The gallery button is never left
     * selected, because it only opens a dialog.
     */
    private void setWhetherInBlinkx(boolean inBlinkx)
    {
		isInBlinkx=inBlinkx;
		rentatixButton.setSelected(!isInBlinkx);
		blinkxButton.setSelected(isInBlinkx);
		galleryButton.setSelected(false);
    }
    
    /**
     * Moves to the name screen once both pieces exist. If one is missing and no world job is
     * running, a world job starts, and addWorldCallback continues through checkUploadData.
     */
    private void startNameActivity()
    {
    	//we have both our vital pieces so we can move forward!
    	if(auraDTO.getWorldID()!=null && auraDTO.getAugmentation()!=null)
    	{
	    	Intent intent=new Intent(this, AddNameAndChannelActivity.class);
	    	startActivityForResult(intent, REQUEST_NAME);
    	}
    	else
    	{
    		//one of our vital components is missing so redo it and then we will return here...
    		if(!isUploadingWorld)
    		{
    			// The progress dialog is dismissed by checkUploadData or replaced by an error
    			// dialog when the world job ends.
    			showDialog(DIALOG_PROGRESS);
    			addWorld();
    		}
    	}
    }
    
    /**
     * Called after the world job succeeds. It dismisses progress and opens the name screen only if
     * an augmentation is already present as well.
     */
    private void checkUploadData()
    {
    	//make sure we've got everything we need!
    	dismissDialog(DIALOG_PROGRESS);
    	if(auraDTO.getWorldID()!=null && auraDTO.getAugmentation()!=null)
    	{
    		//we have everything we need
	    	Intent intent=new Intent(this, AddNameAndChannelActivity.class);
	    	startActivityForResult(intent, REQUEST_NAME);
    	}
    }

    
    
    /**
     * Requests an augmentation upload and passes the file both as upload data and as job state, so
     * doUploadCallback can get the bitmap back through dataJob.getState().
     */
    private void doUpload(MediaUpload file) {
    	mapper.getDeserializationConfig().set(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    	isUploadingAug=true;
    	try
    	{
	        // The job ID is stored for cancellation from the progress dialog and for re-binding
	        // after re-creation.
	        doUploadJobId = AppContext.getAppContext().getDataManager().requestCreateAugmentation(doUploadCallback, file, "", file).jobID;
    	}
        catch(InterruptedException e)
        {
    		log.error("doUpload error, InterruptedException: ", e);            	
			setResult(auraDTO.isAnywhere() ? UPLOAD_ANYWHERE_FAILED : UPLOAD_HAPPENING_FAILED);
			finishActivity(REQUEST_NAME);
			finish();
        }
    }

    /**
     * The video object is passed as job state so doBlinkxUploadCallback can take its thumbnail as
     * the augmentation image.
     */
    private void doBlinkxUpload(BlinkxVideo video) {
    	isUploadingAug=true;
    	mapper.getDeserializationConfig().set(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // The server is given the video's name and URL, not file data.
        doBlinkxUploadJobId = AppContext.getAppContext().getDataManager().requestCreateURLAugmentation(doBlinkxUploadCallback, video.getName(),video.getVideoUrl(), video).jobID;
    }

    
    /**
     * Sets the flag before requesting, so a startNameActivity call that arrives before the
     * callback sees a job in flight.
     */
    private void addWorld()
    {
    	isUploadingWorld=true;
        addWorldJobId= AppContext.getAppContext().getDataManager().requestAddWorld(addWorldCallback, "",this).jobID;
    }
    
    
    /**
     * Registers the world ID with the aura observer under the anywhere or happening type,
     * registers happenings with the video uploader, then requests creation. Completion ends this
     * activity through createAnywhereCallback.
     */
    private void createAura()
    {
    	//register listener so map is updated
        AppContext app = AppContext.getAppContext();
        
        app.getAuraObserver().registerId(auraDTO.getWorldID(), (auraDTO.isAnywhere() ?
                DownloadObserverCallback.ObservableAuraType.TYPE_ANYWHERE
              : DownloadObserverCallback.ObservableAuraType.TYPE_HAPPENING));
        
    	//start uploading video if necessary
    	if (!auraDTO.isAnywhere() ) 
    	{
    		// Only happenings are handed to the happening video uploader. Anywhere auras skip this
    		// step.
    		app.getHappeningVideoUploader().registerHappeningId(auraDTO.getWorldID());
    	}
    	
        // The same create request and callback are used for both aura types. The callback branches
        // on isAnywhere.
        createAnywhereJobId= AppContext.getAppContext().getDataManager().requestCreateAnywhere(createAnywhereCallback, null).jobID;
    }
    
    
	/**
	 * Lets only one dialog show at a time: if a different dialog is prepared, the previous one is
	 * dismissed when still showing. For example, an upload error appearing closes the progress
	 * spinner.
	 */
	@Override
	protected void onPrepareDialog(int id,Dialog dialog) {
		//does dialog need to be updated?
		if(!dialog.equals(this.dialog))
		{
			if(this.dialog!=null && this.dialog.isShowing())
				this.dialog.dismiss();
			this.dialog=dialog;
		}
	}
    /**
     * Builds a dialog for each known ID. Any other ID, including the string resource IDs passed by
     * the upload callbacks, becomes an ErrorDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	
    	Dialog result = null;
    	 
    	if(id==DIALOG_PROGRESS)
    	{
	        ProgressDialog progressDialog = new ProgressDialog(this);
	        progressDialog.setMessage(getResources().getString(R.string.rentatix_wait_message));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setCancelable(true);
	        
	        // Cancelling the spinner cancels all three upload jobs and the world job, and clears
	        // both flags so a retry can start fresh. The search and create jobs are not touched.
	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface iFace) {
			    	  // cancel the upload job
			    	 AppContext.getAppContext().getDataManager().cancelDownloadJob(doUploadJobId);
			    	 AppContext.getAppContext().getDataManager().cancelDownloadJob(doVideoUploadJobId);
			    	 AppContext.getAppContext().getDataManager().cancelDownloadJob(doBlinkxUploadJobId);
			    	 AppContext.getAppContext().getDataManager().cancelDownloadJob(addWorldJobId);
			    	 isUploadingAug=false;
			    	 isUploadingWorld=false;

				}
			});
	       
	        result = progressDialog;
    	}
    	else if(id==DIALOG_UPLOAD_ERROR)
    	{
    		//show a dialog with the option of doing it again
    		final Dialog errorDialog = new Dialog(this, R.style.rentatix_AlertDialog);
    		
    		errorDialog.setContentView(R.layout.rentatix_alertdialog);
    		errorDialog.setTitle(R.string.rentatix_error_text);
    		TextView textView = (TextView) errorDialog.findViewById(R.id.rentatix_alert_text);
    		textView.setText(R.string.rentatix_networkError);
    		Button OKButton = (Button) errorDialog.findViewById(R.id.rentatix_OKButton);
    		OKButton.setText(R.string.rentatix_error_dialog_button1);
    		
    		// Retry goes through startNameActivity, which redoes whichever of the world or
    		// augmentation is missing.
    		OKButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//clear the error message
					//retry upload
			    	startNameActivity();
			    	errorDialog.dismiss();
				}
			});

    		Button cancelButton = (Button) errorDialog.findViewById(R.id.rentatix_cancel_button);
    		cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//get rid of this error message
			    	errorDialog.dismiss();
				}
			});

    		result=errorDialog;
    	}
    	else if(id==DIALOG_SEARCH_ERROR)
    	{
    		//show a dialog with the option of doing it again
    		final Dialog errorDialog = new Dialog(this, R.style.rentatix_AlertDialog);
    		
    		errorDialog.setContentView(R.layout.rentatix_alertdialog);
    		errorDialog.setTitle(R.string.rentatix_error_text);
    		TextView textView = (TextView) errorDialog.findViewById(R.id.rentatix_alert_text);
    		textView.setText(R.string.rentatix_searchError);
    		Button OKButton = (Button) errorDialog.findViewById(R.id.rentatix_OKButton);
    		OKButton.setText(R.string.rentatix_error_dialog_button1);
    		
    		// Retry reruns the search for the current box text.
    		OKButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//clear the error message
					//retry search
					doSearch();					
			    	errorDialog.dismiss();
				}
			});
    		Button cancelButton = (Button) errorDialog.findViewById(R.id.rentatix_cancel_button);
    		cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//get rid of this error message
					//and leave this search up to user
			    	errorDialog.dismiss();
				}
			});
    		result=errorDialog;
    	}
    	else if(id==REQUEST_ANDROID)
    	{
    		// Chooser between picking a photo or a video. The pick result returns through
    		// onActivityResult under REQUEST_PICK_PHOTO or REQUEST_PICK_VIDEO.
    		final Dialog photoVideoDialog=new Dialog(this, R.style.rentatix_rounded_dark_gray_dialog);
    		photoVideoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		photoVideoDialog.setContentView(R.layout.rentatix_photovideodialog);
    		
    		Button photoButton =(Button)photoVideoDialog.findViewById(R.id.rentatix_photoChosenButton);
    		photoButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
	                // ACTION_PICK with a MIME type lets any installed gallery app return a content
	                // item.
	                Intent i = new Intent(Intent.ACTION_PICK);
	                i.setType("image/*");
	                startActivityForResult(i, REQUEST_PICK_PHOTO);
	                photoVideoDialog.dismiss();
				}
			});
    		
    		Button videoButton =(Button)photoVideoDialog.findViewById(R.id.rentatix_videoChosenButton);
    		videoButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
	                Intent i = new Intent(Intent.ACTION_PICK);
	                i.setType("video/*");
	                startActivityForResult(i, REQUEST_PICK_VIDEO);
	                photoVideoDialog.dismiss();
				}
			});
    		result=photoVideoDialog;
    	}
    	
    	else
    	{
	        // The ID is passed to ErrorDialog, which receives string resource IDs from the upload
	        // error paths.
	        result = new ErrorDialog(this,id).create();
    	}
    	
        return result;
    }

    
    /**
     * Positions are offset by one because the list has a header view. Row 1 maps to adapter item
     * 0.
     */
    @Override
     protected  void  onListItemClick (ListView l, View v, int position, long id)
    {
       super.onListItemClick(l, v, position, id);

       //they hit an aura snapshot so move to add name and description screen
       ListAdapter adapter=getListAdapter();
       if(isInBlinkx)
       {
	       // Selecting a Blinkx result does not go to the name screen directly. It uploads the
	       // video URL first, and doBlinkxUploadCallback continues from there.
	       BlinkxVideo video=(BlinkxVideo)adapter.getItem(position-1);//-1 for the header view
	       if(auraDTO!=null)
	       {
	    	   auraDTO.setAugmentation(null);
	    	   showDialog(DIALOG_PROGRESS);
	    	   doBlinkxUpload(video);
	    	   // The Blinkx video is passed to the upload job as state, so it is not kept on the
	    	   // DTO.
	    	   auraDTO.setBlinkxVideo(null);
	       }
       }
       else
       {
	       // Server results are already augmentations, so the item is stored as-is and the flow
	       // moves on to the name screen, or to creating the world first.
	       AugmentationDTO aug=(AugmentationDTO)adapter.getItem(position-1);//-1 for the header view
	    	   auraDTO.setAugmentation(aug);
		       startNameActivity();
       }
       
     }
    
    
    /**
     * Cancels any running search so its late results cannot be added to the reset lists, hides the
     * soft keyboard, empties both adapters and scrolls to the first row after the header.
     */
    private void doSearch()
    {
        InputMethodManager inputManager = (InputMethodManager)
        getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // The cancel uses the last stored searchJobId. A -1 means no search has been requested
        // yet.
        AppContext.getAppContext().getDataManager().cancelDownloadJob(searchJobId);
        
        //hide keyboard
        View currentView = getCurrentFocus();
        if (currentView != null) {
            inputManager.hideSoftInputFromWindow(currentView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        
        rentatixAdapter.clear();
        blinkxAdapter.clear();
        ListView listView=(ListView)findViewById(android.R.id.list);
        // Keeps the header visible at the top after the lists are cleared.
        listView.setSelectionAfterHeaderView();
  
        
        
    }
    
    /**
     * Requests one page of server results starting at offset. The callback appends, so pages
     * accumulate in order.
     */
    private void fetchRentatixResults(String searchTerms, final int offset)
    {
    	
        // This local callback appends without clearing, unlike searchRentatixResultsCallback, so
        // paging adds to the list.
        DataManagerCallback fetchCallback = new DataManagerCallback() {
            public void JobComplete(DataManagerJob dataJob, Object result) {
                
				getRentatixResultsFromJSON((String)result, rentatixAdapter);
            }

			public void JobAbandoned(DataManagerJob job) {
				showDialog(DIALOG_SEARCH_ERROR);
			}
        };        
        
        // searchJobId always holds the newest page request, so doSearch cancels the page still
        // loading.
        searchJobId= AppContext.getAppContext().getDataManager().requestAugmentationSearchResults(searchTerms, fetchCallback, null, offset).jobID;
    }
    
    
    /**
     * Adds augmentation search results in JSON form to the augmentation adapter
     * @param result
     * @param rentatixAdapter
     */
    protected void getRentatixResultsFromJSON(String result, AugmentationAdapter rentatixAdapter) {
		try
		{
			// The response must be a JSON object whose results array maps to AugmentationDTO
			// entries. For example, {"results":[a,b]} adds two rows. Any parse or mapping error
			// shows the search error dialog, and the adapter keeps its existing rows.
			mapper.getDeserializationConfig().set(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			AugmentationSearchResults decodedResult=mapper.readValue(result, AugmentationSearchResults.class);
			rentatixAdapter.addAll(decodedResult.results);
		}
		catch (JsonParseException e) {
	        log.error("getResultsFromJSON; JsonParseException: ", e);
			showDialog(DIALOG_SEARCH_ERROR);	        
	    }
	    catch (JsonMappingException e) {
	        log.error("getResultsFromJSON; JsonMappingException: ", e);
			showDialog(DIALOG_SEARCH_ERROR);	        
	    }
	    catch (IOException e) {
	        log.error("getResultsFromJSON; IOException: ", e);
			showDialog(DIALOG_SEARCH_ERROR);	        
	    }
		
	}
    
    
    /**
     * Replaces the contents of the Blinkx adapter with the videos given in JSON form
     * @param result
     * @param blinkxAdapter
     */
    protected void getBlinkxResultsFromJSON(String result, BlinkxAdapter blinkxAdapter) {
    	// Clearing first makes each Blinkx response replace the list rather than extend it.
    	blinkxAdapter.clear();
		try
		{
			mapper.getDeserializationConfig().set(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	    	// A Blinkx response is a top-level JSON array of videos, not an object with a results
	    	// field.
	    	List<BlinkxVideo> decodedResult=(List<BlinkxVideo>)mapper.readValue(result, new TypeReference<List<BlinkxVideo>>() {});
			blinkxAdapter.addAll(decodedResult);
			
		}
		catch (JsonParseException e) {
	        log.error("getResultsFromJSON; JsonParseException: ", e);
			showDialog(DIALOG_SEARCH_ERROR);	        
	    }
	    catch (JsonMappingException e) {
	        log.error("getResultsFromJSON; JsonMappingException: ", e);
			showDialog(DIALOG_SEARCH_ERROR);	        
	    }
	    catch (IOException e) {
	        log.error("getResultsFromJSON; IOException: ", e);
			showDialog(DIALOG_SEARCH_ERROR);	        
	    }
    	// The empty-view text is set whether or not parsing worked, so a failed or empty search
    	// shows the no-results message.
    	TextView noResults=(TextView)findViewById(android.R.id.empty);
    	if(noResults!=null)
    		noResults.setText(R.string.rentatix_augmentationnoresults);
 	
	}

    
    /**
     * Jackson fills results by its field name, and other fields in the response are ignored by the
     * mapper setting.
     */
    private static class AugmentationSearchResults
    {
    	public List<AugmentationDTO> results;
    }
    
    /**
     * Paging adapter for Blinkx videos. Rows show the thumbnail loaded from its URL, the title and
     * the description.
     */
    private class BlinkxAdapter extends PagingArrayAdapter<BlinkxVideo>
    {
    	
		public BlinkxAdapter(Context context,int textViewResourceId) {
			super(context, textViewResourceId);
			// Clearing or adding items redraws the list right away.
			setNotifyOnChange(true);
			
		}

		@Override
		protected View getViewForItem(BlinkxVideo item,
				View convertView, ViewGroup parent) {

            View v = convertView;
            // A recycled row view is reused as-is. Only a null convertView inflates a new row.
            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.rentatix_blinkxresultrow, null);
            }
            
           
            if (item != null) {
            	URLLoadingImageView thumb=(URLLoadingImageView)v.findViewById(R.id.rentatix_videopreview);
                TextView title = (TextView)v.findViewById(R.id.rentatix_videotitle);
                TextView description=(TextView)v.findViewById(R.id.rentatix_videodescription);
                if(thumb!=null)
                	thumb.setImageUrl(item.getThumbnailUrl(), null, null);
                
                if(title!=null)
                	title.setText(item.getName());
                if(description!=null)
                	description.setText(item.getDescription());
            }
            
            return v;
		}

		@Override
		protected int getMaxResultsPerFetch() {
			// 21 results per fetch for Blinkx, compared with 10 for server results.
			return 21;
		}

		@Override
		protected void initiateNextPageFetch(int offset) {
			// The offset is not passed to the request. Results go to searchBlinkxResultsCallback,
			// which replaces the list contents.
			searchJobId= AppContext.getAppContext().getDataManager().requestBlinkxSearchResults(rootView.getSearchText(), searchBlinkxResultsCallback, null).jobID;
		}
    }

    /**
     * Paging adapter for server search results. Rows show a rounded 100 by 75 thumbnail and the
     * title.
     */
    private class AugmentationAdapter extends PagingArrayAdapter<AugmentationDTO>
    {
    		
		public AugmentationAdapter(Context context,int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		protected View getViewForItem(AugmentationDTO item,
				View convertView, ViewGroup parent) {

            View v = convertView;
            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.rentatix_augmentationresultrow, null);
            }
            
            
            if (item != null) {
            	ImageView thumb = (ImageView)v.findViewById(R.id.rentatix_augmentationpreview);
                TextView title = (TextView)v.findViewById(R.id.rentatix_augmentationtitle);
                
                if(thumb!=null)
                	thumb.setImageDrawable(RoundedCornerBitmap.getDrawableForContextWithSize(SelectAugmentationActivity.this, item.getImage(), 100, 75, false));
                    
                if(title!=null)
                	title.setText(item.getTitle());
            }
            
            return v;
		}

		@Override
		protected int getMaxResultsPerFetch() {
			// 10 results per fetch.
			return 10;
		}

		@Override
		protected void initiateNextPageFetch(int offset) {
			// Reads the box text on each page request, so a page fetch always uses what is typed
			// at that moment.
			fetchRentatixResults(rootView.getSearchText(), offset);			
		}
    }
    
    /**
     * Handles the world job. isUploadingWorld is cleared first so a retry from the error dialog
     * can start a new world job.
     */
    private final DataManagerCallback addWorldCallback=new DataManagerCallback() {
        public void JobComplete(DataManagerJob dataJob, Object result) {
             
        	try
        	{
        		isUploadingWorld=false;
        		WorldDTO world=mapper.readValue((String)result, WorldDTO.class);
        		
        		// Only a world the server reports as OK supplies the world ID, and checkUploadData
        		// then tries to open the name screen.
        		if(world.isOk())
        		{
        			auraDTO.setWorldID(world.getUid());
        			checkUploadData();        			
        		}
        		else
        		{
        			showDialog(DIALOG_UPLOAD_ERROR);
        			log.error("World training failed, world is not ok");
        		}
        	}
        	catch (JsonParseException e) {
				showDialog(DIALOG_UPLOAD_ERROR);				
				log.error("World training failed, JsonParseException: ", e);
        	}
        	catch (JsonMappingException e) {
				showDialog(DIALOG_UPLOAD_ERROR);				
				log.error("World training failed, JsonMappingException: ", e);
        	}
        	catch (IOException e) {
				showDialog(DIALOG_UPLOAD_ERROR);				
				log.error("World training failed, IOException: ", e);
        	}
        	
            
        }

        // showDialog can throw BadTokenException when the window is gone, which is why it is
        // caught here.
        public void JobAbandoned(DataManagerJob job) {
        	try
        	{
        		isUploadingWorld=false;
				showDialog(DIALOG_UPLOAD_ERROR);	        		
        		log.error("World training failed, job abandoned");
        	}
        	catch (WindowManager.BadTokenException e) {};
        }
    };


    /**
     * Ends the activity with RESULT_OK once the aura is created.
     */
    private final DataManagerCallback createAnywhereCallback=new DataManagerCallback() {
        public void JobComplete(DataManagerJob dataJob, Object result) {
              
        	// Only happenings belong to a channel, so only they bump the channel's aura count.
        	if(!auraDTO.isAnywhere())
        	{
        	    AppContext.getAppContext().getDataManager().incrementAuraCount(auraDTO.getChannelID());
        	}
        	setResult(RESULT_OK);
        	finish();
        }

        // Closes the name screen if it is open, then reports CREATE_ANYWHERE_FAILED (2) or
        // CREATE_HAPPENING_FAILED (3).
        public void JobAbandoned(DataManagerJob job) {
        	log.error("createAnywhere Abandoned");
        	setResult(auraDTO.isAnywhere() ? CREATE_ANYWHERE_FAILED : CREATE_HAPPENING_FAILED);
			finishActivity(REQUEST_NAME);
			finish();
        }
    };
    
    
    /**
     * Turns a Blinkx upload into the current augmentation and moves on to the name screen. Parse
     * errors show the Blinkx upload error through ErrorDialog.
     */
    private final DataManagerCallback doBlinkxUploadCallback=new DataManagerCallback() {
        public void JobComplete(DataManagerJob dataJob, Object result) {
        	try
        	{
        		isUploadingAug=false;
        		AugmentationDTO aug=mapper.readValue((String)result, AugmentationDTO.class);
        		// Job state is the BlinkxVideo passed by doBlinkxUpload. Its thumbnail becomes the
        		// image that onStart checks.
        		BlinkxVideo video=(BlinkxVideo)dataJob.getState();
        		aug.setImage(video.getThumbnail());
        		auraDTO.setAugmentation(aug);
        		// Resetting the ID to -1 stops a later spinner cancel or onDestroy from acting on
        		// a finished job.
        		doBlinkxUploadJobId=-1;
        		//start the name screen
        		dismissDialog(DIALOG_PROGRESS);
        		startNameActivity();
        	}
        	catch (JsonParseException e) {
	        	log.error("doBlinkxUpload error, JsonParseException: ", e);
	        	showDialog(R.string.rentatix_anywhereBlinkxUploadFailed);
        	}
        	catch (JsonMappingException e) {
	        	log.error("doBlinkxUpload error, JsonMappingException: ", e);
		    	showDialog(R.string.rentatix_anywhereBlinkxUploadFailed);
        	}
        	catch (IOException e) {
	        	log.error("doBlinkxUpload error, IOException: ", e);
		    	showDialog(R.string.rentatix_anywhereBlinkxUploadFailed);
        	}
        	
          
        }

        // Dismisses the spinner before the error, so onPrepareDialog has nothing else to close.
        public void JobAbandoned(DataManagerJob job) {
        	isUploadingAug=false;
        	log.error("doBlinkxUpload Abandoned");
        	doBlinkxUploadJobId=-1;
        	dismissDialog(DIALOG_PROGRESS);
        	showDialog(R.string.rentatix_anywhereBlinkxUploadFailed);
        }
    };
    
    /**
     * Shared by image and video uploads. It attaches the bitmap to the returned augmentation and
     * hands the media to the tracker under the augmentation's uid.
     */
    private final DataManagerCallback doUploadCallback=new DataManagerCallback() {
        public void JobComplete(DataManagerJob dataJob, Object result) {
        	try
        	{
        		isUploadingAug=false;
        		AugmentationDTO aug=mapper.readValue((String)result, AugmentationDTO.class);
        		
        		// Job state is the MediaUpload passed with the request, and its concrete type
        		// selects the tracker path below.
        		MediaUpload upload = (MediaUpload)dataJob.getState();
        		
        		aug.setImage(upload.getBitmap());
        		auraDTO.setAugmentation(aug);
        		if (upload instanceof ImageUpload) {
    		    	AppContext.getAppContext().getTracker().insertImageData(upload.getBitmap(), aug.getUid());
    			} else {
    				// copy the video to a temp file and hand it to the tracker from there
    				String tempFile = ((VideoUpload)upload).copyFileToTemp(aug.getUid());
    				// A video goes to the tracker through a temp copy named by the augmentation
    				// uid, with a ".mp4" extension.
    				AppContext.getAppContext().getTracker().copyAugmentationDataFromTempFile(tempFile, aug.getUid(), ".mp4");
    			}
        		
        		//start the name screen
        		dismissDialog(DIALOG_PROGRESS);
        		startNameActivity();
        	}
        	catch (JsonParseException e) {
	        	log.error("doUpload error, JsonParseException: ", e);
	        	showDialog(R.string.rentatix_anywhereUploadFailed);
        	}
        	catch (JsonMappingException e) {
	        	log.error("doUpload error, JsonMappingException: ", e);
		    	showDialog(R.string.rentatix_anywhereUploadFailed);
        	}
        	catch (IOException e) {
	        	log.error("doUpload error, IOException: ", e);
		    	showDialog(R.string.rentatix_anywhereUploadFailed);
        	}
 
        }

        // The spinner is dismissed outside the try, and only showing the error is guarded against
        // a window that is already gone.
        public void JobAbandoned(DataManagerJob job) {
        	dismissDialog(DIALOG_PROGRESS);
        	isUploadingAug=false;
        	try
        	{
	        	showDialog(R.string.rentatix_anywhereUploadFailed);
        	}
        	catch (WindowManager.BadTokenException e) {}
        }
    };
    
    /**
     * Full search result: the list is cleared first so it replaces rather than extends the current
     * rows.
     */
    private final DataManagerCallback searchRentatixResultsCallback=new DataManagerCallback() {
        public void JobComplete(DataManagerJob dataJob, Object result) {
        	rentatixAdapter.clear();
			getRentatixResultsFromJSON((String)result, rentatixAdapter);
        }

        public void JobAbandoned(DataManagerJob job) {
        	try
        	{ 
        		showDialog(DIALOG_SEARCH_ERROR);	        		
        	}
        	catch (WindowManager.BadTokenException e) {};

        }
    };
    
    private final DataManagerCallback searchBlinkxResultsCallback=new DataManagerCallback() {
        public void JobComplete(DataManagerJob dataJob, Object result) {
			// getBlinkxResultsFromJSON clears the adapter itself, so no clear is needed here.
			getBlinkxResultsFromJSON((String)result, blinkxAdapter);
        }

        public void JobAbandoned(DataManagerJob job) {
        	try
        	{ 
        		showDialog(DIALOG_SEARCH_ERROR);	        		
        	}
        	catch (WindowManager.BadTokenException e) {};

        }
    };
   

    /**
     * One ObjectMapper for every read in this class. It is static, so it exists before any
     * instance callback runs, even though it is declared last.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    
    
}
