package com.rentatix.rentatix.data;

import java.net.URLConnection;

import org.apache.http.entity.mime.content.AbstractContentBody;

/**
 * One file part of a multipart upload: the part name, the file name it is sent under, and its body.
 */
public abstract class FileUpload
{
	private final String name;
	/**
	 * Protected and not final, so subclasses may change the name the file is sent under.
	 * guessContentType reads it.
	 */
	protected String fileName;

	public FileUpload(final String name, final String fileName)
	{
		this.name = name;
		this.fileName = fileName;
	}

	/** The name of the multipart part. */
	public String getName()
	{
		return name;
	}

	/**
	 * The body that goes into the multipart entity under getName().
	 */
	public abstract AbstractContentBody getAsPart();

	/** Frees what the upload holds in memory. */
	public abstract void recycle();

	/** The MIME type that the file name's extension suggests, or null if it is not known. */
	public String guessContentType()
	{
		// Only the extension counts, so a file name without a known one gives null.
		return URLConnection.guessContentTypeFromName(fileName);
	}
}
