package com.pelvara.sender;

import static com.pelvara.sender.ConnectTest.beacon;
import static com.pelvara.sender.ConnectTest.mdnsFinds;
import static com.pelvara.sender.ConnectTest.rows;
import static com.pelvara.sender.ConnectTest.scanFinds;
import static com.pelvara.sender.ConnectTest.scanQr;
import static com.pelvara.sender.ConnectTest.tapRoom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rules that finding and joining rooms rest on (issue 3): merging rooms by hostname and age,
 * ageing out, the IP boxes' normalising and the connecting page's choice of network request.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomRulesTest {
    private AppHost mHost;

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void roomsMergeByHostnameAndTakeNewerInformation() {
        mHost = new AppHost();
        scanFinds(mHost, beacon("AP1", -50, 5, "Room", "10.0.0.5"));
        mdnsFinds(mHost, "alpha", 1, "10.0.0.20");
        mHost.until("rows sorted by hostname", () -> rows(mHost).equals(Arrays.asList("alpha mDNS", "Room -50")));

        mdnsFinds(mHost, "Room", 4, "10.0.0.9");
        assertRoom("10.0.0.5", "AP1", -50); // older: ignored
        mdnsFinds(mHost, "Room", 5, "10.0.0.6");
        assertRoom("10.0.0.6", "", -50); // mDNS of the same age: its address, no Wi-Fi to join
        scanFinds(mHost, beacon("AP1", -40, 5, "Room", "10.0.0.5"));
        assertRoom("10.0.0.6", "", -40); // beacon of the same age: only the level
        scanFinds(mHost, beacon("AP2", -30, 6, "Room", "10.0.0.8"));
        assertRoom("10.0.0.8", "AP2", -30); // newer beacon of another network: its address and SSID
        joinWifi("AP3");
        scanFinds(mHost, beacon("AP3", -20, 7, "Room", "10.0.0.9"));
        assertRoom("10.0.0.8", "AP2", -20); // newer beacon of the network already joined: the level
        assertEquals(2, rows(mHost).size());
    }

    @Test
    public void roomsMissedByThreeScansInARowAgeOut() throws InterruptedException {
        mHost = new AppHost();
        scanFinds(mHost, beacon("AP1", -50, 5, "Room-C", "10.0.0.5"));
        long before = passes();
        mHost.until("a scan", () -> passes() > before);
        long found = passes();
        mdnsFinds(mHost, "Room-A", 1, "10.0.0.1");
        mdnsFinds(mHost, "Room-B", 1, "10.0.0.2");
        mHost.until("the rooms", () -> rows(mHost).equals(Arrays.asList("Room-A mDNS", "Room-B mDNS", "Room-C -50")));

        // Room-C is tapped after the scan that drops the other two and before the list is redrawn
        // (the main looper does not run meanwhile): the tap gets the room its row shows.
        mHost.until("two more scans", () -> passes() > found + 1);
        while (passes() <= found + 2) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        tapRoom(mHost, "Room-C");
        assertEquals("Room-C", mHost.activity.getCurrentRoomInfo().hostname);
        mHost.until("the unseen rooms gone", () -> rows(mHost).equals(Collections.singletonList("Room-C -50")));
        assertEquals(3, passes() - found);
    }

    @Test
    public void ipBoxesNormaliseEachPart() {
        mHost = new AppHost();
        mHost.click(R.id.room_list_page_find_room);
        IpEditTextView ip = mHost.activity.findViewById(R.id.ip_address_page_ip_edit);
        EditText first = mHost.activity.findViewById(R.id.first_text);
        EditText second = mHost.activity.findViewById(R.id.second_text);
        EditText third = mHost.activity.findViewById(R.id.third_text);
        EditText fourth = mHost.activity.findViewById(R.id.fourth_text);

        first.setText(".");
        assertEquals("", first.getText().toString());
        first.setText("1.2"); // pasted: the dot ends the part
        assertEquals("1", first.getText().toString());
        first.setText("19");
        assertEquals("19", first.getText().toString());
        first.setText("192");
        assertTrue(second.hasFocus());
        second.setText("300");
        assertEquals("255", second.getText().toString());
        assertTrue(third.hasFocus());
        third.setText("7.");
        assertEquals("7", third.getText().toString());
        assertTrue(fourth.hasFocus());
        assertNull(ip.getIpText());
        fourth.setText("1");
        assertEquals("192.255.7.1", ip.getIpText());

        fourth.setText("");
        fourth.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("", third.getText().toString());
        assertTrue(third.hasFocus());
    }

    /** Only a room on another Wi-Fi network makes the app ask for that network. */
    @Test
    public void connectingPageRequestsTheRoomsWifiOnlyWhenOnAnotherNetwork() {
        mHost = new AppHost();
        joinWifi("Office");

        mHost.click(R.id.room_list_page_find_room);
        ((IpEditTextView) mHost.activity.findViewById(R.id.ip_address_page_ip_edit)).setIpText("10.0.0.5");
        mHost.click(R.id.ip_address_page_connect);
        assertNull(requestedNetwork());

        scanQr(mHost, qrCode("Office"));
        assertNull(requestedNetwork());

        scanQr(mHost, qrCode("Room-AP"));
        assertEquals(new WifiNetworkSpecifier.Builder().setSsid("Room-AP").build(), requestedNetwork());
    }

    /** A connecting page left before its flip delay asks for no network, and leaving it does not fail. */
    @Test
    public void connectingPageLeftBeforeItsDelayRequestsNoNetwork() {
        mHost = new AppHost();
        ConnectivityManager manager = (ConnectivityManager) mHost.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // As on a phone, unregistering a callback that was never registered throws.
        shadowOf(manager).setStrictUnregistration(true);
        mHost.click(R.id.room_list_page_find_room);
        ((IpEditTextView) mHost.activity.findViewById(R.id.ip_address_page_ip_edit)).setIpText("10.0.0.5");
        mHost.click(R.id.ip_address_page_connect);
        ShadowActivity shadowActivity = shadowOf(mHost.activity);
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        while (mHost.activity.findViewById(R.id.connecting_page_exit) == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        mHost.click(R.id.connecting_page_exit);
        mHost.idle(1000);
        assertEquals("RoomList", mHost.page());
        assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());
    }

    /** Taps the room's row and reads what the app will connect to. */
    private void assertRoom(String ip, String ssid, int level) {
        tapRoom(mHost, "Room");
        RoomInfo room = mHost.activity.getCurrentRoomInfo();
        assertEquals(ip + " " + ssid + " " + level, room.ip + " " + room.ssid + " " + room.level);
    }

    private void joinWifi(String ssid) {
        WifiManager wifi = (WifiManager) mHost.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes(StandardCharsets.UTF_8)).build());
    }

    /** The scan passes of the room list so far. */
    private static long passes() {
        return ShadowLog.getLogsForTag("RoomListAdapter").stream()
                .filter(log -> log.msg.equals("scanAndUpdateTask start wifi scan")).count();
    }

    private static String qrCode(String ssid) {
        return "{\"color_info_t\":[[1],[2]],\"hostname\":\"Room-Q\",\"ipaddr\":\"10.0.0.5\",\"ssid\":\"" + ssid + "\"}";
    }

    /**
     * After the capture consent, the Wi-Fi network the connecting page asks the system for (null for
     * any Wi-Fi); then leaves the page.
     */
    private NetworkSpecifier requestedNetwork() {
        mHost.consentToCapture(Activity.RESULT_OK);
        ConnectivityManager manager = (ConnectivityManager) mHost.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        mHost.until("a network request", () -> !shadowOf(manager).getNetworkCallbacks().isEmpty());
        Map<?, ?> registrations = ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
        NetworkRequest request = ReflectionHelpers.getField(registrations.values().iterator().next(), "request");
        mHost.click(R.id.connecting_page_exit);
        assertEquals("RoomList", mHost.page());
        return request.getNetworkSpecifier();
    }
}
