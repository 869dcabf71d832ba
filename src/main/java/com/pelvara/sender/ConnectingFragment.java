/*
 * Shows an animated connecting page and, after a flip delay, reaches the room chosen in
 * MainActivity. It does this either by requesting a network or by joining the room's Wi-Fi by
 * SSID. One shared NetworkCallback binds the process to any network that becomes available and
 * asks the sender service to connect to the room's IP, but only while mWaitToConnect is set. A
 * lost or unavailable network sends the connect-failed broadcast. On most paths a background
 * thread also polls the service's connection status and broadcasts failure on timeout.
 * mStopPolling, set when the view is destroyed, stops both the delayed start and that thread.
 */
package com.pelvara.sender;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ConnectingFragment extends BaseFragment {
    private static final String TAG = "ConnectingFragment";

    /**
     * With the 200 ms interval this gives a count of 50. The loop decrements before it checks, so
     * there are at most 49 status reads, about 9.8 s of sleeps.
     */
    private static final int POLLING_TIMEOUT_MS = 10000;
    /**
     * Only handed to Utilities.connectToWifi on the newer path, where no polling thread runs, so
     * failure there arrives only through the callback.
     */
    private static final int POLLING_TIMEOUT_MS_ANDROID_Q_METHOD = 15000;
    private static final int POLLING_INTERVAL_MS = 200;

    private View mViewRoot = null;
    private MainActivity mMainActivity;
    private RoomInfo mRoomInfo;
    private ConnectivityManager mConnectivityManager;
    /**
     * Written on the main thread and read by the polling thread, hence volatile.
     */
    private volatile boolean mStopPolling = false;
    /**
     * Set when an attempt starts. The first onAvailable clears it, so connect() is called once per
     * attempt; onUnavailable and onLost also clear it.
     */
    private boolean mWaitToConnect = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainActivity = (MainActivity) getActivity();
        mViewRoot = inflater.inflate(R.layout.connecting_page, container, false);
        mConnectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        return mViewRoot;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        // Set before unregistering so a still-pending delayed start returns early and the polling
        // loop exits at its next check.
        mStopPolling = true;
        try {
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        } catch (IllegalArgumentException e) {
            // Not registered: the page was left before the flip delay, or the request had ended.
            Log.d(TAG, "onDestroyView: network callback not registered");
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mViewRoot.findViewById(R.id.connecting_page_exit).setOnClickListener(btnClickListener);
        ImageView iv = mViewRoot.findViewById(R.id.connecting_image);
        iv.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A page left before the delay requests no network.
                if (mStopPolling) {
                    return;
                }
                ((AnimationDrawable) iv.getDrawable()).start();

                // The same callback object serves every attempt, so a previous attempt that is
                // still waiting has its registration dropped before the callback is handed out
                // again.
                if (mWaitToConnect) {
                    mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
                }
                mWaitToConnect = true;
                mRoomInfo = mMainActivity.getCurrentRoomInfo();
                // Branches are tried in order: manual IP, then the phone already on the room's
                // SSID, then an empty SSID with mDNS or a current SSID equal to the hostname, then
                // joining the room's SSID. A room with an empty SSID, no mDNS and a different
                // current SSID falls through to the logged fallback.
                if (mRoomInfo.isIpConnection) {
                    Log.d(TAG, "onActivityCreated connect by input IP manually");
                    Utilities.requestNetwork(mNetworkCallback);
                    pollingConnectionStatus(POLLING_TIMEOUT_MS);
                }
                else if (Utilities.getCurrentSsid().equals(mRoomInfo.ssid)) {
                    Log.d(TAG, "onActivityCreated connect with same ssid");
                    Utilities.requestNetwork(mNetworkCallback);
                    pollingConnectionStatus(POLLING_TIMEOUT_MS);
                } else if (mRoomInfo.ssid.isEmpty() && (mRoomInfo.hasMdns || Utilities.getCurrentSsid().equals(mRoomInfo.hostname))) {
                    Log.d(TAG, "onActivityCreated connect by mDNS information");
                    Utilities.requestNetwork(mNetworkCallback);
                    pollingConnectionStatus(POLLING_TIMEOUT_MS);
                } else if (!mRoomInfo.ssid.isEmpty()) {
                    Log.d(TAG, "onActivityCreated connect by Wifi beacon information");
                    mMainActivity.getSenderBinder().setWifiChanged(true);
                    // The newer path needs a device at API 29 or above and a target SDK above 26.
                    // It gives the callback to the binder and starts no polling; every other
                    // device takes the legacy join and polls.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && MainActivity.getAppContext().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.O) {
                        Utilities.connectToWifi(mRoomInfo.ssid, mNetworkCallback, POLLING_TIMEOUT_MS_ANDROID_Q_METHOD);
                        mMainActivity.getSenderBinder().setNetworkCallback(mNetworkCallback);
                    } else {
                        Utilities.connectToWifiLegacy(mRoomInfo.ssid, mNetworkCallback);
                        pollingConnectionStatus(POLLING_TIMEOUT_MS);
                    }
                } else {
                    Log.e(TAG, "onActivityCreated unhandled case, room info = " + mRoomInfo.toString());
                    Utilities.requestNetwork(mNetworkCallback);
                    pollingConnectionStatus(POLLING_TIMEOUT_MS);
                }
            }
        }, getContext().getResources().getInteger(R.integer.animFlipTime));
    }

    private void pollingConnectionStatus(final int timeoutMs) {
        new Thread(new Runnable() {
            public void run() {
                // timeoutMs 10000 gives 50 here; a timeout below 400 ms gives a count that stops
                // the loop before any status is read.
                int count = timeoutMs / POLLING_INTERVAL_MS;
                int status = SenderService.ConnectionStatus.DISCONNECTED;
                do {
                    count--;
                    if (count <= 0 || mStopPolling) {
                        break;
                    }

                    status = mMainActivity.getSenderBinder().getConnectionStatus();
                    // UNAUTHORIZED or AUTHORIZED counts as connected; the rest keep polling.
                    if (status > SenderService.ConnectionStatus.CONNECTING) {
                        Log.d(TAG, "pollingConnectionStatus: connected");
                        break;
                    }

                    Utilities.genericSleep(POLLING_INTERVAL_MS);

                } while (true);

                // No failure page after a stop request, even if the connection was never made.
                if (status <= SenderService.ConnectionStatus.CONNECTING && !mStopPolling) {
                    Log.d(TAG, "pollingConnectionStatus timeout");
                    mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_POP_CONNECT_FAILED_PAGE"));
                }
            }
        }).start();
    }

    private ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            Log.d(TAG, "networkCallback: onAvailable");
            // Binds first, so the connect() below already routes the app's sockets over this
            // network.
            mConnectivityManager.bindProcessToNetwork(network);
            if (mWaitToConnect) {
                mWaitToConnect = false;
                Utilities.genericSleep(50);

                Log.d(TAG, "networkCallback try to connect device to " + mRoomInfo.toString());
                mMainActivity.getSenderBinder().connect(mRoomInfo.ip);
            }
        }

        @Override
        public void onUnavailable() {
            Log.d(TAG, "networkCallback: onUnavailable");

            // On the newer path every unavailable network shows the failure page; the legacy
            // branch checks the service status first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && MainActivity.getAppContext().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.O) {
                mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_POP_CONNECT_FAILED_PAGE"));
            } else {
                // On the legacy path a disconnected status suppresses the failure page; any other
                // status shows it.
                if (mMainActivity.getSenderBinder().getConnectionStatus() != SenderService.ConnectionStatus.DISCONNECTED) {
                    mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_POP_CONNECT_FAILED_PAGE"));
                }
            }

            // After this, the unregister in onDestroyView throws and is caught there.
            mConnectivityManager.unregisterNetworkCallback(this);
            mWaitToConnect = false;
        }

        @Override
        public void onLost(Network network) {
            Log.d(TAG, "networkCallback: onLost");

            // Same handling as onUnavailable, applied when a network that was available drops.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && MainActivity.getAppContext().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.O) {
                mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_POP_CONNECT_FAILED_PAGE"));
            } else {
                if (mMainActivity.getSenderBinder().getConnectionStatus() != SenderService.ConnectionStatus.DISCONNECTED) {
                    mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_POP_CONNECT_FAILED_PAGE"));
                }
            }

            mConnectivityManager.unregisterNetworkCallback(this);
            mWaitToConnect = false;
        }
    };

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.connecting_page_exit) {
                Log.d(TAG, "connecting_page_exit");
                // Leaving is requested by broadcast; this listener does not stop the polling
                // itself.
                mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
            }
        }
    };
}
