/*
 * Accepts a downloaded response as a JSON string to convert.
 */
package com.rentatix.rentatix.interfaces;

public interface DownloadResultJSONHandler {
	
	public void ConvertJSON(String JSON);
}
