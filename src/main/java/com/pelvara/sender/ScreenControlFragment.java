package com.pelvara.sender;

import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Screen control page: the remote view page, with remote control started and the touches on the
 * receiver's screen forwarded in the receiver's coordinates.
 */
public class ScreenControlFragment extends RemoteViewFragment {

    private static final String TAG = "ScreenControlFragment";

    // Set from the service thread; 0 until the receiver has told its screen size.
    private volatile int mRemoteWidth = 0;
    private volatile int mRemoteHeight = 0;

    public ScreenControlFragment() {
        super(R.layout.screen_control_page, R.id.screen_control_page_web, R.id.screen_control_page_exit);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Paired with stopRemoteControl in onDestroyView.
        mMainActivity.getSenderBinder().startRemoteControl();
        mWebView.setOnTouchListener(mTouchListener);
    }

    @Override
    public void onDestroyView() {
        Log.v(TAG, "onDestroyView");
        mMainActivity.getSenderBinder().stopRemoteControl();
        super.onDestroyView();
    }

    /**
     * Stores the receiver's screen size, which touches are scaled to.
     */
    public void setRemoteScreenSize(int width, int height) {
        Log.d(TAG, "setRemoteScreenSize: width = " + width + ", height = " + height);
        mRemoteWidth = width;
        mRemoteHeight = height;
    }

    /**
     * Consumes every touch on the web view. Nothing is sent until the screen size is known.
     */
    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mRemoteWidth == 0 || mRemoteHeight == 0) {
                return true;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    sendTouch(SmartControlFragment.TOUCH_ACTION_DOWN, v, event, event.getActionIndex());
                    break;
                case MotionEvent.ACTION_MOVE:
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        sendTouch(SmartControlFragment.TOUCH_ACTION_MOVE, v, event, i);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    sendTouch(SmartControlFragment.TOUCH_ACTION_UP, v, event, event.getActionIndex());
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture lifts every pointer.
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        sendTouch(SmartControlFragment.TOUCH_ACTION_UP, v, event, i);
                    }
                    break;
            }
            return true;
        }
    };

    private void sendTouch(int action, View view, MotionEvent event, int index) {
        int x = (int) (event.getX(index) * mRemoteWidth / view.getWidth());
        int y = (int) (event.getY(index) * mRemoteHeight / view.getHeight());
        mMainActivity.getSenderBinder().sendControlSimulatorTouchEvent(action, x, y,
                event.getPointerId(index));
    }
}
