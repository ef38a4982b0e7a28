/*
 * Saves an HTTP response body to a file named by augDataId inside a tmp folder on external
 * storage, then sets responseData to that file's absolute path. The constructors only forward url
 * and isPost to DownloadRequest and may store the id, which getResponseData uses as the file name.
 */
package com.rentatix.rentatix.ARClient;

import android.os.Environment;

import com.rentatix.rentatix.application.ALog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;

public class DownloadFileRequest extends DownloadRequest<String>
{
	private static final ALog log = new ALog("downFR");
	private String augDataId;
	public DownloadFileRequest(String url) {
		super(url);
	}
	public DownloadFileRequest(String url, boolean isPost) {
		super(url, isPost);
	}
	public DownloadFileRequest(String url, String augDataId) 
	{
		super(url);
		this.augDataId = augDataId;
	}
	public DownloadFileRequest(String url, String augDataId, boolean isPost) 
	{
		super(url, isPost);
		this.augDataId = augDataId;
	}
	@Override
	public void getResponseData(HttpResponse response) throws Exception
	{
		// Declared outside the try so that the finally block can close it.
		FileOutputStream fileOutput = null;
		try
		{
			// Save into the tmp folder on external storage
			File tmpFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/tmp/");
			if (!tmpFolder.exists())
				tmpFolder.mkdir();
			File augDataFile = new File(tmpFolder, augDataId);
			fileOutput = new FileOutputStream(augDataFile);
			
			//Get the inputStream
			InputStream is = response.getEntity().getContent();
			// bufferLen starts as the buffer size and then holds each read count; read returns -1
			// at end of stream, which ends the loop.
			int bufferLen = 1024;
			byte[] buffer = new byte[bufferLen];
			//while not end of data
			while ((bufferLen = is.read(buffer)) > 0) 
			{
				//write to my output stream
				fileOutput.write(buffer, 0, bufferLen);
			}
			//return the augmentation file path
			responseData = augDataFile.getAbsolutePath();
		}
		catch (MalformedURLException e)
		{
			// Both caught exceptions are only logged, so the caller sees no error and responseData
			// keeps its earlier value.
			log.error("getResponseData - MalformedURLException: ", e);
		}
		catch (IOException e)
		{
			log.error("getResponseData - IOException: ", e);
		}
		finally
		{
			// The stream is closed whether or not the copy finished.
			if (fileOutput != null)
				fileOutput.close();
		}
	}
}
