// Stand-in for the package downloader of the maker's update library (com.coretronic.appupgrade),
// which no registry here serves. Downloads over HTTP, reports progress and checks the checksum.
// Written from this project's callers.
package com.coretronic.appupgrade;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Downloads a package to a file on a background thread; the listener is called on the main looper.
 */
public class ApkDownloadUtil {

    private static final String TAG = "ApkDownloadUtil";

    private static final int TIMEOUT_MS = 15000;

    /**
     * Told the progress (0..100) and the outcome of {@link #downloadPackage}.
     */
    public interface ApkDownloadListener {
        void ApkDownloadProgressUpdate(int progress);

        void ApkDownloadSuccess();

        void ApkDownloadFailure();
    }

    private final ApkDownloadListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public ApkDownloadUtil(ApkDownloadListener listener) {
        mListener = listener;
    }

    /**
     * Downloads {@code url} to {@code path} and checks it against {@code checksum}: hex MD5 (32
     * characters) or SHA-256 (64), in any case. A file that fails the check is deleted.
     */
    public void downloadPackage(String url, String path, String checksum) {
        new Thread(() -> {
            boolean ok = download(url, new File(path), checksum);
            mMainHandler.post(() -> {
                if (ok) {
                    mListener.ApkDownloadSuccess();
                } else {
                    mListener.ApkDownloadFailure();
                }
            });
        }, TAG).start();
    }

    private boolean download(String url, File file, String checksum) {
        String algorithm = checksum == null ? null
                : checksum.length() == 32 ? "MD5"
                : checksum.length() == 64 ? "SHA-256"
                : null;
        if (algorithm == null) {
            Log.e(TAG, "download: unsupported checksum " + checksum);
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "download: HTTP " + code);
                return false;
            }
            long length = connection.getContentLengthLong();
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            postProgress(0);
            int lastProgress = 0;
            long received = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    digest.update(buffer, 0, n);
                    received += n;
                    if (length > 0) {
                        int progress = (int) Math.min(100, received * 100 / length);
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            postProgress(progress);
                        }
                    }
                }
            }
            if (lastProgress != 100) {
                postProgress(100);
            }
            String actual = toHex(digest.digest());
            if (!actual.equalsIgnoreCase(checksum)) {
                Log.e(TAG, "download: checksum mismatch, got " + actual);
                file.delete();
                return false;
            }
            Log.d(TAG, "download: done, " + received + " bytes");
            return true;
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e(TAG, "download: " + e);
            file.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void postProgress(int progress) {
        mMainHandler.post(() -> mListener.ApkDownloadProgressUpdate(progress));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
