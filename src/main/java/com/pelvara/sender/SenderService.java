/*
 * Runs a bound Android service that drives a native streaming session through SenderManager and
 * mirrors its state in an ongoing notification with play/pause, stop, mute, full-screen and
 * settings buttons. Clients get the SenderBinder from onBind, and most of its methods, including
 * the on… callbacks, only queue work onto one static single-thread executor, so fields such as
 * mStreamType, mStreamStatus and mConnectionStatus change in submission order on that thread. A
 * session runs connect, then onConnectResult asks for a config sync, then startStream, then
 * onStreamingStartResult starts screen capture and fills the notification; stopStream, stopCapture
 * and disconnect undo those steps. Notification clicks arrive as app-internal broadcasts and
 * become native control commands. The pause, mute and full-screen state shown on the buttons
 * changes only when onStreamingStateNotify reports the new state back.
 */
package com.pelvara.sender;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.EglBase;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.audio.WebRtcAudioRecord;

/**
 * A bound service: onBind hands out one SenderBinder. onCreate sets up native, EGL and
 * notification state, and onUnbind tears down the receiver, capture, EGL and network pieces.
 */
public class SenderService extends Service {

    private static final String TAG = "SenderService";

    /**
     * The same channel id is given to the NotificationChannel and to the builder, so on API 26 and
     * later the notification is posted on the channel created in initNotification.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "SENDER_CONTROLLER";
    private static final String NOTIFICATION_NAME = "WPS sender controller";
    /**
     * One id serves startForeground, every notify and cancel, so they all replace or remove the
     * same single notification.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * These five actions are registered in onCreate and fired by the notification's
     * PendingIntents. ACTION_STOP_STREAM is also broadcast by onStreamingStateNotify when native
     * code reports a stop.
     */
    private static final String ACTION_PLAY_PAUSE_STREAM = "com.pelvara.sender.action.ACTION_PLAY_PAUSE_STREAM";
    private static final String ACTION_STOP_STREAM = "com.pelvara.sender.action.ACTION_STOP_STREAM";
    private static final String ACTION_MUTE = "com.pelvara.sender.action.ACTION_MUTE";
    private static final String ACTION_FULL_SCREEN = "com.pelvara.sender.action.ACTION_FULL_SCREEN";
    private static final String ACTION_SETTINGS = "com.pelvara.sender.action.ACTION_SETTINGS";
    /**
     * Used both for the capture AudioFormat and for getMinBufferSize, so the buffer is sized for
     * the rate actually recorded.
     */
    private static final int AUDIO_RECORD_SAMPLE_RATE_HZ = 48000;
    /**
     * Command codes compared in receiveRemoteControlCommand. Any other value is ignored there.
     */
    private static final int SHOW_REMOTE_TEXT_KEYBOARD = 0;
    private static final int HIDE_REMOTE_TEXT_KEYBOARD = 1;

    /**
     * Values are not contiguous. startStream, stopStream and the notification handlers switch only
     * on these, so another value matches no case and starts no native stream.
     */
    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_VIDEO = 1;
    public static final int STREAM_TYPE_FILE = 4;
    public static final int STREAM_TYPE_CAMERA = 6;
    public static final int STREAM_TYPE_BINARY = 7;

