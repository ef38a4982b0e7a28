/*
 * Holds, in one process-wide instance, everything gathered while creating an aura: the chosen
 * channel, the world's id, location, image and title, and the augmentation with its training data,
 * corner positions, video, heading and pitch. getDTO creates the instance on first use, and the
 * activities read and write it in turn. destroySingleton recycles the world image and augmentation
 * and drops the instance, so the next getDTO starts empty. validateMetaData reports whether the
 * fields needed to save are present.
 */
package com.rentatix.rentatix.happeningcreator;

import android.graphics.Bitmap;

import com.rentatix.rentatix.LatLong;
import com.rentatix.rentatix.data.CroppedPhotoUpload;

public class NewAuraDTO {
    /**
     * Shared by every activity in the creation flow; null after destroySingleton until the next
     * getDTO.
     */
    protected static NewAuraDTO auraDTO = null;
    
	// Channel
    private String ChannelID;
    
	// World
    private String worldID;
    private LatLong location;
    private boolean isAnywhere;    
	private CroppedPhotoUpload worldImage;
	private String title;
	
	//Augmentation
	private AugmentationDTO augmentation;
	private byte[] training;
	private double[] augmentationPos;
	private BlinkxVideo blinkxVideo;
	private double heading;
	private double pitch;
	
	public static NewAuraDTO getDTO() throws IllegalArgumentException {
	    if (auraDTO == null) {
	        auraDTO = new NewAuraDTO();
	    }

	    return auraDTO;
	}

    /**
     * Images are recycled before the reference is dropped, so any caller still holding them must
     * not draw them afterwards.
     */
    public static void destroySingleton() {
        if (auraDTO != null) {
            if (auraDTO.worldImage != null) {
                auraDTO.worldImage.recycle();
            }
            if (auraDTO.augmentation != null) {
                auraDTO.augmentation.recycle();
            }
            
            auraDTO = null;
        }
    }

	public CroppedPhotoUpload getWorldImage() {
        return worldImage;
    }

	/**
	 * Requires setWorldImage to have been called; with no world image this throws a
	 * NullPointerException.
	 */
	public Bitmap getWorldBitmap() {
		return worldImage.getFullBitmap();
	}
    
	public void setWorldImage(CroppedPhotoUpload worldImage) {
        this.worldImage = worldImage;
    }
    
	public int getOrientation() {
		return worldImage.getOrientation();
	}

	public double getOrientationForTracker() {
		// Converts the image orientation in degrees to a negative angle in radians for the
		// tracker, for example 90 gives (270 − 360) = −90 degrees, which is −π/2, and 0 gives (0 −
		// 360) = −360 degrees, which is −2π.
		return (Math.PI * ((((360 - worldImage.getOrientation()) % 360) - 360)) / 180);
	}

	public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public AugmentationDTO getAugmentation() {
        return augmentation;
    }

    public void setAugmentation(AugmentationDTO aug) {
        this.augmentation = aug;        
    }

	public byte[] getTraining() {
		return training;
	}

	public void setTraining(byte[] training) {
		this.training = training;
	}

	public double[] getAugmentationPos() {
		return augmentationPos;
	}

	public void setAugmentationPos(double[] augmentationPos) {
		if (augmentationPos == null) {
			// A null position is replaced by a unit square given as four x,y pairs: (0,0), (1,0),
			// (0,1), (1,1).
			augmentationPos = new double[] {0.0, 0.0, 1.0, 0.0, 0.0, 1.0, 1.0, 1.0};
		}
		this.augmentationPos = augmentationPos;
	}

	public BlinkxVideo getBlinkxVideo() {
		return blinkxVideo;
	}

	public void setBlinkxVideo(BlinkxVideo blinkxVideo) {
		this.blinkxVideo = blinkxVideo;
	}

	public  boolean validateMetaData() {
		// A title and an augmentation with a uid are always required; a channel id is required
		// only when the aura is not placed anywhere.
		return (  ( getTitle() != null )
			   && ( augmentation != null )
			   && ( ( getAugmentation().getUid() != null ) )
			   && ( isAnywhere || ( ChannelID != null ) )
			   );
	}
	
	public String getChannelID() {
		return ChannelID;
	}

	public void setChannelID(String channelID) {
		ChannelID = channelID;
	}
	public String getWorldID() {
		return worldID;
	}

	public void setWorldID(String worldID) {
		this.worldID = worldID;
	}

	public LatLong getLocation() {
		return location;
	}
	
	public void setLocation(LatLong location) {
		this.location = location;
	}
	
    public boolean isAnywhere() {
        return isAnywhere;
    }

    public void setAnywhere(boolean isAnywhere) {
        this.isAnywhere = isAnywhere;
    }

	public double getHeading() {
		return heading;
	}

	public void setHeading(double heading) {
		this.heading = heading;
	}

	public double getPitch() {
		return pitch;
	}

	public void setPitch(double pitch) {
		this.pitch = pitch;
	}
}
