package com.drareno.sapp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;

/** The device's gallery: a media store holding one picture, the answer to a pick of an image. */
public class DeviceGallery extends ContentProvider {
	private static File picture;

	/** Puts a picture in the gallery and returns its media store Uri, as the gallery hands it back. */
	public static Uri pick(Context context) throws IOException {
		File file = new File(context.getFilesDir(), "gallery-picture.png");
		Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(0xcc, 0x66, 0x00));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return pick(file);
	}

	/** The media store Uri of the given file (a picture or a video), as the gallery hands back a pick of it. */
	public static Uri pick(File file) {
		picture = file;
		Robolectric.setupContentProvider(DeviceGallery.class, MediaStore.AUTHORITY);
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION});
		cursor.addRow(new Object[] {ContentUris.parseId(uri), picture.getPath(), 0});
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "image/png";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
