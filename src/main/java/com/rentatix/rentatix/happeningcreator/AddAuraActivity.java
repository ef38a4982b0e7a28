/*
 * Runs the screen that turns the world image already held in the shared NewAuraDTO into a new
 * anywhere or happening aura. On first creation it starts registering the world with the server.
 * Meanwhile the user picks a photo, video, Blinkx clip or library item as the augmentation, and
 * each pick is sent as a DataManager job whose callback stores the parsed result back in the DTO.
 * Once the world id is known (and, on the automatic path, an augmentation exists),
 * PositionAuraActivity is started; its result triggers createAura, and the create callback sets
 * this screen's result and finishes it. Job ids and upload flags are saved across recreation so
 * the new instance can reattach its callbacks to jobs still running.
 */
package com.rentatix.rentatix.happeningcreator;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.rentatix.rentatix.ErrorDialog;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.application.ChannelSync;
import com.rentatix.rentatix.data.DataManager;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.data.ImageUpload;
import com.rentatix.rentatix.data.MediaUpload;
import com.rentatix.rentatix.data.VideoUpload;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.interfaces.DownloadObserverCallback;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class AddAuraActivity extends Activity
{
    /**
     * Request codes that onActivityResult uses to tell the photo picker, video picker, positioning
     * screen and new-channel screen apart.
     */
    private static final int REQUEST_PICK_PHOTO = 1;
    private static final int REQUEST_PICK_VIDEO = 2;
    private static final int REQUEST_POSITION = 3;
    private static final int REQUEST_NEW_CHANNEL = 4;
    
    private static final ALog log = new ALog("AddAny");
    /**
     * Result codes handed back to the caller through setResult; each failure path picks the
     * anywhere or happening variant from auraDTO.isAnywhere().
     */
    public static int WORLD_TRAINING_FAILED = 1;
    public static int CREATE_ANYWHERE_FAILED = 2;
    public static int CREATE_HAPPENING_FAILED = 3;
    public static int UPLOAD_ANYWHERE_FAILED = 4;
    public static int UPLOAD_HAPPENING_FAILED = 5;
    public static int BLINKX_UPLOAD_FAILED_ANYWHERE = 6;
    public static int BLINKX_UPLOAD_FAILED_HAPPENING = 7;

    /**
     * Bundle keys under which onSaveInstanceState stores the job ids and flags that onCreate reads
     * back.
     */
    private static final String ADD_WORLD_JOB_ID_KEY = "addWorldJobId";
    private static final String DO_UPLOAD_JOB_ID_KEY = "doUploadJobId";
    private static final String DO_VIDEO_UPLOAD_JOB_ID_KEY = "doVideoUploadJobId";
    private static final String DO_BLINKX_UPLOAD_JOB_ID_KEY = "doBlinkxUploadJobId";
    private static final String CREATE_ANYWHERE_JOB_ID_KEY = "createAnywhereJobId";
    private static final String IS_UPLOADING_AUG_KEY = "isUploadingAug";
    private static final String IS_UPLOADING_WORLD_KEY = "isUploadingWorld";

    /**
     * DataManager job ids, where -1 means no job of that kind has been requested by this screen; a
     * -1 world id on creation is what starts world registration.
     */
    private int addWorldJobId = -1;
    private int doUploadJobId = -1;
    private int doVideoUploadJobId = -1;
    private int doBlinkxUploadJobId = -1;
    private int createAnywhereJobId = -1;

    /**
     * isUploadingAug lets a recreated screen show the loading state again, and isUploadingWorld
     * stops retryWorldUpload from starting a second registration while one is running.
     */
    private boolean isUploadingAug = false;
    private boolean isUploadingWorld = false;

    private AddHappeningView rootView; 

    /**
     * Shared DTO from NewAuraDTO.getDTO(), which outlives this activity instance, so the world id
     * and augmentation stored in it by the callbacks survive rotation.
     */
    private NewAuraDTO auraDTO;
    /**
     * Last dialog passed to onPrepareDialog; the world callbacks dismiss it only when it is the
     * progress dialog from a retry.
     */
    private Dialog dialog = null;
    
    /**
     * One mapper shared by all instances; every request method turns off
     * FAIL_ON_UNKNOWN_PROPERTIES first, so server replies with extra fields still map onto the DTO
     * classes.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The DTO is read before the layout so that onStart and onResume, which run right after,
        // find it set.
        auraDTO = NewAuraDTO.getDTO();

        setContentView(R.layout.rentatix_newhappening);

        rootView = (AddHappeningView) findViewById(R.id.rentatix_newHappeningUI);

        setButtonClickHandlers();

        DataManager dataService = AppContext.getAppContext().getDataManager();

        // A saved state means the screen is being recreated, so the jobs from before keep running
        // and only their ids and flags are restored.
        if (savedInstanceState != null)
        {
            isUploadingWorld = savedInstanceState.getBoolean(IS_UPLOADING_WORLD_KEY, false);
            isUploadingAug = savedInstanceState.getBoolean(IS_UPLOADING_AUG_KEY, false);

            addWorldJobId = savedInstanceState.getInt(ADD_WORLD_JOB_ID_KEY, -1);
            doUploadJobId = savedInstanceState.getInt(DO_UPLOAD_JOB_ID_KEY, -1);
            doVideoUploadJobId = savedInstanceState.getInt(DO_VIDEO_UPLOAD_JOB_ID_KEY, -1);
            doBlinkxUploadJobId = savedInstanceState.getInt(DO_BLINKX_UPLOAD_JOB_ID_KEY, -1);
            createAnywhereJobId = savedInstanceState.getInt(CREATE_ANYWHERE_JOB_ID_KEY, -1);
        }

        // Registration starts only on a fresh screen, or when no registration id was saved, so a
        // rotation does not register the world twice.
        if (addWorldJobId == -1)
        {
            addWorld();
        }

        // The augmentation upload is still running, so the preview stays in its loading state
        // until the callback supplies the image.
        if (isUploadingAug)
        {
            rootView.setImageLoading();
        }

        // The callbacks are inner objects of this instance, so the jobs are pointed at the new
        // instance's callbacks; video jobs reuse doUploadCallback because addPlaceholder registers
        // that one.
        dataService.modifyJobCallback(addWorldJobId, addWorldCallback);
        dataService.modifyJobCallback(doUploadJobId, doUploadCallback);
        dataService.modifyJobCallback(doVideoUploadJobId, doUploadCallback);
        dataService.modifyJobCallback(doBlinkxUploadJobId, doBlinkxUploadCallback);
        dataService.modifyJobCallback(createAnywhereJobId, createAnywhereCallback);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Callbacks are detached only when the screen really finishes; on a configuration change
        // the next instance's onCreate replaces them instead.
        if (isFinishing())
        {
            DataManager dataService = AppContext.getAppContext().getDataManager();

            dataService.modifyJobCallback(addWorldJobId, null);
            dataService.modifyJobCallback(doUploadJobId, null);
            dataService.modifyJobCallback(doVideoUploadJobId, null);
            dataService.modifyJobCallback(doBlinkxUploadJobId, null);
            dataService.modifyJobCallback(createAnywhereJobId, null);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Do not start create Anywhere if nothing has been uploaded
        if (auraDTO.getWorldImage() == null)
        {
            // Without a world image nothing can be registered, so the screen ends with the
            // matching create failure code; finish() does not return, so the channel sync below
            // still runs.
            setResult(auraDTO.isAnywhere() ? CREATE_ANYWHERE_FAILED : CREATE_HAPPENING_FAILED);
            finish();
        }
        
        if (auraDTO.isAnywhere() == false)
        {
            // Ensure that we have sync'd the channel list - doesn't hurt to check
            ChannelSync.tickle();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // A recycled bitmap can no longer be drawn, so the preview is shown only for an
        // augmentation whose image is still live, and a stored augmentation means the upload is
        // over.
        if ((auraDTO.getAugmentation() != null) &&
            (auraDTO.getAugmentation().getImage() != null) &&
            !auraDTO.getAugmentation().getImage().isRecycled())
        {
            isUploadingAug = false;
            rootView.setPreviewImage(auraDTO.getAugmentation().getImage());
        }

        // A Blinkx clip left in the DTO is consumed here: the old augmentation is dropped, the URL
        // upload starts, and the field is cleared so the next onStart does not upload the same
        // clip again.
        if (auraDTO.getBlinkxVideo() != null)
        {
            auraDTO.setAugmentation(null);
            rootView.setImageLoading();
            doBlinkxUpload(auraDTO.getBlinkxVideo());
            auraDTO.setBlinkxVideo(null);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean(IS_UPLOADING_WORLD_KEY, isUploadingWorld);
        outState.putBoolean(IS_UPLOADING_AUG_KEY, isUploadingAug);

        outState.putInt(ADD_WORLD_JOB_ID_KEY, addWorldJobId);
        outState.putInt(CREATE_ANYWHERE_JOB_ID_KEY, createAnywhereJobId);
        outState.putInt(DO_UPLOAD_JOB_ID_KEY, doUploadJobId);
        outState.putInt(DO_VIDEO_UPLOAD_JOB_ID_KEY, doVideoUploadJobId);
        outState.putInt(DO_BLINKX_UPLOAD_JOB_ID_KEY, doBlinkxUploadJobId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A photo from the gallery is read into an ImageUpload on the thread pool rather than the
        // UI thread, and doUpload runs on that pool thread too.
        if ((requestCode == REQUEST_PICK_PHOTO) && (resultCode != RESULT_CANCELED) && (data != null))
        {
            // Ensure any old bitmap and augmentation is released regardless of whether the upload
            // succeeds.
            auraDTO.setAugmentation(null);
            rootView.setImageLoading();

            AppContext.getAppContext().getThreadPool().execute(new Runnable()
            {
                @Override
                public void run()
                {
                    ImageUpload img = new ImageUpload(AddAuraActivity.this, data, "augData");
                    doUpload(img);
                }
            });
        }
        else  
        if ((requestCode == REQUEST_PICK_VIDEO) && (resultCode != RESULT_CANCELED) && (data != null))
        {
            // The video size check happens before anything is cleared, so an oversized pick shows
            // an error and keeps the current augmentation.
            VideoUpload vid = new VideoUpload(this, data, "augData");

            if (vid.isOverSizeLimit())
            {
                showDialog(R.string.rentatix_anywhereUploadTooLarge);
            }
            else
            {
                auraDTO.setAugmentation(null);
                rootView.setImageLoading();
                addPlaceholder(vid);
            }
        }
        else if ((requestCode == REQUEST_POSITION) && (resultCode != RESULT_CANCELED))
        {
            // The create-anywhere callback closes this activity once the server has answered.
            rootView.setPreviewImage(null);
            // The positioning screen's result code is passed on for now; the create callback later
            // replaces it with RESULT_OK or a failure code.
            createAura();
            setResult(resultCode);
        }
        else if (requestCode == REQUEST_NEW_CHANNEL)
        {
            // if a new chanel is created or the user presses cancel, empty the data just in case
            NewChannelDTO.destroySingleton();
        }
    }

    /**
     * Wires the screen's buttons; only the channel, photo and video pickers use request codes,
     * while the Blinkx and library screens are started without one, so their choices do not come
     * back through onActivityResult.
     */
    private void setButtonClickHandlers()
    {
        Button channelButton = (Button) findViewById(R.id.rentatix_newChannelButton);
        channelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View button)
            {
                Intent intent = new Intent(AddAuraActivity.this, AddChannelActivity.class);

                AddAuraActivity.this.startActivityForResult(intent, REQUEST_NEW_CHANNEL);
            }
        });

        Button photoButton = (Button) findViewById(R.id.rentatix_happeningPhotoButton);
        photoButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View button)
            {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                galleryIntent.setType("image/*");

                AddAuraActivity.this.startActivityForResult(galleryIntent, REQUEST_PICK_PHOTO);
            }
        });

        Button videoButton = (Button) findViewById(R.id.rentatix_happeningVideoButton);
        videoButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View button)
            {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                galleryIntent.setType("video/*");

                AddAuraActivity.this.startActivityForResult(galleryIntent, REQUEST_PICK_VIDEO);
            }
        });

        Button blinkxButton = (Button) findViewById(R.id.rentatix_happeningBlinkxButton);
        blinkxButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View button)
            {
                Intent intent = new Intent(AddAuraActivity.this, BlinkxResultList.class);

                AddAuraActivity.this.startActivity(intent);
            }
        });

        Button libraryButton = (Button) findViewById(R.id.rentatix_happeningLibraryButton);
        libraryButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View button)
            {
                Intent intent = new Intent(AddAuraActivity.this, AugmentationSearch.class);

                AddAuraActivity.this.startActivity(intent);
            }
        });

        Button saveButton = (Button) findViewById(R.id.rentatix_happeningSaveButton);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View button)
            {
                // The typed title and, for happenings only, the picked channel are copied into the
                // DTO before positioning, since anywhere auras have no channel.
                auraDTO.setTitle(rootView.getHappeningTitle());
                
                if (!auraDTO.isAnywhere())
                {
                    auraDTO.setChannelID(rootView.getChannelId());
                }

                auraDTO.validateMetaData();

                // If world registration failed, retry the registration before adding.
                if (auraDTO.getWorldID() != null)
                {
                    Intent intent = new Intent(AddAuraActivity.this, PositionAuraActivity.class);

                    AddAuraActivity.this.startActivityForResult(intent, REQUEST_POSITION);
                }
                else
                {
                    retryWorldUpload();
                }
            }
        });

        Button cancelButton = (Button) findViewById(R.id.rentatix_happeningCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View button)
            {
                // Cancel reports RESULT_CANCELED and leaves any running jobs to be detached in
                // onDestroy.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void retryWorldUpload()
    {
        // Nothing happens while a registration is running or once a world id exists; otherwise the
        // cancellable progress dialog (id 0) is shown and addWorldCallback dismisses it.
        if (!isUploadingWorld && (auraDTO.getWorldID() == null))
        {
            showDialog(0);
            addWorld();
        }
    }

    /**
     * Called only from addWorldCallback on success, so if the augmentation finishes after the
     * world, positioning waits for the user to press Save.
     */
    private void checkUploadData()
    {
        // If image and world registration are complete, then start the position activity.
        if ((auraDTO.getWorldID() != null) && (auraDTO.getAugmentation() != null))
        {
            Intent intent = new Intent(this, PositionAuraActivity.class);

            startActivityForResult(intent, REQUEST_POSITION);
        }
    }

    private void doUpload(MediaUpload file)
    {
        // The title may be null, and an empty string is sent in that case.
        String name = rootView.getHappeningTitle();
        if (name == null)
        {
            name = "";
        }

        mapper.getDeserializationConfig().set(
                            DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
                            false);

        isUploadingAug = true;
        try
        {
            // The upload object is passed twice because doUploadCallback reads it back from
            // job.getState() to fetch the bitmap and store the media locally.
            doUploadJobId = AppContext.getAppContext().getDataManager().requestCreateAugmentation(doUploadCallback,
                                                                                                  file,
                                                                                                  name,
                                                                                                  file).jobID;
        }
        catch (InterruptedException e)
        {
            // On interruption the screen ends with the upload failure code and also closes the
            // positioning screen if it is open.
            log.error("doUpload error, InterruptedException: ", e);
            setResult(auraDTO.isAnywhere() ? UPLOAD_ANYWHERE_FAILED : UPLOAD_HAPPENING_FAILED);
            finishActivity(REQUEST_POSITION);
            finish();
        }
    }
    
    /**
     * Video counterpart of doUpload: same empty-title fallback and failure handling, but it uses
     * the video augmentation request and stores its job id separately.
     */
    private void addPlaceholder(MediaUpload file)
    {
        String name = rootView.getHappeningTitle();
        if (name == null)
        {
            name = "";
        }

        mapper.getDeserializationConfig().set(
                            DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
                            false);

        isUploadingAug = true;
        try
        {
            doVideoUploadJobId = AppContext.getAppContext().getDataManager().requestCreateVideoAugmentation(doUploadCallback,
                                                                                                  name,
                                                                                                  file).jobID;
        }
        catch (InterruptedException e)
        {
            log.error("doUpload error, InterruptedException: ", e);
            setResult(auraDTO.isAnywhere() ? UPLOAD_ANYWHERE_FAILED : UPLOAD_HAPPENING_FAILED);
            finishActivity(REQUEST_POSITION);
            finish();
        }

    }

    /**
     * Creates an augmentation from the clip's URL; the clip is passed as job state so the callback
     * can take its thumbnail, and no exception is caught here.
     */
    private void doBlinkxUpload(BlinkxVideo video)
    {
        isUploadingAug = true;

        mapper.getDeserializationConfig().set(
                            DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
                            false);

        doBlinkxUploadJobId = AppContext.getAppContext().getDataManager().requestCreateURLAugmentation(
                                                                                                  doBlinkxUploadCallback,
                                                                                                  video.getName(),
                                                                                                  video.getVideoUrl(),
                                                                                                  video).jobID;
    }

    private void addWorld()
    {
        // The flag is raised before the request so retryWorldUpload cannot start a second
        // registration while this one is pending.
        isUploadingWorld = true;

        String name = rootView.getHappeningTitle();
        if (name == null)
        {
            name = "";
        }

        addWorldJobId = AppContext.getAppContext().getDataManager().requestAddWorld(addWorldCallback,
                                                                                    name,
                                                                                    this).jobID;
    }

    /**
     * Runs after positioning: it registers the world id with the aura observer under the anywhere
     * or happening type, starts the happening's media upload where it applies, and then sends the
     * create request whose callback ends this screen.
     */
    private void createAura()
    {
        AppContext appContext = AppContext.getAppContext();

        // Fire off a request to enable the newly created aura.
        appContext.getAuraObserver().registerId(auraDTO.getWorldID(), auraDTO.isAnywhere() ?
                DownloadObserverCallback.ObservableAuraType.TYPE_ANYWHERE
                : DownloadObserverCallback.ObservableAuraType.TYPE_HAPPENING);
        if (auraDTO.isAnywhere() == false)
        {
            // This happening has media, so make sure its upload is started.
            appContext.getHappeningVideoUploader().registerHappeningId(auraDTO.getWorldID());
        }

        // The same create request is used for happenings and anywhere auras; no job state is
        // attached.
        createAnywhereJobId = appContext.getDataManager().requestCreateAnywhere(createAnywhereCallback, null).jobID;
    }

    /**
     * Handles the Blinkx URL upload: the reply string is mapped to an AugmentationDTO, given the
     * clip's thumbnail as its image, stored in the DTO and previewed.
     */
    private final DataManagerCallback doBlinkxUploadCallback = new DataManagerCallback()
    {
        @Override
        public void JobComplete(DataManagerJob job, Object results)
        {
            try
            {
                // The flag is cleared before parsing so that failed replies also end the loading
                // state.
                isUploadingAug = false;
                AugmentationDTO aug = mapper.readValue((String) results, AugmentationDTO.class);
                BlinkxVideo video = (BlinkxVideo) job.getState();

                // Save the image from the Blinkx video in the augmentation DTO so that it can
                // still be retrieved if the activity is destroyed.
                aug.setImage(video.getThumbnail());

                auraDTO.setAugmentation(aug);
                rootView.setPreviewImage(aug.getImage());
            }
            catch (JsonParseException e)
            {
                rootView.setPreviewImage(null);
                log.error("doBlinkxUpload error, JsonParseException: ", e);
                showDialog(R.string.rentatix_anywhereBlinkxUploadFailed);
            }
            catch (JsonMappingException e)
            {
                rootView.setPreviewImage(null);
                log.error("doBlinkxUpload error, JsonMappingException: ", e);
                showDialog(R.string.rentatix_anywhereBlinkxUploadFailed);
            }
            catch (IOException e)
            {
                rootView.setPreviewImage(null);
                log.error("doBlinkxUpload error, IOException: ", e);
                showDialog(R.string.rentatix_anywhereBlinkxUploadFailed);
            }
        }

        @Override
        public void JobAbandoned(DataManagerJob job)
        {
            // An abandoned job ends the same way as a failed reply, with an empty preview and the
            // failure dialog.
            isUploadingAug = false;
            rootView.setPreviewImage(null);

            log.error("doBlinkxUpload Abandoned");

            showDialog(R.string.rentatix_anywhereBlinkxUploadFailed);
        }
    };

    /**
     * Handles photo and video uploads: the reply becomes an AugmentationDTO carrying the upload's
     * bitmap, and the media is then stored locally under the augmentation's uid.
     */
    private final DataManagerCallback doUploadCallback = new DataManagerCallback()
    {
        @Override
        public void JobComplete(DataManagerJob job, Object results)
        {
            try
            {
                isUploadingAug = false;

                // Save the image in the augmentation DTO so that it can still be retrieved if the
                // activity is destroyed.
                AugmentationDTO aug = mapper.readValue((String) results, AugmentationDTO.class);
                MediaUpload upload = (MediaUpload) job.getState();

                aug.setImage(upload.getBitmap());
                auraDTO.setAugmentation(aug);
                rootView.setPreviewImage(aug.getImage());

                // Do the housekeeping for this local augmentation.
                if (upload instanceof ImageUpload)
                {
                    // Photos are handed to the tracker as a bitmap, while videos are first copied
                    // to a temp file named after the uid and then copied into the tracker's data
                    // with an .mp4 extension.
                    AppContext.getAppContext().getTracker().insertImageData(upload.getBitmap(), aug.getUid());
                }
                else
                {
                    String tempFile = ((VideoUpload) upload).copyFileToTemp(aug.getUid());
                    AppContext.getAppContext().getTracker().copyAugmentationDataFromTempFile(tempFile, aug.getUid(),
                            ".mp4");
                }
            }
            catch (JsonParseException e)
            {
                rootView.setPreviewImage(null);
                log.error("doUpload error, JsonParseException: ", e);
                showDialog(R.string.rentatix_anywhereUploadFailed);
            }
            catch (JsonMappingException e)
            {
                rootView.setPreviewImage(null);
                log.error("doUpload error, JsonMappingException: ", e);
                showDialog(R.string.rentatix_anywhereUploadFailed);
            }
            catch (IOException e)
            {
                rootView.setPreviewImage(null);
                log.error("doUpload error, IOException: ", e);
                showDialog(R.string.rentatix_anywhereUploadFailed);
            }
        }

        @Override
        public void JobAbandoned(DataManagerJob job)
        {
            // The failure dialog may be shown after the window is gone, which raises
            // BadTokenException; that exception is caught and ignored.
            isUploadingAug = false;
            rootView.setPreviewImage(null);

            try
            {
                showDialog(R.string.rentatix_anywhereUploadFailed);
            }
            catch (WindowManager.BadTokenException e)
            {
                // Eat this exception as the activity is most likely in the process of being
                // destroyed.
            }
        }
    };

    /**
     * Ends the whole flow: on success a happening also raises its channel's aura count before
     * RESULT_OK is returned.
     */
    private final DataManagerCallback createAnywhereCallback = new DataManagerCallback()
    {
        @Override
        public void JobComplete(DataManagerJob job, Object results)
        {
            if(!auraDTO.isAnywhere())
            {
                AppContext.getAppContext().getDataManager().incrementAuraCount(auraDTO.getChannelID());
            }
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void JobAbandoned(DataManagerJob job)
        {
            log.error("createAnywhere Abandoned");

            // On failure the positioning screen is closed as well, so the caller receives only the
            // create failure code.
            setResult(auraDTO.isAnywhere() ? CREATE_ANYWHERE_FAILED : CREATE_HAPPENING_FAILED);
            finishActivity(REQUEST_POSITION);
            finish();
        }
    };

    /**
     * Handles world registration: it always clears the running flag and any retry progress dialog,
     * then stores the world id when the reply reports the world as ok.
     */
    private final DataManagerCallback addWorldCallback = new DataManagerCallback()
    {
        @Override
        public void JobComplete(DataManagerJob job, Object results)
        {
            try
            {
                isUploadingWorld = false;
                // The wait dialog of a retry, the only progress dialog, ends with the registration.
                if (dialog instanceof ProgressDialog)
                {
                    dialog.dismiss();
                }

                WorldDTO world = mapper.readValue((String) results, WorldDTO.class);

                if (world.isOk())
                {
                    // Save the world id so that it can still be retrieved if the activity is
                    // destroyed.
                    auraDTO.setWorldID(world.getUid());
                    // With the world id stored, positioning starts right away if an augmentation
                    // is already present.
                    checkUploadData();
                }
                else
                {
                    // The network error dialog, whose OK button retries registration, appears only
                    // once an augmentation exists; otherwise the failure is just logged, and Save
                    // will retry because the world id is still null.
                    if (auraDTO.getAugmentation() != null)
                    {
                        showDialog(R.string.rentatix_networkError);
                    }

                    log.error("World training failed, world is not ok");
                }
            }
            catch (JsonParseException e)
            {
                if (auraDTO.getAugmentation() != null)
                {
                    showDialog(R.string.rentatix_networkError);
                }

                log.error("World training failed, JsonParseException: ", e);
            }
            catch (JsonMappingException e)
            {
                if (auraDTO.getAugmentation() != null)
                {
                    showDialog(R.string.rentatix_networkError);
                }

                log.error("World training failed, JsonMappingException: ", e);
            }
            catch (IOException e)
            {
                if (auraDTO.getAugmentation() != null)
                {
                    showDialog(R.string.rentatix_networkError);
                }

                log.error("World training failed, IOException: ", e);
            }
        }

        @Override
        public void JobAbandoned(DataManagerJob job)
        {
            try
            {
                // An abandoned registration leaves no world id, so the retry guard allows the next
                // attempt; a BadTokenException from showing the dialog is caught and ignored.
                isUploadingWorld = false;
                if (dialog instanceof ProgressDialog)
                {
                    dialog.dismiss();
                }

                if (auraDTO.getAugmentation() != null)
                {
                    showDialog(R.string.rentatix_networkError);
                }

                log.error("World training failed, job abandoned");
                
            }
            catch (WindowManager.BadTokenException e)
            {
                // Eat this exception as the activity is likely in the process of being 
                // destroyed. 
            }
        }
    };
    /*
        Dismisses the previously shown dialog when a different one is about to be shown
    */
    @Override
    protected void onPrepareDialog(int id, Dialog newDialog)
    {        
        // Activity reuses the dialog it cached for each id, so the same instance comes back on a
        // repeat call; only a different dialog replaces the tracked one and dismisses the old one
        // first.
        if (!newDialog.equals(dialog))
        {
            if (dialog != null && dialog.isShowing())
            {
                dialog.dismiss();        
            }
        
            dialog = newDialog;
        }
    }
    /*
        Creates the progress dialog (cancelling it cancels the world registration), the network
        error dialog with a retry option, and the generic error dialogs
    */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        // This local shadows the field, which only onPrepareDialog sets.
        Dialog dialog;

        if (id == 0)
        {
            // Id 0 is the wait dialog shown by retryWorldUpload; cancelling it cancels the
            // registration job and clears the flag so the user can retry.
            ProgressDialog progressDialog = new ProgressDialog(this);

            dialog = progressDialog;
            progressDialog.setMessage(getResources().getString(R.string.rentatix_wait_message));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                                               {
                                            public void onCancel(DialogInterface dialog)
                                            {
                                                AppContext.getAppContext().getDataManager().cancelDownloadJob(addWorldJobId);
                                                isUploadingWorld = false;
                                            }
                });
        }
        else if (id == R.string.rentatix_networkError)
        {
            // The network error dialog retries registration from OK; retryWorldUpload itself does
            // nothing while a registration runs or once a world id exists.
            final Dialog errorDialog = new Dialog(this, R.style.rentatix_AlertDialog);

            errorDialog.setContentView(R.layout.rentatix_alertdialog);
            errorDialog.setTitle(R.string.rentatix_error_text);

            // Set the message text
            TextView textView = (TextView) errorDialog.findViewById(R.id.rentatix_alert_text);
            textView.setText(R.string.rentatix_networkError);

            // Set the OK button text
            Button OKButton = (Button) errorDialog.findViewById(R.id.rentatix_OKButton);
            OKButton.setText(R.string.rentatix_error_dialog_button1);
            OKButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    retryWorldUpload();
                    errorDialog.dismiss();
                }
            });

            // Set the Cancel button listener
            Button cancelButton = (Button) errorDialog.findViewById(R.id.rentatix_cancel_button);
            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    errorDialog.dismiss();
                }
            });

            dialog = errorDialog;
        }
        else
        {
            // Any other id is passed straight to ErrorDialog; every caller here passes a string
            // resource id.
            dialog = new ErrorDialog(this,id).create();
        }

        return dialog;
    }
}
