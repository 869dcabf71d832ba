/*
 * Checks the rules the streaming shares keep once connected to a local Receiver. It covers the
 * enabled states a lock saves and an unlock restores, which shares send which startStream and get
 * a notification, and how a stop ends each share and resets stream state. A receiver is started
 * before each test and stopped after it, with the host stopped first. The receiver's moderate and
 * streamState calls play its commands. The tests watch the share page's views and the drawn stream
 * notification through StreamShareTest's static helpers.
 */
package com.pelvara.sender;

import static com.pelvara.sender.StreamShareTest.WAIT_MS;
import static com.pelvara.sender.StreamShareTest.awaitIcon;
import static com.pelvara.sender.StreamShareTest.notification;
import static com.pelvara.sender.StreamShareTest.startMirroring;
import static com.pelvara.sender.StreamShareTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import receiver.Receiver;

/** The rules the streaming jobs rest on: saved enabled states, stream types, stop handling. */
@RunWith(RobolectricTestRunner.class)
public class StreamRulesTest {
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
    public void unlockRestoresSavedStateIncludingChangesWhileLocked() throws Exception {
        mHost = new AppHost();
        mHost.connect();
        startMirroring(mHost, mReceiver);
        // The receiver mutes this sender for good: mute is disabled.
        mReceiver.streamState(2, 1);
        mHost.until("mute disabled", () -> !item(R.id.notification_mute).isEnabled());

        lock(true);
        // A lock then an unlock brings back the state from before the lock rather than enabling
        // every item: mute stays disabled while stop is enabled again.
        lock(false);
        assertFalse(item(R.id.notification_mute).isEnabled());
        assertTrue(item(R.id.notification_stop).isEnabled());

        // While locked, the receiver lets it unmute: shown only after the unlock.
        lock(true);
        // This change arrives while locked. The icon updates at once but the item stays disabled,
        // and the unlock restores it with the change applied.
        mReceiver.streamState(3, 2);
        awaitIcon(mHost, R.id.notification_mute, R.drawable.ic_icon_volume_1);
        assertFalse(item(R.id.notification_mute).isEnabled());
        lock(false);
        assertTrue(item(R.id.notification_mute).isEnabled());

        // A stop while locked re-enables only remote view; the unlock then the other shares,
        // without bringing back the stopped stream's notification.
        lock(true);
        mReceiver.moderate(5);
        mHost.until("mirroring off", () -> !view(R.id.share_mirror).isSelected());
        mHost.until("the notification gone", () -> notification(mHost) == null);
        // Only remote view comes back while still locked; photo waits for the unlock.
        assertTrue(view(R.id.share_remote_view).isEnabled());
        assertFalse(view(R.id.share_photo).isEnabled());
        mReceiver.moderate(10);
        mHost.until("the shares unlocked", () -> view(R.id.share_photo).isEnabled());
        assertTrue(view(R.id.share_camera).isEnabled());
        // A short wait shows that the unlock did not bring back the notification of the stream
        // that was stopped.
        mHost.idle(100);
        assertNull(notification(mHost));
    }

    @Test
    public void onlyVideoGetsAudioAndOnlyBinaryNoNotification() throws Exception {
        mHost = new AppHost();
        mHost.connect();

        // The camera share sends type 6 with a trailing 0, where startMirroring waits for
        // "startStream 1 1".
        mHost.click(R.id.share_camera);
        assertNotNull(mReceiver.awaitEvent("startStream 6 0", WAIT_MS));
        // A notification comes up, but its play/pause and mute items are disabled.
        awaitNotificationWithoutPlayAndMute();
        mHost.click(R.id.camera_page_exit);
        mHost.until("the notification gone", () -> notification(mHost) == null);

        mHost.click(R.id.share_photo);
        pick(file("photo.png"));
        mHost.until("the photo loaded", () -> view(R.id.file_share_page_start).isEnabled());
        mHost.click(R.id.file_share_page_start);
        assertNotNull(mReceiver.awaitEvent("startStream 4 0", WAIT_MS));
        awaitNotificationWithoutPlayAndMute();
        mHost.click(R.id.file_share_page_stop);
        mHost.until("the notification gone", () -> notification(mHost) == null);
        // The notification went with the stop, before the page is left.
        mHost.click(R.id.file_share_page_exit);

        mHost.click(R.id.share_apk_install);
        pick(file("app.apk"));
        // The APK share sends type 7 and then installFile, and no notification is shown 100 ms
        // later.
        assertNotNull(mReceiver.awaitEvent("startStream 7 0", WAIT_MS));
        assertNotNull(mReceiver.awaitEvent("installFile", WAIT_MS));
        mHost.idle(100);
        assertNull(notification(mHost));
    }

