/*
 * Turns taps, drags, swipes and typed text on a remote-control page into keyboard, mouse and text
 * events sent through the host activity's sender binder. onActivityCreated starts remote control,
 * wires every listener and hides controls by feature config; onDestroyView stops remote control
 * and any running mouse timer. Dragging the center pad starts a Timer that sends a mouse move
 * every 40 ms, scaled from mTranslationX and mTranslationY, which the touch listener keeps
 * updating on the UI thread. The text box always holds one placeholder space, so deleting it
 * empties the box and that empty state is sent as a backspace.
 */
package com.pelvara.sender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Needs a MainActivity host, because every handler reaches the binder through mMainActivity.
 */
public class SmartControlFragment extends BaseFragment{
    private static final String TAG = "SmartControlFragment";
    private View mViewRoot = null;

    /**
     * Action and button codes passed to the binder; in this class only MOUSE_ACTION_MOVE with
     * MOUSE_KEY_TYPE_LEFT, and KEYBOARD_ACTION_UP, are sent.
     */
    public static final int MOUSE_ACTION_UP = 0;
    public static final int MOUSE_ACTION_DOWN = 1;
    public static final int MOUSE_ACTION_MOVE = 2;
    public static final int MOUSE_KEY_TYPE_RIGHT = 0;
    public static final int MOUSE_KEY_TYPE_MIDDLE = 1;
    public static final int MOUSE_KEY_TYPE_LEFT = 2;

    public static final int KEYBOARD_ACTION_UP = 0;
    public static final int KEYBOARD_ACTION_DOWN = 1;

    /**
     * Key codes sent with KEYBOARD_ACTION_UP for the buttons, the center tap and the swipe bars;
     * Android KeyEvent codes are sent directly for delete and enter.
     */
    public static final int KEYCODE_CUSTOM_OSD_POWER = 300;
    public static final int KEYCODE_CUSTOM_OSD_MENU = 301;
    public static final int KEYCODE_CUSTOM_OSD_UP = 302;
    public static final int KEYCODE_CUSTOM_OSD_DOWN = 303;
    public static final int KEYCODE_CUSTOM_OSD_LEFT = 304;
    public static final int KEYCODE_CUSTOM_OSD_RIGHT = 305;
    public static final int KEYCODE_CUSTOM_OK = 306;
    public static final int KEYCODE_CUSTOM_HOME = 307;
    public static final int KEYCODE_CUSTOM_BACK = 308;
    public static final int KEYCODE_CUSTOM_SCROLL_UP = 309;
    public static final int KEYCODE_CUSTOM_SCROLL_DOWN = 310;
    public static final int KEYCODE_CUSTOM_SCROLL_LEFT = 311;
    public static final int KEYCODE_CUSTOM_SCROLL_RIGHT = 312;

    public static final int TOUCH_ACTION_UP = 0;
    public static final int TOUCH_ACTION_DOWN = 1;
    public static final int TOUCH_ACTION_MOVE = 2;

    /**
     * Scales pad translation into one mouse step: a translation of 120 px gives 12 per tick, and
     * at one tick per 40 ms that is 25 ticks a second.
     */
    private static final float MOUSE_MOVE_FACTOR = 0.1F;
    private static final int MOUSE_SIMULATE_INTERVAL_IN_MS = 40;

    private ImageButton mDpadCenter;
    /**
     * Radius the pad center may move, set only once measureDpadLimits has run after layout; until
     * then it is 0.
     */
    private float mDpadMaxShift;
    /**
     * A drag starts only once either translation axis passes this value, which is one tenth of the
     * pad center's width.
     */
    private float mDpadShiftThreshold;
    /**
     * Written by the touch listener on the UI thread and read by SimulateMouseMoveTask on the
     * Timer thread, so each tick sends the latest pad position.
     */
    private float mTranslationX;
    private float mTranslationY;
    /**
     * A new Timer is created for each drag and cancelled when the drag ends or the view is
     * destroyed.
     */
    private Timer mMouseSimulator = null;
    private EditText mRemoteTextInputEditBox;
    private MainActivity mMainActivity;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast fails unless the host is a MainActivity; the reference is kept for the binder
        // calls in every handler.
        mMainActivity = (MainActivity)getActivity();
        mViewRoot = inflater.inflate(R.layout.smart_control_page,container,false);

