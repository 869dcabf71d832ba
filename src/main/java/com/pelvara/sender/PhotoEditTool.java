package com.pelvara.sender;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The controller of the photo edit page, laid out with no size: it shows the photo in the image
 * view, ties the page's undo, redo, save and exit buttons to the paint view, and saves the strokes
 * into the photo's cache file.
 */
public class PhotoEditTool extends View {

    private static final String TAG = "PhotoEditTool";

    static final int BUTTON_UNDO = 1;
    static final int BUTTON_REDO = 2;
    static final int BUTTON_SAVE = 3;
    static final int BUTTON_EXIT = 4;

    private static final float DEFAULT_STROKE_WIDTH_DP = 8f;
    // The quality the photos were first saved to the cache with.
    private static final int JPEG_QUALITY = 85;

    private PaintView mPaintView;
    private ImageView mImageView;
    private Uri mUri;

    public PhotoEditTool(Context context) {
        this(context, null);
    }

    public PhotoEditTool(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPaintView(PaintView paintView) {
        mPaintView = paintView;
    }

    public void setImageView(ImageView imageView) {
        mImageView = imageView;
    }

    /**
     * Shows the photo, a file: Uri of its cache file, which save writes over.
     */
    public void setImageUri(Uri uri) {
        mUri = uri;
        mImageView.setImageURI(uri);
    }

    /**
     * Ties a button to an action: BUTTON_UNDO, BUTTON_REDO, BUTTON_SAVE or BUTTON_EXIT.
     */
    public void setExternalButton(View view, int code) {
        view.setOnClickListener(v -> {
            switch (code) {
                case BUTTON_UNDO:
                    mPaintView.undo();
                    break;
                case BUTTON_REDO:
                    mPaintView.redo();
                    break;
                case BUTTON_SAVE:
                    save();
                    break;
                case BUTTON_EXIT:
                    Log.d(TAG, "exit");
                    backToMain();
                    break;
            }
        });
    }

    /**
     * Red round-capped strokes, 8 dp wide.
     */
    public void initPaintValues() {
        mPaintView.setPaint(Color.RED,
                DEFAULT_STROKE_WIDTH_DP * getResources().getDisplayMetrics().density);
    }

    /**
     * Draws the strokes onto the photo, writes it over its file as JPEG, refreshes the photo share
     * list and goes back, which returns to the photo share page.
     */
    private void save() {
        Log.d(TAG, "save: " + mUri.getPath());
        Bitmap bitmap = BitmapFactory.decodeFile(mUri.getPath()).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);

        // The paint view has the same bounds as the image view, so a stroke's view coordinates map
        // to the drawable through the inverse of the image matrix, then to the bitmap's pixels.
        Matrix matrix = new Matrix();
        mImageView.getImageMatrix().invert(matrix);
        Drawable drawable = mImageView.getDrawable();
        matrix.postScale((float) bitmap.getWidth() / drawable.getIntrinsicWidth(),
                (float) bitmap.getHeight() / drawable.getIntrinsicHeight());
        canvas.concat(matrix);
        mPaintView.drawStrokes(canvas);

        try (FileOutputStream out = new FileOutputStream(mUri.getPath())) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            Log.e(TAG, "save: " + e.getMessage());
        }

        ((MainActivity) getContext()).updateFileShareList();
        backToMain();
    }

    private void backToMain() {
        getContext().sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
    }
}
