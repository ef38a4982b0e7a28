/*
 * Holds one augmentation built by Jackson from a search result object. The constructor decodes the
 * base64 image into a Bitmap, picks the data URL from one of two properties and converts the type
 * string; recycle frees the bitmap.
 */
package com.rentatix.rentatix.happeningcreator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.rentatix.rentatix.application.AugmentationType;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class AugmentationDTO {
	
	private final String title;
	private final AugmentationType type;
	private final String uid;
	private String augDataUrl;
	private Bitmap image;

	@JsonCreator
	public AugmentationDTO(
			@JsonProperty("name") String title,
			@JsonProperty("imageData") String image,
			@JsonProperty("_id") String uid,
			@JsonProperty("augDataUrl") String augDataUrlFromAurasmas,
			@JsonProperty("url") String augDataUrlFromBlinkx,
			@JsonProperty("augType") String type
	) {
		this.title = title;
		if (image != null) {
			// If the bytes are not a decodable image, decodeByteArray returns null and the image
			// stays null.
			byte[] imageBytes = Base64.decode(image, Base64.DEFAULT);
			this.image = BitmapFactory.decodeByteArray(imageBytes, 0,
					imageBytes.length);
		}
		this.uid = uid;
		// "augDataUrl" wins over "url"; with neither, the empty string is stored instead of null.
		if (augDataUrlFromAurasmas != null)
			this.augDataUrl = augDataUrlFromAurasmas;
		else if (augDataUrlFromBlinkx != null)
			this.augDataUrl = augDataUrlFromBlinkx;
		else this.augDataUrl = "";
		this.type =  AugmentationType.fromString(type);
	}

	public String getTitle() {
		return title;
	}
	
	public Bitmap getImage() {
		return image;
	}
	@JsonIgnore
	public void setImage(Bitmap image) {
		this.image = image;
	}
	
	public String getUid() {
		return uid;
	}
	
	public String getAugDataUrl() {
		return augDataUrl;
	}
	
	public void setAugDataUrl(String augDataUrl) {
		this.augDataUrl = augDataUrl;
	}

	
	public AugmentationType getType(){
		return type;
	}
	
	/**
	 * After this getImage returns null, and repeated calls do nothing further.
	 */
	public void recycle() {
		if (image != null) {
			image.recycle();
			image = null;
		}
	}
}
