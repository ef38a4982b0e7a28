/*
 * Keeps the icon image, title and description for a new channel in a single shared instance that
 * getDTO creates on demand. validateMetaData throws a numbered exception whose message depends on
 * which required fields are missing.
 */
package com.rentatix.rentatix.happeningcreator;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.data.ImageUpload;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;

public class NewChannelDTO {
	private static NewChannelDTO channelDTO = null;

	// Channel
	private ImageUpload iconImage;
	private String title;
	private String description;

	/**
	 * Private, so getDTO is the only way to obtain an instance.
	 */
	private NewChannelDTO() {
		super();
	}

	public static NewChannelDTO getDTO() {
		if (channelDTO == null)
			channelDTO = new NewChannelDTO();

		return channelDTO;
	}

	/**
	 * Only drops the reference; unlike NewAuraDTO, the icon image is not recycled here.
	 */
	public static void destroySingleton() {
		channelDTO = null;
	}

	public ImageUpload getIconImage() {
		return iconImage;
	}

	public void setIconImage(ImageUpload iconImage) {
		this.iconImage = iconImage;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void validateMetaData() throws RentatixNumberedException {
		// Both missing gives one combined error rather than two; the description is never checked.
		if (getTitle() == null && getIconImage() == null)
			throw new RentatixNumberedException(R.string.rentatix_channelNoTitleOrImageError);
		else if (getTitle() == null)
			throw new RentatixNumberedException(R.string.rentatix_channelNoTitleError);
		else if (getIconImage() == null)
			throw new RentatixNumberedException(R.string.rentatix_channelNoImageError);
	}
}
