/*
 * Drives the app through AppHost against a Receiver that is started anew for each test, then
 * checks the receiver's recorded events and the files the app writes into its cache directory.
 * Each test clicks through to a share page and answers the picker intent it started with files
 * written by the helpers: JPEGs with an EXIF orientation, or uncompressed PDFs. It then waits on
 * view state through mHost.until, or on receiver events through await. setUp starts the receiver
 * before the host connects, and tearDown stops the host before the receiver.
 */
package com.pelvara.sender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import receiver.Receiver;

/**
 * The file-sharing jobs from the start: photos, a PDF document, photo editing and APK install. The
 * tests play the phone's picker, touches and Back; the receiver stand-in reads the files sent.
 */
@RunWith(RobolectricTestRunner.class)
public class FileShareTest {
    /**
     * Its recorded events are what await reads; clearEvents drops earlier ones so that a later
     * await cannot match a stale event.
     */
    Receiver mReceiver;
    AppHost mHost;

    @Before
    public void setUp() {
        mReceiver = AppHost.startReceiver();
        mHost = new AppHost();
        mHost.connect();
    }

    @After
    public void tearDown() throws InterruptedException {
        mHost.stop();
        mReceiver.stop();
    }

    @Test
    public void photoShareStreamsPickedPhotos() throws Exception {
        mHost.click(R.id.share_photo);
        Intent picker = picker("FileShareFragment");
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", picker.getAction() + " " + picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // a.jpg is 400x200 with a 90-degree EXIF turn and b.jpg is 300x150 with none. The asserts
        // below expect the turn applied and the long side scaled to 1280: a becomes 200x400 and
        // then 640x1280, and b becomes 1280x640.
        pick(picker, image("a.jpg", 400, 200, ExifInterface.ORIENTATION_ROTATE_90), image("b.jpg", 300, 150, 0));

        assertEquals("1 / 2", indicator());
        assertSize(640, 1280, cache("image_0.jpg"));
        assertSize(1280, 640, cache("image_1.jpg"));

        mHost.click(R.id.file_share_page_start);
        // The event lists the cache copies in pager order, separated by spaces.
        assertEquals("filePaths " + cache("image_0.jpg") + " " + cache("image_1.jpg"), await("filePaths"));
        // Streaming starts on the shown page 0. After the swipe the receiver is expected to get
        // page 1 in a second controlStream.
        await("controlStream -1 0");
        mHost.idle(1000);
        swipeLeft();
        assertEquals("2 / 2", indicator());
        await("controlStream -1 1");

        mHost.click(R.id.file_share_page_stop);
        await("stopStream");
        // Cleared so that the next filePaths and stopStream must come from the second stream, not
        // the first.
        mReceiver.clearEvents();
        mHost.click(R.id.file_share_page_start);
        await("filePaths");
        // A Back press, down then up, sent while streaming is expected to stop the stream and
        // leave the user on the file page.
        View decor = mHost.activity.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        mHost.idle(0);
        await("stopStream");
        assertEquals("FileShareFragment", mHost.page());
    }

    @Test
    public void removingPhotosMovesTheIndexAndEndsOnSharePage() throws Exception {
        pickPhotos(3);
        swipeLeft();
        assertEquals("2 / 3", indicator());
        // Swiping before the play button is pressed sends no page change to the receiver.
        assertTrue(mReceiver.events().stream().noneMatch(e -> e.startsWith("controlStream")));

        // The negative answer keeps all three photos.
        remove(R.id.generic_negative_button);
        assertEquals("2 / 3", indicator());
        remove(R.id.generic_positive_button); // a middle page: the next one takes its index
        assertEquals("2 / 2", indicator());
        remove(R.id.generic_positive_button); // the last page: the index moves back
        assertEquals("1 / 1", indicator());
        mHost.click(R.id.file_share_page_start);
        assertEquals("filePaths " + cache("image_0.jpg"), await("filePaths"));
        mHost.click(R.id.file_share_page_stop);

        // Removing the only photo left ends on the share page.
        remove(R.id.generic_positive_button);
        page("ShareFragment");
    }