    /**
     * Static, so every instance of the service shares this one worker thread. Its FIFO order is
     * what lets later queued steps rely on earlier ones having finished.
     */
    private static final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private SenderManager mSenderManager;
    /**
     * Created at field initialization so it already exists when onCreate passes it to the
     * SenderManager constructor.
     */
    private SenderBinder mSenderBinder = new SenderBinder();
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private RemoteViews mRemoteViews;
    private SenderServiceCallback mCallback;
    /**
     * Starts true and is reset to true by a successful onStreamingStopResult. The mute button
     * sends unmute while this is true and mute otherwise.
     */
    private boolean mIsMute = true;
    /**
     * Chooses between the split-screen and full-screen commands. Only onStreamingStateNotify and
     * onStreamingStopResult change it.
     */
    private boolean mIsFullScreen = false;
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    /**
     * Written on the executor by setWifiChanged but read directly by getWifiChanged on the
     * caller's thread.
     */
    private boolean mWifiChanged = false;
    private int mStreamType = STREAM_TYPE_NONE;
    /**
     * Set to true only when createAudioRecord builds a recorder. It gates the mute button in
     * updateNotification and onStreamingStateNotify.
     */
    private boolean mIsAudioRecordSupported = false;
    /**
     * While true, setNotificationItemEnabled still applies disables but only records enables, so
     * unlock can restore them.
     */
    private boolean mIsModeratorLocked = false;
    /**
     * Filled by responseMediaProjectionPermission. Until then the code holds 0, which is
     * Activity.RESULT_CANCELED and not RESULT_OK, so both createAudioRecord and startCapture
     * refuse to run.
     */
    private int mResultCode;
    private Intent mResultData;
    /**
     * The EGL base and texture helper are created together in onCreate, used by startCapture, and
     * released in onUnbind, helper first.
     */
    private EglBase mEglBase;
    public VideoCapturer mVideoCapturer;
    public SurfaceTextureHelper mSurfaceTextureHelper;
    /**
     * Set by onRemoteStreamingStartResult and read through getRemoteViewUrl. It stays null until a
     * remote stream start succeeds.
     */
    private String mRemoteViewUrl;
    private int mStreamStatus;  //refer to StreamStatus
    private int mConnectionStatus;  //refer to ConnectionStatus
    /**
     * The last requested enabled flag per notification button, kept separately from the view so
     * moderator lock and unlock can restore it.
     */
    private NotificationItemEnabledStatus mNotificationItemEnabledStatus;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed. The intent here
        // is not read, so a null restart intent does not matter.
        return START_STICKY;
    }

    /**
     * Order matters: the EGL base must exist before the texture helper that uses its context. The
     * receiver is registered before the notification whose buttons target it is built, and the
     * notification is not shown until startForeground.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        // The manager is constructed with the binder, so it holds a reference to the on… callback
        // methods defined on it.
        mSenderManager = new SenderManager(mSenderBinder);
        mSenderManager.init();
        mStreamStatus = StreamStatus.STOP;
        mConnectionStatus = ConnectionStatus.DISCONNECTED;
        // No shared parent context is passed. The pixel-buffer config gives an offscreen EGL
        // surface, since no window is rendered to.
        mEglBase = EglBase.create(null, EglBase.CONFIG_PIXEL_BUFFER);
        // The helper runs its own thread under this name, with a GL context made from mEglBase.
        // The capturer delivers frames through it.
        mSurfaceTextureHelper = SurfaceTextureHelper.create("VideoCapturerThread", mEglBase.getEglBaseContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_PLAY_PAUSE_STREAM);
        intentFilter.addAction(ACTION_STOP_STREAM);
        intentFilter.addAction(ACTION_MUTE);
        intentFilter.addAction(ACTION_FULL_SCREEN);
        intentFilter.addAction(ACTION_SETTINGS);
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. The notification's
        // PendingIntents are sent on this app's behalf, so they still arrive.
        ContextCompat.registerReceiver(this, mNotificationReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        initNotification();
    }

    /**
     * Only the native side is torn down here. The receiver, capture and EGL resources are released
     * in onUnbind.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy++");
        mSenderManager.deinit();
        Log.d(TAG, "onDestroy--");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mSenderBinder;
    }

    /**
     * Returning false means onRebind is not called on a later bind. The receiver registered in
     * onCreate is unregistered here.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind++");
        unregisterReceiver(mNotificationReceiver);
        // Capture is stopped only while a stream is playing or paused. stopCapture queues onto
        // mExecutor before the cleanup queued below.
        if (mStreamStatus != StreamStatus.STOP) {
            mSenderBinder.stopCapture();
        }
        // The helper is disposed before mEglBase is released, because it was created on that EGL
        // context. Both are released on the main thread after the capturer's stop, which
        // stopCapture posts there from mExecutor.
        mExecutor.execute(() -> new Handler(Looper.getMainLooper()).post(() -> {
            // Both references are set to null after release, so the cleanup does not release the
            // same objects twice if it runs again.
            if (mSurfaceTextureHelper != null) {
                mSurfaceTextureHelper.dispose();
                mSurfaceTextureHelper = null;
            }
            if (mEglBase != null) {
                mEglBase.release();
                mEglBase = null;
            }
        }));
        // These checks pick one of two network cleanups, the same ones disconnect uses. Either
        // mNetworkCallback, if one was given through setNetworkCallback, is unregistered, or the
        // room's SSID is forgotten.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && MainActivity.getAppContext().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.O) {
            if (mNetworkCallback != null) {
                ((ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(mNetworkCallback);
            }
        } else {
            // mCallback is read without a null check, so setCallback must have run. An empty SSID
            // skips forgetWifi.
            String ssid = mCallback.getRoomInfo().ssid;
            if (!ssid.isEmpty()) {
                Utilities.forgetWifi(ssid);
            }
        }
        Log.d(TAG, "onUnbind--");
        return false;
    }

    /**
     * Executor tasks and updateNotification call mCallback without null checks, so this must be
     * set before connecting or streaming.
     */
    public void setCallback(SenderServiceCallback callback) {
        Log.d(TAG, "setCallback");
        mCallback = callback;
    }

    /**
     * Builds the RemoteViews, click intents and Notification once and keeps them in fields.
     * Nothing is posted here, and later code only changes mRemoteViews and re-posts mNotification.
     */
    private void initNotification() {
        Log.d(TAG, "initNotification");
        mNotificationItemEnabledStatus = new NotificationItemEnabledStatus();
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        mRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_bar);
        Intent showMainActivity = new Intent(getApplicationContext(), MainActivity.class);
        // Each PendingIntent below uses request code 0. They stay distinct because their intents
        // differ in action or target class, which Intent.filterEquals compares.
        // FLAG_UPDATE_CURRENT keeps any existing one and refreshes its extras.
        PendingIntent pendingShowMainActivityIntent = PendingIntent.getActivity(getApplicationContext(),
                0, showMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.notification_info, pendingShowMainActivityIntent);

        // These implicit broadcasts reach mNotificationReceiver, whose filter lists the same five
        // actions.
        Intent playPause = new Intent(ACTION_PLAY_PAUSE_STREAM);
        PendingIntent pendingPlayPauseIntent = PendingIntent.getBroadcast(getApplicationContext(),
                0, playPause, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.notification_play_pause, pendingPlayPauseIntent);

        Intent stop = new Intent(ACTION_STOP_STREAM);
        PendingIntent pendingStopIntent = PendingIntent.getBroadcast(getApplicationContext(),
                0, stop, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.notification_stop, pendingStopIntent);

        Intent mute = new Intent(ACTION_MUTE);
        PendingIntent pendingMuteIntent = PendingIntent.getBroadcast(getApplicationContext(),
                0, mute, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.notification_mute, pendingMuteIntent);

        Intent fullScreen = new Intent(ACTION_FULL_SCREEN);
        PendingIntent pendingFullScreenIntent = PendingIntent.getBroadcast(getApplicationContext(),
                0, fullScreen, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.notification_full_screen, pendingFullScreenIntent);

        Intent settings = new Intent(ACTION_SETTINGS);
        PendingIntent pendingSettingsIntent = PendingIntent.getBroadcast(getApplicationContext(),
                0, settings, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.notification_settings, pendingSettingsIntent);

        // setContent shows the custom layout. Ongoing keeps the user from swiping it away, and low
        // priority matches the low-importance channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContent(mRemoteViews)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingShowMainActivityIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        // Channels exist only from API 26. Before that, defaults and public lockscreen visibility
        // are set on the builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_NAME, NotificationManager.IMPORTANCE_LOW);
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            mNotificationManager.createNotificationChannel(channel);
        } else {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        // Built once. Later code updates mRemoteViews and calls notify with this same object, not
        // a rebuilt one.
        mNotification = builder.build();
    }

    /**
     * Runs on the executor when a stream start succeeds. It resets the icons to playing, muted and
     * split screen, the values onStreamingStopResult restores, and enables play/pause only for
     * video and mute only for video with a recorder. For a file stream both stay disabled, half
     * transparent.
     */
    private void updateNotification() {
        RoomInfo roomInfo = mCallback.getRoomInfo();
        // For example, an IP connection shows the connected-with text followed by roomInfo.ip, and
        // otherwise by roomInfo.hostname.
        String notificationInfo = getApplicationContext().getString(R.string.notification_connected_with)
                            + (roomInfo.isIpConnection ? roomInfo.ip: roomInfo.hostname);
        // The value comes from the FeatureManager config written by onConfigSyncResult.
        int autoLayoutConfig = FeatureManager.getInstance(getApplicationContext()).getAutoLayoutConfigInNumber();
        // GONE also removes the button's space from the layout.
        int fullScreenVisibility = View.VISIBLE;
        // Only the value 1 hides the button. Every other value leaves it visible.
        if (autoLayoutConfig == 1) {
            //hide "Full screen" button
            fullScreenVisibility = View.GONE;
        }
        mRemoteViews.setTextViewText(R.id.notification_info, notificationInfo);
        mRemoteViews.setImageViewResource(R.id.notification_play_pause, R.drawable.ic_icon_pause_1);
        mRemoteViews.setImageViewResource(R.id.notification_mute, R.drawable.ic_icon_mute_1);
        mRemoteViews.setImageViewResource(R.id.notification_full_screen, R.drawable.ic_icon_zoomin_1);
        mRemoteViews.setInt(R.id.notification_full_screen, "setVisibility", fullScreenVisibility);
        // For camera, file and binary streams this is false.
        boolean enableButton = (mStreamType == STREAM_TYPE_VIDEO);
        Log.d(TAG, "updateNotification: mStreamType = " + mStreamType
                + ", enableButton = " + enableButton
                + ", mIsAudioRecordSupported = " + mIsAudioRecordSupported);
        // Both enable changes post to the main thread and re-post the notification themselves
        // while the status is PLAY or PAUSE. onStreamingStartResult sets PLAY before calling here,
        // so they show even if this notify runs first.
        setNotificationItemEnabled(R.id.notification_play_pause, enableButton);
        setNotificationItemEnabled(R.id.notification_mute, enableButton && mIsAudioRecordSupported);
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread. Its native control calls
     * go straight to mSenderManager rather than through mExecutor.
     */
    private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "action = " + action);
            switch (action) {
                // Brings the activity forward, then stops whatever stream type is active. Binary
                // or no stream only brings the activity forward. Closing system dialogs collapses
                // the notification shade.
                case ACTION_STOP_STREAM:
                    Log.d(TAG, "action = ACTION_STOP_STREAM");
                    Intent showMainActivity = new Intent(getApplicationContext(), MainActivity.class);
                    // A service context has no task of its own, so starting an activity needs
                    // NEW_TASK.
                    showMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(showMainActivity);
                    if (mStreamType == STREAM_TYPE_VIDEO) {
                        mCallback.setMirroring(false);
                    } else if (mStreamType == STREAM_TYPE_CAMERA) {
                        // stopStream only queues onto the executor, so it runs after the camera is
                        // told to stop here.
                        mSenderBinder.stopStream();
                        mCallback.stopCameraStream();
                    } else if (mStreamType == STREAM_TYPE_FILE) {
                        mCallback.stopFileSharing();
                    }
                    sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    break;

                // STOP or CONNECTING status sends nothing, so a tap with no live stream has no
                // effect.
                case ACTION_PLAY_PAUSE_STREAM:
                    Log.d(TAG, "action = ACTION_PLAY_PAUSE_STREAM");
                    // mStreamStatus is not changed here. It changes only when
                    // onStreamingStateNotify reports a pause or resume.
                    if (mStreamStatus == StreamStatus.PLAY) {
                        mSenderManager.nativeControlStream(SenderManager.CONTROL_STREAM_PAUSE, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    } else if (mStreamStatus == StreamStatus.PAUSE) {
                        mSenderManager.nativeControlStream(SenderManager.CONTROL_STREAM_RESUME, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    }
                    break;

                case ACTION_MUTE:
                    Log.d(TAG, "action = ACTION_MUTE");
                    // Only the command is sent here. mIsMute and the icon change when
                    // onStreamingStateNotify reports a mute or unmute.
                    if (mIsMute) {
                        mSenderManager.nativeControlStream(SenderManager.CONTROL_STREAM_UNMUTE, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    } else {
                        mSenderManager.nativeControlStream(SenderManager.CONTROL_STREAM_MUTE, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    }
                    break;

                case ACTION_FULL_SCREEN:
                    Log.d(TAG, "action = ACTION_FULL_SCREEN");
                    // As with mute, mIsFullScreen follows onStreamingStateNotify's full-screen and
                    // split-screen states, not this click.
                    if (mIsFullScreen) {
                        mSenderManager.nativeControlStream(SenderManager.CONTROL_STREAM_SPLIT_SCREEN, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    } else {
                        mSenderManager.nativeControlStream(SenderManager.CONTROL_STREAM_FULL_SCREEN, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    }
                    break;

                // Opens the activity and then asks it, through an app broadcast, to show its
                // settings page.
                case ACTION_SETTINGS:
                    Log.d(TAG, "action = ACTION_SETTINGS");
                    Intent showMainActivity2 = new Intent(getApplicationContext(), MainActivity.class);
                    showMainActivity2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(showMainActivity2);
                    sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_POP_SETTINGS_PAGE"));
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The parameters are the fields passed in by startStream, yet the RESULT_OK check reads
     * mResultCode itself. A null return starts the native stream without captured audio.
     */
    private WebRtcAudioRecord createAudioRecord(int resultCode, Intent data) {
        // Cleared first so every early return leaves the mute button disabled.
        mIsAudioRecordSupported = false;
        // Playback capture through AudioPlaybackCaptureConfiguration needs API 29.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Log.i(TAG, "createAudioRecord: unsupported SDK version");
            return null;
        }

        if (mResultCode != Activity.RESULT_OK) {
            Log.i(TAG, "createAudioRecord: get wrong result code");
            return null;
        }
        // startStream also calls this for camera streams, but they stop here with null, so a
        // camera stream never gets captured audio and its mute button stays off.
        if (mStreamType != STREAM_TYPE_VIDEO) {
            Log.i(TAG, "createAudioRecord: stream type is not STREAM_TYPE_VIDEO");
            return null;
        }

        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
        // Only playback marked USAGE_MEDIA is captured. Other usages, such as calls or alarms, are
        // not included.
        AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                    .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                    .build();
        AudioFormat audioFormat = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(AUDIO_RECORD_SAMPLE_RATE_HZ)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .build();
        // Twice the minimum is used. For example, a minimum of 3840 bytes gives a 7680-byte buffer
        // for 16-bit mono at 48000 Hz.
        int minBufferSize = AudioRecord.getMinBufferSize(
                AUDIO_RECORD_SAMPLE_RATE_HZ,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord.Builder()
                .setAudioFormat(audioFormat)
                .setBufferSizeInBytes(2*minBufferSize)
                .setAudioPlaybackCaptureConfig(config)
                .build();
        mIsAudioRecordSupported = true;
        // The recorder is wrapped for the WebRTC audio path and handed to nativeStartStream by the
        // caller.
        return new WebRtcAudioRecord(getApplicationContext(), (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE), audioRecord);
    }

    /**
     * Applies the enable change to the view on the main thread, unless locked and enabling, and
     * always records it. For example, when locked, enabling mute leaves the view disabled but
     * stores mute as true for unlock.
     */
    private void setNotificationItemEnabled(int id, boolean enable) {
        // mRemoteViews is null until initNotification runs, and then nothing is changed or
        // recorded.
        if (mRemoteViews != null) {
            if (!mIsModeratorLocked || !enable) {
                // UI should be operated in "main" thread
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    mRemoteViews.setBoolean(id, "setEnabled", enable);
                    // 255 is fully opaque and 128 about half, so disabled buttons look dimmed.
                    mRemoteViews.setInt(id, "setAlpha", enable ? 255 : 128);
                    // mStreamStatus is read when the posted task runs. After a stop, the cancelled
                    // notification is not posted again.
                    if (mStreamStatus == StreamStatus.PLAY || mStreamStatus == StreamStatus.PAUSE) {
                        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
                    }
                });
            }

            // Ids outside these five are applied to the view but not recorded.
            switch (id) {
                case R.id.notification_play_pause:
                    mNotificationItemEnabledStatus.play = enable;
                    break;

                case R.id.notification_stop:
                    mNotificationItemEnabledStatus.stop = enable;
                    break;

                case R.id.notification_mute:
                    mNotificationItemEnabledStatus.mute = enable;
                    break;

                case R.id.notification_full_screen:
                    mNotificationItemEnabledStatus.fullscreen = enable;
                    break;

                case R.id.notification_settings:
                    mNotificationItemEnabledStatus.settings = enable;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Enabling re-applies each recorded flag. Disabling turns off all five but then puts back the
     * snapshot taken first, so the recorded flags survive the lock. For example, with mute
     * recorded as false, lock and then unlock leave mute disabled.
     */
    private void enableAllNotificationItems(boolean enable) {
        if (enable) {
            setNotificationItemEnabled(R.id.notification_play_pause, mNotificationItemEnabledStatus.play);
            setNotificationItemEnabled(R.id.notification_stop, mNotificationItemEnabledStatus.stop);
            setNotificationItemEnabled(R.id.notification_mute, mNotificationItemEnabledStatus.mute);
            setNotificationItemEnabled(R.id.notification_full_screen, mNotificationItemEnabledStatus.fullscreen);
            setNotificationItemEnabled(R.id.notification_settings, mNotificationItemEnabledStatus.settings);
        } else {
            // The snapshot must come before the five calls below, because each of them overwrites
            // the recorded flag with false.
            NotificationItemEnabledStatus oldNotificationItemEnabledStatus = new NotificationItemEnabledStatus(mNotificationItemEnabledStatus);

            setNotificationItemEnabled(R.id.notification_play_pause, false);
            setNotificationItemEnabled(R.id.notification_stop, false);
            setNotificationItemEnabled(R.id.notification_mute, false);
            setNotificationItemEnabled(R.id.notification_full_screen, false);
            setNotificationItemEnabled(R.id.notification_settings, false);

            mNotificationItemEnabledStatus = oldNotificationItemEnabledStatus;
        }
    }

    /**
     * The methods that change state queue their work on mExecutor and return at once. The getters
     * and setRemoteViewSurface run on the caller's thread instead.
     */
    class SenderBinder extends Binder {
        SenderService getService() {
            return SenderService.this;
        }

        /**
         * Stored on the executor, so a startStream or startCapture queued later sees these values.
         */
        public void responseMediaProjectionPermission(final int resultCode, final Intent resultData) {
            mExecutor.execute(() -> {
                mResultCode = resultCode;
                mResultData = resultData;
            });
        }

        /**
         * The status is set to CONNECTING before the native call. The outcome arrives through
         * onConnectResult, onPasswordRequire or onConnectError.
         */
        public void connect(final String addr) {
            mExecutor.execute(() -> {
                Log.d(TAG, "connect");
                mConnectionStatus = ConnectionStatus.CONNECTING;
                String userName = mCallback.getSettingsManager().getSettingsInfo().USER_NAME;
                // A longer id, 40 characters for example, is cut to the maximum length.
                String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                if (deviceId.length() > SenderManager.MAX_UUID_LENGTH) {deviceId = deviceId.substring(0, SenderManager.MAX_UUID_LENGTH);}
                mSenderManager.nativeConnect(addr, userName, deviceId);
            });
        }

        /**
         * Does nothing once DISCONNECTED, so repeated calls from onConnectError or moderation do
         * not disconnect twice. The status is set before the native call.
         */
        public void disconnect() {
            mExecutor.execute(() -> {
                Log.d(TAG, "disconnect");
                if (mConnectionStatus != ConnectionStatus.DISCONNECTED) {
                    mConnectionStatus = ConnectionStatus.DISCONNECTED;
                    mSenderManager.nativeDisconnect();
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && MainActivity.getAppContext().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.O) {
                        if (mNetworkCallback != null) {
                            ((ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(mNetworkCallback);
                            // Cleared so onUnbind does not unregister it a second time.
                            mNetworkCallback = null;
                        }
                    } else {
                        Utilities.forgetWifi(mCallback.getRoomInfo().ssid);
                    }
                }
            });
        }

        /**
         * Resets the audio flag and the recorded button flags to their defaults. Video, file and
         * camera streams enter the foreground with the notification before the native start, and a
         * binary stream runs without one.
         */
        public void startStream(final int type) {
            mExecutor.execute(() -> {
                Log.d(TAG, "startStream, type = " + type);
                mStreamType = type;
                mIsAudioRecordSupported = false;
                mNotificationItemEnabledStatus = new NotificationItemEnabledStatus();
                switch (mStreamType) {
                    case STREAM_TYPE_VIDEO:
                        // This posts the notification with its initial content. updateNotification
                        // fills in the text and buttons only after onStreamingStartResult
                        // succeeds.
                        startForeground(NOTIFICATION_ID, mNotification);
                        mSenderManager.nativeStartStream(mStreamType, createAudioRecord(mResultCode, mResultData));
                        break;

                    case STREAM_TYPE_BINARY:
                        mSenderManager.nativeStartStream(mStreamType, null);
                        break;

                    case STREAM_TYPE_FILE:
                        startForeground(NOTIFICATION_ID, mNotification);
                        mSenderManager.nativeStartStream(mStreamType, null);
                        break;

                    case STREAM_TYPE_CAMERA:
                        startForeground(NOTIFICATION_ID, mNotification);
                        mSenderManager.nativeStartStream(mStreamType, createAudioRecord(mResultCode, mResultData));
                        break;
                }
            });
        }

        /**
         * The status becomes STOP before the native stop. The type is reset last because the
         * switch needs the old one to decide whether a foreground notification exists.
         */
        public void stopStream() {
            mExecutor.execute(() -> {
                Log.d(TAG, "stopStream");
                mStreamStatus = StreamStatus.STOP;
                mSenderManager.nativeStopStream();
                switch (mStreamType) {
                    case STREAM_TYPE_VIDEO:
                    case STREAM_TYPE_FILE:
                    case STREAM_TYPE_CAMERA:
                        // true removes the notification with the foreground state, and cancel also
                        // covers a notification that is posted but not in the foreground.
                        stopForeground(true);
                        mNotificationManager.cancel(NOTIFICATION_ID);
                        break;

                    default:
                        break;
                }
                mStreamType = STREAM_TYPE_NONE;
            });
        }

        /**
         * This and the send methods below only queue the native call, so it runs after any earlier
         * queued connect or stream step.
         */
        public void updateSenderInfo(final int option, final String info) {
            mExecutor.execute(() -> {
                mSenderManager.nativeUpdateSenderInfo(option, info);
            });
        }

        public void setLoginCode(final String code) {
            mExecutor.execute(() -> {
                mSenderManager.nativeSetLoginCode(code);
            });
        }

        public void sendFilePaths(String[] paths) {
            mExecutor.execute(() -> {
                Log.v(TAG, "sendFilePaths");
                mSenderManager.nativeSendFilePaths(paths);
            });
        }

        public void sendInstallFilePath(final String path) {
            mExecutor.execute(() -> {
                Log.v(TAG, "sendInstallFilePath");
                mSenderManager.nativeSendInstallFilePath(path);
            });
        }

        /**
         * The notification buttons pass CONTROL_STREAM_FILE_INDEX_NONE. Callers here may name a
         * file index for file streams.
         */
        public void controlStream(final int control, final int index) {
            mExecutor.execute(() -> {
                Log.v(TAG, "controlStream control = " + control + ", fileIndex = " + index);
                mSenderManager.nativeControlStream(control, index);
            });
        }

        public void sendControlSimulatorMouseEvent(final int action, final int button, final int x, final int y) {
            mExecutor.execute(() -> {
                mSenderManager.nativeSendControlSimulatorMouseEvent(action, button, x, y);
            });
        }

        public void sendControlSimulatorKeyboardEvent(final int action, final int keyCode) {
            mExecutor.execute(() -> {
                mSenderManager.nativeSendControlSimulatorKeyboardEvent(action, keyCode);
            });
        }

        public void sendControlSimulatorTouchEvent(final int action, final int x, final int y, final int pointerId) {
            mExecutor.execute(() -> {
                mSenderManager.nativeSendControlSimulatorTouchEvent(action, x, y, pointerId);
            });
        }

        public void sendControlSimulatorRemoteTextEvent(final String data) {
            mExecutor.execute(() -> {
                mSenderManager.nativeSenderControlSimulatorRemoteTextEvent(data);
            });
        }

        /**
         * The status becomes PLAY first, so the enable changes posted by updateNotification will
         * re-post the notification. On failure only binary streams react.
         */
        public void onStreamingStartResult(boolean result) {
            mExecutor.execute(() -> {
                Log.d(TAG, "onStreamingStartResult");
                mStreamStatus = StreamStatus.PLAY;
                if (result) {
                    switch (mStreamType) {
                        case STREAM_TYPE_VIDEO:
                            // startCapture is itself a binder method that queues onto this
                            // executor, so capture begins after this task ends, once the
                            // notification is updated.
                            startCapture();
                            updateNotification();
                            break;

                        case STREAM_TYPE_FILE:
                            updateNotification();
                            mCallback.startFileTransmission();
                            break;

                        case STREAM_TYPE_CAMERA:
                            startCapture();
                            updateNotification();
                            mCallback.openCamera();
                            break;

                        case STREAM_TYPE_BINARY:
                            // The callback receives the negation of result: a successful binary
                            // start reports false, and a failed one reports true below.
                            mCallback.onSomeoneSharingResult(false);
                            break;

                        default:
                            break;
                    }
                } else {
                    if (mStreamType == STREAM_TYPE_BINARY) {
                        mCallback.onSomeoneSharingResult(true);
                    }
                }
            });
        }

        /**
         * A successful stop resets mute and full screen to the defaults that updateNotification's
         * icons assume at the next start. A failed stop changes nothing.
         */
        public void onStreamingStopResult(boolean result) {
            mExecutor.execute(() -> {
                Log.d(TAG, "onStreamingStopResult");
                if (result) {
                    mStreamStatus = StreamStatus.STOP;
                    mIsMute = true;
                    mIsFullScreen = false;
                }
            });
        }

        /**
         * state carries the same CONTROL_STREAM_* codes the buttons send. Pause and resume change
         * the icon only for video. Mute and unmute also need a recorder, while full-screen icons
         * change for any type.
         */
        public void onStreamingStateNotify(int state, int reason) {
            mExecutor.execute(() -> {
                Log.d(TAG, "onStreamingStateNotify state = " + state + ", reason = " + reason);
                switch (state) {
                    case SenderManager.CONTROL_STREAM_PAUSE:
                        mStreamStatus = StreamStatus.PAUSE;
                        if (mStreamType == STREAM_TYPE_VIDEO) {
                            mRemoteViews.setImageViewResource(R.id.notification_play_pause, R.drawable.ic_icon_play_1);
                        }
                        break;

                    case SenderManager.CONTROL_STREAM_RESUME:
                        mStreamStatus = StreamStatus.PLAY;
                        if (mStreamType == STREAM_TYPE_VIDEO) {
                            mRemoteViews.setImageViewResource(R.id.notification_play_pause, R.drawable.ic_icon_pause_1);
                        }
                        break;

                    case SenderManager.CONTROL_STREAM_MUTE:
                        mIsMute = true;
                        if (mStreamType == STREAM_TYPE_VIDEO && mIsAudioRecordSupported) {
                            // Another reason code changes only the icon and leaves the button's
                            // enabled state as it was.
                            if (reason == SenderManager.CONTROL_STREAM_REASON_AUDIO_MUTE_IS_ON) {
                                // When you are muted, and you can not unmute by youself
                                setNotificationItemEnabled(R.id.notification_mute, false);
                            } else if (reason == SenderManager.CONTROL_STREAM_REASON_NONE) {
                                // When you are unmuted, and you may be muted or unmuted by youself
                                setNotificationItemEnabled(R.id.notification_mute, true);
                            }
                            mRemoteViews.setImageViewResource(R.id.notification_mute, R.drawable.ic_icon_mute_1);
                        }
                        break;

                    case SenderManager.CONTROL_STREAM_UNMUTE:
                        mIsMute = false;
                        if (mStreamType == STREAM_TYPE_VIDEO && mIsAudioRecordSupported) {
                            if (reason == SenderManager.CONTROL_STREAM_REASON_AUDIO_MUTE_IS_ON) {
                                // When you are muted, and you can not unmute by youself
                                setNotificationItemEnabled(R.id.notification_mute, false);
                            } else if (reason == SenderManager.CONTROL_STREAM_REASON_NONE) {
                                // When you are unmuted, and you may be muted or unmuted by youself
                                setNotificationItemEnabled(R.id.notification_mute, true);
                            }
                            mRemoteViews.setImageViewResource(R.id.notification_mute, R.drawable.ic_icon_volume_1);
                        }
                        break;

                    case SenderManager.CONTROL_STREAM_FULL_SCREEN:
                        mIsFullScreen = true;
                        mRemoteViews.setImageViewResource(R.id.notification_full_screen, R.drawable.ic_icon_zoomout_1);
                        break;

                    case SenderManager.CONTROL_STREAM_SPLIT_SCREEN:
                        mIsFullScreen = false;
                        mRemoteViews.setImageViewResource(R.id.notification_full_screen, R.drawable.ic_icon_zoomin_1);
                        break;

                    // For non-file streams, ACTION_STOP_STREAM goes to this service's own
                    // receiver, so a remote stop takes the same path as tapping the stop button.
                    case SenderManager.CONTROL_STREAM_STOP:
                        if (mStreamType == STREAM_TYPE_FILE) {
                            sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
                        } else {
                            sendBroadcast(new Intent(ACTION_STOP_STREAM));
                        }
                        // Returning skips the notify below, so a notification about to be
                        // cancelled is not posted again.
                        return;

                    default:
                        Log.d(TAG, "onStreamingStateNotify: unhandled state = " + state);
                        break;
                }
                // All handled states except stop end here, so icon changes made above become visible.
                mNotificationManager.notify(NOTIFICATION_ID, mNotification);
            });
        }

        /**
         * A failed start or any other active function leaves mRemoteViewUrl unchanged and sends no
         * page request.
         */
        public void onRemoteStreamingStartResult(int remoteId, String serverUrl, boolean result) {
            mExecutor.execute(() -> {
                Log.d(TAG, "onRemoteStreamingStartResult");
                if (result) {
                    // The id is appended with '?', so serverUrl must carry no query string. For
                    // example, serverUrl "S" with remoteId 3 gives "S?remoteid=3".
                    mRemoteViewUrl = serverUrl + "?remoteid=" + remoteId;
                    if (mCallback.getActiveFunction() == ShareFragment.FUNCTION_REMOTE_VIEW) {
                        sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_POP_REMOTE_VIEW_PAGE"));
                    } else if (mCallback.getActiveFunction() == ShareFragment.FUNCTION_SCREEN_CONTROL) {
                        sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_POP_SCREEN_CONTROL_PAGE"));
                    }
                }
            });
        }

        /**
         * Only logs. mRemoteViewUrl keeps its last value after a remote stop.
         */
        public void onRemoteStreamingStopResult(int remoteId, boolean result) {
            mExecutor.execute(() -> {
                Log.d(TAG, "onRemoteStreamingStopResult");
            });
        }

        /**
         * Marks the session UNAUTHORIZED and asks the UI for a login code, which reaches native
         * code through setLoginCode.
         */
        public void onPasswordRequire() {
            mExecutor.execute(() -> {
                Log.d(TAG, "onPasswordRequire");
                mConnectionStatus = ConnectionStatus.UNAUTHORIZED;
                sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_POP_LOGIN_PAGE"));
            });
        }

        /**
         * Only a wrong code and a sync failure show a page. Any other result is ignored here.
         */
        public void onAuthResult(int result) {
            mExecutor.execute(() -> {
                Log.d(TAG, "onAuthResult: result = " + result);
                switch (result) {
                    case SenderManager.AUTHENTICATION_RESULT_WRONG_LOGIN_CODE:
                        sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_POP_LOGIN_FAILED_PAGE"));
                        break;

                    case SenderManager.AUTHENTICATION_RESULT_SYNC_FAILURE:
                        sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_POP_AUTH_SYNC_FAILED_PAGE"));
                        break;

                    default:
                        break;
                }
            });
        }

        /**
         * On success, the config sync answer arrives later through onConfigSyncResult. On failure,
         * the UI returns to main and then shows the rejection page.
         */
        public void onConnectResult(boolean result) {
            mExecutor.execute(() -> {
                Log.d(TAG, "onConnectResult");
                Log.d(TAG, "onConnectResult: result = " + result);
                if (result) {
                    mConnectionStatus = ConnectionStatus.AUTHORIZED;
                    mSenderManager.nativeSyncConfig();
                } else {
                    sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
                    sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_POP_CONNECTION_REJECT_PAGE"));
                }
            });
        }

        /**
         * The FeatureManager is reset before the new JSON is applied. updateNotification later
         * reads its auto-layout value from here.
         */
        public void onConfigSyncResult(String configJson) {
            mExecutor.execute(() -> {
                Log.d(TAG, "onConfigSyncResult");
                Log.d(TAG, "onConfigSyncResult: config = " + configJson);
                FeatureManager.getInstance(getApplicationContext()).reset();
                FeatureManager.getInstance(getApplicationContext()).updateFeatureConfig(configJson);
                sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_POP_SHARE_PAGE"));
            });
        }

        /**
         * Only logs. typeList must hold at least typeCount entries, or the loop throws.
         */
        public void onStreamingOpenSuccess(int nativeClientId, boolean isSupportFileTransfer, int typeCount, String[] typeList) {
            mExecutor.execute(() -> {
                Log.d(TAG, "onStreamingOpenSuccess: clientId = " + nativeClientId + ", isSupportFileSharing = " + isSupportFileTransfer + ", supportTypeSize = " + typeCount);
                for(int i=0; i<typeCount; i++) {
                    Log.d(TAG, "onStreamingOpenSuccess: support type = " + typeList[i]);
                }
            });
        }

        /**
         * Video turns mirroring off and still shows the max-connection page. Binary reports true
         * to the sharing callback, like a failed binary start.
         */
        public void onStreamingOpenFailure(int nativeClientId) {
            mExecutor.execute(() -> {
                Log.d(TAG, "onStreamingOpenFailure: clientId = " + nativeClientId);
                if (mStreamType == STREAM_TYPE_VIDEO) {
                    mCallback.setMirroring(false);
                }
                if (mStreamType == STREAM_TYPE_BINARY) {
                    mCallback.onSomeoneSharingResult(true);
                } else {
                    sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_POP_MAX_CONNECTION_PAGE"));
                }
            });
        }

        /**
         * The page is shown only while streaming or not fully disconnected. stopStream, disconnect
         * and stopCapture then queue in that order, setting STOP and DISCONNECTED, so a repeated
         * error finds both idle and shows nothing.
         */
        public void onConnectError() {
            mExecutor.execute(() -> {
                Log.d(TAG, "onConnectError");
                if (mStreamStatus != StreamStatus.STOP || mConnectionStatus != ConnectionStatus.DISCONNECTED) {
                    if (mCallback.isActivityPaused()) {
                        Intent showMainActivity = new Intent(getApplicationContext(), MainActivity.class);
                        // Started from the service context, so a new task flag is required
                        showMainActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(showMainActivity);
                    }
                    sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_POP_CONNECT_FAILED_PAGE"));
                }
                stopStream();
                disconnect();
                stopCapture();
            });
        }

        public void onReceiveFilesDone() {
            mExecutor.execute(() -> {
                Log.d(TAG, "onReceiveFilesDone");
                mCallback.onReceiveFilesDone();
            });
        }

        public void onReceiveFilesProgress(int progress) {
            mExecutor.execute(() -> {
                Log.d(TAG, "onReceiveFilesProgress: progress = " + progress);
                mCallback.onReceiveFilesProgress(progress);
            });
        }

        /**
         * Camera streams also use the screen capturer here, so both types need the media
         * projection result. Other types, or no permission, only log.
         */
        public void startCapture() {
            mExecutor.execute(() -> {
                Log.d(TAG, "startCapture");
                if (mStreamType != STREAM_TYPE_VIDEO && mStreamType != STREAM_TYPE_CAMERA) {
                    Log.i(TAG, "startCapture: not supported stream type for capture");
                } else if (mResultCode != Activity.RESULT_OK) {
                    Log.i(TAG, "startCapture: User didn't give permission to capture the screen.");
                } else {
                    // The projection's onStop callback only logs. Capture state is not changed
                    // when the user revokes permission.
                    mVideoCapturer = new ScreenCapturerAndroid(mResultData, new MediaProjection.Callback() {
                        @Override
                        public void onStop() {
                            Log.i(TAG, "ScreenCapturerAndroid: User revoked permission to capture the screen.");
                        }
                    });

                    if (mVideoCapturer != null) {
                        // Frames go through the texture helper made in onCreate to the observer
                        // supplied by native code, so this fails after onUnbind has disposed the
                        // helper.
                        mVideoCapturer.initialize(mSurfaceTextureHelper, getApplicationContext(), mSenderManager.nativeGetJavaVideoCapturerObserver());
                        // Requests 1920 by 1080 at 30 frames per second, whatever the device's
                        // screen size.
                        mVideoCapturer.startCapture(1920, 1080, 30);
                    }
                }
            });
        }

        /**
         * Hops from the executor to the main thread. onUnbind's EGL cleanup queued afterwards
         * therefore reaches the main looper after this stop.
         */
        public void stopCapture() {
            mExecutor.execute(() -> {
                Log.d(TAG, "stopCapture");
                // UI should be operated in "main" thread
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    if (mVideoCapturer != null) {
                        try {
                            mVideoCapturer.stopCapture();
                        } catch (InterruptedException e)   {
                            Log.e(TAG, "stopCapture: InterruptedException");
                            e.printStackTrace();
                        } catch (NullPointerException e)   {
                            Log.e(TAG, "stopCapture: NullPointerException");
                            e.printStackTrace();
                        }
                    }
                });
            });
        }

        public void startRemoteView() {
            mExecutor.execute(() -> {
                Log.d(TAG, "startRemoteView");
                mSenderManager.nativeStartRemoteView();
            });
        }

        public void stopRemoteView() {
            mExecutor.execute(() -> {
                Log.d(TAG, "stopRemoteView");
                mSenderManager.nativeStopRemoteView();
            });
        }

        public void startRemoteControl() {
            mExecutor.execute(() -> {
                Log.d(TAG, "startRemoteControl");
                mSenderManager.nativeStartRemoteControl();
            });
        }

        public void stopRemoteControl() {
            mExecutor.execute(() -> {
                Log.d(TAG, "stopRemoteControl");
                mSenderManager.nativeStopRemoteControl();
            });
        }

        /**
         * Runs synchronously on the caller's thread, unlike the other binder methods, because it
         * returns the native result directly.
         */
        public int[] setRemoteViewSurface(Surface surface) {
            Log.d(TAG, "setRemoteViewSurface");
            return mSenderManager.nativeSetRemoteViewSurface(surface);
        }

        /**
         * The getters read fields written on the executor, so they show the effect of queued work
         * that has already run, not work still waiting.
         */
        public int getStreamStatus() {
            return mStreamStatus;
        }

        public int getConnectionStatus() {
            return mConnectionStatus;
        }

        public boolean isModeratorLocked() {
            return mIsModeratorLocked;
        }

        public String getRemoteViewUrl() {
            return mRemoteViewUrl;
        }

        /**
         * Any command other than 0 or 1 is ignored.
         */
        public void receiveRemoteControlCommand(int command) {
            mExecutor.execute(() -> {
                if (command == SHOW_REMOTE_TEXT_KEYBOARD) {
                    mCallback.showRemoteTextKeyboard();
                } else if (command == HIDE_REMOTE_TEXT_KEYBOARD) {
                    mCallback.hideRemoteTextKeyboard();
                }
            });
        }

        public void onRemoteControlSetupResult(int result, int connectionType,
                                               boolean isMouseSupport, boolean isKeyboardSupport, boolean isTouchSupport,
                                               boolean isRemoteSupport, boolean isScrollSupport, boolean isZoomSupport,
                                               boolean isDragSupport, boolean isRotateSupport, boolean isSwipeSupport,
                                               int screenHeight, int screenWidth) {
            mExecutor.execute(() -> {
                mCallback.onRemoteControlSetupResult(result, connectionType,
                                                            isMouseSupport, isKeyboardSupport, isTouchSupport,
                                                            isRemoteSupport, isScrollSupport, isZoomSupport,
                                                            isDragSupport, isRotateSupport, isSwipeSupport,
                                                            screenHeight, screenWidth);
            });
        }

        /**
         * START leaves remote view and control screens before mirroring. STOP ends the stream by
         * type, like the notification stop. DISCONNECT, LOCK and UNLOCK end the session or switch
         * the moderator lock.
         */
        public void onModerationRequestControl(int control) {
            mExecutor.execute(() -> {
                Log.d(TAG, "onModerationRequestControl: action = " + control);
                switch (control) {
                    // Request that other sender is mirroring
                    case SenderManager.MODERATION_CONTROL_START:
                        if (mCallback.getActiveFunction() == ShareFragment.FUNCTION_REMOTE_VIEW ||
                                mCallback.getActiveFunction() == ShareFragment.FUNCTION_SMART_CONTROL ||
                                mCallback.getActiveFunction() == ShareFragment.FUNCTION_SCREEN_CONTROL) {
                            sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
                        }
                        mCallback.setMirroring(true);
                        break;

                    // Request to stop stream(share)
                    case SenderManager.MODERATION_CONTROL_STOP:
                        switch (mStreamType) {
                            case STREAM_TYPE_VIDEO:
                                mCallback.setMirroring(false);
                                break;

                            case STREAM_TYPE_FILE:
                                mCallback.stopFileSharing();
                                sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
                                break;

                            case STREAM_TYPE_CAMERA:
                                // Queued behind this task, so the camera stop below is requested
                                // first.
                                mSenderBinder.stopStream();
                                mCallback.stopCameraStream();
                                break;

                                default:
                                    break;
                        }
                        break;

                    // Request to kicked by owner, disconnect
                    case SenderManager.MODERATION_CONTROL_DISCONNECT:
                        // disconnect only queues, so the three back-to-main broadcasts below are
                        // sent before the disconnect runs.
                        disconnect();
                        for (int i=0; i<3; i++) {
                            // Back to MainActivity by sending Intent
                            sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
                        }
                        break;

                    // Moderator lock: all notification and menu items are disabled
                    case SenderManager.MODERATION_CONTROL_LOCK:
                        // The flag is set before disabling, so any enable that arrives while
                        // locked is recorded but not shown.
                        mIsModeratorLocked = true;
                        enableAllNotificationItems(false);
                        mCallback.enableAllMenuItems(false);
                        if (mCallback.getActiveFunction() == ShareFragment.FUNCTION_SMART_CONTROL ||
                                mCallback.getActiveFunction() == ShareFragment.FUNCTION_SCREEN_CONTROL) {
                            sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
                        }
                        break;

                    // Moderator unlock: items are restored
                    case SenderManager.MODERATION_CONTROL_UNLOCK:
                        // The flag is cleared first so that enableAllNotificationItems(true)
                        // passes the lock check and re-applies the recorded flags.
                        mIsModeratorLocked = false;
                        enableAllNotificationItems(true);
                        mCallback.enableAllMenuItems(true);
                        break;

                    default:
                        break;
                }
            });
        }

        /**
         * The write is queued while getWifiChanged reads directly, so a get right after a set may
         * still return the old value.
         */
        public void setWifiChanged(boolean changed) {
            mExecutor.execute(() -> {
                mWifiChanged = changed;
            });
        }

        public boolean getWifiChanged() {
            return mWifiChanged;
        }

        /**
         * Unlike the notification button, the command is chosen by the argument, not by
         * mStreamStatus.
         */
        public void playCameraStream(boolean play) {
            mExecutor.execute(() -> {
                // Sends the same codes the notification play/pause button sends.
                mSenderManager.nativeControlStream(play ? SenderManager.CONTROL_STREAM_RESUME : SenderManager.CONTROL_STREAM_PAUSE, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
            });
        }

        public int getStreamType() {
            Log.d(TAG, "getStreamType: type = " + mStreamType);
            return mStreamType;
        }

        /**
         * Only stored here. disconnect and onUnbind unregister it from ConnectivityManager, and
         * disconnect clears it.
         */
        public void setNetworkCallback(ConnectivityManager.NetworkCallback networkCallback) {
            mExecutor.execute(() -> {
                mNetworkCallback = networkCallback;
            });
        }
    }

    /**
     * A new instance enables all five buttons. startStream installs one per stream, and the copy
     * constructor gives enableAllNotificationItems its snapshot.
     */
    class NotificationItemEnabledStatus {
        public boolean play;
        public boolean stop;
        public boolean mute;
        public boolean fullscreen;
        public boolean settings;

        public NotificationItemEnabledStatus() {
            play = true;
            stop = true;
            mute = true;
            fullscreen = true;
            settings = true;
        }

        public NotificationItemEnabledStatus(NotificationItemEnabledStatus notificationItemEnabledStatus) {
            play = notificationItemEnabledStatus.play;
            stop = notificationItemEnabledStatus.stop;
            mute = notificationItemEnabledStatus.mute;
            fullscreen = notificationItemEnabledStatus.fullscreen;
            settings = notificationItemEnabledStatus.settings;
        }
    }

    /**
     * The values held in mStreamStatus. The play/pause button acts only on PLAY and PAUSE.
     */
    public interface StreamStatus {
        int STOP  = 0;
        int CONNECTING = 1;
        int PLAY  = 2;
        int PAUSE = 3;
    }

    /**
     * connect sets CONNECTING, onPasswordRequire UNAUTHORIZED, a successful onConnectResult
     * AUTHORIZED, and disconnect DISCONNECTED.
     */
    public interface ConnectionStatus {
        int DISCONNECTED  = 0;
        int CONNECTING = 1;
        int UNAUTHORIZED = 2;
        int AUTHORIZED = 3;
    }
}
