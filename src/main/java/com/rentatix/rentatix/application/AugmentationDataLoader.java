/*
 * Loads augmentation content on request and hands it to the tracker. onAugmentationEvent takes an
 * AugmentationDataRequired event, builds the server path and asks the DataManager for the
 * download, passing itself as callback and the event as job state. JobComplete and JobAbandoned
 * read the ids and type back from that state. Image data arrive as bytes and are decoded to a
 * Bitmap, while every other type arrives as a String and is copied from that temp file under the
 * data id.
 */
package com.rentatix.rentatix.application;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rentatix.rentatix.augmentationevents.AugmentationDataRequired;
import com.rentatix.rentatix.augmentationevents.AugmentationEvent;
import com.rentatix.rentatix.augmentationevents.AugmentationEventHandler;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.interfaces.TrackerInterface;

public class AugmentationDataLoader implements AugmentationEventHandler, DataManagerCallback {
	
	// define logger
	private static final ALog log = new ALog("augData");
	
	@Override
	public void onAugmentationEvent(AugmentationEvent augEvent) {
		
		// only requests for augmentation data are handled
		if (augEvent instanceof AugmentationDataRequired)
		{
			final String augDataId = ((AugmentationDataRequired)augEvent).getAugDataId();
			final AugmentationType augType = ((AugmentationDataRequired)augEvent).getAugType();
			// A null or empty URL in the event is replaced by a path built from the id and type; a
			// given URL is kept as is.
			final String augDataUrl = createAugDataUrl(augDataId, augType, ((AugmentationDataRequired)augEvent).getAugDataUrl());
			boolean preload = ((AugmentationDataRequired)augEvent).isPreload();
				
			log.info("Requesting data for augmentationData: " + augDataId + " of type " + augType);
			// Image types use the image request, whose result JobComplete decodes from bytes; all
			// other types use the general request, which also takes the data id.
			if (augType == AugmentationType.Image)
				AppContext.getAppContext().getDataManager().requestAugmentationImageData(this, augDataUrl, preload, augEvent);
			else
				AppContext.getAppContext().getDataManager().requestAugmentationData(this, augDataUrl, augDataId, preload, augEvent);
		}
		else
		{
			log.error("Recieved unknown event");
		}	
	}
	
	private String createAugDataUrl(String augDataId, final AugmentationType augType, String augDataUrl)
	{
		// The switch runs only when no URL came with the event. Example: id 42 of type Video gives
		// /videos/42-0/video_ep_128k.mp4, Animation gives /videos/42-0/animation.tar, and Image or
		// any other type gives the getAugData query.
		if ((null == augDataUrl) || (augDataUrl.equals("")))
		switch (augType)
		{
			// get the augmentation images require a different URL to the normal image data
			case Image:
				augDataUrl = "/augmentation/getAugData?augId=" + augDataId;
				break;	
				
			case Animation:
				augDataUrl = "/videos/" + augDataId + "-0/animation.tar";
				break;
				
			case Video:
				augDataUrl = "/videos/" + augDataId + "-0/video_ep_128k.mp4";
				break;
				
			default:
				augDataUrl = "/augmentation/getAugData?augId=" + augDataId;
				break;
		}
		
		return augDataUrl;	
		
	}

	@Override
	public void JobAbandoned(DataManagerJob job) {
		log.error("Failed to retrieve data for augmentation: " + ((AugmentationEvent)job.getState()).getAugID());
	}

	@Override
	public void JobComplete(DataManagerJob job, Object results) {
		
		AugmentationEvent augEvent = (AugmentationEvent)job.getState();
		String augDataId = ((AugmentationDataRequired)augEvent).getAugDataId();
		String augId = augEvent.getAugID();
		AugmentationType augType = ((AugmentationDataRequired)augEvent).getAugType();
		
		if (results != null)
		{	
			// getTracker creates the tracker under its lock if none exists yet, so the first
			// completed download can block on that costly setup.
			TrackerInterface tracker = AppContext.getAppContext().getTracker();
			
			if (augType == AugmentationType.Image)
			{
				log.info("Retrieved image data imagetype for augmentation " + augId);
				Bitmap image = BitmapFactory.decodeByteArray((byte[])results, 0, ((byte[])results).length);
				// decodeByteArray returns null for bytes it cannot decode, and then nothing is
				// stored.
				if (image == null)
					log.error("Error decoding image");
				else
					tracker.insertImageData(image, augDataId);
			} 
			else if (augType == AugmentationType.Video)
			{
				log.info("Retrieved data for augmentation video " + augId);
				
				// The third argument is the extension: .mp4 for Video, .agf for ModelAGF, none for
				// the rest.
				tracker.copyAugmentationDataFromTempFile((String)results, augDataId, ".mp4");
			}
			else if (augType == AugmentationType.ModelAGF)
			{
				log.info("Retrieved data for augmentation ModelAGF " + augId);
				
				tracker.copyAugmentationDataFromTempFile((String)results, augDataId, ".agf");
			}
			else
			{
				log.info("Retrieved data for augmentation " + augId);
				tracker.copyAugmentationDataFromTempFile((String)results, augDataId, "");		
			}
		}
		else
		{
			log.error("Failed to retrieve data for augmentation: " + augId);
		}
	}	
}
