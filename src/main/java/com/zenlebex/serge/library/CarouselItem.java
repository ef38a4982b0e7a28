/*
 * Holds one carousel entry: a drawable id, a name, a URL prefix and postfix, a space-replacement
 * character, an id and several flags. Lists of items are written into an Android Bundle under keys
 * built from a list id and an index, then read back through the private Bundle constructor.
 * setDimensions decodes and scales the drawable, and draw paints it onto a Canvas, so
 * setDimensions must run before draw shows anything. getNextId hands out increasing numbers from
 * one static counter.
 */
package com.zenlebex.serge.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class CarouselItem {
	/**
	 * Key suffixes, each appended to a per-item prefix so several items can share one Bundle
	 * without their keys colliding.
	 */
	private static final String BUNDLE_DRAWABLE_ID = "carouselItemBundleDrawableId";
	private static final String BUNDLE_NAME = "carouselItemBundleName";
	private static final String BUNDLE_URL_PREFIX = "carouselItemBundleUrlPrefix";
	private static final String BUNDLE_URL_POSTFIX = "carouselItemBundleUrlPostfix";
	private static final String BUNDLE_ID = "carouselItemBundleId";
	private static final String BUNDLE_SPACE_REPLACEMENT = "carouselItemBundleSpaceReplacement";
	private static final String BUNDLE_IS_FF = "carouselItemBundleIsFF";
	private static final String BUNDLE_IS_DEFAULT_PARK = "carouselItemBundleIsDefaultPark";
	private static final String BUNDLE_IS_REMOVABLE = "carouselItemBundleIsRemovable";
	private static final String BUNDLE_IS_MAP = "carouselItemBundleIsMap";
	
	/**
	 * These two are joined to the list id given to the static list methods rather than to a
	 * per-item prefix.
	 */
	private static final String BUNDLE_LIST_SIZE = "carouselItemBundleListSize";
	private static final String BUNDLE_ITEM = "carouselItemBundleItem";
	
	private Context context;
	private String name;
	private String urlPostfix;
	private String urlPrefix;
	private int id;
	private Bitmap bitmap;
	/**
	 * Destination rectangle in canvas coordinates, set together with bitmap by setDimensions and
	 * null before that.
	 */
	private Rect finalRect;
	private boolean isSerge;
	private boolean isDefaultPark;
	private int drawableId;
	/**
	 * isIncluded has no Bundle key, so an item rebuilt from a Bundle starts with it false.
	 */
	private boolean isIncluded;
	private boolean isRemovable;
	private boolean isMap;
	
	private char spaceReplacement;
	
	private static int nextId = 0;
	
	public CarouselItem(Context context, int drawableId, String name, String urlPrefix, String urlPostfix, char spaceReplacement, int id, boolean isSerge, boolean isDefaultPark, boolean isRemovable, boolean isMap) {
		this.context = context;
		this.name = name;
		this.drawableId = drawableId;
		this.urlPrefix = urlPrefix;
		this.urlPostfix = urlPostfix;
		this.id = id;
		this.spaceReplacement = spaceReplacement;
		this.isSerge = isSerge;
		this.isDefaultPark = isDefaultPark;
		this.isRemovable = isRemovable;	
		this.isMap = isMap;
	}
	
	/**
	 * Writes ten fields under prefix plus key. Bitmap, finalRect, context and isIncluded are not
	 * written, so a restored item needs setDimensions again before draw paints anything.
	 */
	private void saveToBundle(Bundle bundle, String prefix) {
		bundle.putInt(prefix + BUNDLE_DRAWABLE_ID, this.drawableId);
		bundle.putString(prefix + BUNDLE_NAME, this.name);
		bundle.putString(prefix + BUNDLE_URL_PREFIX, this.urlPrefix);
		bundle.putString(prefix + BUNDLE_URL_POSTFIX, this.urlPostfix);
		bundle.putChar(prefix + BUNDLE_SPACE_REPLACEMENT, this.spaceReplacement);
		bundle.putInt(prefix + BUNDLE_ID, this.id);
		bundle.putBoolean(prefix + BUNDLE_IS_FF, this.isSerge);
		bundle.putBoolean(prefix + BUNDLE_IS_DEFAULT_PARK, this.isDefaultPark);
		bundle.putBoolean(prefix + BUNDLE_IS_REMOVABLE, this.isRemovable);
		bundle.putBoolean(prefix + BUNDLE_IS_MAP, this.isMap);
	}
	
	/**
	 * Reads the same ten keys that saveToBundle wrote with the same prefix; the caller passes a
	 * Context because none is stored.
	 */
	private CarouselItem(Context context, Bundle bundle, String prefix) {
		this.context = context;
		this.name = bundle.getString(prefix + BUNDLE_NAME);
		this.drawableId = bundle.getInt(prefix + BUNDLE_DRAWABLE_ID);
		this.urlPrefix = bundle.getString(prefix + BUNDLE_URL_PREFIX);
		this.urlPostfix = bundle.getString(prefix + BUNDLE_URL_POSTFIX);
		this.id = bundle.getInt(prefix + BUNDLE_ID);
		this.spaceReplacement = bundle.getChar(prefix + BUNDLE_SPACE_REPLACEMENT);
		this.isSerge = bundle.getBoolean(prefix + BUNDLE_IS_FF);
		this.isDefaultPark = bundle.getBoolean(prefix + BUNDLE_IS_DEFAULT_PARK);
		this.isRemovable = bundle.getBoolean(prefix + BUNDLE_IS_REMOVABLE);
		this.isMap = bundle.getBoolean(prefix + BUNDLE_IS_MAP);
	}
	
	/**
	 * Stores the count first, then each item under the prefix id_carouselItemBundleItem_i_. For id
	 * "parks", the first item's name goes to
	 * "parks_carouselItemBundleItem_0_carouselItemBundleName". Reading with the same id returns
	 * the items in the same order.
	 */
	public static void putListOfItemsToBundle(List<CarouselItem> items, Bundle bundle, String id) {
		bundle.putInt(id + "_" + BUNDLE_LIST_SIZE, items.size());
		for (int i = 0; i < items.size(); i++) {
			String prefix = id + "_" + BUNDLE_ITEM + "_" + i + "_";
			items.get(i).saveToBundle(bundle, prefix);
		}
	}
	
	public static List<CarouselItem> getListOfItemsFromBundle(Context context, Bundle bundle, String id)
	{
		List<CarouselItem> returnList = new ArrayList<CarouselItem>();
		// A Bundle without the size key gives 0, so the loop is skipped and an empty list is
		// returned.
		int size = bundle.getInt(id + "_" + BUNDLE_LIST_SIZE);
		for (int i = 0; i < size; i++) {
			String prefix = id + "_" + BUNDLE_ITEM + "_" + i + "_";
			returnList.add(new CarouselItem(context, bundle, prefix));
		}
		return returnList;
	}
	
	/**
	 * Nothing is drawn until setDimensions has created the bitmap, which is then stretched into
	 * finalRect.
	 */
	public void draw(Canvas canvas) {
		if (bitmap != null) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			canvas.drawBitmap(bitmap, null, finalRect, paint);
		}
	}
	
	protected void setDimensions(int width, int height, int margin) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outHeight = height;
		options.outWidth = width;
		bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
		// The scaled size leaves the margin on every side. A width or height no larger than twice
		// the margin gives a non-positive size, which createScaledBitmap rejects with an
		// exception.
		bitmap = Bitmap.createScaledBitmap(bitmap, width - margin*2, height - margin*2, true);
		// Rect takes right and bottom coordinates, not a size. With the numbers above the
		// rectangle is (5,5)-(195,95), so drawBitmap draws the 190x90 bitmap at its own size.
		finalRect = new Rect(margin, margin, width - margin, height - margin);
		// Moves the rectangle 2 pixels down without resizing it, so 200x100 with margin 5 ends at
		// (5,7)-(195,97).
		finalRect.offset(0, 2);
	}
	
	public static int getNextId() {
		// Post-increment, so the first call returns 0, the next 1, and so on.
		return nextId++;
	}
	
	public String getName() {
		return name;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	public String getUrlPostfix() {
		return urlPostfix;
	}
	public String getUrlPrefix() {
		return urlPrefix;
	}
	public int getId() {
		return id;
	}
	public boolean isSerge() {
		return isSerge;
	}
	
	
	public void setSerge(boolean isSerge) {
		this.isSerge = isSerge;
	}

	
	public char getSpaceReplacement() {
		return spaceReplacement;
	}

	public void setSpaceReplacement(char spaceReplacement) {
		this.spaceReplacement = spaceReplacement;
	}

	public boolean isDefaultPark() {
		return isDefaultPark;
	}

	public void setDefaultPark(boolean isDefaultPark) {
		this.isDefaultPark = isDefaultPark;
	}

	public int getDrawableId() {
		return drawableId;
	}

	public boolean isIncluded() {
		return isIncluded;
	}

	public void setIncluded(boolean isIncluded) {
		this.isIncluded = isIncluded;
	}
	

	public boolean isRemovable() {
		return isRemovable;
	}

	public void setRemovable(boolean isRemovable) {
		this.isRemovable = isRemovable;
	}

	public boolean isMap() {
		return isMap;
	}

	public void setMap(boolean isMap) {
		this.isMap = isMap;
	}

	
	
}
