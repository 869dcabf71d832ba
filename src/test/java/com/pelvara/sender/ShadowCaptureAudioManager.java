package com.pelvara.sender;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Plays the system's audio service where Robolectric's AudioManager shadow leaves a gap: it
 * registers the audio policy that an AudioRecord built for playback capture asks for.
 */
@Implements(AudioManager.class)
public class ShadowCaptureAudioManager extends ShadowAudioManager {

    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        policy.setRegistration("playback-capture");
        return AudioManager.SUCCESS;
    }
}
