package com.rentatix.rentatix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.ui.RoundedCornerBitmap;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Class representing an Aura.
 */
public class Aura implements Parcelable {
	/**
	 * Creates Aura instances from a parcel.
	 */
	public static final Parcelable.Creator<Aura> CREATOR = new Parcelable.Creator<Aura>() {
		public Aura createFromParcel(Parcel in) {
            return new Aura(in);
        }

        public Aura[] newArray(int size) {
            return new Aura[size];
        }
    };
    
	private final String uuid;
	private final String name;
	private LatLong location;
	private final String worldId;
	private byte[] iconImage;
	
	/**
	 * Constructor.
	 * @param uuid The UUID of the Aura.
	 * @param worldId The world ID of the Aura.
	 * @param name The name of the Aura.
	 * @param image The Base64 image data.
	 * @param latitude The latitude position.
	 * @param longitude The longitude position.
	 */
	@JsonCreator
	public Aura(@JsonProperty("auraId") final String uuid,
			@JsonProperty("worldId") final String worldId,
			@JsonProperty("name") final String name,
			@JsonProperty("thumbnail") final String image,
			@JsonProperty("latitude") final Double latitude,
            @JsonProperty("longitude") final Double longitude) {
		this.uuid = uuid;
		this.worldId = worldId;
		this.name = name;
		if (null != image) {
			// The thumbnail arrives as Base64 text and is kept as decoded bytes; bad Base64 makes
			// Base64.decode throw IllegalArgumentException.
			iconImage = Base64.decode(image, Base64.DEFAULT);
		}
		// A location is only set when both coordinates are present; a lone latitude or longitude
		// is dropped.
		if ((null != latitude) && (null != longitude)) {
			this.location = new LatLong(latitude.doubleValue(), longitude.doubleValue());
		}
	}
	
	/**
	 * Constructor used to support the Parcelable interface.
	 * @param parcel An Android Parcel object containing the Aura data to be unmarshalled.
	 */
	public Aura(final Parcel parcel) {
		// The read order must mirror writeToParcel exactly: strings, then booleans, then ints,
		// then bytes. The array sizes here must match the ones written.
		String[] dataStrings = new String[3];
		parcel.readStringArray(dataStrings);
		this.uuid = dataStrings[0];
		this.name = dataStrings[1];
		this.worldId = dataStrings[2];
		boolean[] dataBooleans = new boolean[1];
		parcel.readBooleanArray(dataBooleans);
		final boolean hasLocation = dataBooleans[0];;
        int[] dataInts = new int[3];
		// Slot 0 holds the icon length, which is not needed because createByteArray carries its
		// own length.
		parcel.readIntArray(dataInts);
		// Coordinates travel as ints, so they come back as whatever LatLong.getLatitude() and
		// getLongitude() return as int. If those are truncated degrees, fractional precision is
		// lost after a round trip.
		location = hasLocation ? new LatLong(dataInts[1], dataInts[2]) : null;
		// a missing icon is written as a null array
		iconImage = parcel.createByteArray();
	}
	
	/**
	 * @return the uuid
	 */
	public String getUuid() {
		return uuid;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @return the worldId
	 */
	public String getWorldId() {
		return worldId;
	}
	
	/**
	 * @return the distance e.g. "25m away" or "1.2km away"
	 */
	public String getDistanceString() {
		if (null == location) {
			return "";
		} else {
			final double distance = AppContext.getAppContext().getLocationCentral().getDistanceFromHere(location);
			
			final StringBuilder distanceStringBuilder = new StringBuilder();
			
			// The bands are checked in this order: under 10 m, over 100 km, under 100 m, under 1
			// km, then whole kilometres. For example, 450 gives 0.5km, 37.6 gives 38m, and 12600
			// gives 13km.
			if (distance < 10) {
				distanceStringBuilder.append("<10m");
			} else if (distance > 100000) {
				distanceStringBuilder.append(">100km");
			} else if (distance < 100) {
				distanceStringBuilder.append(Math.round(distance)).append("m");
			} else if (distance < 1000) {
				// In the 100 m to 1 km band this shows one decimal place: 450 m gives round(4.5) =
				// 5, then 5 / 10.0 = 0.5km. Because Math.round(long) is applied first, 950 m shows
				// as 1.0km.
				final double kms = Math.round((10 * distance) / 1000) / 10.0;
				distanceStringBuilder.append(kms).append("km");
			} else {
				distanceStringBuilder.append(Math.round(distance / 1000)).append("km");
			}			
			
			distanceStringBuilder.append(" away");
			
			return distanceStringBuilder.toString();
		}
	}
	
	/**
	 * @return the location
	 */
	public LatLong getLocation() {
		return location;
	}
	
	/**
	 * @return Whether there's an icon image.
	 */
	public boolean hasIconImage() {
		return null != iconImage;
	}

	/**
	 * @return the iconImage
	 */
	public byte[] getIconImage() {
		return iconImage;
	}
	
    /**
     * Retrieve the icon image {@link Bitmap} for this Aura.
     * 
     * @param ctx
     *            the context to use for retrieval of the image
     * @return the icon image or null if unavailable
     */
    public Bitmap getBitmapForContext(Context ctx) {
		// Returns null when there is no icon; decodeByteArray also returns null for bytes it
		// cannot decode. The context argument is not used.
		return (iconImage == null) ? null : BitmapFactory.decodeByteArray(iconImage, 0, iconImage.length);
    }

    /**
     * Retrieve the icon image as a {@link Drawable} for this Aura.
     * 
     * @param ctx
     *            the context for retrieval of the image
     * @return the icon image as a {@link Drawable} or null if unavailable
     */
    public Drawable getDrawableForContext(Context ctx) {
        Bitmap bm = getBitmapForContext(ctx);
        return (bm == null) ? null : new BitmapDrawable(ctx.getResources(), bm);
    }
    
	/**
	 * @param ctx The <code>Context</code>.
	 * @return A <code>Drawable</code> representing the Aura thumbnail sized 100 by 75 pixels.
	 */
	public Drawable getNormalizedDrawableForContext(Context ctx) {
		return RoundedCornerBitmap.getDrawableForContextWithSize(ctx, getBitmapForContext(ctx), 100, 75, true);
	}
    
	/**
	 * @param ctx The <code>Context</code>.
	 * @param viewWidth The width of the view the <code>Drawable</code> will be displayed in.
	 * @param viewHeight The height of the view the <code>Drawable</code> will be displayed in.
	 * @return A <code>Drawable</code> representing the Aura with the dimensions passed in.
	 */
	public Drawable getNormalizedDrawableForContextWithSize(Context ctx, final int viewWidth, final int viewHeight) {
		return RoundedCornerBitmap.getDrawableForContextWithSize(ctx, getBitmapForContext(ctx), viewWidth, viewHeight, true);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Method used to support the <code>Parcelable</code> interface.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringArray(new String[]{this.uuid, this.name, this.worldId});
		final boolean hasLocation = null != this.location;
		out.writeBooleanArray(new boolean[]{hasLocation});
		// The first int is the icon length; the reading constructor ignores it.
		out.writeIntArray(new int[]{null == this.iconImage ? 0 : this.iconImage.length, hasLocation ? this.location.getLatitude() : 0, hasLocation ? this.location.getLongitude() : 0});
		// A null icon is written as a null array, so createByteArray restores null.
		out.writeByteArray(this.iconImage);
	}
}
