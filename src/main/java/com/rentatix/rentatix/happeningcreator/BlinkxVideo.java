package com.rentatix.rentatix.happeningcreator;

import android.graphics.Bitmap;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One video from a Blinkx search result, read from JSON. The thumbnail bitmap is set later, once
 * the picture at thumbnailUrl has been loaded.
 */
public class BlinkxVideo {
	private final String name;
	private final String description;
	private final String videoUrl;
	private final String thumbnailUrl;
	private Bitmap thumbnail;

	@JsonCreator
	public BlinkxVideo(
			@JsonProperty("name") String name,
			@JsonProperty("description") String description,
			@JsonProperty("videoUrl") String videoUrl,
			@JsonProperty("thumbnailUrl") String thumbnailUrl
	) {
		this.name = name;
		this.description = description;
		this.videoUrl = videoUrl;
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	/**
	 * Kept out of JSON both ways. It stays null until setThumbnail is called after the picture has
	 * loaded.
	 */
	@JsonIgnore
	public Bitmap getThumbnail() {
		return thumbnail;
	}

	@JsonIgnore
	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}
}
