/*
 * Holds the identifiers, display fields, URLs and playback flags of one augmentation, built either
 * from JSON through Jackson or directly from code. Both shorter constructors delegate to the full
 * constructor, which swaps in the shared placeholder video URL when the placeholder flag is set.
 * The JSON constructor converts its string and boxed inputs (type, layer, loop, fullscreen) and
 * then fills the action URL array in place after delegating. Only the revision id and the data URL
 * have methods that change them after construction, through invalidate and setAugDataUrl.
 */
package com.rentatix.rentatix;

import com.rentatix.rentatix.application.AugmentationType;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The basic augmentation object.
 */
public class Augmentation {
	
	/**
	 * Video URL that replaces augDataUrl when an augmentation is flagged as a placeholder; the
	 * basic constructor also compares against it to derive that flag.
	 */
	public static final String shareplaceholderURL = "http://cdn.rentatix.com./aurasmavideos/placeholder.mp4";
	private boolean isSuperChannel = false;
	private boolean doesLoop = true;
	private boolean forceFullscreen = false;
	/**
	 * Records whether the JSON supplied supportsFullscreen at all, separately from its value,
	 * which is kept in forceFullscreen.
	 */
	private boolean hasForceFullscreen = false;
	    
    /**
     * One entry of the JSON actions array; the JSON constructor accepts only type "url", whose
     * value becomes an action URL.
     */
    public static class WorldCTA {
		public String type;
		public String value;
	}
    
    /**
     * Final and initialised to null, so no constructor can set it and getIconImage returns null
     * for every instance.
     */
    private final byte[] iconImage = null;
    private final String linkId;
	private final String worldId;
	private final String augId;
	private final String auraId;
	private final AugmentationType type;
	private final int layer;
	private final String creatorUsername;
	/**
	 * Not final so that invalidate can reset it.
	 */
	private String revisionId;
	private final String augRevId;
	private final String name;
	private final String channel;
	private String augDataUrl;
	private final Point3D[] anchorPoints;
	private final String[] actionUrls;	
	
	/**
	 * Constructor used for JSON deserialisation.
	 */
	@JsonCreator
	public Augmentation ( @JsonProperty("uuid") final String linkId,
			@JsonProperty("worlduuid") final String worldId,
		    @JsonProperty("augId") final String augId,
			@JsonProperty("rev") final String rev,
			@JsonProperty("augRev") final String augRev,
			@JsonProperty("name") final String name,
			@JsonProperty("auraId") final String auraId,
			@JsonProperty("channelId") final String channel,
			@JsonProperty("augDataUrl") final String augDataUrl,
			@JsonProperty("placeholder") final boolean placeholder,
			@JsonProperty("anchorPoints") final Point3D[] anchorPoints,
			@JsonProperty("actions") final WorldCTA[] actions,
			@JsonProperty("augType") final String type,
			@JsonProperty("creatorUsername") final String creatorUsername,
			@JsonProperty("layer") final String layer,
			@JsonProperty("superChannel") final boolean isSuperChannel,
			@JsonProperty("loop") final Boolean doesLoop,
            @JsonProperty("supportsFullscreen") final Boolean supportsFullscreen
            ) throws InstantiationException {
		// The empty actionUrls array is created here and stored by reference, so the loop below
		// fills the field after delegation. layer must be a decimal integer string, because
		// Integer.parseInt throws NumberFormatException otherwise. A missing loop value defaults
		// to true. supportsFullscreen maps to forceFullscreen and hasForceFullscreen as follows:
		// null gives (false, false), true gives (true, true), false gives (false, true).
		this(linkId, worldId, augId, auraId, rev, augRev, name, channel, augDataUrl, placeholder, anchorPoints, new String[actions.length],
		          AugmentationType.fromString(type), creatorUsername, Integer.parseInt(layer), isSuperChannel, (
	                    doesLoop == null ? true : doesLoop), (supportsFullscreen == null ? false : supportsFullscreen), (supportsFullscreen != null));
		
		// An action with no type, or with a type other than url, aborts construction with an
		// InstantiationException naming its index and the link id; for example, a second action of
		// type "video" reports index 1.
		for (int ii = 0; ii < actions.length; ii++) {
			final WorldCTA action = actions[ii];
			if (action.type == null) {
				throw new InstantiationException("No type set for action " + ii + " in "+ linkId + ".");
			}			
			
			final String actionType = action.type;
			// compareTo returning 0 means exact, case-sensitive equality, so a type of "URL" is
			// rejected.
			if (actionType.compareTo("url") == 0) {
				actionUrls[ii] = action.value;			
			}
			else {
				throw new InstantiationException("Unrecognised type: " + actionType + " for action " + ii + " in " + linkId + ".");
			}
		}
	}
	