    @Test
    public void stopStateEndsEachShareAndResetsStreamDefaults() throws Exception {
        mHost = new AppHost();
        mHost.connect();
        startMirroring(mHost, mReceiver);
        // Muting first gives the stop a non-default state to reset.
        tap(mHost, "MUTE");
        awaitIcon(mHost, R.id.notification_mute, R.drawable.ic_icon_volume_1);
        mReceiver.clearEvents();
        // streamState(6, 2) ends mirroring: stopStream goes to the receiver and MainActivity is
        // started.
        mReceiver.streamState(6, 2);
        mHost.until("mirroring off", () -> !view(R.id.share_mirror).isSelected());
        assertNotNull(mReceiver.awaitEvent("stopStream", WAIT_MS));
        assertEquals(MainActivity.class.getName(), shadowOf(mHost.activity.getApplication())
                .getNextStartedActivity().getComponent().getClassName());

        // The stop result resets mute: the next stream's mute button unmutes again.
        mHost.idle(300);
        mReceiver.clearEvents();
        startMirroring(mHost, mReceiver);
        tap(mHost, "MUTE");
        // controlStream 3 is the request the first mute tap of a stream sends in
        // notificationButtonsControlStream, so the earlier mute did not carry over.
        assertEquals("controlStream 3 -1", mReceiver.awaitEvent("controlStream", WAIT_MS));
        // Tapping the selected mirror button ends this stream before the camera share starts.
        mHost.click(R.id.share_mirror);

        mHost.click(R.id.share_camera);
        assertNotNull(mReceiver.awaitEvent("startStream 6", WAIT_MS));
        mReceiver.clearEvents();
        // moderate(5) stops the camera share as well and returns to the share page.
        mReceiver.moderate(5);
        assertNotNull(mReceiver.awaitEvent("stopStream", WAIT_MS));
        mHost.until("the share page", () -> mHost.page().equals("ShareFragment"));

        mHost.click(R.id.share_photo);
        pick(file("photo.png"));
        mHost.until("the photo loaded", () -> view(R.id.file_share_page_start).isEnabled());
        mHost.click(R.id.file_share_page_start);
        // The photo share is running once the receiver has its filePaths, and only then is the
        // stop moderated.
        assertNotNull(mReceiver.awaitEvent("filePaths", WAIT_MS));
        mReceiver.clearEvents();
        mReceiver.moderate(5);
        assertNotNull(mReceiver.awaitEvent("stopStream", WAIT_MS));
        mHost.until("the share page", () -> mHost.page().equals("ShareFragment"));
    }

    private void lock(boolean lock) {
        // 9 locks and 10 unlocks. The wait is on the notification's settings item, which is
        // enabled exactly when not locked.
        mReceiver.moderate(lock ? 9 : 10);
        mHost.until(lock ? "locked" : "unlocked", () -> item(R.id.notification_settings).isEnabled() != lock);
    }

    private View item(int id) {
        // Throws NullPointerException when no notification is shown, so callers wait for one
        // first.
        return notification(mHost).findViewById(id);
    }

    private View view(int id) {
        return mHost.activity.findViewById(id);
    }

    /** A file in the app's cache: a small picture, or any bytes. */
    private File file(String name) throws Exception {
        // Every file gets the same 16x16 PNG bytes; the name only sets the file name, so app.apk
        // holds a picture too.
        File file = new File(mHost.activity.getCacheDir(), "picked-" + name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The user picks the file in the picker the page started. */
    private void pick(File file) {
        // Idles first so the page has started its picker, then answers that request with the
        // file's URI as if the user chose it.
        mHost.idle(0);
        ShadowActivity activity = shadowOf(mHost.activity);
        Intent request = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        mHost.idle(0);
    }

    private void awaitNotificationWithoutPlayAndMute() {
        // Both play/pause and mute must be disabled for these shares.
        StreamShareTest.awaitNotification(mHost);
        assertFalse(item(R.id.notification_play_pause).isEnabled());
        assertFalse(item(R.id.notification_mute).isEnabled());
    }
}
