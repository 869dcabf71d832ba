/*
 * Drives the share page's streaming against a local Receiver: mirroring with its notification, the
 * notification's buttons, the camera share and the receiver's moderation commands. Each test
 * connects a new AppHost, starts a stream through the page, then checks the receiver's events, the
 * page's buttons and the notification as the system would draw it. Its static helpers start
 * mirroring, wait for the notification, tap its buttons by broadcast and wait for icons, and
 * StreamRulesTest uses them too. A receiver is started before each test and stopped after the
 * host.
 */
package com.pelvara.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import receiver.Receiver;

/** The share page's streaming jobs: mirroring, its notification, camera share, moderation. */
@RunWith(RobolectricTestRunner.class)
public class StreamShareTest {
    /**
     * Timeout in milliseconds for each awaitEvent in these tests.
     */
    static final long WAIT_MS = 5000;
    /** The share-page buttons that mirroring disables. */
    static final int[] SHARE_BUTTONS = {R.id.share_remote_view, R.id.share_photo, R.id.share_document,
            R.id.share_camera, R.id.share_apk_install, R.id.share_screen_control};
    /**
     * The five notification items that a lock disables and an unlock enables again.
     */
    static final int[] NOTIFICATION_ITEMS = {R.id.notification_play_pause, R.id.notification_stop,
            R.id.notification_mute, R.id.notification_full_screen, R.id.notification_settings};

    private AppHost mHost;
    private Receiver mReceiver;

    @Before
    public void setUp() {
        mReceiver = AppHost.startReceiver();
    }

    @After
    public void tearDown() throws Exception {
        mHost.stop();
        mReceiver.stop();
    }

    @Test
    public void mirrorButtonStreamsScreenWithNotificationAndTogglesOff() throws Exception {
        mHost = new AppHost();
        mHost.connect();
        startMirroring(mHost, mReceiver);

        assertTrue(mHost.activity.findViewById(R.id.share_mirror).isSelected());
        for (int id : SHARE_BUTTONS) {
            assertFalse(mHost.activity.findViewById(id).isEnabled());
        }
        // mIsCapturing is read by reflection, so the capture is seen running, not only requested.
        mHost.until("the capture", () -> mHost.service.mVideoCapturer != null
                && (boolean) ReflectionHelpers.getField(mHost.service.mVideoCapturer, "mIsCapturing"));
        // The receiver stand-in's config has one auto layout.
        assertEquals(View.GONE, notification(mHost).findViewById(R.id.notification_full_screen).getVisibility());

        mHost.idle(300);
        // A second tap on the selected mirror button stops mirroring. stopStream goes out, the
        // notification goes, and every share button is enabled again.
        mHost.click(R.id.share_mirror);
        assertNotNull(mReceiver.awaitEvent("stopStream", WAIT_MS));
        mHost.until("the notification gone", () -> notification(mHost) == null);
        assertFalse(mHost.activity.findViewById(R.id.share_mirror).isSelected());
        for (int id : SHARE_BUTTONS) {
            assertTrue(mHost.activity.findViewById(id).isEnabled());
        }
        mHost.until("the capture stopped",
                () -> !(boolean) ReflectionHelpers.getField(mHost.service.mVideoCapturer, "mIsCapturing"));

        // Closing the app while mirroring stops the capture before its texture helper goes.
        startMirroring(mHost, mReceiver);
        mHost.until("the capture", () -> (boolean) ReflectionHelpers.getField(mHost.service.mVideoCapturer, "mIsCapturing"));
        mHost.stop();
        mHost.idle(0);
        List<String> logs = ShadowLog.getLogs().stream().map(log -> log.msg).collect(Collectors.toList());
        // The order is read from the logs: the last "stopCapture: capturing = true" comes before
        // the last dispose of the capturer thread.
        assertTrue(logs.lastIndexOf("stopCapture: capturing = true") < logs.lastIndexOf("dispose: VideoCapturerThread"));
        // tearDown stops mHost again, so a new host takes the place of the one just stopped.
        mHost = new AppHost();
    }

