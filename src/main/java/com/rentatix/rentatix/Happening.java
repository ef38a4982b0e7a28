/*
 * Holds one named record with an optional icon and location, and converts it between a database
 * Cursor row, Android ContentValues and in-memory fields. The Cursor constructor reads the columns
 * listed in constructorRequiredFields, and asContentValuesForUpdate and asContentValues write them
 * back, the latter adding the uuid primary key. updateFromCursor and updateHappeningGiveParts
 * patch an existing instance in place. The drawable getters decode the stored icon bytes into a
 * fresh Bitmap on each call. Every field except uuid can change, and nothing here synchronizes
 * access.
 */
package com.rentatix.rentatix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.rentatix.rentatix.interfaces.Databaseable;
import com.rentatix.rentatix.ui.RoundedCornerBitmap;

public class Happening implements Databaseable {
	/**
	 * The same column names are used for reading Cursor rows and for writing ContentValues, so
	 * renaming one changes both directions; uuidDbKey is the primary key column.
	 */
	public static final String uuidDbKey = "auraId";
	public static final String revDbKey = "revId";
	public static final String iconDbKey = "iconImageData";
	public static final String latitudeDbKey = "latitude";
	public static final String longitudeDbKey = "longitude";
	public static final String nameDbKey = "name";
	public static final String channelIdDbKey = "channelId";
	public static final String worldIdDbKey = "worldId";
	public static final String worldRevDbKey = "worldRev";
	public static final String creatorUsernameDbKey = "creatorUsername";
	public static final String superChannelDbKey = "superChannel";
	public static final String worldDataJSONKey = "worldData";
	
	/**
	 * These are the columns the Cursor constructor reads. getConstructorCursorValues returns this
	 * same array instance rather than a copy.
	 */
	public static final String[] constructorRequiredFields = {
		Happening.uuidDbKey,
		Happening.revDbKey,
		Happening.iconDbKey,
		Happening.latitudeDbKey,
		Happening.longitudeDbKey,
		Happening.channelIdDbKey,
		Happening.worldIdDbKey,
		Happening.worldRevDbKey,
		Happening.nameDbKey,
		Happening.creatorUsernameDbKey,
		Happening.superChannelDbKey
	};
   

    /**
     * This is the only final field: the identity and primary key value, set once by either
     * constructor.
     */
    private final String uuid;
    private String revision;
    private byte[] iconImage;
    private LatLong location;
    private String channelUUID;
    private String worldUUID;
    private String worldRev;
    private String name;
    private boolean isSuperChannel;
    
    private String creatorUsername;
    
    
    public Happening(String uuid, String revision, byte[] iconImage, LatLong location, 
    					String channelUUID, String worldUUID, String worldRev, String name,
    					String creatorUsername, boolean isSuperChannel) {
    	this.uuid = uuid;
    	this.revision = revision;
    	this.iconImage = iconImage;
    	this.location = location;
    	this.channelUUID = channelUUID;
    	this.worldUUID = worldUUID;
    	this.worldRev = worldRev;
    	this.name = name;
    	this.creatorUsername = creatorUsername;
    	this.isSuperChannel = isSuperChannel;
    }

