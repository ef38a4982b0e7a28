/*
 * Reads product details out of one JSON object keyed by product name. Each entry is an object with
 * string fields such as label, ref, title, price, a base64 thumbnail and a websites array. Every
 * getter looks up the product and reads one field. It returns null when the object is null, when
 * the product is absent, or when org.json throws, for example because the field is missing; the
 * exception is only printed. getWebSites turns the array into ProductWebSite objects.
 */
package com.rentatix.rentatix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductJSON {
	private JSONObject allProductJSON;
	/**
	 * Upper bound on website entries read per product. With 1500 entries, only the first 1000 are
	 * converted.
	 */
	private static final int MAX_JSON_OBJECTS = 1000;
	/**
	 * The object is held by reference, not copied, so later changes to it show through the
	 * getters.
	 */
	public ProductJSON(JSONObject jsonDict)
	{
		allProductJSON = jsonDict;
	}

	public String getLabel(String product)
	{
		String retVal = null;
		try {
			if (null != allProductJSON)
			{
				if (allProductJSON.has(product))
				{
					JSONObject jo = allProductJSON.getJSONObject(product);
					retVal = jo.getString("label");
				}
			}
		} catch (JSONException e) {
			// TODO Handle this error properly
			e.printStackTrace();
		}
		return retVal;
	}
	public String getRef(String product)
	{
		String retVal = null;
		try {
			if (null != allProductJSON)
			{
				if (allProductJSON.has(product))
				{
					JSONObject jo = allProductJSON.getJSONObject(product);
					retVal = jo.getString("ref");
				}
			}
		} catch (JSONException e) {
			// TODO Handle this error properly
			e.printStackTrace();
		}
		return retVal;
	}
	public Bitmap getThumbNail(String product)
	{
		Bitmap retVal = null;
		try {
			if (null != allProductJSON)
			{
				if (allProductJSON.has(product))
				{
					JSONObject jo = allProductJSON.getJSONObject(product);
					String temp = jo.getString("thumbnail");
					// Base64 text is decoded to bytes and then to a Bitmap. BitmapFactory returns
					// null for bytes it cannot decode, and that null reaches the caller.
					byte[] img=Base64.decode(temp, Base64.DEFAULT);
					retVal = BitmapFactory.decodeByteArray(img, 0, img.length);
				}
			}
		} catch (JSONException e) {
			// TODO Handle this error properly
			e.printStackTrace();
		}
		return retVal;
	}
	public String getTitle(String product)
	{
		String retVal = null;
		try {
			if (null != allProductJSON)
			{
				if (allProductJSON.has(product))
				{
					JSONObject jo = allProductJSON.getJSONObject(product);
					retVal = jo.getString("title");
				}
			}
		} catch (JSONException e) {
			// TODO Handle this error properly
			e.printStackTrace();
		}
		return retVal;
	}
	public String getPrice(String product)
	{
		
		String retVal = null;
		try {
			if (null != allProductJSON)
			{
				if (allProductJSON.has(product))
				{
					JSONObject jo = allProductJSON.getJSONObject(product);
					retVal = jo.getString("price");
				}
			}
		} catch (JSONException e) {
			// TODO Handle this error properly
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Never returns null. An absent product, a missing websites key or a JSON error gives an empty
	 * array, and an error part way through keeps the entries already added.
	 */
	public ProductWebSite[] getWebSites(String product)
	{
		ArrayList <ProductWebSite> retList = new ArrayList <ProductWebSite>();
		try
		{
			if (null != allProductJSON)
			{
				if (allProductJSON.has(product))
				{
					JSONObject jo = allProductJSON.getJSONObject(product);
					if (jo.has("websites"))
					{
						JSONArray webSiteArray = jo.getJSONArray("websites");
						int top = webSiteArray.length();
						
						if (MAX_JSON_OBJECTS < top)
						{
							top = MAX_JSON_OBJECTS;
						}
						for(int i = 0; i < top; i++)
						{
							jo = webSiteArray.getJSONObject(i);
							ProductWebSite pws = new ProductWebSite(jo);
							retList.add(pws);
						}
					}
				}
			}
		}
		catch (JSONException e)
		{
			// TODO Handle this error properly
			e.printStackTrace();
		}
		return retList.toArray(new ProductWebSite[retList.size()]);
		
	}
}
