// Stand-in for the update availability constants of the store's update library
// (com.google.android.play.core), which no registry here serves.
package com.google.android.play.core.install.model;

/**
 * Whether the store has an update for the app.
 */
public final class UpdateAvailability {
    public static final int UNKNOWN = 0;
    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;
    public static final int DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS = 3;

    private UpdateAvailability() {
    }
}
