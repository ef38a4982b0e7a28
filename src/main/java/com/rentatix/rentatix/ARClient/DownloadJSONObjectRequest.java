/*
 * Parses a response body as a JSON object: DataUtils reads the entity stream into a string, which
 * is handed to JSONObject, and a parse error leaves getResponseData through its declared
 * Exception.
 */
package com.rentatix.rentatix.ARClient;

import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.data.DataUtils;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class DownloadJSONObjectRequest extends DownloadRequest<JSONObject> {
    private final ALog log = new ALog("ServerCalls");

    public DownloadJSONObjectRequest(String url) {
        super(url);
    }
    
    public DownloadJSONObjectRequest(String url, boolean isPost) {
    	super(url, isPost);
    }

    @Override
    public void getResponseData(HttpResponse response) throws Exception {
        InputStream is = DataUtils.getInputStreamFromResponse(response);
        String unparsedJSON = DataUtils.getHttpInputString(is);
        // responseData is only set if the whole text parses as an object.
        responseData = new JSONObject(unparsedJSON);
    }
}
