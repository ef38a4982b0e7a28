/*
 * Serves local files to content readers by copying each requested asset into the cache directory
 * on first use and opening that copy read-only. openFile takes the URI path without its leading
 * slash as both the asset name and the cache file name, so the path /help/a.html reads asset
 * help/a.html through the cache file help/a.html. Query, insert, delete and update do nothing.
 */
package com.rentatix.rentatix.help;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves the app's bundled files (assets/help/...) to the help WebViews. A URL is
 * URI_PREFIX + "/<asset path>"; the asset is copied to the cache dir once, and that copy is opened.
 */
public class LocalFileContentProvider extends ContentProvider {

	public static final String URI_PREFIX = "content://com.rentatix.rentatix.localfile";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = uri.getPath().substring(1);
		File file = new File(getContext().getCacheDir(), path);
		// A copy once made is reused, so a changed asset is not seen until the cache file is
		// removed.
		if (!file.exists()) {
			try {
				file.getParentFile().mkdirs();
				InputStream in = getContext().getAssets().open(path);
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
			} catch (IOException e) {
				// The partial copy is deleted so the next call retries the copy instead of serving
				// a truncated file.
				file.delete();
				throw new FileNotFoundException(uri.toString());
			}
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Only .html paths report a type; every other file gives null.
		return uri.getPath().endsWith(".html") ? "text/html" : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