        return mViewRoot;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Paired with stopRemoteControl in onDestroyView, so the page owns remote control for as
        // long as its view exists.
        mMainActivity.getSenderBinder().startRemoteControl();
        mViewRoot.findViewById(R.id.smart_control_page_exit).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.smart_control_page_projector_power).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.smart_control_page_osd_menu).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.smart_control_page_home).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.smart_control_page_back).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.smart_control_page_dpad_up).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.smart_control_page_dpad_down).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.smart_control_page_dpad_left).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.smart_control_page_dpad_right).setOnClickListener(btnClickListener);
        View smartControlHorizontalBar = mViewRoot.findViewById(R.id.smart_control_horizontal_bar);
        smartControlHorizontalBar.setOnTouchListener(swipeListener);
        View smartControlVerticalBar = mViewRoot.findViewById(R.id.smart_control_vertical_bar);
        smartControlVerticalBar.setOnTouchListener(swipeListener);

        mDpadCenter = mViewRoot.findViewById(R.id.smart_control_page_dpad_center);
        mDpadCenter.setOnTouchListener(touchListener);
        // Measured through a post because sizes are still 0 before layout.
        measureDpadLimits();

        mRemoteTextInputEditBox = mViewRoot.findViewById(R.id.smart_control_remote_text_input);
        // The placeholder space with the caret after it means one delete empties the box, which
        // afterTextChanged reports as a backspace, and typed characters land from index 1.
        mRemoteTextInputEditBox.setText(" ", TextView.BufferType.EDITABLE);
        mRemoteTextInputEditBox.setSelection(1);
        mRemoteTextInputEditBox.setOnKeyListener(remoteTextKeyListener);
        mRemoteTextInputEditBox.addTextChangedListener(remoteTextInputBoxTextWatcher);

        // Each disabled feature hides its control with GONE, so it takes no space in the layout.
        if (FeatureManager.getInstance(getContext()).getFeatureConfig(FeatureManager.FEATURE_SMART_CONTROL_POWER_KEY) == FeatureManager.CONFIG_FALSE)
        {
            mViewRoot.findViewById(R.id.smart_control_page_projector_power).setVisibility(View.GONE);
        }

        if (FeatureManager.getInstance(getContext()).getFeatureConfig(FeatureManager.FEATURE_SMART_CONTROL_OSD_MENU_KEY) == FeatureManager.CONFIG_FALSE)
        {
            mViewRoot.findViewById(R.id.smart_control_page_osd_menu).setVisibility(View.GONE);
        }

        if (FeatureManager.getInstance(getContext()).getFeatureConfig(FeatureManager.FEATURE_SMART_CONTROL_ARROW_CURSOR_SWIPE) == FeatureManager.CONFIG_FALSE)
        {
            mViewRoot.findViewById(R.id.smart_control_vertical_bar).setVisibility(View.GONE);
            mViewRoot.findViewById(R.id.smart_control_horizontal_bar).setVisibility(View.GONE);

            // With both swipe bars gone, the dpad layout is widened to 80 percent so it fills the
            // freed space.
            ConstraintLayout pageLayout = mViewRoot.findViewById(R.id.smart_control_page_layout);
            ConstraintSet constraints = new ConstraintSet();
            constraints.clone(pageLayout);
            constraints.constrainPercentWidth(R.id.smart_control_page_dpad_layout, 0.8f);
            constraints.applyTo(pageLayout);
        }
    }

    @Override
    public void onDestroyView() {
        Log.v(TAG, "onDestroyView");
        mMainActivity.getSenderBinder().stopRemoteControl();
        // A drag still running when the page goes stops its mouse moves too.
        if (mMouseSimulator != null) {
            mMouseSimulator.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Each button sends a single key code with KEYBOARD_ACTION_UP only, and no down event; exit
     * instead closes the soft keyboard and broadcasts the return to the main page.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.smart_control_page_exit:
                {
                    Log.d(TAG, "smart_control_page_exit");
                    Utilities.collapseSoftKeyboardByView(mRemoteTextInputEditBox);
                    mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
                    break;
                }
                case R.id.smart_control_page_projector_power:
                {
                    Log.d(TAG, "smart_control_page_projector_power");
                    mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_OSD_POWER);
                    break;
                }
                case R.id.smart_control_page_dpad_up:
                {
                    Log.d(TAG, "smart_control_page_dpad_up");
                    mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_OSD_UP);
                    break;
                }
                case R.id.smart_control_page_dpad_down:
                {
                    Log.d(TAG, "smart_control_page_dpad_down");
                    mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_OSD_DOWN);
                    break;
                }
                case R.id.smart_control_page_dpad_left:
                {
                    Log.d(TAG, "smart_control_page_dpad_left");
                    mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_OSD_LEFT);
                    break;
                }
                case R.id.smart_control_page_dpad_right:
                {
                    Log.d(TAG, "smart_control_page_dpad_right");
                    mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_OSD_RIGHT);
                    break;
                }
                case R.id.smart_control_page_osd_menu:
                {
                    Log.d(TAG, "smart_control_page_osd_menu");
                    mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_OSD_MENU);
                    break;
                }
                case R.id.smart_control_page_home:
                {
                    Log.d(TAG, "smart_control_page_home");
                    mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_HOME);
                    break;
                }
                case R.id.smart_control_page_back:
                {
                    Log.d(TAG, "smart_control_page_back");
                    mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_BACK);
                    break;
                }
            }
        }
    };

    /**
     * Becomes true once a drag passes the threshold and stays true until the next ACTION_DOWN; on
     * lift it picks between sending OK and stopping the mouse timer.
     */
    boolean mHasMovement = false;
    private View.OnTouchListener touchListener = new View.OnTouchListener(){
        // Touch-down point in the pad center's own coordinates, used as the origin for each move
        // offset.
        float downX = 0;
        float downY = 0;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    downX = event.getX();
                    downY = event.getY();
                    mHasMovement = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                {
                    float moveX = event.getX();
                    float moveY = event.getY();
                    float offsetX = moveX - downX;//偏移量
                    float offsetY = moveY - downY;
                    // The pad's current position plus the finger offset gives its new place, and
                    // subtracting mDpadMaxShift treats (mDpadMaxShift, mDpadMaxShift) as rest;
                    // with a parent 300 px wide and a pad 100 px wide, rest x is 100, so a 30 px
                    // move gives 130 - 100 = 30.
                    mTranslationX = (mDpadCenter.getX() + offsetX) - mDpadMaxShift;
                    mTranslationY = (mDpadCenter.getY() + offsetY) - mDpadMaxShift;

                    //限制小圆点的移动范围
                    if (Math.sqrt(mTranslationX * mTranslationX + mTranslationY * mTranslationY) > mDpadMaxShift) {
                        // Clamps onto the circle of radius mDpadMaxShift while keeping the
                        // direction: with a radius of 100, (120, 90) has length 150 and becomes
                        // (80, 60).
                        double angle = Math.atan2(mTranslationY, mTranslationX);
                        mTranslationX = (float) (mDpadMaxShift * Math.cos(angle));
                        mTranslationY = (float) (mDpadMaxShift * Math.sin(angle));
                    }
                    // The threshold only gates the start of a drag; once mHasMovement is set,
                    // small moves back near the center still follow the finger.
                    if((Math.abs(mTranslationX) > mDpadShiftThreshold) || (Math.abs(mTranslationY) > mDpadShiftThreshold) || mHasMovement)
                    {
                        //确定小圆点的移动轨迹
                        mDpadCenter.setTranslationX(mTranslationX);
                        mDpadCenter.setTranslationY(mTranslationY);

                        // The timer is started only on the first move past the threshold; the
                        // delay of 0 sends the first mouse move at once, then one every 40 ms.
                        if(!mHasMovement)
                        {
                            mMouseSimulator = new Timer();
                            mMouseSimulator.schedule(new SimulateMouseMoveTask(), 0, MOUSE_SIMULATE_INTERVAL_IN_MS);
                        }
                        mHasMovement = true;
                    }
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                {
                    // The pad snaps back to rest on any release; the translation fields keep their
                    // last values, but no timer is left to read them.
                    mDpadCenter.setTranslationX(0);
                    mDpadCenter.setTranslationY(0);
                    mDpadCenter.setPressed(false);
                    // A touch that never passed the threshold counts as a tap on the center and
                    // sends OK; a cancelled one sends nothing. A cancelled drag ends like a lift.
                    if(!mHasMovement)
                    {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            //OK Key event
                            Log.d(TAG, "touchListener: smart_control_page_dpad_center");
                            mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_OK);
                        }
                    }else {
                        // cancel stops further mouse moves and ends the timer thread; purge drops
                        // the cancelled task.
                        mMouseSimulator.cancel();
                        mMouseSimulator.purge();
                    }
                    // Only a drag reports the release as consumed.
                    return mHasMovement;
                }
            }
            return false;
        }
    };

    /**
     * Both bars share these start coordinates; direction is decided only on lift, by the sign of
     * the distance, so a 1 px move counts as a swipe and a zero distance sends nothing.
     */
    private View.OnTouchListener swipeListener = new View.OnTouchListener(){
        private float x1,x2;
        private float y1,y2;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId())
            {
                case R.id.smart_control_horizontal_bar:
                {
                    Log.d(TAG, "smart_control_horizontal_bar");
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                        {
                            x1 = event.getX();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        {
                            x2 = event.getX();
                            float deltaX = x2 - x1;
                            // A negative deltaX means the finger ended left of where it went down,
                            // so scroll-left is sent.
                            if (deltaX < 0)
                            {
                                Log.d(TAG, "Right to Left swipe");
                                mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_SCROLL_LEFT);
                            }
                            else if (deltaX > 0)
                            {
                                Log.d(TAG, "Left to Right swipe");
                                mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_SCROLL_RIGHT);
                            }
                            break;
                        }
                    }
                    break;
                }
                case R.id.smart_control_vertical_bar:
                {
                    Log.d(TAG, "smart_control_vertical_bar");
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                        {
                            y1 = event.getY();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        {
                            y2 = event.getY();
                            float deltaY = y2 - y1;
                            // Screen y grows downward, so a negative deltaY is an upward swipe.
                            if (deltaY < 0)
                            {
                                Log.d(TAG, "Bottom to Top swipe");
                                mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_SCROLL_UP);
                            }
                            else if (deltaY > 0)
                            {
                                Log.d(TAG, "Top to Bottom swipe");
                                mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KEYCODE_CUSTOM_SCROLL_DOWN);
                            }
                            break;
                        }
                    }
                }
            }
            // Always false, so the bar's own touch handling still runs.
            return false;
        }
    };

    /**
     * Sets the pad limits once the center is laid out: the max shift is the gap between the
     * centered pad and its parent's left edge, so a 300 px parent and a 100 px pad give 100, with
     * a threshold of 10.
     */
    private void measureDpadLimits(){
        mDpadCenter.post(new Runnable(){
            @Override
            public void run() {
                float dpadWidth = mDpadCenter.getWidth();
                float dpadHeight = mDpadCenter.getHeight();
                float parentWidth = ((View)(mDpadCenter.getParent())).getWidth();
                float parentHeight = ((View)(mDpadCenter.getParent())).getHeight();
                float leftMargin = (parentWidth / 2) - (dpadWidth / 2);

                mDpadMaxShift = leftMargin;
                mDpadShiftThreshold = mDpadCenter.getWidth() / 10.0f;

                Log.d(TAG, "setDpadAtCenter: dpadWidth = " + dpadWidth + ", dpadHeight = " + dpadHeight);
                Log.d(TAG, "setDpadAtCenter: parentWidth = " + parentWidth + ", parentHeight = " + parentHeight);
                Log.d(TAG, "setDpadAtCenter: mDpadMaxShift = " + mDpadMaxShift + ", mDpadShiftThreshold = " + mDpadShiftThreshold);
            }
        });
    }

    /**
     * Runs on the Timer's thread and sends a relative move from the current translation: (45, -20)
     * becomes (4, -2), because the int cast truncates toward zero, so translations under 10 px
     * send 0.
     */
    class SimulateMouseMoveTask extends TimerTask
    {
        @Override
        public void run() {
            mMainActivity.getSenderBinder().sendControlSimulatorMouseEvent(MOUSE_ACTION_MOVE, MOUSE_KEY_TYPE_LEFT, (int)(mTranslationX * MOUSE_MOVE_FACTOR), (int)(mTranslationY * MOUSE_MOVE_FACTOR));
        }
    }

    /**
     * Only forward-delete key-downs are sent on; returning false lets the edit box still handle
     * every key.
     */
    private View.OnKeyListener remoteTextKeyListener = new View.OnKeyListener(){

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_FORWARD_DEL:
                    {
                        Log.d(TAG, "KEYCODE_DEL");
                        mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KeyEvent.KEYCODE_FORWARD_DEL);
                    }
                }
            }
            return false;
        }
    };

    private TextWatcher remoteTextInputBoxTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.d(TAG, "beforeTextChanged");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(TAG, "onTextChanged");
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d(TAG, "afterTextChanged editable length" + mRemoteTextInputEditBox.getText().length());
            // An empty box means the placeholder space was deleted, so a backspace is sent instead
            // of text.
            if(mRemoteTextInputEditBox.getText().length() != 0)
            {
                // Skip the leading placeholder space and forward each typed character
                String text = mRemoteTextInputEditBox.getText().toString();
                // Starts at 1 to skip the placeholder: " ab" sends "a", then "b", and a newline is
                // sent as an enter key.
                for(int i = 1; i < text.length(); ++i){
                    Log.d(TAG, "afterTextChanged text = " + text.substring(i,i+1));
                    if(text.substring(i,i+1).contains("\n"))
                    {
                        Log.d(TAG, "KEYCODE_ENTER");
                        mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KeyEvent.KEYCODE_ENTER);
                    }else if(text.substring(i,i+1).contains("\\n")){
                        Log.d(TAG, "KEYCODE_ENTER");
                        mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KeyEvent.KEYCODE_ENTER);
                    }else{
                        mMainActivity.getSenderBinder().sendControlSimulatorRemoteTextEvent(text.substring(i,i+1));
                    }
                }
            }else{
                mMainActivity.getSenderBinder().sendControlSimulatorKeyboardEvent(KEYBOARD_ACTION_UP, KeyEvent.KEYCODE_DEL);
            }
            // The watcher is removed while the placeholder is restored so that setText does not
            // call afterTextChanged again and resend; it is added back after the caret is put at
            // 1.
            mRemoteTextInputEditBox.removeTextChangedListener(this);
            mRemoteTextInputEditBox.setText(" ", TextView.BufferType.EDITABLE);
            mRemoteTextInputEditBox.setSelection(1);
            mRemoteTextInputEditBox.addTextChangedListener(this);
        }
    };

    public void showRemoteTextKeyboard()
    {
        Log.d(TAG, "showRemoteTextKeyboard");
        // This does nothing unless the text-voice feature is enabled.
        if (FeatureManager.getInstance(getContext()).getFeatureConfig(FeatureManager.FEATURE_SMART_CONTROL_TEXT_VOICE) == FeatureManager.CONFIG_TRUE){
            // Posting to the main looper lets callers on any thread ask for the keyboard, since
            // focus and input-method calls must run on the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                mRemoteTextInputEditBox.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mRemoteTextInputEditBox, InputMethodManager.SHOW_IMPLICIT);
            });
        }
    }

    /**
     * Closes the soft keyboard through the fragment's root view, on the main thread, under the
     * same text-voice feature check as showRemoteTextKeyboard.
     */
    public void hideRemoteTextKeyboard()
    {
        Log.d(TAG, "hideRemoteTextKeyboard");
        if (FeatureManager.getInstance(getContext()).getFeatureConfig(FeatureManager.FEATURE_SMART_CONTROL_TEXT_VOICE) == FeatureManager.CONFIG_TRUE){
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                Utilities.collapseSoftKeyboardByView(getView());
            });
        }
    }
}
