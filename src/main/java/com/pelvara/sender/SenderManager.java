/*
 * Bridges a native sender library and the Android side. The static block loads the native code,
 * and the native* declarations are the calls into it. The public on* methods relay events outward,
 * mostly by forwarding them to the SenderBinder given at construction. The socket-related methods
 * (onWsConnect, onWsClose, onWsError, onWsSend) drive a WsClient that this object creates itself,
 * so onWsConnect must create it before the others are used. Every on* method except
 * onWsErrorFromJava logs and returns 0 whatever the outcome.
 */
package com.pelvara.sender;

import android.util.Log;
import android.view.Surface;

import java.net.URI;
import java.net.URISyntaxException;

import org.webrtc.CapturerObserver;
import org.webrtc.audio.WebRtcAudioRecord;

public class SenderManager {
        private static final String TAG = "SenderManagerJava";

        /**
         * Info type codes.
         */
        public static final int INFO_TYPE_USERNAME = 0;
        public static final int INFO_TYPE_NONE = 1;

        /**
         * Stream control codes run from 0 to 7, and CONTROL_STREAM_NONE is -1, so it can never
         * collide with a real code.
         */
        public static final int CONTROL_STREAM_PAUSE = 0;
        public static final int CONTROL_STREAM_RESUME = 1;
        public static final int CONTROL_STREAM_MUTE = 2;
        public static final int CONTROL_STREAM_UNMUTE = 3;
        public static final int CONTROL_STREAM_FULL_SCREEN = 4;
        public static final int CONTROL_STREAM_SPLIT_SCREEN = 5;
        public static final int CONTROL_STREAM_STOP = 6;
        public static final int CONTROL_STREAM_STOP_ALL = 7;
        public static final int CONTROL_STREAM_NONE = -1;

        /**
         * Unlike the control codes, the empty value here is 2, directly after the two real
         * reasons, so a "no reason" check must compare against CONTROL_STREAM_REASON_NONE rather
         * than a negative number.
         */
        public static final int CONTROL_STREAM_REASON_AUDIO_REQUEST_FAIL = 0;
        public static final int CONTROL_STREAM_REASON_AUDIO_MUTE_IS_ON = 1;
        public static final int CONTROL_STREAM_REASON_NONE = 2;

        /**
         * -1 marks that no file index applies, outside the range of any valid array index.
         */
        public static final int CONTROL_STREAM_FILE_INDEX_NONE = -1;
        /**
         * Set only in the constructor; the callbacks from onStreamingStartResult onward test it
         * for null before use, while the earlier ones do not.
         */
        private SenderService.SenderBinder mSenderBinder;

        /**
         * 36 is the length of a UUID in its hyphenated text form: 32 hex digits plus 4 hyphens.
         */
        public static final int MAX_UUID_LENGTH = 36;

        /**
         * Replaced on each onWsConnect whose URL parses; it stays null until the first such call.
         */
        private WsClient mWsClient;

        /**
         * Authentication outcomes, with 0 meaning success; onAuthResult forwards them to the
         * binder unchanged.
         */
        public static final int AUTHENTICATION_RESULT_SUCCESS = 0;
        public static final int AUTHENTICATION_RESULT_WRONG_LOGIN_CODE = 1;
        public static final int AUTHENTICATION_RESULT_SYNC_FAILURE = 2;

        /**
         * Moderation codes run from 0 to 10, with MODERATION_CONTROL_NONE placed right after them
         * at 11.
         */
        public static final int MODERATION_CONTROL_PAUSE = 0;
        public static final int MODERATION_CONTROL_RESUME = 1;
        public static final int MODERATION_CONTROL_MUTE = 2;
        public static final int MODERATION_CONTROL_UNMUTE = 3;
        public static final int MODERATION_CONTROL_START =  4;
        public static final int MODERATION_CONTROL_STOP = 5;
        public static final int MODERATION_CONTROL_DISCONNECT = 6;
        public static final int MODERATION_CONTROL_DISCONNECT_ALL = 7;
        public static final int MODERATION_CONTROL_THUMBNAIL = 8;
        public static final int MODERATION_CONTROL_LOCK = 9;
        public static final int MODERATION_CONTROL_UNLOCK = 10;
        public static final int MODERATION_CONTROL_NONE = 11;

        static {
            // Runs when the class is initialised, so the native methods below are bound before any
            // instance exists; if the library cannot be loaded, class loading fails with an error.
            System.loadLibrary("NativeSenderManager");
        }

        public SenderManager(SenderService.SenderBinder senderBinder)
        {
            mSenderBinder = senderBinder;
        }

        public void init()
        {
            Log.d(TAG, "init");
            nativeInit();
        }

        public void deinit()
        {
            Log.d(TAG, "deinit");
            nativeDeinit();
        }

