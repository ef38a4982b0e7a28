/*
 * Turns raw Android resources into text, byte arrays or packed RGB pixel data, lists downloaded
 * video frame files, and builds a WorldModel from a text resource. It also unpacks a zipped
 * resource package into the external files directory. That unpacked copy is reused until a version
 * marker kept in shared preferences no longer matches, at which point removeDirectory wipes it and
 * extraction runs again.
 */
package com.rentatix.rentatix.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import com.rentatix.rentatix.WorldModel;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class is responsible for loading and manipulating resources.
 */
public class ResourceLoader {
    private static final ALog log = new ALog("res");

    /**
     * Opens the raw resource and decodes it through inputStreamToString, then closes it; a failed
     * close is only logged, so the text already read is still returned.
     */
    public static String readTextFile(Context context, int resource){
        InputStream inputStream = context.getResources().openRawResource(resource);
        String contents = inputStreamToString(context, inputStream);
        try {
            inputStream.close();
        } catch (IOException e) {
            log.error("Failed to close input stream: "+e);
        }
        return contents;
    }
    /**
     * Copies the stream into a StringWriter in 1024-char chunks, decoding as UTF-8; on a read
     * error it logs and returns whatever was gathered so far, which may be an empty string.
     */
    private static String inputStreamToString(Context context, InputStream is){
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
            reader.close();
        } catch (IOException e) {
            log.error("Failed to read input stream: "+e);
        }