	/**
	 * Constructor used to create Augmentation objects with only the basic identifiers.
	 * @param linkId The link ID for the augmentation.
	 * @param augId The augmentation ID for the augmentation.
	 * @param revId The revision ID for the augmentation.
	 * @param augRevId The augmentation revision ID for the augmentation.
	 * @param augDataURL The augmentation data URL for the augmentation.
	 * @param worldId The world ID for the augmentation.
	 */
	public Augmentation (String linkId, String augId, String revId, String augRevId, String augDataURL, String worldId) {
		// The placeholder flag is derived by comparing the URL with shareplaceholderURL, so
		// augDataURL must not be null. The other fields get defaults: empty auraId and name, no
		// anchors or actions, Unknown type, layer 0, looping on, fullscreen off and not specified.
		this(linkId, worldId, augId, "", revId, augRevId, "", null, augDataURL, augDataURL.equals(shareplaceholderURL), null, null, AugmentationType.Unknown, null, 0, false, true, false, false);
	}
	
	public Augmentation(final String linkId, final String worldId, final String augId, final String auraId, final String revisionId,
            final String augRevId, final String name, final String channel, final String augDataUrl, final boolean placeholder,
            final Point3D[] anchorPoints, final String[] actionUrls, final AugmentationType type, final String creatorUsername, final int layer,
            final boolean isSuperChannel, final boolean doesLoop, final boolean forceFullscreen, final boolean hasForceFullscreen) {
        this.linkId = linkId;
        this.worldId = worldId;
		this.augId = augId;
		this.auraId = auraId;		
		this.type = type;
		this.layer = layer;
		this.creatorUsername = creatorUsername;
		this.revisionId = revisionId;
		this.augRevId = augRevId;
		this.name = name;
		this.channel = channel;
		
		// When placeholder is set, the augDataUrl argument is ignored.
		if (placeholder) {
			this.augDataUrl = shareplaceholderURL;
        } else {
			this.augDataUrl = augDataUrl; 
        }		
		
		this.anchorPoints = anchorPoints;
		this.actionUrls = actionUrls;
		this.isSuperChannel = isSuperChannel;
		this.doesLoop = doesLoop;
		this.forceFullscreen = forceFullscreen;
		this.hasForceFullscreen = hasForceFullscreen;
	}	
	
	public String getAugId() {
		return augId;
	}

	/**
	 * retrieve linkId, AKA augmentationUUID.
	 * @return the UUID string
	 */
	public String getLinkId () {
	    return linkId;
	}

	/**
	 * retrieve the linkId and call it uuid
	 * @return the uuid string
	 */
	public String getUUID () {
        return linkId;
	}

    /**
     * @return revisionId
     */
    public String getRevisionId () {
        return revisionId;
    }

    /**
     * @return the augmentation revision id
     */
    public String getAugRevId() {
        return augRevId;
    }

    /**
	 * @return rev
	 */
	public String getRev () {
		// Returns the same field as getRevisionId.
		return revisionId;
	}

	/**
	 * @return auraId
	 */
	public String getAuraId () {
		return auraId;
	}
	
	public String getWorldId() {
		return worldId;
	}
	
	public String getAugDataUrl () {
		return augDataUrl;
	}
	
	public byte[] getIconImage() {
		return iconImage;
	}	

	public String[] getActionUrls () {
		return actionUrls;
	}
	
	public String getChannelId() {
		return channel;
	}
	
	public String getName() {
		return name;
	}
	
	public String getCreatorUsername() {
	    return creatorUsername;
	}
	
	/**
	 * Replaces the stored URL, including a placeholder URL substituted at construction.
	 */
	public void setAugDataUrl(final String augDataUrl) {
		this.augDataUrl = augDataUrl;
	}
	
	public int getLayer() {		
		return layer;
	}

    public boolean isSuperChannel() {
        return isSuperChannel;
    }
	
	@Override
	public String toString() {
		return linkId + ": " + name;
	}
	
	/**
	 * Sets the revision id to "0", which getRevisionId and getRev then return.
	 */
	public void invalidate() {
		revisionId = "0";
	}
}
