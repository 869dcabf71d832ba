package com.pelvara.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import receiver.Receiver;

/**
 * Finding rooms and connecting to one (issue 3): each test runs one job from the room list, with the
 * receiver stand-in on this machine. Wi-Fi scans, mDNS, the QR scanner and the capture consent are
 * played through Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * The mDNS service type used both to look up the app's discovery listeners and to build the
     * service infos. If the app discovers under any other type, mdnsFinds fails on timeout.
     */
    private static final String SERVICE_TYPE = "_wps_pairing._tcp";

    private AppHost mHost;
    private Receiver mReceiver;

    @After
    public void tearDown() throws InterruptedException {
        // Both fields are null-checked because a test may fail before assigning them, and the
        // Wi-Fi dialog test never starts a receiver.
        if (mHost != null) {
            mHost.stop();
        }
        if (mReceiver != null) {
            mReceiver.stop();
        }
    }

    @Test
    public void roomsAppearFromBeaconAndMdnsAndPullToRefreshScansAgain() {
        mHost = new AppHost();
        scanFinds(mHost, beacon("Room-A-AP", -40, 5, "Room-A", "10.0.0.5"));
        mdnsFinds(mHost, "Room-A", 5, "10.0.0.5");
        mdnsFinds(mHost, "Room-B", 3, "10.0.0.6");
        // A beacon and an mDNS record with the same hostname give a single row. That row shows the
        // beacon's level of -40, while the room found only by mDNS shows "mDNS" in that column.
        mHost.until("one row per hostname", () -> rows(mHost).equals(Arrays.asList("Room-A -40", "Room-B mDNS")));

        SwipeRefreshLayout swipe = mHost.activity.findViewById(R.id.room_list_swipe);
        long t = SystemClock.uptimeMillis();
        // A synthetic drag: down at y 10, moves in 100-pixel steps up to y 1310, then up at y
        // 1400. The emptied adapter checked below shows that the drag reached a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 10; y <= 1400; y += 100) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 100, 1400, 0));
        // Lets the spinner's animation run on the looper clock before its end is signalled by
        // hand.
        mHost.idle(500);
        // Robolectric runs the spinner's animation but, unlike a phone's frames, never tells the
        // spinner view that it ended, which is when the layout reports the refresh.
        View spinner = swipe.getChildAt(swipe.getChildAt(0) instanceof RecyclerView ? 1 : 0);
        ReflectionHelpers.callInstanceMethod(spinner, "onAnimationEnd");
        RecyclerView list = mHost.activity.findViewById(R.id.room_list_recycler_view);
        // The refresh empties the adapter before a new scan fills it again.
        assertEquals(0, list.getAdapter().getItemCount());
        // A row tapped before the emptied list is laid out again opens nothing.
        shadowOf(mHost.activity).getNextStartedActivityForResult(); // the start's permission request
        tapRoom(mHost, "Room-A");
        assertNull(shadowOf(mHost.activity).getNextStartedActivityForResult());
        // Only the beacon's room comes back. The Wi-Fi shadow still holds the earlier scan
        // results, but mdnsFinds is not called again.
        mHost.until("the beacon's room after a new scan", () -> rows(mHost).equals(Collections.singletonList("Room-A -40")));
    }

    @Test
    public void wifiOffShowsTheEnableWifiDialog() {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        mHost = new AppHost();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mHost.activity.getString(R.string.message_enable_wifi_scan_hint),
                ((TextView) dialog.findViewById(R.id.generic_message)).getText().toString());
        dialog.findViewById(R.id.generic_positive_button).performClick();
        // The dialog's positive button must open the system Wi-Fi panel.
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(mHost.activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void tappingARoomReachesTheSharePageWithTheMenusTheConfigAllows() {
        mReceiver = AppHost.startReceiver();
        // One entry of the receiver's default config is switched from "1" to "0". With that
        // config, the share page shows the mirror button but hides the remote-view one.
        mReceiver.setConfig(Receiver.DEFAULT_CONFIG.replace("\"205\":\"1\"", "\"205\":\"0\""));
        mHost = new AppHost();
        scanFinds(mHost, beacon("Room-A-AP", -40, 5, "Room-A", "127.0.0.1"));
        mHost.until("the room's row", () -> rows(mHost).equals(Collections.singletonList("Room-A -40")));

        tapRoom(mHost, "Room-A");
        // After the tap, the app asks for capture consent and then for a network. Both are
        // answered before the test waits for the share page.
        mHost.consentToCapture(Activity.RESULT_OK);
        mHost.deliverNetwork();
        mHost.until("the share page", () -> mHost.page().equals("ShareFragment"));
        assertEquals("Room-A", hostname(mHost.activity.findViewById(R.id.share_room_info)));
        assertEquals(View.VISIBLE, mHost.activity.findViewById(R.id.share_mirror).getVisibility());
        assertEquals(View.GONE, mHost.activity.findViewById(R.id.share_remote_view).getVisibility());
    }

    @Test
    public void scannedQrCodeReachesTheSharePageAndAMalformedOneChangesNothing() {
        mReceiver = AppHost.startReceiver();
        mHost = new AppHost();

        // This payload has only hostname and ipaddr and is treated as malformed: the page does not
        // change and no consent is asked for.
        scanQr(mHost, "{\"hostname\":\"Room-Q\",\"ipaddr\":\"127.0.0.1\"}");
        assertEquals("RoomList", mHost.page());
        assertFalse(askedForCaptureConsent());

        // With color_info_t and ssid added, the same room is accepted and the usual consent and
        // network steps follow.
        scanQr(mHost, "{\"color_info_t\":[[1],[2]],\"hostname\":\"Room-Q\",\"ipaddr\":\"127.0.0.1\",\"ssid\":\"Room-Q-AP\"}");
        mHost.consentToCapture(Activity.RESULT_OK);
        mHost.deliverNetwork();
        mHost.until("the share page", () -> mHost.page().equals("ShareFragment"));
        assertEquals("Room-Q", hostname(mHost.activity.findViewById(R.id.share_room_info)));
    }

    @Test
    public void typedIpReachesTheSharePageAndAnIncompleteOneShowsTheToast() {
        mReceiver = AppHost.startReceiver();
        mHost = new AppHost();
        mHost.click(R.id.room_list_page_find_room);
        ((EditText) mHost.activity.findViewById(R.id.first_text)).setText("127");
        ((EditText) mHost.activity.findViewById(R.id.second_text)).setText("0");
        ((EditText) mHost.activity.findViewById(R.id.third_text)).setText("0");

        // Only three boxes are filled, so connecting shows the invalid-address toast and asks for
        // no consent.
        mHost.click(R.id.ip_address_page_connect);
        assertEquals(mHost.activity.getString(R.string.message_invalid_ip_address),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        assertFalse(askedForCaptureConsent());

        ((EditText) mHost.activity.findViewById(R.id.fourth_text)).setText("1");
        mHost.click(R.id.ip_address_page_connect);
        mHost.consentToCapture(Activity.RESULT_OK);
        mHost.deliverNetwork();
        mHost.until("the share page", () -> mHost.page().equals("ShareFragment"));
        // With no hostname from a beacon or QR code, the room info shows the typed address itself.
        assertEquals("127.0.0.1", hostname(mHost.activity.findViewById(R.id.share_room_info)));
    }

    @Test
    public void loginCodeWrongThenRightAndSyncFailure() {
        mReceiver = AppHost.startReceiver();
        mReceiver.setLoginCode("1234");
        mHost = new AppHost();

        mHost.connectByIp("127.0.0.1");
        // The wrong code leads to the login-failed message, whose button returns to the room list.
        enterCode("1111");
        assertMessagePage(R.string.message_login_code_failed, "RoomList");

        mHost.connectByIp("127.0.0.1");
        enterCode("1234");
        mHost.until("the share page", () -> mHost.page().equals("ShareFragment"));
        // Exits first, so that the third attempt starts from the room list.
        mHost.click(R.id.share_exit);

        // With sync failure set, even the right code ends on the auth-sync message.
        mReceiver.setSyncFailure(true);
        mHost.connectByIp("127.0.0.1");
        enterCode("1234");
        assertMessagePage(R.string.message_auth_sync_failed, "RoomList");
    }

    /**
     * The max-connection page comes only from a stream start the receiver has no slot for, and its
     * button goes back to the share page, still connected.
     */
    @Test
    public void rejectMaxConnectionAndConnectErrorPages() {
        mReceiver = AppHost.startReceiver();
        mHost = new AppHost();

        mReceiver.setReject(true);
        mHost.connectByIp("127.0.0.1");
        assertMessagePage(R.string.message_connection_reject, "RoomList");

        mReceiver.setReject(false);
        // With no stream slots, connecting still succeeds, and only starting the mirror stream is
        // refused.
        mReceiver.setMaxStreams(0);
        mHost.connect();
        mHost.click(R.id.share_mirror);
        assertMessagePage(R.string.message_max_connection_reached, "ShareFragment");

        // When the receiver drops its senders, the app shows the connection-error page, whose
        // button leads back to the room list.
        mReceiver.dropSenders();
        assertMessagePage(R.string.message_connection_error, "RoomList");
    }

    @Test
    public void exitAndBackLeaveTheRoomAndTheListScansAgain() throws InterruptedException {
        mReceiver = AppHost.startReceiver();
        mHost = new AppHost();
        mHost.connect();
        mHost.click(R.id.share_exit);
        // The receiver must record a leave event within 5000 ms of the exit.
        assertNotNull(mReceiver.awaitEvent("leave", 5000));
        assertEquals("RoomList", mHost.page());

        // Cleared so that the second awaitEvent cannot match the first leave.
        mReceiver.clearEvents();
        mHost.connect();
        // Found while connected, so not listed until the list scans again.
        scanFinds(mHost, beacon("Room-N-AP", -50, 1, "Room-N", "10.0.0.7"));
        // Back pressed on the share page must leave the room just as the exit button does.
        mHost.activity.onBackPressed();
        mHost.idle(0);
        assertNotNull(mReceiver.awaitEvent("leave", 5000));
        assertEquals("RoomList", mHost.page());
        mHost.until("the list scanning again", () -> rows(mHost).equals(Collections.singletonList("Room-N -50")));
    }

    /** True when the last activity the app started is the screen-capture consent. */
    private boolean askedForCaptureConsent() {
        // A fresh consent intent is built to compare against. filterEquals compares action, data,
        // type, class, package and categories, but not extras.
        Intent consent = ((MediaProjectionManager) mHost.activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .createScreenCaptureIntent();
        // Peeks rather than takes, so a later consentToCapture can still answer the same request.
        ShadowActivity.IntentForResult last = shadowOf(mHost.activity).peekNextStartedActivityForResult();
        return last != null && last.intent.filterEquals(consent);
    }

    private void enterCode(String code) {
        // enterCode only sets the text and presses no submit button, so the login page acts on the
        // typed code itself.
        mHost.until("the login page", () -> mHost.page().equals("LoginFragment"));
        assertEquals("127.0.0.1", hostname(mHost.activity.findViewById(R.id.login_room_info)));
        ((EditText) mHost.activity.findViewById(R.id.login_code_view)).setText(code);
    }

    /** The message page shows the message, and its button leads to the page given. */
    private void assertMessagePage(int message, String pageAfterButton) {
        // Waits for the message page, because the app reaches it from socket threads and not at
        // once.
        mHost.until("the message page", () -> mHost.page().equals("GenericMessageFragment"));
        assertEquals(mHost.activity.getString(message),
                ((TextView) mHost.activity.findViewById(R.id.generic_message_hint)).getText().toString());
        // click runs the looper, so the page reached is final before it is compared.
        mHost.click(R.id.generic_message_button);
        assertEquals(pageAfterButton, mHost.page());
    }

    /** A receiver's Wi-Fi beacon in the scan results: its vendor element carries the room's JSON. */
    static ScanResult beacon(String ssid, int level, int age, String hostname, String ip) {
        // Payload layout: 3 vendor OUI bytes, 1 vendor type byte, then the JSON. For example, 60
        // bytes of JSON give a 64-byte payload.
        byte[] json = pairingInfo(age, hostname, ip).getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[4 + json.length];
        System.arraycopy(Utilities.BEACON_VENDOR_OUI, 0, payload, 0, 3);
        payload[3] = Utilities.BEACON_VENDOR_TYPE;
        System.arraycopy(json, 0, payload, 4, json.length);
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.level = level;
        // Element ID 221 is the 802.11 vendor-specific element. The 0 is the extension ID.
        result.informationElements = new ScanResult.InformationElement[] {
                new ScanResult.InformationElement(221, 0, payload)};
        return result;
    }

    static String pairingInfo(int age, String hostname, String ip) {
        return "{\"age\":" + age + ",\"color_info_t\":[[1],[2]],\"hostname\":\"" + hostname
                + "\",\"ipaddr\":\"" + ip + "\"}";
    }

    /** Wi-Fi has these scan results and says so. */
    static void scanFinds(AppHost host, ScanResult... results) {
        WifiManager wifi = (WifiManager) host.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(results));
        // Setting the results is silent on its own; the broadcast is what makes the app read them.
        // idle(0) then runs the app's receiver on the main looper.
        host.activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.idle(0);
    }

    /** mDNS finds the receiver's service, named after its hostname, and resolves its pairing info. */
    static void mdnsFinds(AppHost host, String hostname, int age, String ip) {
        NsdManager nsd = (NsdManager) host.activity.getSystemService(Context.NSD_SERVICE);
        List<NsdManager.DiscoveryListener> discovery = new ArrayList<>();
        // addAll returns true only once it adds at least one listener, so the wait ends as soon as
        // the app has started discovery.
        host.until("mDNS discovery", () -> discovery.addAll(shadowOf(nsd).getDiscoveryListeners(SERVICE_TYPE)));
        NsdServiceInfo service = new NsdServiceInfo(hostname, SERVICE_TYPE);
        // Only the first discovery listener is told about the service.
        discovery.get(0).onServiceFound(service);
        NsdServiceInfo resolved = new NsdServiceInfo(hostname, SERVICE_TYPE);
        resolved.setAttribute("PAIRING_INFO", pairingInfo(age, hostname, ip));
        // Resolve listeners are looked up right after onServiceFound, so only a resolve the app
        // requested during that call is answered. The PAIRING_INFO attribute carries the same JSON
        // that a beacon would.
        for (NsdManager.ResolveListener listener : shadowOf(nsd).getResolveListeners(service)) {
            listener.onServiceResolved(resolved);
        }
    }

    /** The room list's rows as "hostname level". */
    static List<String> rows(AppHost host) {
        RecyclerView list = host.activity.findViewById(R.id.room_list_recycler_view);
        List<String> rows = new ArrayList<>();
        // Reads the child views rather than the adapter, so only rows that are laid out count.
        // Child 3 of the room view holds the level text, "-40" or "mDNS".
        for (int i = 0; i < list.getChildCount(); i++) {
            RoomInfoView room = list.getChildAt(i).findViewById(R.id.room_info);
            rows.add(hostname(room) + " " + ((TextView) room.getChildAt(3)).getText());
        }
        return rows;
    }

    static void tapRoom(AppHost host, String hostname) {
        RecyclerView list = host.activity.findViewById(R.id.room_list_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            RoomInfoView room = list.getChildAt(i).findViewById(R.id.room_info);
            // Every row with that hostname is clicked, not just the first one.
            if (hostname(room).equals(hostname)) {
                room.performClick();
            }
        }
        host.idle(0);
    }

    static String hostname(RoomInfoView room) {
        // Child 2 of a RoomInfoView holds the hostname text, on the list rows and on the login and
        // share pages alike.
        return ((TextView) room.getChildAt(2)).getText().toString();
    }

    /** Taps the QR button; the scanner the app started reads the payload. */
    static void scanQr(AppHost host, String payload) {
        host.click(R.id.room_list_page_qr_scanner);
        // Takes the scanner request the app started and answers it with RESULT_OK and the payload
        // in the SCAN_RESULT extra.
        Intent scan = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        shadowOf(host.activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", payload));
        host.idle(0);
    }
}
