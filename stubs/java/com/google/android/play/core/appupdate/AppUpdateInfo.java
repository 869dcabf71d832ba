// Stand-in for the update info of the store's update library (com.google.android.play.core), which
// no registry here serves. Written from this project's callers.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * What the store answered about an update for the app.
 */
public class AppUpdateInfo {

    private final int mUpdateAvailability;

    public AppUpdateInfo(int updateAvailability) {
        mUpdateAvailability = updateAvailability;
    }

    /** One of {@link UpdateAvailability}. */
    public int updateAvailability() {
        return mUpdateAvailability;
    }

    /** An update type is allowed only when an update is available. */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return mUpdateAvailability == UpdateAvailability.UPDATE_AVAILABLE;
    }
}
