// Stand-in for the update type constants of the store's update library
// (com.google.android.play.core), which no registry here serves.
package com.google.android.play.core.install.model;

/**
 * The kinds of update flow.
 */
public final class AppUpdateType {
    public static final int FLEXIBLE = 0;
    public static final int IMMEDIATE = 1;

    private AppUpdateType() {
    }
}
