/*
 * Base for uploads of files from the device's media store. A subclass either passes a path
 * directly, or uses the one-argument constructor and fills the path later through getCursor and
 * setFileSrc. By default the file is sent as a FileBody read from disk; subclasses supply
 * getBitmap and may override getAsPart.
 */
package com.rentatix.rentatix.data;

import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.rentatix.rentatix.application.ALog;

import java.io.File;

import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.FileBody;

public abstract class MediaUpload extends FileUpload
{
	private static final ALog log = new ALog("medUpl");

	abstract public Bitmap getBitmap();
	protected String filePath;
	
	public MediaUpload(final String suffix)
	{
		super(suffix, "");
	}

	public MediaUpload(final String suffix, final String filePath)
	{
		super(suffix, filePath);
		this.filePath = filePath;
		fileName = (new File(filePath)).getName();
	}

	/**
	 * Queries the Intent's data URI for all columns and positions on the first row; the caller
	 * owns the cursor and must close it.
	 */
	protected Cursor getCursor(final ContextWrapper context, final Intent intent)
	{
		// Retrieve from Media Store
		final Cursor cursor = context.getContentResolver().query(intent.getData(), null, null, null, null);
		cursor.moveToFirst();

		return cursor;
	}

	/**
	 * Takes the path from the DATA column and keeps its last segment as the upload name, e.g.
	 * /x/y/photo.jpg gives photo.jpg.
	 */
	protected void setFileSrc(final Cursor cursor)
	{
		final int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
		filePath = cursor.getString(index);
		fileName = (new File(filePath)).getName();
	}

	@Override
	public AbstractContentBody getAsPart()
	{
		return new FileBody(new File(filePath));
	}
}
