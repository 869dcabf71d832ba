// Stand-in for the audio recorder of the WebRTC media engine (org.webrtc.audio), which no registry
// here serves. Holds its values and logs; it records nothing. Written from this project's callers.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.util.Log;

/**
 * Wraps the AudioRecord that the app built for the native stream.
 */
public class WebRtcAudioRecord {

    private static final String TAG = "WebRtcAudioRecord";

    private final Context mContext;
    private final AudioManager mAudioManager;
    private final AudioRecord mAudioRecord;

    public WebRtcAudioRecord(Context context, AudioManager audioManager, AudioRecord audioRecord) {
        Log.d(TAG, "WebRtcAudioRecord: audioRecord = " + (audioRecord != null));
        mContext = context;
        mAudioManager = audioManager;
        mAudioRecord = audioRecord;
    }
}
