/*
 * Keeps a live, sorted list of nearby pairing rooms for a RecyclerView, fed from two sources: mDNS
 * services of one type whose attributes carry a JSON pairing bundle, and Wi-Fi beacon bundles read
 * after a scan. A background thread started by init repeats a cycle every few seconds while the
 * sender is disconnected and back at the main screen. Each cycle ages every room, restarts mDNS
 * discovery and starts a Wi-Fi scan, then drops stale rooms, sorts and redraws on the UI thread.
 * Both sources feed addNewRoom, which merges entries by hostname. The list is touched by the
 * worker, NSD callbacks, the scan receiver and the UI, so every access goes through one static
 * lock; init must run first, and setSwipeWidget before any refresh.
 */
package com.pelvara.sender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomListAdapter extends RecyclerView.Adapter<RoomListAdapter.ViewHolder> {

    private static final String TAG = "RoomListAdapter";
    /**
     * Room types tell addNewRoom which fields a bundle carries and how it overrides an existing
     * entry; only beacon bundles have ssid and level.
     */
    private static final int ROOM_TYPE_MDNS = 2;
    private static final int ROOM_TYPE_WIFI_BEACON = 1;
    private static final int ROOM_TYPE_NONE = 0;
    private static final int SCAN_INTERVAL_MS = 5000;
    private static final int SKIP_SCAN_INTERVAL_MS = 100;
    private static final int MAX_REFRESH_TIME_MS = 10000;
    /**
     * Every cycle adds one miss and each accepted update resets it to zero, so a room survives two
     * cycles without news and is removed on the third.
     */
    private static final int MAX_ACCEPTABLE_MISS_COUNT = 2;
    /**
     * Static, so it is shared by every adapter instance; it guards mRoomList in the worker, NSD
     * callbacks, receiver, row binding and clicks.
     */
    private static final Object mRoomListLock = new Object();
    private static final String PAIRING_INFORMATION_KEY = "PAIRING_INFO";
    private static final String DEFAULT_SERVICE_TYPE = "_wps_pairing._tcp";
    private Context mContext;
    private Thread mUpdateThread = null;
    /**
     * Set by deinit; the worker checks it once per pass, so the thread may run on through one
     * sleep before it ends.
     */
    private volatile boolean mStopUpdateTask = false;
    private List<RoomInfo> mRoomList;
    /**
     * True from the moment the worker asks for discovery until onDiscoveryStopped or a failed stop
     * clears it; the worker waits on it before starting a new discovery.
     */
    private volatile boolean mMdnsDiscoverIsRunning = false;
    /**
     * Random tag of the current discovery run; resolve listeners keep the value they were built
     * under and retry only while it is unchanged.
     */
    private int mMdnsDiscoverId = 0;
    private WifiManager mWifiManager;
    private NsdManager mNsdManager;
    private SwipeRefreshLayout mSwipeWidget;
    /**
     * Room last tapped, handed to MainActivity before the screen capture permission request.
     */
    private RoomInfo mCandidate = new RoomInfo();
    private MainActivity mMainActivity;
    /**
     * Random tag of the latest refreshListOnce call, so a pending timeout does not stop the
     * spinner of a newer refresh.
     */
    private int mRefreshId = 0;
    /**
     * Held while an mDNS discovery runs so multicast packets reach the app; released before each
     * restart and in deinit.
     */
    private WifiManager.MulticastLock mMulticastLock;
    private BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            Log.v(TAG, "wifiScanReceiver onReceive");
            // Scan results are read only in the disconnected, main-screen state; otherwise the
            // broadcast is ignored.
            if (isNotDisconnected()) {
                return;
            }
            handleWifiScanResult();
        }
    };
    private Runnable scanAndUpdateTask = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "scanAndUpdateTask++");
            // The prompt is shown once, when the thread starts; the loop itself just skips
            // scanning while station mode is off.
            if (!Utilities.isWifiStationEnabled()) {
                showDialogEnableWifi(mContext.getResources().getString(R.string.message_enable_wifi_scan_hint));
            }

            while (!mStopUpdateTask) {
                // Polls every 100 ms while connected or away from the main screen, without aging
                // rooms, so the list is kept intact until scanning resumes.
                if (isNotDisconnected()) {
                    Utilities.genericSleep(SKIP_SCAN_INTERVAL_MS);
                    continue;
                }
                // The service's Wi-Fi change flag is cleared first so the reset runs once per
                // change; the refresh empties the list and toggles Wi-Fi.
                if ((mMainActivity.getSenderBinder() != null) && mMainActivity.getSenderBinder().getWifiChanged()) {
                    mMainActivity.getSenderBinder().setWifiChanged(false);
                    refreshListOnce(true);
                }
                if (mContext != null) {
                    // Every room gets one miss per cycle; a fresh bundle from either source resets
                    // it.
                    synchronized (mRoomListLock) {
                        for (RoomInfo roomInfo : mRoomList) {
                            roomInfo.missCount++;
                        }
                    }

                    if (Utilities.isWifiStationEnabled()) {

                        // Discovery cannot be started again on the same listener while it runs, so
                        // this loop asks it to stop every 20 ms until onDiscoveryStopped clears
                        // the flag; an IllegalArgumentException, thrown when the listener is not
                        // registered, ends the wait at once.
                        while (mMdnsDiscoverIsRunning) {
                            try {
                                if (mMulticastLock.isHeld()) {
                                    mMulticastLock.release();
                                }
                                mNsdManager.stopServiceDiscovery(mDiscoveryListener);
                                Thread.sleep(20);
                            } catch (IllegalArgumentException | InterruptedException e) {
                                e.printStackTrace();
                                mMdnsDiscoverIsRunning = false;
                            }
                        }

                        try {
                            mMulticastLock = Utilities.acquireMulticastLock(mContext);
                            Log.v(TAG, "scanAndUpdateTask start mDNS scan");
                            mNsdManager.discoverServices(DEFAULT_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD,
                                    mDiscoveryListener);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        // Set even when discoverServices threw, so the next cycle still passes
                        // through the stop loop, which then ends on the exception.
                        mMdnsDiscoverIsRunning = true;

                        Log.v(TAG, "scanAndUpdateTask start wifi scan");
                        // When the scan cannot start, the beacons already cached are used at once
                        // instead of waiting for the broadcast.
                        if (!mWifiManager.startScan()) {
                            Log.i(TAG, "scanAndUpdateTask wifi scan failed");
                            handleWifiScanResult();
                        }
                    }

                    // notifyDataSetChanged must run on the UI thread. Rooms are dropped and sorted
                    // there too, under the lock, so the rows shown never lag behind the list.
                    mMainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mRoomListLock) {
                                // Stepping i back after a removal keeps the next room, now shifted
                                // into slot i, from being skipped.
                                for (int i = 0; i < mRoomList.size(); i++) {
                                    RoomInfo roomInfo = mRoomList.get(i);
                                    if (roomInfo.missCount > MAX_ACCEPTABLE_MISS_COUNT) {
                                        mRoomList.remove(roomInfo);
                                        i--;
                                    }
                                }
                                // Row order comes from RoomInfo's own comparison.
                                Collections.sort(mRoomList);
                                notifyDataSetChanged();
                            }
                        }
                    });
                }
                // Paces cycles at roughly five seconds plus the time the pass itself took.
                Utilities.genericSleep(SCAN_INTERVAL_MS);
            }
            Log.d(TAG, "scanAndUpdateTask--");
        }
    };
    private NsdManager.DiscoveryListener mDiscoveryListener = new NsdManager.DiscoveryListener() {

        //  Called as soon as service discovery begins.
        @Override
        public void onDiscoveryStarted(String regType) {
            // A new tag per run lets resolve listeners from an earlier run stop retrying.
            mMdnsDiscoverId = (int) (Math.random() * 1000);
        }

        @Override
        public void onServiceFound(NsdServiceInfo service) {
            if (mNsdManager != null) {
                // Each found service is resolved with its own listener, which captures the current
                // discovery tag.
                mNsdManager.resolveService(service, getResolveListener());
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            mMdnsDiscoverIsRunning = false;
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.d(TAG, "onStartDiscoveryFailed: errorCode = " + errorCode);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Log.d(TAG, "onStopDiscoveryFailed: errorCode = " + errorCode);
        }
    };

    public RoomListAdapter(Context context) {
        mContext = context;
    }

    /**
     * The context must be MainActivity, since it is cast here; the list is created before the
     * worker starts so the thread never sees it null.
     */
    public void init() {
        Log.d(TAG, "init");
        mRoomList = new ArrayList<>();
        mNsdManager = (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mMainActivity = (MainActivity) mContext;
        mUpdateThread = new Thread(scanAndUpdateTask);
        mUpdateThread.start();

        // scan result
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mContext.registerReceiver(wifiScanReceiver, intentFilter);
    }

    /**
     * Order matters: the receiver goes first so no scan result lands during shutdown, the stop
     * flag ends the worker loop, and join waits through up to one five second sleep before the
     * lock is touched.
     */
    public void deinit() {
        Log.d(TAG, "deinit");
        mContext.unregisterReceiver(wifiScanReceiver);
        mStopUpdateTask = true;
        // Stopping discovery here lets onDiscoveryStopped clear the running flag; an unregistered
        // listener throws and is ignored.
        if (mMdnsDiscoverIsRunning) {
            try {
                mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        try {
            mUpdateThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The worker has ended; the multicast lock of its last mDNS scan is let go.
        if (mMulticastLock != null && mMulticastLock.isHeld()) {
            mMulticastLock.release();
        }
    }

    public void setSwipeWidget(View swipeWidget) {
        mSwipeWidget = (SwipeRefreshLayout) swipeWidget;
        // A long pull of 500 pixels is needed before a refresh starts.
        mSwipeWidget.setDistanceToTriggerSync(500);
        mSwipeWidget.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "onRefresh");
                refreshListOnce(true);
            }
        });
    }

    /**
     * Synchronized on the adapter so the worker and the pull gesture do not interleave tags. It
     * clears the list and shows the spinner on the UI thread, optionally toggling Wi-Fi off and on
     * first, and schedules a ten second spinner timeout.
     */
    public synchronized void refreshListOnce(boolean switchWifi) {
        Log.d(TAG, "refreshListOnce++");
        mRefreshId = (int) (Math.random() * 1000);
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (switchWifi) {
                    // toggle wifi
                    Utilities.setWifiStation(false);
                    Utilities.genericSleep(100);
                    Utilities.setWifiStation(true);
                }
                synchronized (mRoomListLock) {
                    // UI: set loading animation state
                    mSwipeWidget.setRefreshing(true);
                    mRoomList.clear();
                    notifyDataSetChanged();
                }
            }
        });
        // Example: call A sets tag 412, call B five seconds later sets 87; A's timeout sees 87 and
        // leaves the spinner, and B's turns it off at its own ten seconds.
        final int localRefreshId = mRefreshId;
        mSwipeWidget.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (localRefreshId == mRefreshId) {
                    mSwipeWidget.setRefreshing(false);
                }
            }
        }, MAX_REFRESH_TIME_MS);
        Log.d(TAG, "refreshListOnce--");
    }

    private void handleWifiScanResult() {
        // Reads beacon bundles from the last results without starting a scan; each is merged as a
        // beacon room.
        List<String> beaconBundles = Utilities.getWifiBeaconsWithoutScan();
        for (String beaconBundle : beaconBundles) {
            addNewRoom(beaconBundle, ROOM_TYPE_WIFI_BEACON);
        }
    }

    private NsdManager.ResolveListener getResolveListener() {
        return new NsdManager.ResolveListener() {
            // Captured when the listener is built, not when it fires.
            int id = mMdnsDiscoverId;

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // Only a busy resolver is retried, after 100 ms with a fresh listener; other
                // errors drop the service until discovery finds it again.
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                    Utilities.genericSleep(100);
                    if (id == mMdnsDiscoverId) {
                        mNsdManager.resolveService(serviceInfo, getResolveListener());
                    }
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Map<String, String> results = new HashMap<>();
                // Attribute bytes become strings with the platform default charset; only the
                // pairing entry is used.
                Map<String, byte[]> info = serviceInfo.getAttributes();
                for (Map.Entry<String, byte[]> entry : info.entrySet()) {
                    results.put(entry.getKey(), new String(entry.getValue()));
                }
                if (results.containsKey(PAIRING_INFORMATION_KEY)) {
                    addNewRoom(results.get(PAIRING_INFORMATION_KEY), ROOM_TYPE_MDNS);
                }
            }
        };
    }

    private void addNewRoom(String bundle, int roomType) {
        // Bundles arriving while connected or away from the main screen are dropped, late NSD
        // callbacks included.
        if (isNotDisconnected()) {
            return;
        }

        try {
            JSONObject jObject = new JSONObject(bundle);
            RoomInfo room = new RoomInfo();
            room.age = jObject.getInt("age");
            // Each color is the first number of the first and second arrays under color_info_t; a
            // missing key or index throws JSONException and the whole bundle is skipped.
            room.color1 = jObject.getJSONArray("color_info_t").getJSONArray(0).getInt(0);
            room.color2 = jObject.getJSONArray("color_info_t").getJSONArray(1).getInt(0);
            room.hostname = jObject.getString("hostname");
            room.ip = jObject.getString("ipaddr");
            if (roomType == ROOM_TYPE_WIFI_BEACON) {
                room.ssid = jObject.getString("ssid");
                room.level = jObject.getInt("level");
            }
            synchronized (mRoomListLock) {
                boolean isNewDevice = true;
                // Rooms are keyed by hostname; an update counts only if its age is not older than
                // the stored one, so a stale bundle neither changes fields nor resets the miss
                // count.
                for (RoomInfo existingRoom : mRoomList) {
                    if (room.hostname.equals(existingRoom.hostname)) {
                        isNewDevice = false;
                        if (room.age >= existingRoom.age) {
                            if (roomType == ROOM_TYPE_WIFI_BEACON) {
                                existingRoom.level = room.level;
                                // An accepted beacon refreshes the signal level, but swaps network
                                // details only when strictly newer and advertising an SSID other
                                // than the current one. Example: stored age 5; a beacon with age 5
                                // updates level and colors and resets misses; one with age 6 on
                                // another SSID also replaces ssid and ip and clears hasMdns.
                                if (!Utilities.getCurrentSsid().equals(room.ssid) && (room.age > existingRoom.age)) {
                                    existingRoom.ssid = room.ssid;
                                    existingRoom.ip = room.ip;
                                    existingRoom.hasMdns = false;
                                }
                            } else if (roomType == ROOM_TYPE_MDNS) {
                                // An mDNS answer means the room was reached over the current
                                // network, so its address wins and the SSID is cleared.
                                existingRoom.ip = room.ip;
                                existingRoom.ssid = "";
                                existingRoom.hasMdns = true;
                            }
                            existingRoom.age = room.age;
                            existingRoom.color1 = room.color1;
                            existingRoom.color2 = room.color2;
                            existingRoom.missCount = 0;
                        }
                    }
                }
                if (isNewDevice) {
                    mRoomList.add(room);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * False only when the last action is the back-to-main action and the service is unbound or
     * disconnected; scanning and merging happen just in that state.
     */
    private boolean isNotDisconnected() {
        return ((mMainActivity.getSenderBinder() != null)
                && (mMainActivity.getSenderBinder().getConnectionStatus() != SenderService.ConnectionStatus.DISCONNECTED))
                || (!mMainActivity.getLastAction().equals("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.room_list_holder, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Binding any row means rooms have arrived, so the pull spinner stops early.
        if (getItemCount() != 0) {
            mSwipeWidget.setRefreshing(false);
        }

        synchronized (mRoomListLock) {
            holder.roomInfoView.setHostname(mRoomList.get(position).hostname);
            // A level of -100 is shown as the text mDNS instead of a number.
            holder.roomInfoView.setLevel((mRoomList.get(position).level == -100) ?
                    "mDNS" : String.valueOf(mRoomList.get(position).level));
            int color1 = mRoomList.get(position).color1;
            int color2 = mRoomList.get(position).color2;
            holder.roomInfoView.setColors(color1, color2);
        }
    }

    @Override
    public int getItemCount() {
        synchronized (mRoomListLock) {
            return mRoomList.size();
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private RoomInfoView roomInfoView;

        ViewHolder(View holderView) {
            super(holderView);
            roomInfoView = holderView.findViewById(R.id.room_info);
            roomInfoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when tapped, so it reflects the latest layout.
                    int position = getAdapterPosition();
                    Log.d(TAG, "ViewHolder onClick position = " + position);
                    if (!Utilities.isWifiStationEnabled()) {
                        showDialogEnableWifi(mContext.getResources().getString(R.string.message_enable_wifi_and_retry_hint));
                    } else {
                        synchronized (mRoomListLock) {
                            // A row tapped after the list changed and before it was laid out
                            // again has no valid position; the tap is dropped.
                            if (position < 0 || position >= mRoomList.size()) {
                                return;
                            }
                            mCandidate = mRoomList.get(position);
                        }
                        // The activity calls run outside the lock, using the room taken under it.
                        mMainActivity.setCurrentRoomInfo(mCandidate);
                        Log.d(TAG, "ViewHolder mCandidate: " + mCandidate.toString());
                        mMainActivity.requestMediaProjectionPermission();
                    }
                }
            });
        }
    }

    public void showDialogEnableWifi(String text) {
        // Posted to the UI thread because the worker thread also calls this.
        mMainActivity.runOnUiThread(() -> {
            GenericDialog dialog = new GenericDialog(mContext);
            dialog.setTitle(mContext.getString(R.string.generic_dialog_warning_title))
                    .setMessage(text)
                    .setButtonsText(mContext.getString(R.string.generic_dialog_positive), mContext.getString(R.string.generic_dialog_negative))
                    .setSizeRatio(0.85f, 0.2f)
                    .setClickListener(view -> {
                        // Both buttons dismiss the dialog; only the positive one acts.
                        switch (view.getId()) {
                            case R.id.generic_positive_button:
                                Log.v(TAG, "showDialogEnableWifi: generic_positive_button");
                                // Android 10 and up, when targeting above O, opens the Wi-Fi
                                // settings panel. Older setups toggle Wi-Fi through
                                // refreshListOnce.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                        && MainActivity.getAppContext().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.O) {
                                    // Turning on/off WI-FI programmatically is not possible from Android 10.
                                    Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
                                    mMainActivity.startActivityForResult(panelIntent, MainActivity.WIFI_SETTINGS_REQUEST_CODE);
                                } else {
                                    refreshListOnce(true);
                                }
                                break;
                            case R.id.generic_negative_button:
                                Log.v(TAG, "showDialogEnableWifi: generic_negative_button");
                                break;
                        }
                        dialog.dismiss();
                    });
            dialog.show();
        });
    }
}
