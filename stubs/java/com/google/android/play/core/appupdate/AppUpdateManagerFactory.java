// Stand-in for the update manager factory of the store's update library
// (com.google.android.play.core), which no registry here serves.
package com.google.android.play.core.appupdate;

import android.content.Context;

/**
 * Creates {@link AppUpdateManager}s.
 */
public final class AppUpdateManagerFactory {

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(context);
    }
}