        return writer.toString();
    }
    /**
     * Reads the whole raw resource into memory 16 KiB at a time; on an IOException it logs and
     * returns the bytes gathered before the error.
     */
    public static byte[] loadBytes(Context context, int resource) {
		InputStream inputStream = context.getResources().openRawResource(
				resource);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		byte[] data = new byte[16384];
		int nRead;
		try {
			// Keep reading bytes while there are bytes left to read.
			while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}
			buffer.flush();
		} catch (IOException e) {
			log.error("IOException loading video");
		}
		return buffer.toByteArray();
	}

	public static byte[][] loadBitmaps(Context context, int[] resources) {
		byte[][] videoImages = new byte[resources.length][];
		int idx = 0;
		for (int resource : resources) {
			// idx advances with the loop, so each output slot holds the bytes of the resource at
			// the same index in the input array.
			videoImages[idx++] = loadBytes(context, resource);
		}
		return videoImages;
	}

    /**
     * Decodes the resource into a Bitmap and flattens it into tightly packed RGB triples in row
     * order, dropping alpha; the result holds w*h*3 bytes, so a 4x2 image gives 24.
     */
    public static byte[] loadImage(Context context, int resource) {
        InputStream inputStream = context.getResources().openRawResource(resource);

        Bitmap image = BitmapFactory.decodeStream(inputStream);

        // Convert image to RGB data
        int w = image.getWidth();
        int h = image.getHeight();

        // Warn if dimensions are not powers of 2
        if(((w-1) & w | (h-1) & h) != 0) {
            log.info("dimensions are not powers of 2: " + w + " " + h);
        }

        byte[] rgbdata = new byte[w*h*3];

        int[] pixels = new int[w*h];
        // A stride of w fills pixels row by row with no padding, which the triple loop below
        // relies on.
        image.getPixels(pixels, 0, w, 0, 0, w, h);

        int index = 0;
        for (int pixel : pixels) {
            // Extract RGB components.
            rgbdata[index++] = (byte)Color.red(pixel);
            rgbdata[index++] = (byte)Color.green(pixel);
            rgbdata[index++] = (byte)Color.blue(pixel);
        }

        return rgbdata;
    }

    public static String[] getVideoFilePaths(Context context, String videoId) {
        // Check the external storage is mounted and we have access to it
        String state = Environment.getExternalStorageState();
        // Returns an empty array before touching the directory unless storage is mounted
        // read-write or read-only.
        if (!(Environment.MEDIA_MOUNTED.equals(state)||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) return new String[0];
        File dir = context.getExternalFilesDir(null);

        // Get the downloaded video files
        class VideoFilter implements FilenameFilter {
            public boolean accept(File dir, String filename) {
                // Only names made of videoId, a hyphen, one or more digits and .rgb match; videoId
                // goes into the pattern as is, so any regex characters in it act as pattern
                // syntax.
                return filename.matches(videoId + "-\\d+\\.rgb");
            }
        }
        File[] videoFiles = dir.listFiles(new VideoFilter());

        // Sort them and return them as an array of strings
        String[] filenames = new String[videoFiles.length];
        int i = 0;
        for (File f : videoFiles) {
            filenames[i++] = f.getAbsolutePath();
        }
        // Sorting is by full path text, so "-10" comes before "-2"; numeric order holds only when
        // the frame numbers have the same digit count.
        Arrays.sort(filenames);
        return filenames;
    }

    public static WorldModel loadHIPFile(Context context, int resource, String id, String dataSignature) {
        String hip_data = readTextFile(context, resource);
        // getBytes() encodes with the platform default charset, and an empty string is passed as
        // WorldModel's second argument.
        return new WorldModel(id, "", dataSignature, hip_data.getBytes());
    }

    private static final String RESOURCE_DIR_NAME = "rentatixAssets";
    private static final String VERSION_KEY = "ExtractedResourceVersion";

    /**
     * Loads the given resource stream (packaged as a zip file) into the external files directory
     * and returns the reference to this new directory.
     */
    public static synchronized File getExtractedResourceDir(AppContext appContext, int packageId) {
        // Synchronized so that two callers cannot delete or extract the directory at the same
        // time.
        File externalDir = appContext.getExternalFilesDir(null);
        if (!externalDir.canRead()) {
            throw new IllegalArgumentException("Unable to access external files directory");
        }
        SharedPreferences prefs = appContext.getPreferencesManager();
        String appVersion = prefs.getString(VERSION_KEY, "0");
        File resourceDir = new File(externalDir, RESOURCE_DIR_NAME);

        // Any stored marker other than the expected one, including the default "0" on first run,
        // removes the old copy so it is extracted afresh below.
        if (!appVersion.equals("1.1.3")) {
            log.info("Invalid version code. Deleting extracted assets");
            //If our version doesn't match then assume our extracted assets are outdated
            removeDirectory(resourceDir);
        }
        if (!resourceDir.exists()) {
            if (!externalDir.canWrite()) {
                throw new IllegalArgumentException("Unable to create external files directory");
            }
            InputStream resourceStream = appContext.getResources().openRawResource(packageId);
            extractResourceStream(resourceStream, resourceDir);
            SharedPreferences.Editor prefEdit = prefs.edit();
            // The marker is written only after extraction returns; if extraction throws, it stays
            // stale and the next call deletes the partial copy and retries.
            prefEdit.putString(VERSION_KEY, "1.1.3");
            prefEdit.commit();
        }
        return resourceDir;
    }

    private static void extractResourceStream(InputStream resourceStream, File outputDir) {
        // mkdir creates only the last level, which works because externalDir was already checked
        // above.
        outputDir.mkdir();
        ZipInputStream zipFile = new ZipInputStream(resourceStream);
        try {
            ZipEntry ze = null;
            while ((ze = zipFile.getNextEntry()) != null) {
                log.info("Unzipping: " + ze.getName());
                byte[] buffer = new byte[4096];

                File resFile = new File(outputDir, ze.getName());
                if (ze.isDirectory()) {
                    resFile.mkdirs();
                } else {
                    // Parent directories are made here because a file entry may appear before any
                    // entry for its directory.
                    resFile.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(resFile);
                    int size;
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so this loop copies exactly one file.
                    while ((size = zipFile.read(buffer, 0, buffer.length)) != -1) {
                        fos.write(buffer, 0, size);
                    }
                    fos.close();
                }
            }
        } catch (FileNotFoundException exception) {
            log.error("Error extracting resources zip", exception);
            // Both failure types are rethrown as IllegalArgumentException, and files already
            // written remain in outputDir.
            throw new IllegalArgumentException(exception);
        } catch (IOException exception) {
            log.error("Error extracting resources zip", exception);
            throw new IllegalArgumentException(exception);
        }
    }

    /**
     * Deletes depth-first, removing children and then the directory itself. Returns false for
     * null, and true when the path is already gone. Stops with false at the first child that
     * cannot be deleted, leaving the remaining children in place.
     */
    public static boolean removeDirectory(File path) {
        if (path == null) {
            return false;
        }
        if (!path.exists()) {
            return true;
        }
        if (path.isDirectory()) {
            String[] children = path.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    boolean success = true;
                    File childFile = new File(path, children[i]);
                    if (childFile.isDirectory()) {
                        success = removeDirectory(childFile);
                    } else {
                        success = childFile.delete();
                    }
                    if (!success) {
                        return false;
                    }
                }
            }
            return path.delete();
        }
        // A path that exists but is a plain file is left untouched and reported as a failure.
        return false;
    }
}
