// Stand-in for the video capturer interface of the WebRTC media engine (org.webrtc), which no
// registry here serves. Written from this project's callers.
package org.webrtc;

import android.content.Context;

/**
 * A source of video frames. Only the members the app calls.
 */
public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
            CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;
}
