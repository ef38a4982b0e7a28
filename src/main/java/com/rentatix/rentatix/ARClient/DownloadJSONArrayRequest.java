/*
 * Parses a response body as a JSON array: DataUtils reads the entity stream into a string, which
 * is handed to JSONArray, and a parse error leaves getResponseData through its declared Exception.
 */
package com.rentatix.rentatix.ARClient;

import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.data.DataUtils;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.json.JSONArray;

public class DownloadJSONArrayRequest extends DownloadRequest<JSONArray> {
    private final ALog log = new ALog("ServerCalls");

    public DownloadJSONArrayRequest(String url) {
        super(url);
    }
    
    public DownloadJSONArrayRequest(String url, boolean isPost) {
    	super(url, isPost);
    }

    @Override
    public void getResponseData(HttpResponse response) throws Exception {
        InputStream is = DataUtils.getInputStreamFromResponse(response);
        String unparsedJSON = DataUtils.getHttpInputString(is);
        // responseData is only set if the whole text parses as an array.
        responseData = new JSONArray(unparsedJSON);
    }
}
