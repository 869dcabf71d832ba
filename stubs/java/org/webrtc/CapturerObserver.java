// Stand-in for the capturer observer interface of the WebRTC media engine (org.webrtc), which no
// registry here serves. The app only passes it around.
package org.webrtc;

/**
 * Receives a capturer's frames; the app only hands it from the native side to the capturer.
 */
public interface CapturerObserver {
}