    @Test
    public void notificationButtonsControlStream() throws Exception {
        // Changing the 201 entry of the default config from 101 to 102 makes the full-screen item
        // visible, where the default config leaves it gone.
        mReceiver.setConfig(Receiver.DEFAULT_CONFIG.replace("\"201\":\"101\"", "\"201\":\"102\""));
        mHost = new AppHost();
        mHost.connect();
        startMirroring(mHost, mReceiver);
        assertEquals(View.VISIBLE, notification(mHost).findViewById(R.id.notification_full_screen).getVisibility());

        // Each tap sends its control code to the receiver and flips the item's icon: play/pause
        // sends 0 and then 1, mute sends 3 and full screen sends 4.
        tap(mHost, "PLAY_PAUSE_STREAM");
        assertNotNull(mReceiver.awaitEvent("controlStream 0 -1", WAIT_MS));
        awaitIcon(mHost, R.id.notification_play_pause, R.drawable.ic_icon_play_1);
        tap(mHost, "PLAY_PAUSE_STREAM");
        assertNotNull(mReceiver.awaitEvent("controlStream 1 -1", WAIT_MS));
        awaitIcon(mHost, R.id.notification_play_pause, R.drawable.ic_icon_pause_1);
        tap(mHost, "MUTE");
        assertNotNull(mReceiver.awaitEvent("controlStream 3 -1", WAIT_MS));
        awaitIcon(mHost, R.id.notification_mute, R.drawable.ic_icon_volume_1);
        tap(mHost, "FULL_SCREEN");
        assertNotNull(mReceiver.awaitEvent("controlStream 4 -1", WAIT_MS));
        awaitIcon(mHost, R.id.notification_full_screen, R.drawable.ic_icon_zoomout_1);

        Application application = RuntimeEnvironment.getApplication();
        // Cleared so that the activity read after STOP_STREAM is the one the stop started.
        shadowOf(application).clearNextStartedActivities();
        tap(mHost, "STOP_STREAM");
        assertNotNull(mReceiver.awaitEvent("stopStream", WAIT_MS));
        assertFalse(mHost.activity.findViewById(R.id.share_mirror).isSelected());
        assertEquals(MainActivity.class.getName(),
                shadowOf(application).getNextStartedActivity().getComponent().getClassName());

        // SETTINGS still opens the settings page after the stream has stopped.
        tap(mHost, "SETTINGS");
        mHost.until("the settings page", () -> mHost.page().equals("SettingsFragment"));
    }

    @Test
    public void cameraPageStreamsBackCameraPreviewPausedWithoutFocus() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The permission and a back-facing camera with one 1920x1080 output size are set up for
        // the camera page to find.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1920, 1080)).build());
        shadowOf((CameraManager) application.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        mHost = new AppHost();
        mHost.connect();

        mHost.click(R.id.share_camera);
        mHost.until("the camera page", () -> mHost.page().equals("CameraFragment"));
        assertNotNull(mReceiver.awaitEvent("startStream 6", WAIT_MS));
        AutoFitTextureView view = mHost.activity.findViewById(R.id.camera_page_texture);
        mHost.until("the camera opened", () -> view.getSurfaceTextureListener() != null);
        // The test supplies the surface texture itself and calls the page's listener, as the view
        // would once a surface is ready.
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1080, 1920);
        CameraFragment page = (CameraFragment) mHost.activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
        // The preview counts as started once the page's mCaptureSession field is non-null.
        mHost.until("the preview", () -> ReflectionHelpers.getField(page, "mCaptureSession") != null);

        // Losing window focus pauses the stream with controlStream 0, and regaining focus resumes
        // it with 1.
        mHost.activity.onWindowFocusChanged(false);
        assertNotNull(mReceiver.awaitEvent("controlStream 0 -1", WAIT_MS));
        mHost.activity.onWindowFocusChanged(true);
        assertNotNull(mReceiver.awaitEvent("controlStream 1 -1", WAIT_MS));