	/**
	 * Reads the row the cursor is currently positioned on, so the caller must move the cursor
	 * first. The icon and the location may be SQL NULL, and then they stay null.
	 */
	public Happening(Cursor values) {
		int uuidColumn = values.getColumnIndex(Happening.uuidDbKey);
		int revColumn = values.getColumnIndex(Happening.revDbKey);
		int iconColumn = values.getColumnIndex(Happening.iconDbKey);
		int latColumn = values.getColumnIndex(Happening.latitudeDbKey);
		int lonColumn = values.getColumnIndex(Happening.longitudeDbKey);
		int channelColumn = values.getColumnIndex(Happening.channelIdDbKey);
		int worldIdColumn = values.getColumnIndex(Happening.worldIdDbKey);
		int worldRevColumn = values.getColumnIndex(Happening.worldRevDbKey);
		int nameColumn = values.getColumnIndex(Happening.nameDbKey);
		int creatorUsernameColumn = values.getColumnIndex(Happening.creatorUsernameDbKey);
		int superChannelColumn = values.getColumnIndex(Happening.superChannelDbKey);
		
		this.uuid = values.getString(uuidColumn);
		this.revision = values.getString(revColumn);
		if (!values.isNull(iconColumn)) {
			this.iconImage = values.getBlob(iconColumn);
		} else this.iconImage = null;
		this.channelUUID = values.getString(channelColumn);
		this.worldUUID = values.getString(worldIdColumn);
		this.worldRev = values.getString(worldRevColumn);
		this.name = values.getString(nameColumn);
		this.creatorUsername = values.getString(creatorUsernameColumn);
		// superChannel is stored as an integer. Any non-zero value, such as 1 or -1, reads as
		// true, and 0 reads as false.
		this.isSuperChannel = values.getInt(superChannelColumn)!=0;
		// The location needs both coordinates: if either column is NULL, the whole location is
		// null rather than half-filled. The doubles go through LatLong's double constructor, which
		// converts them to integer microdegrees.
		if (!values.isNull(latColumn) && !values.isNull(lonColumn)) {
			double lat = values.getDouble(latColumn);
			double lon = values.getDouble(lonColumn);
			this.location = new LatLong(lat,lon);
		} else this.location = null;

	}

	/**
	 * Fills in only the icon, and only when this instance has none yet, for example when an
	 * earlier cursor lacked icon data. Returns true if the icon was taken from the cursor. Returns
	 * false if an icon was already present or the cursor's icon is still null. Other fields are
	 * never refreshed here.
	 */
	public boolean updateFromCursor(Cursor cursor) {
		// check to see if any of the fields are missing that weren't in the contentprovider cursor passed
		// to the constructor. Specifically, if iconImage==null, then check to see if icon data is now in 
		// the cursor
		if (iconImage==null) {
			byte[] icon;
			int idx = cursor.getColumnIndex(Happening.iconDbKey);
			if ((icon=cursor.getBlob(idx))!=null)
			{
				setIconImage(icon);
				return true;
			}
		}
		return false;
	}

    /**
     * Stores the array reference as given, with the same effect as setIconImage. Passing null
     * clears the icon, after which updateFromCursor can fill it again.
     */
    public void updateIconImage(byte[] icon) {
        this.iconImage = icon;
    }

    /**
     * Partial update: each null argument leaves the current value unchanged, so this method cannot
     * clear a field to null. isSuperChannel is boxed so that null can mean "keep". uuid is never
     * changed.
     */
    public void updateHappeningGiveParts(String revision, byte[] iconImage, LatLong location, 
    									 String channelUUID, String worldUUID, String worldRev,
    									 String name,String creatorUsername,Boolean isSuperChannel){

    	if(revision!=null)this.revision = revision;
        if(iconImage!=null)this.iconImage = iconImage;
        if(location!=null)this.location = location;
        if(channelUUID!=null)this.channelUUID = channelUUID;
        if(worldUUID!=null)this.worldUUID = worldUUID;
        if(worldRev!=null)this.worldRev = worldRev;
        if(name!=null)this.name = name;
        if(creatorUsername!=null)this.creatorUsername=creatorUsername;
        if(isSuperChannel!=null) this.isSuperChannel = isSuperChannel;
    }


    /**
     * Decodes the stored bytes anew on each call and returns null when there is no icon.
     * BitmapFactory also returns null if the bytes are not a decodable image.
     */
    public Bitmap getBitmapForContext(Context context) {
        if (iconImage == null) return null;
        return BitmapFactory.decodeByteArray(iconImage, 0, iconImage.length);
    }

    public Drawable getDrawableForContext(Context context) {
        Bitmap bm = getBitmapForContext(context);
        if (bm == null) return null;
        return new BitmapDrawable(context.getResources(), bm);
    }
    
