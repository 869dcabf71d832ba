/*
 * Declares what the sender service needs from its host: access to settings, room state and the
 * active function, reports on file transfer, remote-control setup and sharing state, and commands
 * for camera, screen-capture permission, mirroring, the remote text keyboard, menu items and file
 * sharing.
 */
package com.pelvara.sender;

public interface SenderServiceCallback  {
    SettingsManager getSettingsManager();
    boolean isActivityPaused();
    void startFileTransmission();
    void onReceiveFilesDone();
    void onReceiveFilesProgress(int percentage);
    /**
     * The parameters match SenderManager.onRemoteControlSetupResult in the same order, with height
     * before width.
     */
    void onRemoteControlSetupResult(int remoteId, int openStatus,
                                    boolean sendMouseCapability, boolean receiveMouseCapability,
                                    boolean sendKeyboardCapability, boolean receiveKeyboardCapability,
                                    boolean sendTouchCapability, boolean receiveTouchCapability,
                                    boolean selectableRemoteText, boolean enterText, boolean hoverMode,
                                    int screenHeight, int screenWidth);
    RoomInfo getRoomInfo();
    int getActiveFunction();
    void onSomeoneSharingResult(boolean isSomeoneSharing);
    void enableAllMenuItems(boolean enable);
    void requestMediaProjectionPermission();
    void stopCameraStream();
    void openCamera();
    void setMirroring(boolean mirror);
    void showRemoteTextKeyboard();
    void hideRemoteTextKeyboard();
    void stopFileSharing();
}
