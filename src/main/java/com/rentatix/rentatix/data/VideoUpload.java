/*
 * Represents a video chosen for upload. It resolves the source file through a media cursor, caches
 * a thumbnail on demand, checks size and MIME type before sending, and can copy the file into a
 * tmp folder on external storage.
 */
package com.rentatix.rentatix.data;

import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore.Video.Thumbnails;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class VideoUpload extends MediaUpload {
    private Bitmap thumb;

    public VideoUpload(ContextWrapper context, Intent data, String storagePath) {
        super(storagePath);

        Cursor c = getCursor(context, data);
        try {
            setFileSrc(c);
        } finally {
            c.close();
        }
    }

	public VideoUpload(String augId, String filePath) {
		super(augId, filePath);
	}
	
	@Override
	public Bitmap getBitmap() {
	    // Created lazily and cached until recycle; while no thumbnail can be made it stays null,
	    // so the next call tries again.
	    if (this.thumb == null) {
        	thumb = ThumbnailUtils.createVideoThumbnail(filePath, Thumbnails.MICRO_KIND);
        }
	
		return thumb;
	}

    /**
     * The parameter is only the target file name inside the tmp folder; the bytes are read from
     * the field this.filePath.
     */
    public String copyFileToTemp(String filePath) throws IOException {

		File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmp/");
		if (!folder.exists()) {
			folder.mkdir();
		}

		File videoFile = new File(folder, filePath);

		FileChannel src = null;
		FileChannel dest = null;

		try {
			src = new FileInputStream(this.filePath).getChannel();
			dest = new FileOutputStream(videoFile).getChannel();
			dest.transferFrom(src, 0, src.size());
		} finally {
			if (src != null) {
				src.close();
			}

			if (dest != null) {
				dest.close();
			}
		}

		return videoFile.getAbsolutePath();
	}

	public boolean isOverSizeLimit() {
		File file;
		file = new File(this.filePath);

		// The limit is 10 * 1024 * 1024 = 10,485,760 bytes; File.length gives 0 for a missing
		// file, so that passes.
		return (file.length() > 10 * 1024 * 1024);
	}	

	public boolean isSupportedFormat() {
		
		
		String contentType = guessContentType();
		
		return("video/mp4".equals(contentType)	||
			 "video/3gpp".equals(contentType) || 
			 "video/mpeg".equals(contentType) ||
			 "video/m4v".equals(contentType)  || 
			 "video/x-ms-wmv".equals(contentType));
	}
	
    @Override
    public void recycle() {
        // Dropping the reference lets getBitmap rebuild the thumbnail if called again.
        if (this.thumb != null) {
            this.thumb = null;
        }
    }
}