    /**
     * Behaves like the sized variant with a fixed size of 100 by 75. The Bitmap passed on is null
     * when there is no icon.
     */
    public Drawable getNormalizedDrawableForContext(Context context) {
        Bitmap bm = getBitmapForContext(context);
        return RoundedCornerBitmap.getDrawableForContextWithSize(context, bm, 100, 75, true);
    }
    
    public Drawable getNormalizedDrawableForContextWithSize(Context context,int displayWidth,int displayHeight) {
        Bitmap bm = getBitmapForContext(context);
        return RoundedCornerBitmap.getDrawableForContextWithSize(context, bm, displayWidth, displayHeight, true);
    }

    public String getUUID() {
        return uuid;
    }

    public String getRevision() {
        return revision;
    }

    public void setIconImage(byte[] iconImage) {
        this.iconImage = iconImage;
    }
    
	public byte[] getIconImage() {
		return iconImage;
	}

    public LatLong getLocation() {
        return location;
    }
    
    public String getChannelUUID() {
        return channelUUID;
    }
    
    public String getWorldUUID() {
        return worldUUID;
    }
    
    public String getWorldRev() {
        return worldRev;
    }
    
    public String getCreatorUsername() {
        return creatorUsername;
    }
    
    public boolean isSuperChannel() {
        return isSuperChannel;
    }
    
    public String getName() {
        return name;
    }

	public String getTableName() {
		return "auras";
	}
	
	/**
	 * Builds every column except uuid, so an update never rewrites the primary key. A null icon,
	 * channel id, world id, world revision or location is written as an explicit NULL, which
	 * clears that column in the row.
	 */
	public ContentValues asContentValuesForUpdate() {
		ContentValues ret = new ContentValues();
		ret.put(Happening.revDbKey, revision);
		if (iconImage!=null) {
			ret.put(Happening.iconDbKey, iconImage);
		} else {
			ret.putNull(Happening.iconDbKey);
		}
		
		this.putStringOrNull(ret, Happening.channelIdDbKey, this.channelUUID);
		this.putStringOrNull(ret, Happening.worldIdDbKey, this.worldUUID);
		this.putStringOrNull(ret, Happening.worldRevDbKey, this.worldRev);
		
		if (location!=null) {
			ret.put(Happening.latitudeDbKey, location.getLatitudeDouble());
			ret.put(Happening.longitudeDbKey, location.getLongitudeDouble());
		} else {
			ret.putNull(Happening.latitudeDbKey);
			ret.putNull(Happening.longitudeDbKey);
		}
		ret.put(Happening.nameDbKey, name);
		// Unlike the other fields, a null creatorUsername is left out entirely, so an update keeps
		// whatever username the row already has.
		if(creatorUsername!=null) ret.put(Happening.creatorUsernameDbKey, creatorUsername);
		// The boolean goes in as 1 or 0, which matches the non-zero test in the Cursor
		// constructor.
		ret.put(Happening.superChannelDbKey,isSuperChannel?1:0);
		return ret;
	}

	/**
	 * Builds the full row including the primary key on top of the update values, so the two sets
	 * of columns cannot drift apart.
	 */
	public ContentValues asContentValues() {
		ContentValues ret = this.asContentValuesForUpdate();
		ret.put(Happening.uuidDbKey, uuid);
		return ret;
	}
	
	private void putStringOrNull(ContentValues contentValues, String dbKey, String value) {
		if (value!=null)
		{
			contentValues.put(dbKey, value);
		} else {
			contentValues.putNull(dbKey);
		}
	}


	/**
	 * The instance and static forms return the same column, so callers can name the key without an
	 * instance.
	 */
	public String getPrimaryKeyFieldName() {
		return Happening.uuidDbKey;
	}
	
	public static String getPrimaryKeyFieldNameStatic() {
		return Happening.uuidDbKey;
	}

	public String getPrimaryKeyValue() {
		return this.uuid;
	}

	public String[] getConstructorCursorValues() {
		return Happening.constructorRequiredFields;
	}

}
