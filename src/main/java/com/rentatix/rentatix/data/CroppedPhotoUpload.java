package com.rentatix.rentatix.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.ByteArrayBody;

/**
 * Use this FileUpload subclass if you need to upload a cropped photo.
 */
public class CroppedPhotoUpload extends FileUpload {

    /** The bitmap for the rectangle that will be uploaded. */
    private Bitmap imageBitmap;

    /** The bitmap for the entire viewfinder. */
    private Bitmap originalBitmap = null;

    /** Whether or not to keep the original bitmap. */
    private final boolean keepOriginal;

    /** The orientation in which to place the photo.
     * Takes into account the device's current rotation (relative to natural position
     * of the device), but is otherwise independent of position.
     */
    private final int imgOrientation;

    /**
     * Constructor for CroppedPhotoUpload.
     * @param name - See FileUpload.
     * @param fileName - See FileUpload.
     * @param rgbData -  The rgb data array, as returned by the Rentatix object.
     * @param orientation - The orientation of the image in the array, in degrees from default (as returned by the Rentatix object).
     * @param innerRectangle - The rectangle to be cropped from the rgbData, in the final orientation of the object.
     * @param keepOriginal - Whether to keep the original bitmap which contains the entire viewfinder.
     * @throws RentatixNumberedException - The innerRectangle was not completely contained in the original image.
     */
    public CroppedPhotoUpload(String name, String fileName, int[] rgbData, int orientation, Rect innerRectangle, boolean keepOriginal)
        throws RentatixNumberedException {
        super(name, fileName);

        // Adjust orientation for current device orientation
        Display display = ((WindowManager) AppContext.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation returns 0 to 3, so this gives 0, 90, 180 or 270 degrees.
        int deviceOrientation = display.getRotation() * 90;   // 0, 90, 180, or 270
        // Summing and wrapping keeps the result in 0..359; for example 270 + 180 = 450 becomes 90.
        imgOrientation = (orientation + deviceOrientation) % 360;

        this.keepOriginal = keepOriginal;
        // imgOrientation must be set before this call because the crop rotates by it.
        imageBitmap = createCombinedBitmap(rgbData, innerRectangle);
    }

    /**
     * Creates the bitmap from the given data and image specifications.
     * @param rgbData The rgb data array to make bitmap from. Relative to natural camera orientation.
     * @param innerRectangle The rectangle to crop bitmap to.
     * @return The final rotated and cropped bitmap.
     * @throws RentatixNumberedException - See constructor.
     */
    private Bitmap createCombinedBitmap(int[] rgbData, Rect innerRectangle) throws RentatixNumberedException {
        // rgbData is read as a camWidth by camHeight grid, so its length must be at least camWidth
        // * camHeight.
        int camWidth = AppContext.getAppContext().getTracker().getCamWidth();
        int camHeight = AppContext.getAppContext().getTracker().getCamHeight();

        Bitmap bigImage = Bitmap.createBitmap(rgbData, camWidth, camHeight, Bitmap.Config.RGB_565);

        // Only the right and bottom edges are checked; the rectangle is in camera coordinates
        // before rotation.
        if (innerRectangle.left + innerRectangle.width() > bigImage.getWidth()
            ||  innerRectangle.top + innerRectangle.height() > bigImage.getHeight()) {
          throw new RentatixNumberedException(R.string.rentatix_auraWorldCropFailed);
        }

        // Crop the rectangle and rotate it into the final orientation
        Matrix rotateMatrix = new Matrix();
        rotateMatrix.postRotate(imgOrientation);
        // Cropping and rotation happen in one call; filtering is on, so rotations other than
        // multiples of 90 are smoothed.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bigImage, innerRectangle.left, innerRectangle.top,
            innerRectangle.width(), innerRectangle.height(), rotateMatrix, true);

        // Debug output stays off unless this flag is changed here.
        boolean printPicture = false;
        if (printPicture) {
            writeOutBitmapToFile(bigImage, "unCroppedImage.png");
            writeOutBitmapToFile(rotatedBitmap, "croppedImage.png");
        }

        // Without keepOriginal the full frame is freed at once; createBitmap can return the same
        // object, and recycling it then would destroy the result.
        if (keepOriginal) originalBitmap = bigImage;
        else if (bigImage != rotatedBitmap) bigImage.recycle();

        return rotatedBitmap;
    }

    /** Return the camera orientation for the cropped image, in degrees from default. */
    public int getOrientation() {
        return imgOrientation;
    }

    /**
     * Gets the original bitmap containing the whole viewfinder.
     * Null unless keepOriginal was set in the constructor.
     * @return The original capture bitmap.
     */
    public Bitmap getFullBitmap() {
        return originalBitmap;
    }

    @Override
    public AbstractContentBody getAsPart() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 100 gives the largest JPEG; the bytes are produced fresh on every call.
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        ByteArrayBody bab = new ByteArrayBody(bos.toByteArray(), fileName);
        return bab;
    }

    @Override
    public void recycle() {
        if (imageBitmap != null) {
            // References are only dropped, not recycled, so memory is freed when nothing else
            // holds the bitmaps.
            imageBitmap = null;
        }
        if (originalBitmap != null) {
            originalBitmap = null;
        }
    }

    /**
     * Writes out the given bitmap as a PNG to a file with the given name in the external storage directory.
     * Note: This is a debug method.
     * @param imageBitmap The image to write out.
     * @param fileName The name to use for the file.
     */
    private static void writeOutBitmapToFile(Bitmap imageBitmap, String fileName) {
        try {
            File sdCard = Environment.getExternalStorageDirectory();
            // Nothing is written when external storage is not writable.
            if (sdCard.canWrite()) {
                File file = new File(sdCard, fileName);
                FileOutputStream out = new FileOutputStream(file);
                imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                // The stream is closed only on success; an exception from compress leaves it open.
                out.close();
            }
        } catch (IOException e) {
            AppContext.gLogger.error("Could not write file ", e);
        }
    }

}
