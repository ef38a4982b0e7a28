/*
 * Holds one website entry of a product, taken from a JSON object. Name, price and url are each set
 * only when their key is present, and stay null otherwise or for a null object.
 */
package com.rentatix.rentatix;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductWebSite
{
	private String name;
	private String price;
	private String url;

	public String getName()
	{
		return name;
	}
	public String getPrice()
	{
		return price;
	}
	public String Url()
	{
		return url;
	}
	
	public ProductWebSite(JSONObject jo)
	{
		if (null != jo)
		{
			try {
				if (jo.has("name"))
				{
					name = jo.getString("name");
				}
				if (jo.has("price"))
				{
					price = jo.getString("price");
				}
				if (jo.has("url"))
				{
					url = jo.getString("url");
				}
			} 
			catch (JSONException e) {
				// TODO handle this better
				e.printStackTrace();
			}
		}
	}
}
