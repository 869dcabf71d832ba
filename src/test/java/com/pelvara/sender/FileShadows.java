package com.pelvara.sender;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The phone's part in file sharing that Robolectric does not play (registered for all tests in
 * robolectric.properties).
 */
public class FileShadows {

    /**
     * MediaStore.Images.Media.getBitmap as the phone runs it: Robolectric's own shadow returns a
     * blank 100x100 bitmap whatever the Uri holds.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class ImagesMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /**
     * Stands in for the phone's PDF engine (pdfium), which Robolectric lacks: the real constructor
     * fails there with NoSuchMethodError FileDescriptor.getOwnerId$() in ParcelFileDescriptor.detachFd,
     * and no native PdfProcessor follows. This one reads the pages' MediaBox sizes from an
     * uncompressed PDF such as the tests write.
     */
    @Implements(PdfRenderer.class)
    public static class PdfEngine {
        private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*0 0 (\\d+) (\\d+)\\s*\\]");

        @RealObject
        private PdfRenderer mRenderer;
        private final List<int[]> mPageSizes = new ArrayList<>();

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            // The engine keeps the descriptor open, as pdfium does.
            byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
            String pdf = new String(bytes, StandardCharsets.ISO_8859_1);
            if (!pdf.startsWith("%PDF-")) {
                throw new IOException("file not in PDF format or corrupted");
            }
            Matcher matcher = MEDIA_BOX.matcher(pdf);
            while (matcher.find()) {
                mPageSizes.add(new int[] {Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))});
            }
        }

        @Implementation
        protected int getPageCount() {
            return mPageSizes.size();
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, mRenderer), ClassParameter.from(int.class, index));
            ((PdfPage) Shadow.extract(page)).mSize = mPageSizes.get(index);
            return page;
        }

        @Implementation
        protected void close() {
        }
    }

    /** A page of PdfEngine; the tests' pages have no content, so rendering draws nothing. */
    @Implements(PdfRenderer.Page.class)
    public static class PdfPage {
        private int[] mSize;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return mSize[0];
        }

        @Implementation
        protected int getHeight() {
            return mSize[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
