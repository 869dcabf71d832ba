// Stand-in for the EGL wrapper of the WebRTC media engine (org.webrtc), which no registry here
// serves. Holds its values and logs; it creates no EGL context. Written from this project's callers.
package org.webrtc;

import android.opengl.EGL14;
import android.util.Log;

/**
 * An EGL context holder. Only the members the app calls.
 */
public class EglBase {

    private static final String TAG = "EglBase";

    /** Config attributes for an off-screen (pixel buffer) surface. */
    public static final int[] CONFIG_PIXEL_BUFFER = {
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
    };

    /**
     * The context handed to objects that share this EGL context.
     */
    public static class Context {
        private final Context mSharedContext;

        Context(Context sharedContext) {
            mSharedContext = sharedContext;
        }
    }

    private final Context mEglBaseContext;
    private final int[] mConfigAttributes;

    private EglBase(Context sharedContext, int[] configAttributes) {
        mEglBaseContext = new Context(sharedContext);
        mConfigAttributes = configAttributes;
    }

    /**
     * Creates an EGL base sharing {@code sharedContext} (may be null) with the given config.
     */
    public static EglBase create(Context sharedContext, int[] configAttributes) {
        Log.d(TAG, "create: shared = " + (sharedContext != null));
        return new EglBase(sharedContext, configAttributes);
    }

    public Context getEglBaseContext() {
        return mEglBaseContext;
    }

    public void release() {
        Log.d(TAG, "release");
    }
}
