/*
 * Wraps a Java-WebSocket client so that each socket event is logged under one tag and then passed
 * on to SenderManager. A send on a socket that is not connected is turned into an error report
 * instead of an exception.
 */
package com.pelvara.sender;

import android.util.Log;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The WebSocket transport of SenderManager. Its open, message, error and close events go to the
 * native library through SenderManager; a send that fails is reported with onWsErrorFromJava.
 */
public class WsClient extends WebSocketClient {
    private static final String TAG = "WsClient";

    /**
     * Set through setSenderManager. It must be set before the socket opens or sendData is called,
     * because every callback and the send-failure path call into it.
     */
    private SenderManager mSenderManager;

    public WsClient(URI serverUri) {
        super(serverUri);
    }

    public void setSenderManager(SenderManager senderManager) {
        mSenderManager = senderManager;
    }

    public void sendData(String data) {
        try {
            // Only the not-connected failure is caught here. The caller gets no exception and
            // learns of the failure through onWsErrorFromJava.
            send(data);
        } catch (WebsocketNotConnectedException e) {
            Log.d(TAG, "sendData: not connected");
            mSenderManager.onWsErrorFromJava();
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        Log.d(TAG, "onOpen");
        mSenderManager.nativeOnWsOpen();
    }

    @Override
    public void onMessage(String message) {
        Log.d(TAG, "onMessage: " + message);
        mSenderManager.nativeOnWsMessage(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.d(TAG, "onClose: code = " + code + ", reason = " + reason + ", remote = " + remote);
        mSenderManager.nativeOnWsClose();
    }

    @Override
    public void onError(Exception e) {
        Log.d(TAG, "onError: " + e);
        mSenderManager.nativeOnWsError();
    }
}
