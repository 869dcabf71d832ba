// Stand-in for the screen capturer of the WebRTC media engine (org.webrtc), which no registry here
// serves. Holds its values and logs; it captures nothing. Written from this project's callers.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.util.Log;

/**
 * Captures the screen through the media projection granted by {@code mediaProjectionPermissionResultData}.
 */
public class ScreenCapturerAndroid implements VideoCapturer {

    private static final String TAG = "ScreenCapturerAndroid";

    private final Intent mMediaProjectionPermissionResultData;
    private final MediaProjection.Callback mMediaProjectionCallback;
    private SurfaceTextureHelper mSurfaceTextureHelper;
    private Context mApplicationContext;
    /** May be null. */
    private CapturerObserver mCapturerObserver;
    private boolean mIsCapturing = false;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
            MediaProjection.Callback mediaProjectionCallback) {
        mMediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        mMediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
            CapturerObserver capturerObserver) {
        Log.d(TAG, "initialize: observer = " + (capturerObserver != null));
        mSurfaceTextureHelper = surfaceTextureHelper;
        mApplicationContext = applicationContext;
        mCapturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        Log.d(TAG, "startCapture: " + width + "x" + height + "@" + framerate);
        mIsCapturing = true;
    }

    @Override
    public void stopCapture() throws InterruptedException {
        Log.d(TAG, "stopCapture: capturing = " + mIsCapturing);
        mIsCapturing = false;
    }
}
