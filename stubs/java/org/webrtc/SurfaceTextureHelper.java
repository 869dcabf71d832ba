// Stand-in for the capture texture helper of the WebRTC media engine (org.webrtc), which no
// registry here serves. Holds its values and logs. Written from this project's callers.
package org.webrtc;

import android.util.Log;

/**
 * The helper a video capturer delivers its frames to. Only the members the app calls.
 */
public class SurfaceTextureHelper {

    private static final String TAG = "SurfaceTextureHelper";

    private final String mThreadName;
    private final EglBase.Context mSharedContext;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        mThreadName = threadName;
        mSharedContext = sharedContext;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        Log.d(TAG, "create: " + threadName);
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    public void dispose() {
        Log.d(TAG, "dispose: " + mThreadName);
    }
}
