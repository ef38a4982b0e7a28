/*
 * Builds an upload from an image picked through an Intent. The constructor reads the file path and
 * orientation from the image's media-store row. getBitmap decodes the file at reduced size,
 * rotates it by that orientation and caches the result. getAsPart encodes the cached bitmap as PNG
 * bytes in memory, named after the file. recycle drops the cache so the next getBitmap decodes
 * again.
 */
package com.rentatix.rentatix.data;

import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.ByteArrayBody;

public class ImageUpload extends MediaUpload
{
	/**
	 * Shared by every instance; a sample size of 4 keeps every fourth pixel in each direction,
	 * e.g. 4000×3000 decodes to 1000×750, a sixteenth of the memory.
	 */
	public static BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
	static {
		bmpOpts.inSampleSize = 4;	
	}

	private Bitmap imageBitmap = null;
	private final int orientation;

	public ImageUpload(final ContextWrapper context, final Intent intent, final String suffix)
	{
		super(suffix);

		// Retrieve from Media Store
		final Cursor cursor = getCursor(context, intent);
		// The cursor is closed even if a column lookup throws.
		try
		{
			setFileSrc(cursor);

			int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
			orientation = cursor.getInt(columnIndex);
		}
		finally
		{
			cursor.close();
		}
	}

	@Override
	public Bitmap getBitmap()
	{
		if (imageBitmap == null)
		{
			final Bitmap cameraBitmap = BitmapFactory.decodeFile(filePath, bmpOpts);

			// let's rotate the image
			final Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			imageBitmap = Bitmap.createBitmap(cameraBitmap, 0, 0, 
					cameraBitmap.getWidth(), cameraBitmap.getHeight(), matrix, true);

			// createBitmap can hand back its source unchanged, for instance with a 0° rotation, so
			// the source is recycled only when a new bitmap was made.
			if (cameraBitmap != imageBitmap)
			{
				cameraBitmap.recycle();
			}
		}
		return imageBitmap;
	}

	@Override
	public AbstractContentBody getAsPart()
	{
		// Do not recycle this bitmap as it's returned by BitMap. We need this valid for other calls
		final Bitmap bitmap = getBitmap();

		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return new ByteArrayBody(stream.toByteArray(), fileName);
	}
	
	@Override
	public void recycle()
	{
		if (imageBitmap != null)
		{
			imageBitmap = null;			
		}
	}
}