    @Test
    public void documentPagesStreamLikePhotos() throws Exception {
        mHost.click(R.id.share_document);
        Intent picker = picker("FileShareFragment");
        assertEquals("application/pdf", picker.getType());
        // Document pages cannot be removed, so the remove button is hidden.
        assertEquals(View.GONE, mHost.activity.findViewById(R.id.file_share_page_remove).getVisibility());
        Intent data = new Intent();
        // Pages of 300x400 and 400x300. FileShadows.PdfEngine reads these MediaBox sizes, and the
        // cache images are expected to keep them exactly.
        data.setData(Uri.fromFile(pdf("doc.pdf", 300, 400, 400, 300)));
        // A single pick arrives in setData, not ClipData as with pick().
        shadowOf(mHost.activity).receiveResult(picker, Activity.RESULT_OK, data);
        awaitPlayEnabled();

        assertEquals("1 / 2", indicator());
        assertSize(300, 400, cache("image_0.jpg"));
        assertSize(400, 300, cache("image_1.jpg"));
        mHost.click(R.id.file_share_page_start);
        assertEquals("filePaths " + cache("image_0.jpg") + " " + cache("image_1.jpg"), await("filePaths"));
        await("controlStream -1 0");
    }

    @Test
    public void photoEditSavesStrokesIntoThePager() throws Exception {
        pickPhotos(2);
        swipeLeft();
        // The two strokes run across the view 60 view pixels apart. Two undos clear both, and one
        // redo restores only the first, so only the middle row should be red in the saved file.
        View paint = edit();
        int w = paint.getWidth();
        int h = paint.getHeight();
        stroke(paint, 0, h / 2f, w, h / 2f);
        stroke(paint, 0, h / 2f + 60, w, h / 2f + 60);
        mHost.click(R.id.photo_edit_page_undo);
        mHost.click(R.id.photo_edit_page_undo);
        mHost.click(R.id.photo_edit_page_redo);
        mHost.click(R.id.photo_edit_page_save);
        page("FileShareFragment");

        // fitCenter shows the 640x1280 photo at the view's centre, 1280 / h pixels per view pixel.
        Bitmap saved = BitmapFactory.decodeFile(cache("image_1.jpg").getPath());
        assertRed(true, saved.getPixel(320, 640));
        // For example, were h 640, the second stroke would land 60 * 1280 / 640 = 120 image pixels
        // lower, at y 760. The integer division truncates when h does not divide 76800.
        assertRed(false, saved.getPixel(320, 640 + 60 * 1280 / h));
        RecyclerView pager = mHost.activity.findViewById(R.id.file_share_page_recycler_view);
        // Position 1 is the edited photo. After the save, the pager is expected to show the new
        // bitmap, not the old one.
        ImageView shown = pager.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.file_share_holder_image);
        assertRed(true, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(320, 640));

