// Stand-in for the update manager of the store's update library (com.google.android.play.core),
// which no registry here serves. It always answers "no update available". Written from this
// project's callers.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

/**
 * Asks the store about updates for the app.
 */
public class AppUpdateManager {

    private static final String TAG = "AppUpdateManager";

    private final Context mContext;

    AppUpdateManager(Context context) {
        mContext = context;
    }

    /**
     * A task that completes successfully with {@link UpdateAvailability#UPDATE_NOT_AVAILABLE}.
     */
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        Log.d(TAG, "getAppUpdateInfo");
        return new Task<>(true, new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE));
    }

    /**
     * Starts no flow: there is never an update to install. Returns false.
     */
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType,
            Activity activity, int requestCode) throws IntentSender.SendIntentException {
        Log.d(TAG, "startUpdateFlowForResult: no update flow");
        return false;
    }
}
