/*
 * Reads a response body as a string through DataUtils into responseData. On success the base
 * callback runs first, and then an optional DownloadResultJSONHandler gets the same string.
 */
package com.rentatix.rentatix.ARClient;

import com.rentatix.rentatix.data.DataUtils;
import com.rentatix.rentatix.interfaces.DownloadResultJSONHandler;

import java.io.InputStream;

import org.apache.http.HttpResponse;

public class DownloadStringRequest extends DownloadRequest<String> {
	
    public DownloadStringRequest(String url) {
        super(url);
    }
    
    public DownloadStringRequest(String url, boolean isPost) {
    	super(url, isPost);
    }
    

    /**
     * Optional; left null, only the base callback runs.
     */
    public DownloadResultJSONHandler JSONHandler;
    
	@Override
	public void doSuccessCallback() 
	{
		// The callback gets the string before the handler converts it.
		super.doSuccessCallback();
		if (JSONHandler != null)
    		JSONHandler.ConvertJSON(responseData);
	}
    
    @Override
    public void getResponseData(HttpResponse response) throws Exception {
        InputStream is = DataUtils.getInputStreamFromResponse(response);
        responseData = DataUtils.getHttpInputString(is);
    }
}