        // Leaving the edit page through exit, after a stroke, must leave the saved file
        // byte-for-byte unchanged.
        byte[] edited = Files.readAllBytes(cache("image_1.jpg").toPath());
        stroke(edit(), 0, h / 2f + 60, w, h / 2f + 60);
        mHost.click(R.id.photo_edit_page_exit);
        page("FileShareFragment");
        assertArrayEquals(edited, Files.readAllBytes(cache("image_1.jpg").toPath()));
    }

    @Test
    public void apkInstallAfterStoppingOtherSharing() throws Exception {
        // With the receiver busy, the APK pick leads to a dialog. The positive answer is expected
        // to stop the running stream before a new stream and the install follow.
        mReceiver.setBusy(true);
        mHost.click(R.id.share_apk_install);
        Intent picker = picker("ApkInstallFragment");
        assertEquals("application/vnd.android.package-archive", picker.getType());
        // 200 KiB of zeros is served as the content of the content Uri. The cache copy must match
        // it byte for byte.
        byte[] apk = new byte[200 * 1024];
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/demo.apk");
        shadowOf(mHost.activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(apk));
        // Looked up while the APK page is showing. Its text is read again after the app has moved
        // on to SmartControlFragment.
        TextView progress = mHost.activity.findViewById(R.id.apk_install_page_download_text);
        shadowOf(mHost.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        await("startStream 7");

        answer(R.id.generic_positive_button);
        await("controlStream 7 -1");
        await("stopStream");
        // Cleared so that the startStream awaited next is the one after the stop, not the first.
        mReceiver.clearEvents();
        mHost.idle(1000);
        await("startStream 7");
        File copy = cache("demo.apk");
        assertEquals("installFile " + copy, await("installFile"));
        assertArrayEquals(apk, Files.readAllBytes(copy.toPath()));
        page("SmartControlFragment");
        assertEquals("100 %", progress.getText().toString());
    }

    @Test
    public void cancelledPicksAndDialogNoReturnToSharePage() throws Exception {
        mHost.click(R.id.share_photo);
        shadowOf(mHost.activity).receiveResult(picker("FileShareFragment"), Activity.RESULT_CANCELED, null);
        page("ShareFragment");

        mHost.click(R.id.share_apk_install);
        shadowOf(mHost.activity).receiveResult(picker("ApkInstallFragment"), Activity.RESULT_CANCELED, null);
        page("ShareFragment");

        mReceiver.setBusy(true);
        mHost.click(R.id.share_apk_install);
        // A JPEG under an .apk name. Its content does not matter, because the negative answer must
        // stop before any installFile.
        Intent data = new Intent().setData(Uri.fromFile(image("x.apk", 10, 10, 0)));
        shadowOf(mHost.activity).receiveResult(picker("ApkInstallFragment"), Activity.RESULT_OK, data);
        answer(R.id.generic_negative_button);
        page("ShareFragment");
        assertTrue(mReceiver.events().stream().noneMatch(e -> e.startsWith("installFile")));

        // A pick with no photo that decodes leaves the pager empty: edit has nothing to open.
        mHost.click(R.id.share_photo);
        File notPhoto = cache("notes.jpg");
        Files.write(notPhoto.toPath(), "notes".getBytes(StandardCharsets.UTF_8));
        pick(picker("FileShareFragment"), notPhoto);
        mHost.click(R.id.file_share_page_edit);
        page("FileShareFragment");
    }

    /** A photo of the given size, green on its left half and blue on its right, with EXIF orientation. */
    static File image(String name, int width, int height, int orientation) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(bitmap);
        // The clip limits the green fill to x below width / 2, so the blue from eraseColor stays
        // on the right half.
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(Color.GREEN);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Orientation 0 writes no EXIF tag. Other values are set after the JPEG is written,
        // because saveAttributes rewrites the file in place.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    /** An uncompressed PDF with pages of the given sizes (width, height, width, height...) and no content. */
    static File pdf(String name, int... sizes) throws IOException {
        // An odd count ignores the last size. Object 1 is the catalog, object 2 the page tree, and
        // objects 3 to pages + 2 the pages. The xref also counts free entry 0, hence pages + 3
        // entries.
        int pages = sizes.length / 2;
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (pages + 3) + "\n0000000000 65535 f \n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(i + 3).append(" 0 R ");
        }
        for (int i = 0; i < pages + 2; i++) {
            // Each entry is exactly 20 bytes (10 offset digits, space, 5 generation digits, space,
            // n, space, newline). The offset is the builder's length before the object, which
            // equals its byte offset because the text is ASCII.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(i == 0 ? "<</Type/Catalog/Pages 2 0 R>>"
                    : i == 1 ? "<</Type/Pages/Kids[" + kids + "]/Count " + pages + ">>"
                    : "<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + sizes[2 * i - 4] + " " + sizes[2 * i - 3] + "]>>");
            pdf.append("\nendobj\n");
        }
        // startxref must give the byte offset of the xref keyword, which follows the last object.
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<</Size ").append(pages + 3).append("/Root 1 0 R>>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), pdf.toString().getBytes("US-ASCII"));
        return file;
    }

    static void assertSize(int width, int height, File file) {
        // Only the bounds are decoded. The message names the file, so a failure shows which cache
        // image has the wrong size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        assertEquals(file.getName(), width + "x" + height, options.outWidth + "x" + options.outHeight);
    }

    static void assertRed(boolean red, int pixel) {
        // The wide thresholds allow for JPEG loss. The green and blue of the test photos never
        // pass, and the hex pixel is shown on failure.
        assertEquals(Integer.toHexString(pixel), red, Color.red(pixel) > 200 && Color.blue(pixel) < 80);
    }

    void page(String name) {
        mHost.until(name, () -> mHost.page().equals(name));
    }

    /** Opens the edit page on the current photo and returns its laid-out paint view. */
    View edit() {
        mHost.click(R.id.file_share_page_edit);
        page("PhotoEditFragment");
        // The pause lets the page lay out, so the paint view's width and height used by the
        // strokes are set.
        mHost.idle(1000);
        return mHost.activity.findViewById(R.id.photo_edit_page_paint);
    }

    File cache(String name) {
        return new File(mHost.activity.getCacheDir(), name);
    }

    /** From the share page, picks that many photos and waits until they are in the pager. */
    void pickPhotos(int count) throws IOException {
        mHost.click(R.id.share_photo);
        Intent picker = picker("FileShareFragment");
        File[] photos = new File[count];
        for (int i = 0; i < count; i++) {
            // Each photo is 200x400 with no orientation, so its cache copy comes out 640x1280. The
            // edit test's pixel positions rest on that size.
            photos[i] = image("p" + i + ".jpg", 200, 400, 0);
        }
        pick(picker, photos);
    }

    /** Waits for the page and returns the picker intent it started. */
    Intent picker(String page) {
        // Both must hold: the page is shown and a picker has been started. peek leaves the intent
        // in place, and get then takes it, so the next call waits for a fresh picker.
        mHost.until(page, () -> mHost.page().equals(page)
                && shadowOf(mHost.activity).peekNextStartedActivityForResult() != null);
        return shadowOf(mHost.activity).getNextStartedActivityForResult().intent;
    }

    /** The picker answers with the photos picked, in ClipData as for a multiple pick. */
    void pick(Intent picker, File... files) {
        // The first file creates the ClipData with an empty label, and the rest are added after
        // it. At least one file must be given.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(mHost.activity).receiveResult(picker, Activity.RESULT_OK, data);
        awaitPlayEnabled();
    }

    void awaitPlayEnabled() {
        // The play button being enabled is the sign that the picked pages are loaded. The extra
        // idle lets the pager settle.
        View play = mHost.activity.findViewById(R.id.file_share_page_start);
        mHost.until("play enabled", play::isEnabled);
        mHost.idle(500);
    }

    String indicator() {
        return ((TextView) mHost.activity.findViewById(R.id.file_share_page_indicator)).getText().toString();
    }

    String await(String prefix) throws InterruptedException {
        String event = mReceiver.awaitEvent(prefix, 5000);
        // A null result fails the test, with every recorded event shown in the message.
        assertNotNull("no " + prefix + " in " + mReceiver.events(), event);
        return event;
    }

    /** The user answers the dialog shown. */
    void answer(int buttonId) {
        // Waits for a dialog that is both created and showing. Clicking the given button must
        // dismiss it.
        mHost.until("a dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
        mHost.idle(0);
        assertFalse(dialog.isShowing());
    }

    void remove(int buttonId) {
        mHost.click(R.id.file_share_page_remove);
        answer(buttonId);
    }

    /** A finger swipes the pager one page to the left. */
    void swipeLeft() {
        View pager = mHost.activity.findViewById(R.id.file_share_page_recycler_view);
        float w = pager.getWidth();
        // Drags from 80% to 20% of the pager's width at mid-height, enough to turn one page.
        stroke(pager, w * 0.8f, pager.getHeight() / 2f, w * 0.2f, pager.getHeight() / 2f);
        mHost.idle(1000);
    }

    /** A finger goes down on the view at x0, y0, moves in 5 steps of 10 ms to x1, y1, rests and lifts. */
    void stroke(View view, float x0, float y0, float x1, float y1) {
        // All events share the same down time. Move i of 5 lands at the fraction i / 5 of the way,
        // so for x0 = 0 and x1 = w the points are w/5, 2w/5, up to w.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            mHost.idle(10);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        // A rest, then a repeat move at the end point 20 ms before the lift.
        mHost.idle(300);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x1, y1, 0));
        mHost.idle(20);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