        mHost.click(R.id.camera_page_exit);
        assertNotNull(mReceiver.awaitEvent("stopStream", WAIT_MS));
        mHost.until("the share page", () -> mHost.page().equals("ShareFragment"));
    }

    @Test
    public void receiverModeratesLockUnlockStopMirrorAndKick() throws Exception {
        mHost = new AppHost();
        mHost.connect();
        startMirroring(mHost, mReceiver);
        mHost.click(R.id.share_smart_control);
        mHost.until("the smart control page", () -> mHost.page().equals("SmartControlFragment"));

        // 9 locks while on the smart control page: the host goes back to the share page, and
        // mirror, smart control, photo and all notification items are disabled.
        mReceiver.moderate(9);
        mHost.until("the share page", () -> mHost.page().equals("ShareFragment"));
        mHost.until("the menu locked", () -> !mHost.activity.findViewById(R.id.share_mirror).isEnabled());
        assertFalse(mHost.activity.findViewById(R.id.share_smart_control).isEnabled());
        assertFalse(mHost.activity.findViewById(R.id.share_photo).isEnabled());
        mHost.until("the notification locked", () -> !notification(mHost).findViewById(R.id.notification_stop).isEnabled());
        for (int id : NOTIFICATION_ITEMS) {
            assertFalse(notification(mHost).findViewById(id).isEnabled());
        }

        // 10 unlocks: mirror, smart control and the notification items come back, but photo stays
        // disabled because mirroring still runs.
        mReceiver.moderate(10);
        mHost.until("the menu unlocked", () -> mHost.activity.findViewById(R.id.share_mirror).isEnabled());
        assertTrue(mHost.activity.findViewById(R.id.share_smart_control).isEnabled());
        assertFalse(mHost.activity.findViewById(R.id.share_photo).isEnabled());
        mHost.until("the notification unlocked", () -> notification(mHost).findViewById(R.id.notification_stop).isEnabled());
        for (int id : NOTIFICATION_ITEMS) {
            assertTrue(notification(mHost).findViewById(id).isEnabled());
        }

        mReceiver.clearEvents();
        // 5 stops mirroring, 4 starts it again as stream type 1, and 6 makes the sender leave the
        // room for the room list.
        mReceiver.moderate(5);
        assertNotNull(mReceiver.awaitEvent("stopStream", WAIT_MS));
        mHost.until("mirroring off", () -> !mHost.activity.findViewById(R.id.share_mirror).isSelected());

        mReceiver.moderate(4);
        assertNotNull(mReceiver.awaitEvent("startStream 1", WAIT_MS));
        mHost.until("mirroring on", () -> mHost.activity.findViewById(R.id.share_mirror).isSelected());

        mReceiver.moderate(6);
        assertNotNull(mReceiver.awaitEvent("leave", WAIT_MS));
        mHost.until("the room list", () -> mHost.page().equals("RoomList"));
    }

    /** Taps the mirror button and waits for the notification naming the room. */
    static void startMirroring(AppHost host, Receiver receiver) throws InterruptedException {
        host.click(R.id.share_mirror);
        // "startStream 1 1" is the event the receiver records for a mirroring start.
        assertNotNull(receiver.awaitEvent("startStream 1 1", WAIT_MS));
        awaitNotification(host);
    }

    /** Waits until the stream's notification names the room, and its items are set. */
    static void awaitNotification(AppHost host) {
        // The expected text is the string resource followed by the receiver's loopback address.
        String text = host.activity.getString(R.string.notification_connected_with) + "127.0.0.1";
        host.until("the notification", () -> notification(host) != null && text.equals(
                ((TextView) notification(host).findViewById(R.id.notification_info)).getText().toString()));
        // One more idle so the items are set after the text is in place.
        host.idle(0);
    }

    /** The user's tap on a notification button: the broadcast of its pending intent. */
    static void tap(AppHost host, String action) {
        // Sends the action that the notification button's pending intent carries: the package's
        // action prefix plus the given name.
        host.activity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_" + action));
        host.idle(0);
    }

    /** The shown stream notification as the system draws it, null when none is shown. */
    static View notification(AppHost host) {
        Context context = host.activity.getApplicationContext();
        // Notification id 1 is the stream notification. Its contentView is inflated into a
        // throwaway FrameLayout, so each call gives fresh views showing the current state.
        Notification notification = shadowOf((NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(1);
        return notification == null ? null : notification.contentView.apply(context, new FrameLayout(context));
    }

    static void awaitIcon(AppHost host, int id, int drawable) {
        // getCreatedFromResId tells which drawable resource the item's image was made from.
        host.until("icon " + drawable, () -> shadowOf(((ImageView) notification(host).findViewById(id))
                .getDrawable()).getCreatedFromResId() == drawable);
    }
}
