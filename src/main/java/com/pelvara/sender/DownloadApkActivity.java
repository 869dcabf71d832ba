/*
 * Downloads an APK described by the launching intent into the shared Download folder and reports
 * back through the activity result. onCreate reads the "Package", "Url" and "Chksum" extras and
 * passes them on to downloadSoftwarePackage. That method builds a listener which shows progress
 * and then finishes the activity. Success returns DOWNLOAD_RESULT_OK with the package name under
 * PACKAGE_NAME, and failure returns DOWNLOAD_RESULT_FAIL. The target path is checked against the
 * folder before any download starts.
 */
package com.pelvara.sender;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.coretronic.appupgrade.ApkDownloadUtil;

import java.io.File;
import java.io.IOException;

public class DownloadApkActivity extends Activity {

    private static final String TAG = "DownloadApkActivity";

    public static final int DOWNLOAD_RESULT_OK = 1;
    public static final int DOWNLOAD_RESULT_FAIL = 0;

    public static final String PACKAGE_NAME = "packageName";

    public static final String STORED_APK_PATH = "/storage/emulated/0/Download/";

    private TextView mPercentageText;

    /**
     * Starts at -1 so the first report, even 0, is shown.
     */
    private int mProgress = -1;

    private Context mContext;

    public static final int DOWNLOAD_FINISH = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_apk);
        mContext = getBaseContext();
        mPercentageText = findViewById(R.id.sPercentageStr);

        Bundle bundle = getIntent().getExtras();
        String packageName = bundle.getString("Package");
        String downloadUrl = bundle.getString("Url");
        String checkSum = bundle.getString("Chksum");

        downloadSoftwarePackage(packageName, downloadUrl, checkSum);
    }

    private void downloadSoftwarePackage(final String packageName, final String downloadUrl, final String checksum) {
        ApkDownloadUtil au = new ApkDownloadUtil(new ApkDownloadUtil.ApkDownloadListener() {
            @Override
            public void ApkDownloadProgressUpdate(int progress) {
                // Repeated values are dropped, so the text changes only when the percentage does.
                if (mProgress != progress) {
                    mProgress = progress;
                    Log.i(TAG, "ApkDownloadProgressUpdate: " + progress);
                    mPercentageText.setText(progress + "%");
                }
            }

            @Override
            public void ApkDownloadSuccess() {
                Log.i(TAG, "ApkDownloadSuccess");

                Intent data = new Intent();
                data.putExtra(DownloadApkActivity.PACKAGE_NAME, packageName);
                DownloadApkActivity.this.setResult(DOWNLOAD_RESULT_OK, data);
                DownloadApkActivity.this.finish();
            }

            @Override
            public void ApkDownloadFailure() {
                Log.i(TAG, "ApkDownloadFailure");
                DownloadApkActivity.this.setResult(DOWNLOAD_RESULT_FAIL);
                DownloadApkActivity.this.finish();
            }

        });
        String apkPath = STORED_APK_PATH + packageName + ".apk";
        // A package name such as "../x" resolves outside the folder, so the activity fails and
        // finishes without downloading.
        if (!isInStoredApkPath(apkPath)) {
            Log.e(TAG, "downloadSoftwarePackage: invalid package name");
            setResult(DOWNLOAD_RESULT_FAIL);
            finish();
            return;
        }
            au.downloadPackage(downloadUrl, apkPath, checksum);
    }

    private static boolean isInStoredApkPath(String path) {
        try {
            String base = new File(STORED_APK_PATH).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator stops a sibling such as ".../DownloadOther" from matching the prefix,
            // and it rejects the folder itself. Canonical paths resolve ".." and links before the
            // check, and an IOException counts as outside.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
