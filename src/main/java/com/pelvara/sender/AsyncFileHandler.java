/*
 * Converts picked images, or every page of one PDF, into JPEG files on a separate thread. A caller
 * sets the output directory, the listener and one kind of input, then starts the thread. run first
 * checks the same three things isReady reports and returns without any callback if one is missing.
 * Each image or page is written as image_<index>.jpg under mPath at quality 85. onSaveOneDone gets
 * each file's Uri, or null if that item failed, and onSaveAllDone then ends the batch. Callbacks
 * run on whatever thread executes run, which is this worker when it is started with start().
 */
package com.pelvara.sender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AsyncFileHandler extends Thread {
    private static final String TAG = "AsyncFileHandler";
    private static final int SAVE_IMAGE_QUALITY = 85;

    public static final int URI_TYPE_NONE = 0;
    public static final int URI_TYPE_IMAGE = 1;
    public static final int URI_TYPE_PDF = 2;

    public interface OnSaveListener {
        void onSaveOneDone(Uri uri);
        void onSaveAllDone();
    }

    private Context mContext;

    private OnSaveListener mOnSaveListener;

    private String mPath; // the path to save image or PDF file

    // input uri
    private List<Uri> mImageUriList;
    private Uri mPdfUri;

    /**
     * Set by whichever of setImageUris or setPdfUri was called last; run reads only the input
     * field that matches it.
     */
    private int mUriType = URI_TYPE_NONE;

    public AsyncFileHandler(Context context) {
        mContext = context;
    }

    public void setOnSaveListener(OnSaveListener onSaveListener) {
        this.mOnSaveListener = onSaveListener;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public void setImageUris(List<Uri> uris) {
        this.mUriType = URI_TYPE_IMAGE;
        this.mImageUriList = uris;
    }

    public void setPdfUri(Uri uri) {
        this.mUriType = URI_TYPE_PDF;
        this.mPdfUri = uri;
    }

    /**
     * Uses the same check as the start of run, so a caller can test before starting instead of
     * getting a silent return.
     */
    public boolean isReady() {
        return this.mPath != null
                && this.mOnSaveListener != null
                && this.mUriType != URI_TYPE_NONE;
    }

    @Override
    public void run() {
        // check if parameters are good
        if (this.mPath == null
                || this.mOnSaveListener == null
                || this.mUriType == URI_TYPE_NONE) {
            Log.e(TAG, "run: parameter is not complete");
            return;
        }

        // onSaveAllDone follows the loop even when some items returned null. An empty list
        // produces only onSaveAllDone.
        if (mUriType == URI_TYPE_IMAGE) {
            for (int i = 0; i < mImageUriList.size(); i++) {
                mOnSaveListener.onSaveOneDone(getCompressedImageUri(i));
            }

            mOnSaveListener.onSaveAllDone();
        } else if (mUriType == URI_TYPE_PDF){
            // If opening or rendering throws, the error is logged and run returns without calling
            // onSaveAllDone.
            try {
                PdfRenderer renderer = new PdfRenderer(mContext.getContentResolver().openFileDescriptor(mPdfUri, "r"));
                int pageCount = renderer.getPageCount();
                Log.d(TAG, "run: pageCount: " + pageCount);

                for (int i = 0; i < pageCount; i++) {
                    mOnSaveListener.onSaveOneDone(getPdfToCompressedImageUri(renderer, i));
                }
                // Also closes the file descriptor it was given.
                renderer.close();

                mOnSaveListener.onSaveAllDone();
            } catch (IOException | SecurityException e) {
                Log.e(TAG, "run: exception: " + e.getMessage());
            }
        }

    }

    /**
     * A decoded Bitmap holds no EXIF data, so the orientation is read again from the source Uri.
     * Only the 90, 180 and 270 cases rotate; other values leave an identity matrix, and any
     * exception returns the bitmap unchanged.
     */
    private Bitmap getRotatedBitmap(Bitmap bitmap, Uri uri) {
        try (InputStream is = mContext.getContentResolver().openInputStream(uri)) {
            ExifInterface exif = new ExifInterface(is);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        } catch (Exception e) {
            Log.e(TAG, "getRotatedBitmap: exception: " + e.getMessage());
        }

        return bitmap;
    }

    /**
     * Scales the image so its longer side becomes maxDimension while keeping the aspect ratio, and
     * enlarges small images too. For example, 4000x3000 gives a ratio of 1.33 and a size of
     * 1280x960, and 3000x4000 gives 960x1280. A square image takes the else branch and becomes
     * 1280x1280; the int cast drops fractions.
     */
    private Bitmap getResizedBitmap(Bitmap bitmap, int maxDimension) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float ratio = (float) width / (float) height;
        if (ratio > 1) {
            width = maxDimension;
            height = (int) (width / ratio);
        } else {
            height = maxDimension;
            width = (int) (height * ratio);
        }

        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The bitmap takes the page's size and is filled white before rendering, so areas the page
     * leaves transparent come out white in the JPEG, which has no alpha.
     */
    private Uri getPdfToCompressedImageUri(PdfRenderer renderer, int index) {
        PdfRenderer.Page page = renderer.openPage(index);
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // Closed before the file is written, so a failed write leaves no page open for the next
        // openPage.
        page.close();

        try {
            // Uses the same naming scheme as the image path, so an existing file with the same
            // index in mPath is overwritten.
            File file = new File(mPath, "image_" + index + ".jpg");
            FileOutputStream fos = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, SAVE_IMAGE_QUALITY, fos);
            fos.flush();
            fos.close();
            return Uri.fromFile(file);

        } catch (IOException e) {
            Log.e(TAG, "getPdfToCompressedImageUri: exception: " + e.getMessage());
        }

        return null;
    }


    private Uri getCompressedImageUri(int index) {
        Uri oriUri = mImageUriList.get(index);
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), oriUri);
            if (bitmap != null) {
                // The image is resized before rotation, so the rotation copies the smaller bitmap.
                // A null decode result skips saving and returns null.
                bitmap = getResizedBitmap(bitmap, 1280);
                bitmap = getRotatedBitmap(bitmap, oriUri);

                File file = new File(mPath, "image_" + index + ".jpg");
                FileOutputStream fos = new FileOutputStream(file);

                bitmap.compress(Bitmap.CompressFormat.JPEG, SAVE_IMAGE_QUALITY, fos);
                fos.flush();
                fos.close();
                return Uri.fromFile(file);
            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "getCompressedImageUri: exception: " + e.getMessage());
        }

        return null;
    }
}
