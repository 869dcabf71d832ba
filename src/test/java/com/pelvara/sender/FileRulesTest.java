/*
 * Robolectric tests that run AsyncFileHandler on images and PDFs built by FileShareTest's helpers,
 * and that draw strokes on a PaintView. convert sets a save listener that records each reported
 * uri in order, with null for the final all-done call, and then calls run on the test thread.
 * Output goes to the app cache, and sizes and pixels are checked by decoding the saved files.
 */
package com.pelvara.sender;

import static com.pelvara.sender.FileShareTest.assertSize;
import static com.pelvara.sender.FileShareTest.image;
import static com.pelvara.sender.FileShareTest.pdf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.MotionEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the file-sharing jobs rest on: resizing and rotation, PDF page rendering and the paint
 * view's undo/redo stacks (the page index after a removal is in FileShareTest's removal job).
 */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void photosAreResizedToLongerSide1280ThenRotatedByExif() throws IOException {
        List<Uri> uris = new ArrayList<>();
        // Input order matters, because saved index i is checked against input i. none.jpg is never
        // written.
        for (File file : new File[] {
                image("wide.jpg", 640, 480, 0),
                new File(mContext.getFilesDir(), "none.jpg"),
                image("tall.jpg", 300, 600, 0),
                image("square.jpg", 500, 500, 0),
                image("r90.jpg", 400, 200, ExifInterface.ORIENTATION_ROTATE_90),
                image("r180.jpg", 400, 200, ExifInterface.ORIENTATION_ROTATE_180),
                image("r270.jpg", 400, 200, ExifInterface.ORIENTATION_ROTATE_270)}) {
            uris.add(Uri.fromFile(file));
        }
        List<Uri> saved = convert(handler -> handler.setImageUris(uris));

        // Seven inputs plus the all-done null make eight entries. The missing file reports null at
        // index 1, and the list stays aligned.
        assertEquals(8, saved.size());
        assertNull(saved.get(1));
        assertNull(saved.get(7)); // onSaveAllDone
        // The longer side is scaled to 1280, even upward. 640x480 scales by 2 to 1280x960, 300x600
        // to 640x1280, and 500x500 to 1280x1280.
        assertSize(1280, 960, file(saved.get(0)));
        assertSize(640, 1280, file(saved.get(2)));
        assertSize(1280, 1280, file(saved.get(3)));
        // Names follow the input index, so the seventh input becomes image_6.
        assertEquals("image_6.jpg", file(saved.get(6)).getName());
        // The photos are green on their left half: rotated clockwise by 90 it is on top.
        assertGreenAt(file(saved.get(4)), 640, 1280, 320, 100);
        // A 180-degree turn keeps the 1280x640 size and moves the green half to the right, checked
        // at x 1180.
        assertGreenAt(file(saved.get(5)), 1280, 640, 1180, 320);
        // A 270-degree turn puts the left half at the bottom, checked at y 1180.
        assertGreenAt(file(saved.get(6)), 640, 1280, 320, 1180);
    }

    @Test
    public void pdfPagesBecomeWhiteImagesOfTheirSize() throws IOException {
        Uri document = Uri.fromFile(pdf("pages.pdf", 200, 100, 150, 300));
        List<Uri> saved = convert(handler -> handler.setPdfUri(document));

        // The two pages plus the all-done null make three entries.
        assertEquals(3, saved.size());
        Bitmap first = BitmapFactory.decodeFile(file(saved.get(0)).getPath());
        // The pixel at the centre (100,50) shows the page is rendered on white at its own size.
        assertEquals("200x100 " + Integer.toHexString(Color.WHITE), first.getWidth() + "x" + first.getHeight()
                + " " + Integer.toHexString(first.getPixel(100, 50)));
        assertSize(150, 300, file(saved.get(1)));
        // Page images are numbered from 0, so the second page is image_1.
        assertEquals("image_1.jpg", file(saved.get(1)).getName());

        Uri notPdf = Uri.fromFile(image("fake.pdf", 10, 10, 0));
        // A JPEG named .pdf yields no callback at all, not even the all-done call.
        assertEquals(0, convert(handler -> handler.setPdfUri(notPdf)).size());
    }

    @Test
    public void undoAndRedoMoveWholeStrokes() {
        PaintView paint = new PaintView(mContext);
        paint.setPaint(Color.RED, 6);
        // Undo and redo on an empty view change nothing, as the strokes checked next show.
        paint.undo();
        paint.redo();
        // The two strokes lie at y 20 and y 50, which assertStrokes samples at x 50.
        stroke(paint, 10, 20, 90, 20);
        stroke(paint, 10, 50, 90, 50);
        assertStrokes(paint, true, true);
        paint.undo();
        assertStrokes(paint, true, false);
        paint.undo();
        // A further undo with nothing left keeps the view empty.
        paint.undo();
        assertStrokes(paint, false, false);
        paint.redo();
        assertStrokes(paint, true, false);
        stroke(paint, 50, 80, 50, 80); // a tap leaves a dot and empties the redo stack
        paint.redo();
        assertStrokes(paint, true, false);
        assertTrue(red(paint, 50, 80));

        // A move with no down before it is refused.
        assertFalse(paint.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 95, 0)));
        paint.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 95, 0));
        // Cancel drops the stroke in progress, so the up afterward returns false and nothing is
        // drawn at y 95.
        paint.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 90, 95, 0));
        assertFalse(paint.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 90, 95, 0)));
        assertFalse(red(paint, 50, 95));
    }

    interface Input {
        void set(AsyncFileHandler handler);
    }

    /** Runs AsyncFileHandler into the cache; the uris it reported, null standing for onSaveAllDone. */
    private List<Uri> convert(Input input) {
        List<Uri> saved = new ArrayList<>();
        AsyncFileHandler handler = new AsyncFileHandler(mContext);
        handler.setPath(mContext.getCacheDir().getPath());
        handler.setOnSaveListener(new AsyncFileHandler.OnSaveListener() {
            @Override
            public void onSaveOneDone(Uri uri) {
                saved.add(uri);
            }

            @Override
            public void onSaveAllDone() {
                saved.add(null);
            }
        });
        input.set(handler);
        // run is called on this thread, so every callback has been recorded when the list is
        // returned.
        handler.run();
        return saved;
    }

    private static File file(Uri uri) {
        return new File(uri.getPath());
    }

    private static void assertGreenAt(File file, int width, int height, int x, int y) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        int pixel = bitmap.getPixel(x, y);
        // A green channel above 200 counts as green. Size and colour are joined in one string so a
        // failure shows both.
        assertEquals(file.getName(), width + "x" + height + " green",
                bitmap.getWidth() + "x" + bitmap.getHeight() + (Color.green(pixel) > 200 ? " green" : " not green"));
    }

    private static void stroke(PaintView paint, float x0, float y0, float x1, float y1) {
        // The down must be accepted for the stroke to start. The move goes to the midpoint at time
        // 10 and the up to the end point at time 20.
        assertTrue(paint.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0)));
        paint.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        paint.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private static boolean red(PaintView paint, int x, int y) {
        // A fresh 100x100 bitmap holds only the strokes, and the pixel is compared exactly against
        // the red set by setPaint.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        paint.drawStrokes(new Canvas(bitmap));
        return bitmap.getPixel(x, y) == Color.RED;
    }

    private static void assertStrokes(PaintView paint, boolean first, boolean second) {
        assertEquals(Arrays.asList(first, second), Arrays.asList(red(paint, 50, 20), red(paint, 50, 50)));
    }
}
