// Stand-in for the install prompt of the maker's update library (com.coretronic.appupgrade), which
// no registry here serves. It starts the system's package-install intent through the app's
// FileProvider (authority "<packageName>.fileprovider"). Written from this project's callers.
package com.coretronic.appupgrade;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Asks the system to install a downloaded APK.
 */
public class PromptInstallUtil {

    private static final String TAG = "PromptInstallUtil";

    private final Context mContext;

    public PromptInstallUtil(Context context) {
        mContext = context;
    }

    /**
     * Starts the package installer for the APK at {@code apkPath}.
     */
    public void installPackage(String apkPath) {
        Uri uri = FileProvider.getUriForFile(mContext,
                mContext.getPackageName() + ".fileprovider", new File(apkPath));
        Log.d(TAG, "installPackage: " + uri);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
