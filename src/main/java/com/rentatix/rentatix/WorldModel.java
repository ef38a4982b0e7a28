package com.rentatix.rentatix;

import android.util.Base64;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Holds one world's identity, revision, signature and serialized model bytes, plus an optional
 * thumbnail, location and compass heading.
 */
public class WorldModel
{
    /**
     * Built by Jackson from a {"left", "right"} pair; only the derived midpoint is kept.
     */
    public static class WorldHeading
    {
        public double heading;

        @JsonCreator
        public WorldHeading( @JsonProperty("left") double left, @JsonProperty("right") double right )
        {
            // heading is the midpoint of the left/right range, wrapping past 360
            if ( right < left )
            {
                // A range that crosses north, e.g. left 350 and right 10, becomes 350..370 so the
                // midpoint is 360 rather than 180.
                right += 360;
            }
            heading = ( left + right ) / 2;

            // Normalises into [0, 360): 360 from the example above ends up as 0, and negative
            // inputs are lifted.
            while ( heading < 0 )
            {
                heading += 360;
            }

            while ( heading >= 360 )
            {
                heading -= 360;
            }

        }
    }

    private String      worldId;
    private String      revisionId;
    private byte[]      thumbnail = null;
    private LatLong     location;
    private String      dataSignature;
    private final byte[] serialization;
    /**
     * Distinguishes "no heading" from a real heading of 0, since heading defaults to 0.
     */
    private boolean     hasHeading = false;
    private float       heading = 0;

    /**
     * Used by Jackson; model and thumbnail arrive as Base64 strings, and a missing field leaves
     * the matching member null.
     */
    @JsonCreator
    public WorldModel( @JsonProperty("uuid") String worldId, @JsonProperty("rev") String revisionId,
            @JsonProperty("signature") String signature, @JsonProperty("modeldata") String model, @JsonProperty("thumbnail") String thumb,
            @JsonProperty("lat") Double lat, @JsonProperty("long") Double lng, @JsonProperty("heading") WorldHeading heading )
    {
        this.setWorldId( worldId );
        this.setRevisionId( revisionId );
        setDataSignature( signature );
        // Assigned on every path because serialization is final.
        serialization = ( model != null ) ? Base64.decode( model, Base64.DEFAULT )  : null;

        if ( thumb != null )
            thumbnail = Base64.decode( thumb, Base64.DEFAULT );

        // A location is only built when both coordinates are present; one alone is dropped.
        if (lat != null && lng != null)
            location = new LatLong( lat, lng );

        if ( heading != null )
        {
            hasHeading = true;
            // Narrowed from double to float to match the field.
            this.heading = (float) heading.heading;
        }
    }
    
    
    /**
     * A model with associated metadata.
     * 
     * @param worldId
     *            Unique identifier.
     * @param revisionId
     *            Revision identifier.
     * @param dataSignature
     *            Signature of the model in its current revision.
     * @param serialization
     *            Serialized model data.
     */
    public WorldModel( String worldId, String revisionId, String dataSignature, byte[] serialization )
    {
        setWorldId( worldId );
        setRevisionId( revisionId );
        setDataSignature( dataSignature );
        this.serialization = serialization;
        this.hasHeading = false;
    }

    /**
     * A model with associated metadata, an empty signature and no serialized data.
     * 
     * @param worldId
     *            Unique identifier.
     * @param revisionId
     *            Revision identifier.
     */
    public WorldModel( String worldId, String revisionId )
    {
        // The signature is the empty string, not null, and serialization is null.
        this(worldId, revisionId, "", null);
    }

    /**
     * A model with associated metadata.
     * This constructs the model with some additional attributes.
     * 
     * @param worldId
     *            Unique identifier.
     * @param revisionId
     *            Revision identifier.
     * @param dataSignature
     *            Signature of the model in its current revision.
     * @param serialization
     *            Serialized model data.
     * @param thumbnail
     *            The thumbnail image for the model.
     * @param location
     *            The location for the model.
     */
    public WorldModel( String worldId, String revisionId, String dataSignature, byte[] serialization, 
                       byte[] thumbnail, LatLong location)
    {
        // Delegation leaves hasHeading false; only the heading overload sets it.
        this(worldId, revisionId, dataSignature, serialization);
        this.location = location;
        this.thumbnail = thumbnail;        
    }

    /**
     * A model with associated metadata.
     * This constructs the model with some additional attributes.
     * 
     * @param worldId
     *            Unique identifier.
     * @param revisionId
     *            Revision identifier.
     * @param dataSignature
     *            Signature of the model in its current revision.
     * @param serialization
     *            Serialized model data.
     * @param thumbnail
     *            The thumbnail image for the model.
     * @param location
     *            The location for the model.
     * @param heading
     *            The compass heading for the model.
     */
    public WorldModel( String worldId, String revisionId, String dataSignature, byte[] serialization,
                       byte[] thumbnail, LatLong location, float heading)
    {
        this(worldId, revisionId, dataSignature, serialization, thumbnail, location);
        hasHeading = true;
        this.heading = heading;
    }

    private void setWorldId( String worldId )
    {
        this.worldId = worldId;
    }

    public String getWorldId()
    {
        return worldId;
    }

    private void setRevisionId( String revisionId )
    {
        this.revisionId = revisionId;
    }

    public String getRevisionId()
    {
        return revisionId;
    }

    public byte[] getThumbnail()
    {
        return thumbnail;
    }
    

    public LatLong getLocation()
    {
        return location;
    }

    private void setDataSignature( String dataSignature )
    {
        this.dataSignature = dataSignature;
    }

    public String getDataSignature()
    {
        return dataSignature;
    }
    
    @Override
    public String toString()
    {
        // Prints "anywhere" when no location was given.
        return worldId + " at " + ( ( location == null) ? "anywhere" : location );
    }

}