        /**
         * Reports the failure to the binder first and only then tells the native side that the
         * socket is closed.
         */
        public void onWsErrorFromJava()
        {
            Log.d(TAG, "onWsErrorFromJava");
            mSenderBinder.onConnectError();
            nativeOnWsClose();
        }

        /**
         * Each call builds a new client for url and starts connecting. A malformed url only prints
         * the stack trace, leaves mWsClient as it was and still returns 0, so callers cannot
         * detect the failure from the result.
         */
        public int onWsConnect(String url)
        {
            Log.d(TAG,"onWsConnect: url = " + url);
            try {
                mWsClient = new WsClient(new URI(url));
                // Set before connect() so the client already holds this manager when connection
                // activity starts.
                mWsClient.setSenderManager(this);
                mWsClient.connect();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * Needs a client created by onWsConnect; unlike onWsError, it does not notify the binder.
         */
        public int onWsClose()
        {
            Log.d(TAG,"onWsClose:");
            mWsClient.close();
            return 0;
        }

        /**
         * Closes the socket before reporting the connect error to the binder.
         */
        public int onWsError()
        {
            Log.d(TAG,"onWsError:");
            mWsClient.close();
            mSenderBinder.onConnectError();
            return 0;
        }

        /**
         * Sends message unchanged through the current client, and writes the whole message to the
         * log first.
         */
        public int onWsSend(String message)
        {
            Log.d(TAG,"onWsSend: message = " + message);
            mWsClient.sendData(message);

            return 0;
        }

        /**
         * passwordLength is only logged; the binder is told that a password is needed, without the
         * length.
         */
        public int onPasswordRequire(int passwordLength)
        {
            Log.d(TAG,"onPasswordRequire: passwordLength = " + passwordLength );
            mSenderBinder.onPasswordRequire();
            return 0;
        }

        public int onAuthResult(int result)
        {
            Log.d(TAG,"onAuthResult: result = " + result );
            mSenderBinder.onAuthResult(result);
            return 0;
        }

        public int onConnectResult(boolean success)
        {
            Log.d(TAG,"onConnectResult");
            mSenderBinder.onConnectResult(success);
            return 0;
        }

        public int onConfigSyncResult(String configInfo)
        {
            Log.d(TAG,"onConfigSyncResult");
            mSenderBinder.onConfigSyncResult(configInfo);
            return 0;
        }

        /**
         * The loop is bounded by supportTypeSize, not supportType.length, so supportTypeSize must
         * not exceed the array length or indexing throws. The same four values are then forwarded
         * unchanged.
         */
        public int onStreamingOpenSuccess(int sessionId, boolean supportFileSharing, int supportTypeSize, String[] supportType)
        {
            Log.d(TAG,"onStreamingOpenSuccess: clientId = " + sessionId
                    + ", isSupportFileSharing = " + supportFileSharing + ", supportTypeSize = " + supportTypeSize);
            for(int i = 0; i < supportTypeSize; i++) {
                Log.d(TAG,"onStreamingOpenSuccess: support type = " + supportType[i]);
            }

            mSenderBinder.onStreamingOpenSuccess(sessionId, supportFileSharing, supportTypeSize, supportType);
            return 0;
        }

        public int onStreamingOpenFailure(int sessionId)
        {
            Log.d(TAG,"onStreamingOpenFailure: clientId = " + sessionId);
            mSenderBinder.onStreamingOpenFailure(sessionId);
            return 0;
        }

        /**
         * Only logs; the binder is not told that the session closed.
         */
        public int onStreamingClosed(int sessionId)
        {
            Log.d(TAG,"onStreamingClosed: clientId = " + sessionId);
            return 0;
        }

        /**
         * From here on, each callback drops the event silently when mSenderBinder is null;
         * sessionId is logged but not forwarded.
         */
        public int onStreamingStartResult(int sessionId, boolean result)
        {
            Log.d(TAG,"onStreamingStartResult: sessionId = " + sessionId + ", result = " + result);
            if(mSenderBinder != null)
                mSenderBinder.onStreamingStartResult(result);
            return 0;
        }

        /**
         * After the result is reported, capture is stopped whether result is true or false.
         */
        public int onStreamingStopResult(int sessionId, boolean result)
        {
            Log.d(TAG,"onStreamingStopResult: sessionId = " + sessionId + ", result = " + result);
            if(mSenderBinder != null) {
                mSenderBinder.onStreamingStopResult(result);
                mSenderBinder.stopCapture();
            }
            return 0;
        }

        /**
         * Only state and reason reach the binder; sessionId is dropped.
         */
        public int onStreamingStateNotify(int sessionId, int state, int reason)
        {
            Log.d(TAG,"onStreamingStateNotify: sessionId = " + sessionId + ", state = " + state + ", reason = " + reason);
            if(mSenderBinder != null)
                mSenderBinder.onStreamingStateNotify(state, reason);
            return 0;
        }

        public int onRemoteStreamingStartResult(int remoteId, String url, boolean result)
        {
            Log.d(TAG,"onRemoteStreamingStartResult: remoteId = " + remoteId + ", url = " + url + ", result = " + result);
            if(mSenderBinder != null)
                mSenderBinder.onRemoteStreamingStartResult(remoteId, url, result);
            return 0;
        }

        public int onRemoteStreamingStopResult(int remoteId, boolean result)
        {
            Log.d(TAG,"onRemoteStreamingStartResult: remoteId = " + remoteId + ", result = " + result);
            if(mSenderBinder != null)
                mSenderBinder.onRemoteStreamingStopResult(remoteId, result);
            return 0;
        }

        public int onReceiveFilesDone()
        {
            Log.d(TAG,"onReceiveFilesDone");
            if(mSenderBinder != null)
                mSenderBinder.onReceiveFilesDone();
            return 0;
        }

        /**
         * percentage is forwarded as received, with no range check here.
         */
        public int onReceiveFilesProgress(int percentage)
        {
            Log.d(TAG,"onReceiveFilesProgress");
            if(mSenderBinder != null)
                mSenderBinder.onReceiveFilesProgress(percentage);
            return 0;
        }

        public int onReceiveRemoteControlCommand(int command)
        {
            Log.d(TAG, "onReceiveRemoteControlCommand");
            if(mSenderBinder != null)
                mSenderBinder.receiveRemoteControlCommand(command);
            return 0;
        }

        /**
         * Forwards all thirteen values in the same order; note that screenHeight comes before
         * screenWidth.
         */
        public int onRemoteControlSetupResult(int remoteId, int openStatus,
                                             boolean sendMouseCapability, boolean receiveMouseCapability,
                                             boolean sendKeyboardCapability, boolean receiveKeyboardCapability,
                                             boolean sendTouchCapability, boolean receiveTouchCapability,
                                             boolean selectableRemoteText, boolean enterText, boolean hoverMode,
                                             int screenHeight, int screenWidth)
        {
            Log.d(TAG, "onRemoteControlSetupResult");
            if(mSenderBinder != null) {
                mSenderBinder.onRemoteControlSetupResult(remoteId, openStatus,
                        sendMouseCapability, receiveMouseCapability,
                        sendKeyboardCapability, receiveKeyboardCapability,
                        sendTouchCapability, receiveTouchCapability,
                        selectableRemoteText, enterText, hoverMode,
                        screenHeight, screenWidth);
            }
            return 0;
        }

        public int onModerationRequestControl(int moderationControl)
        {
            Log.d(TAG, "onModerationRequestControl");

            if(mSenderBinder != null) {
                mSenderBinder.onModerationRequestControl(moderationControl);
            }
            return 0;
        }

        /**
         * Calls into the loaded native library. Every one returns an int except
         * nativeSetRemoteViewSurface, which returns an int array, and
         * nativeGetJavaVideoCapturerObserver.
         */
        private native int nativeInit();

        public native int nativeConnect(String addr, String userName, String deviceId);

        public native int nativeOnWsOpen();

        public native int nativeOnWsMessage(String message);

        public native int nativeOnWsError();

        public native int nativeOnWsClose();

        private native int nativeDeinit();

        public native int nativeDisconnect();

        public native int nativeSetLoginCode(String loginCode);

        public native int nativeSyncConfig();

        public native int nativeStartStream(int streamType, WebRtcAudioRecord webRtcAudioRecord);

        public native int nativeStopStream();

        public native int nativeSendFilePaths(String[] paths);

        public native int nativeControlStream(int controlType, int fileIndex);

        public native int nativeStartRemoteView();

        public native int nativeStopRemoteView();

        public native int[] nativeSetRemoteViewSurface(Surface surface);

        /**
         * Returns a WebRTC CapturerObserver created on the native side, the kind of object a
         * WebRTC video capturer hands its frames to.
         */
        public native CapturerObserver nativeGetJavaVideoCapturerObserver();

        public native int nativeSendControlSimulatorMouseEvent(int mouseEvent, int button, int x, int y);

        public native int nativeSendControlSimulatorTouchEvent(int touchEvent, int x, int y, int pointerId);

        public native int nativeStartRemoteControl();

        public native int nativeStopRemoteControl();

        public native int nativeUpdateSenderInfo(int type, String name);

        public native int nativeSendControlSimulatorKeyboardEvent(int keyAction, int keyCode);

        public native int nativeSendInstallFilePath(String filePath);

        public native int nativeSenderControlSimulatorRemoteTextEvent(String text);

        public native int nativeSenderControlSimulatorRemoteCommandEvent(int command);
}
