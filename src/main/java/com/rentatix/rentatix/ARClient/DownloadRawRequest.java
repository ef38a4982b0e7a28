/*
 * Reads the whole response body through DataUtils into a byte array stored as responseData, with
 * no parsing; any read error leaves getResponseData as its declared Exception.
 */
package com.rentatix.rentatix.ARClient;

import com.rentatix.rentatix.data.DataUtils;

import java.io.InputStream;

import org.apache.http.HttpResponse;

public class DownloadRawRequest extends DownloadRequest<byte[]> {

	public DownloadRawRequest(String url) {
		super(url);
	}
	
	public DownloadRawRequest(String url, boolean isPost) {
		super(url, isPost);
	}
	@Override
	public void getResponseData(HttpResponse response) throws Exception {
        InputStream is = DataUtils.getInputStreamFromResponse(response);
        responseData = DataUtils.getHttpInputBytes(is);
	}

}
