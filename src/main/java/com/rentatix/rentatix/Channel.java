/*
 * Holds one channel's data and moves it between three forms: server JSON, a database row (read
 * from a Cursor, written as ContentValues) and an Android Parcel. Each form has its own
 * constructor. updateFromJSON, updateFromCursor and updateFromParts merge later data into an
 * existing object and leave a field unchanged where the source gives nothing for it. The icon is
 * kept as raw bytes and is only decoded into a Bitmap or Drawable when one is asked for. The
 * Parcel writer and reader must keep the same order and array sizes, and a Cursor must carry every
 * column named in constructorRequiredFields.
 */
package com.rentatix.rentatix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.interfaces.Databaseable;
import com.rentatix.rentatix.ui.RoundedCornerBitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class Channel implements Databaseable, Parcelable {
	private static final ALog log = new ALog("ch");

    //sql / db args
    public static final String auracountDbKey = "auraCount";
    public static final String uuidDbKey = "channelId";
    public static final String revDbKey = "revId";
    public static final String captionDbKey = "name";
    public static final String descriptionDbKey = "description";
    public static final String iconDbKey = "iconImageData";
    public static final String latitudeDbKey = "latitude";
    public static final String longitudeDbKey = "longitude";
    public static final String privacyDbKey = "privacy";
    public static final String subscribedDbKey = "isSubscribed";
    public static final String ratingDbKey = "rating";
    public static final String ownerUsernameDbKey = "creatorName";
    public static final String defaultChannelDbKey = "isDefaultChannel";
	/**
	 * Handed out by getConstructorCursorValues; a query feeding the Cursor constructor must select
	 * all of these, because that constructor reads each one by column index without checking
	 * whether the column is there.
	 */
	public static final String[] constructorRequiredFields = {uuidDbKey, revDbKey, captionDbKey,
            descriptionDbKey, iconDbKey, latitudeDbKey, longitudeDbKey, privacyDbKey,
            subscribedDbKey, ratingDbKey, auracountDbKey, ownerUsernameDbKey, defaultChannelDbKey};

	//json / context args
	public static final String auraCountJSONKey = "numLinks";
    public static final String _uuidJSONKey = "_id";
    public static final String idJSONKey = "id";
    public static final String _revJSONKey = "_rev";
    public static final String revJSONKey = "rev";
    public static final String ownerIdJSONKey = "ownerId";
    public static final String ownerUsernameJSONKey = "ownerUsername";
    public static final String captionJSONKey = "caption";
    public static final String descriptionJSONKey = "description";
    public static final String imageDataJSONKey = "imageData";
    public static final String latitudeJSONKey = "latitude";
    public static final String longitudeJSONKey = "longitude";
    public static final String ratingJSONKey = "rating";
    public static final String privacyJSONKey = "privacy";
    public static final String defaultChannelJSONKey = "defaultChannel";

    //pseudo-states for db boolean
    public static final String subscribedTrueValue = "1";
    /**
     * The subscribed flag is stored as a string column holding one of these two values; the Cursor
     * constructor treats anything other than exactly "1" as not subscribed.
     */
    public static final String subscribedFalseValue = "0";

    /**
     * Set once by each constructor and used as the primary key value; no update method changes it.
     */
    private final String UUID;
    private String revision;
    private String caption;
    private String description;
    /**
     * Encoded image bytes (Base64-decoded from JSON, or a blob from the db); null means no icon
     * yet, which is what lets the JSON and Cursor updates fill it in once.
     */
    private byte[] iconImage;
    /**
     * Null when the source had no coordinates; asContentValuesForUpdate then writes neither the
     * latitude nor the longitude column.
     */
    private LatLong location;
    private ChannelPrivacy privacy;
    private boolean subscribed;
    /**
     * Final, so only a constructor sets it; asContentValues writes it as 1 or 0.
     */
    private final boolean isDefault;
    private int auraCount;
    private String ownerUsername;
    private float rating;

    /**
     * Returns null both when the key is absent and when reading it throws, so callers treat null
     * as "no value" and never see a JSONException from this helper.
     */
    private static String getStringFromJSONGivenKey(JSONObject jo, String key) {
        try {
            if (jo.has(key)) {
                return jo.getString(key);
            }
        } catch (JSONException e) {
            return null;
        }

        return null;
    }

    // this constructor is for a new channel from json
    public Channel(JSONObject jo) throws JSONException {
            // Fields missing from the JSON become null, except privacy (PUBLIC), rating and aura
            // count (0) and the default flag (false).
            this.UUID = getUUIDFromJSON(jo);
            this.revision = getRevisionFromJSON(jo);
            this.caption = getCaptionFromJSON(jo);
            this.description = getDescriptionFromJSON(jo);
            this.iconImage = getImageBytesFromJSON(jo);
            this.location = getLocationFromJSON(jo);
            this.privacy = getPrivacyFromJSON(jo);
            this.rating = getRatingFromJSON(jo);
            this.auraCount = getAuraCount(jo);
            this.ownerUsername = getOwnerUsernameFromJSON(jo);
            this.isDefault = getDefaultFromJSON(jo);

            // Subscription is not read from the JSON, so a channel built here starts unsubscribed;
            // subscribe() or updateFromParts can change that later.
            this.subscribed = false;
    }

    // this constructor is for a channel read from the db
    public Channel(Cursor chanCursor) {
            // Each getColumnIndex lookup assumes the column was selected; see
            // constructorRequiredFields.
            this.UUID = chanCursor.getString(chanCursor.getColumnIndex(uuidDbKey));
            this.revision = chanCursor.getString(chanCursor.getColumnIndex(revDbKey));
            this.caption = chanCursor.getString(chanCursor.getColumnIndex(captionDbKey));
            this.description = chanCursor.getString(chanCursor.getColumnIndex(descriptionDbKey));
            this.iconImage = chanCursor.getBlob(chanCursor.getColumnIndex(iconDbKey));
            // Privacy is stored as its int db value; any int other than PRIVATE's value reads back
            // as PUBLIC.
            this.privacy = ChannelPrivacy.getChannelPrivacy(
                    chanCursor.getInt(chanCursor.getColumnIndex(privacyDbKey)));
            this.subscribed = subscribedTrueValue.equals(
                    chanCursor.getString(chanCursor.getColumnIndex(subscribedDbKey)));
            this.rating = chanCursor.getFloat(chanCursor.getColumnIndex(ratingDbKey));
            this.auraCount = chanCursor.getInt(chanCursor.getColumnIndex(auracountDbKey));
            this.ownerUsername = chanCursor.getString(chanCursor.getColumnIndex(ownerUsernameDbKey));

            // Location is restored only when both columns are non-null, matching
            // asContentValuesForUpdate, which writes both columns or neither.
            if (!chanCursor.isNull(chanCursor.getColumnIndex(latitudeDbKey))
                    && !chanCursor.isNull(chanCursor.getColumnIndex(longitudeDbKey))) {
                double latitude = chanCursor.getDouble(chanCursor.getColumnIndex(latitudeDbKey));
                double longitude = chanCursor.getDouble(chanCursor.getColumnIndex(longitudeDbKey));
                this.location = new LatLong(latitude, longitude);
            } else {
                this.location = null;
            }

            // asContentValues stores this flag as 1 or 0; any other value reads as false.
            this.isDefault = chanCursor.getInt(chanCursor.getColumnIndex(defaultChannelDbKey)) == 1;
    }

    private static String getDescriptionFromJSON(JSONObject jo) {
        return getStringFromJSONGivenKey(jo, descriptionJSONKey);
    }

    private static String getUUIDFromJSON(JSONObject jo) {
        // Prefers "_id" and falls back to "id", so either naming yields the UUID; null when
        // neither key is present.
        String uuid = getStringFromJSONGivenKey(jo, _uuidJSONKey);
        if (uuid == null) {
			uuid = getStringFromJSONGivenKey(jo, idJSONKey);
		}
        return uuid;
    }

    private static String getRevisionFromJSON(JSONObject jo) {
        // Same fallback as the UUID: "_rev" first, then "rev".
        String revision = getStringFromJSONGivenKey(jo, _revJSONKey);
        if (revision == null) {
            revision = getStringFromJSONGivenKey(jo, revJSONKey);
        }
        return revision;
    }

    private static String getCaptionFromJSON(JSONObject jo) {
        return getStringFromJSONGivenKey(jo, captionJSONKey);
    }

    private static ChannelPrivacy getPrivacyFromJSON(JSONObject jo) {
        // An absent or unrecognised privacy string yields PUBLIC.
        return ChannelPrivacy.getChannelPrivacy(getStringFromJSONGivenKey(jo, privacyJSONKey));
    }

    private static float getRatingFromJSON(JSONObject jo) {
        float ret = 0;
        // The rating is read as a string and parsed: " 4.5 " trims to "4.5" and gives 4.5f, while
        // "abc" throws NumberFormatException and leaves the rating at 0.
        String sit = getStringFromJSONGivenKey(jo, ratingJSONKey);
        if (sit != null) {
            try {
                ret = Float.valueOf(sit.trim());
            } catch (NumberFormatException nfe) {
                // leave the rating at 0
            }
        }
        return ret;
    }

    private static int getAuraCount(JSONObject jo) {
        int auraCount = 0;
        try {
            // getInt throws when the key is missing or its value cannot be read as an int; either
            // case gives 0.
            auraCount = jo.getInt(auraCountJSONKey);
        } catch (JSONException jsonne) {
            auraCount = 0;
        }
        return auraCount;
    }

    private static byte[] getImageBytesFromJSON(JSONObject jo) {
        byte[] iconBytes = null;
        String shouldBeBase64 = getStringFromJSONGivenKey(jo, imageDataJSONKey);
        if (shouldBeBase64 != null) {
            // The decoded bytes are stored as they are and only turned into an image by
            // getBitmapForContext.
            iconBytes = Base64.decode(shouldBeBase64, Base64.DEFAULT);
        }
        return iconBytes;
    }

    private static String getOwnerIDFromJSON(JSONObject jo) {
        return getStringFromJSONGivenKey(jo, ownerIdJSONKey);
    }

    private static String getOwnerUsernameFromJSON(JSONObject jo) {
        return getStringFromJSONGivenKey(jo, ownerUsernameJSONKey);
    }

    private static LatLong getLocationFromJSON(JSONObject jo) {
        LatLong ll = null;
        try {
            // Both coordinates are needed: if either getDouble throws, no LatLong is built and
            // null is returned.
            double latitude = jo.getDouble(latitudeJSONKey);
            double longitude = jo.getDouble(longitudeJSONKey);
            ll = new LatLong (latitude, longitude);
        } catch (JSONException e) {
            // json has no location, but that's okay.  Return null.
        }
        return ll;
    }

    private static boolean getDefaultFromJSON(JSONObject jo) {
        try {
            // Checking has() first lets a missing key return false without an exception; a value
            // that getBoolean cannot read also ends up false.
            if (jo.has(defaultChannelJSONKey)) {
                return jo.getBoolean(defaultChannelJSONKey);
            }
        } catch (JSONException e) {
            // defaults to false
        }
        return false;
    }

    // updates the fields present in the json; the icon is only set if none is set yet
    // always returns true
    public boolean updateFromJSON(JSONObject jo) throws JSONException {
        // The icon is write-once, so this null check skips the Base64 decode when an icon is
        // already held; setIconImage would refuse a second icon anyway.
        if (this.iconImage == null) {
            byte[] iconBytes = getImageBytesFromJSON(jo);
            if (iconBytes != null) {
                setIconImage(iconBytes);
            }
        }

        // Each field below changes only when the JSON carries it and absent keys keep the current
        // value; the UUID, the subscription and the default flag are never touched here.
        String updateRevision = getRevisionFromJSON(jo);
        if (updateRevision != null) {
            revision = updateRevision;
        }

        String updateCaption = getCaptionFromJSON(jo);
        if (updateCaption != null) {
            caption = updateCaption;
        }

        String updateDescription = getDescriptionFromJSON(jo);
        if (updateDescription != null) {
            description = updateDescription;
        }

        LatLong updateLocation = getLocationFromJSON(jo);
        if (updateLocation != null) {
            location = updateLocation;
        }

        // Reads the raw string instead of calling getPrivacyFromJSON, because that helper maps an
        // absent key to PUBLIC and would reset a private channel on any partial update.
        String updatePrivacy = getStringFromJSONGivenKey(jo, privacyJSONKey);
        if (updatePrivacy != null) {
            privacy = ChannelPrivacy.getChannelPrivacy(updatePrivacy);
        }

        String updateRating = getStringFromJSONGivenKey(jo, ratingJSONKey);
        if (updateRating != null) {
            try {
                rating = Float.valueOf(updateRating.trim());
            } catch (NumberFormatException nfe) {
                // keep the current rating
            }
        }

        // Unlike getAuraCount, a missing or unreadable count leaves the current value instead of
        // resetting it to 0.
        try {
            int updateAuraCount = jo.getInt(auraCountJSONKey);
            auraCount = updateAuraCount;
        } catch (JSONException jsonne) {
            // do not set Aura Count
        }
        String updateOwnerUsername = getOwnerUsernameFromJSON(jo);
        if (updateOwnerUsername != null) {
            ownerUsername = updateOwnerUsername;
        }

        return true;
    }

    /**
     * Update an existing channel from a cursor
     * @param chanCursor the cursor
     * @return whether it was updated
     */
    public boolean updateFromCursor(Cursor chanCursor) {
        // Only the icon is merged from the cursor, and only when none is held yet; the result is
        // true only in that case, so a caller can tell whether anything changed.
        boolean ret = false;

        if (iconImage == null) {
            byte[] iconBytes = chanCursor.getBlob(chanCursor.getColumnIndex(iconDbKey));
            if (iconBytes != null) {
                setIconImage(iconBytes);
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Boxed parameters let null mean "leave as is", so this method cannot clear a field. The icon
     * is assigned directly here, so it replaces an existing icon, unlike setIconImage.
     */
    public void updateFromParts(String revision, String caption, String description,
            byte[] iconImage, LatLong location, Boolean subscribed, ChannelPrivacy privacy,
            Float rating, Integer auraCount, String ownerUsername) {
        if (revision != null) {
            this.revision = revision;
        }
        if (caption != null) {
            this.caption = caption;
        }
        if (description != null) {
            this.description = description;
        }
        if (iconImage != null) {
            this.iconImage = iconImage;
        }
        if (location != null) {
            this.location = location;
        }
        if (subscribed != null) {
            this.subscribed = subscribed;
        }
        if (privacy != null) {
            this.privacy = privacy;
        }
        if (rating != null) {
            this.rating = rating;
        }
        if (auraCount != null) {
            this.auraCount = auraCount;
        }
        if (ownerUsername != null) {
            this.ownerUsername = ownerUsername;
        }
    }

    public byte[] getIconImage() {
        return iconImage;
    }

    /**
     * Keeps the first icon it is given; a later call logs an error and leaves the stored bytes
     * unchanged.
     */
    private void setIconImage(byte[] newBytes) {
        if (iconImage == null) {
            iconImage = newBytes;
        } else {
            log.error("setting image already set");
        }
    }

    /**
     * Returns null when no icon is held; BitmapFactory.decodeByteArray also returns null for bytes
     * it cannot decode, so callers must handle null.
     */
    private Bitmap getBitmapForContext(Context ctx) {
        Bitmap bitmap = null;

        if (iconImage == null) {
            bitmap = null;
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            bitmap = BitmapFactory.decodeByteArray(iconImage, 0, iconImage.length, options);
        }

        return bitmap;
    }

    /**
     * Null whenever getBitmapForContext gives no bitmap.
     */
    public Drawable getDrawableForContext(Context ctx) {
        Drawable uncompressedDrawable = null;
        Bitmap bm = getBitmapForContext(ctx);
        if (bm != null) {
            uncompressedDrawable = new BitmapDrawable(ctx.getResources(), bm);
        }
        return uncompressedDrawable;
    }

    /**
     * Uses a fixed 100 by 75 size; the bitmap passed on is null when the channel has no icon.
     */
    public Drawable getNormalizedDrawableForContext(Context ctx) {
        return RoundedCornerBitmap.getDrawableForContextWithSize(ctx, getBitmapForContext(ctx),
                100, 75, true);
    }

    public Drawable getNormalizedDrawableForContextWithSize(Context ctx, int width, int height) {
        return RoundedCornerBitmap.getDrawableForContextWithSize(ctx, getBitmapForContext(ctx),
                width, height, true);
    }

    @Override
    public String toString() {
        return caption;
    }

    public String getUUID() {
		return this.UUID;
	}

    public String getRevision() {
        return this.revision;
    }

    public LatLong getLocation() {
        return location;
    }

    // ************* database interface

    @Override
    public String getTableName() {
        return "channels";
    }

    @Override
    public ContentValues asContentValues() {
        // Starts from the update set and adds the two values that cannot change after
        // construction, the UUID key and the default flag, so these two are written only through
        // this method.
        ContentValues ret = asContentValuesForUpdate();

        ret.put(uuidDbKey, UUID);
        ret.put(defaultChannelDbKey, isDefault?1:0);

        return ret;
    }

    @Override
    public ContentValues asContentValuesForUpdate() {
        ContentValues ret = new ContentValues();

        // Null or empty text fields and a null icon are left out, so an update does not overwrite
        // stored column values with blanks.
        if (revision!=null&&!"".equals(revision))
            ret.put(revDbKey, revision);
        if (caption!=null&&!"".equals(caption))
            ret.put(captionDbKey, caption);
        if (description!=null&&!"".equals(description))
            ret.put(descriptionDbKey, description);
        if (iconImage!=null)
            ret.put(iconDbKey, iconImage);

        if (location != null) {
            ret.put(latitudeDbKey, location.getLatitudeDouble());
            ret.put(longitudeDbKey, location.getLongitudeDouble());
        }

        // Privacy, subscription, rating and aura count are always written; privacy must be
        // non-null at this point.
        ret.put(privacyDbKey, privacy.getDbValue());

        // Written as the "1"/"0" strings that the Cursor constructor compares against.
        ret.put(subscribedDbKey, subscribed? subscribedTrueValue : subscribedFalseValue);
        ret.put(ratingDbKey, rating);
        ret.put(auracountDbKey, auraCount);

        if (ownerUsername != null && !"".equals(ownerUsername)) {
            ret.put(ownerUsernameDbKey, ownerUsername);
        }

        return ret;
    }

    @Override
    public String getPrimaryKeyFieldName() { return uuidDbKey; }

    @Override
    public String getPrimaryKeyValue() {
        return UUID;
    }


    // ************* database interface end


    public String getName() {
        return caption;
    }

    public void setName(String name) {
        caption = name;
    }

    public String getCaption() {
        return caption;
    }

    public String getDescription() {
        return description;
    }

    public float getRating() {
        return rating;
    }

    public void unSubscribe() {
        subscribed = false;
    }

    public boolean isSubscribed() { return subscribed; }

    public void subscribe() {
        subscribed = true;
    }

    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public String[] getConstructorCursorValues() {
        return constructorRequiredFields;
    }

    public ChannelPrivacy getPrivacy() {
        return privacy;
    }

    public void setPrivacy(ChannelPrivacy privacy) {
        this.privacy = privacy;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public int getAuraCount() {
        return auraCount;
    }

    public void incrementAuraCount() {
        ++auraCount;
    }

    public String getOwnerUsername() {
        return ownerUsername;
    }

    public void setOwnerUsername(String username) {
        ownerUsername = username;
    }

    /**
     * Get the phrase expressing the distance of this channel's location from the current position.
     * @return "10km away" or "100m to nearest" or "" if no location
     */
    public String getNearestDistanceString() {
        if (null == location) {
            return "";
        }

        // get the distance string
        double distance = AppContext.getAppContext().getLocationCentral().getDistanceFromHere(location);
        // The buckets below read the distance as metres: under 10 gives "<10m", over 100000 gives
        // ">100km", and 10 to 99 gives whole metres, so 42.6 becomes "43m".
        StringBuilder distanceStringBuilder = new StringBuilder();
        // round according to magnitude
        if (distance < 10) {
            distanceStringBuilder.append("<10m");
        } else if (distance > 100*1000) {
            distanceStringBuilder.append(">100km");
        } else if (distance < 100) {
            distanceStringBuilder.append(Math.round(distance)).append("m");
        } else if (distance < 1000) {
            // From 100 to 999 m the value is shown in km with one decimal: 456 gives 4560/1000 =
            // 4.56, which rounds to 5, and 5/10 gives "0.5km".
            distance = Math.round(distance*10/1000d)/10d;
            distanceStringBuilder.append(distance).append("km");
        } else {
            // From 1000 m up to 100 km it rounds to whole km: 2400 gives round(2.4) = 2, so "2km";
            // exactly 100000 lands here as "100km".
            distanceStringBuilder.append(Math.round(distance/1000d)).append("km");
        }

        // add the suffix
        if (auraCount == 1) {
            // "away" is used only when the aura count is exactly 1; every other count, including
            // 0, gets " to nearest".
            distanceStringBuilder.append(" away");
        } else {
            distanceStringBuilder.append(" to nearest");
        }

        return distanceStringBuilder.toString();
    }


    // ********************
    // implement Parcelable
    // ********************

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int f) {
        // Fields are written grouped by type in a fixed order: 5 strings, 3 booleans, 5 ints, the
        // icon bytes, then the rating. Channel(Parcel) reads them back in the same order with
        // arrays of the same sizes, so any change must be made on both sides.
        dest.writeStringArray(new String[]{UUID, revision, caption, description,
                ownerUsername});

        boolean hasLocation = location != null;
        dest.writeBooleanArray(new boolean[]{subscribed, isDefault, hasLocation});

        // Slots hold the aura count, the privacy db value, the icon length, and the location's
        // latitude and longitude; 0 fills a slot when there is no icon or no location, and the
        // hasLocation flag tells the reader whether slots 3 and 4 count.
        dest.writeIntArray(new int[] {auraCount, privacy.getDbValue(),
                iconImage == null ? 0 : iconImage.length,
                hasLocation ? location.getLatitude() : 0,
                hasLocation ? location.getLongitude() : 0});
        dest.writeByteArray(iconImage);

        dest.writeFloat(rating);
    }

    /**
     * Android uses this static field to rebuild Channel objects from a Parcel; it hands each one
     * to Channel(Parcel).
     */
    public static final Parcelable.Creator<Channel> CREATOR
            = new Parcelable.Creator<Channel>() {

        @Override
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    public Channel(Parcel in) {
        String[] dataStrings = new String[5];
        // readStringArray needs an array of the same length the writer used and throws on a
        // mismatch, which is why the sizes here are fixed to match writeToParcel.
        in.readStringArray(dataStrings);
        UUID = dataStrings[0];
        revision = dataStrings[1];
        caption = dataStrings[2];
        description = dataStrings[3];
        ownerUsername = dataStrings[4];

        boolean[] dataBooleans = new boolean[3];
        in.readBooleanArray(dataBooleans);
        subscribed = dataBooleans[0];
        isDefault = dataBooleans[1];
        boolean hasLocation = dataBooleans[2];

        int[] dataInts = new int[5];
        // Slot 2, the icon length, is not used here, because createByteArray below reads the
        // array's own length.
        in.readIntArray(dataInts);
        auraCount = dataInts[0];
        privacy = ChannelPrivacy.getChannelPrivacy(dataInts[1]);
        // The coordinates come from int slots 3 and 4 and are used only when the writer flagged a
        // location.
        location = hasLocation ? new LatLong(dataInts[3], dataInts[4]) : null;

        // a null icon is written as a null array, so read it back the same way
        iconImage = in.createByteArray();

        rating = in.readFloat();
    }
}
