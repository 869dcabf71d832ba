/*
 * Robolectric tests for the remote view, screen control and smart control pages that the share
 * page opens. setUp starts a receiver and builds an AppHost without connecting it, so a test can
 * set the receiver's screen size, permissions or config before calling connect. Tests act through
 * clicks, dispatched touches, the input connection and system UI flags. They then poll the
 * receiver's event log with until, count and arrived. touch, count and arrived are package-visible
 * statics that ControlRulesTest also uses.
 */
package com.pelvara.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import receiver.Receiver;

/**
 * The receiver-control jobs from the share page: remote view, screen control and smart control.
 * The tests play the phone's part (touches, keys, the input method, the system bars) and read what
 * reached the receiver stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    /**
     * These are the system UI flags the pages are expected to set for immersive full screen. Tests
     * compare for equality, so one extra or missing flag fails.
     */
    static final int BARS_HIDDEN = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private Receiver mReceiver;
    private AppHost mHost;

    @Before
    public void setUp() {
        mReceiver = AppHost.startReceiver();
        // The host is not connected here, so each test can configure the receiver first.
        mHost = new AppHost();
    }

    @After
    public void tearDown() throws InterruptedException {
        mHost.stop();
        mReceiver.stop();
    }

    @Test
    public void remoteViewShowsReceiverFullScreenUntilExitOrBack() {
        mHost.connect();
        View decor = mHost.activity.getWindow().getDecorView();
        // These flags, read before any page opens, are expected back after leaving the page.
        int bars = decor.getSystemUiVisibility();

        openPage(R.id.share_remote_view, "RemoteViewFragment");
        WebView web = mHost.activity.findViewById(R.id.remote_view_page_web);
        // The page loads the receiver's /remote page on the receiver's port with remoteid=1.
        assertEquals("http://127.0.0.1:" + mReceiver.getPort() + "/remote?remoteid=1",
                shadowOf(web).getLastLoadedUrl());
        assertEquals(BARS_HIDDEN, decor.getSystemUiVisibility());
        // A swipe from the edge: the system shows the bars and tells the window.
        decor.setSystemUiVisibility(bars);
        decor.dispatchSystemUiVisibilityChanged(View.VISIBLE);
        // The bars are still shown 2900 ms after the change and hidden again 100 ms later, so the
        // re-hide delay falls between those two idle points.
        mHost.idle(2900);
        assertEquals(bars, decor.getSystemUiVisibility());
        mHost.idle(100);
        assertEquals(BARS_HIDDEN, decor.getSystemUiVisibility());

        mHost.click(R.id.remote_view_page_exit);
        // Leaving once gives a total of one stopRemoteView, and the second visit below expects
        // two.
        backOnSharePage(1);
        assertEquals(bars, decor.getSystemUiVisibility());

        openPage(R.id.share_remote_view, "RemoteViewFragment");
        // Pressing back instead of exit must leave the page the same way and restore the bars.
        mHost.activity.onBackPressed();
        backOnSharePage(2);
        assertEquals(bars, decor.getSystemUiVisibility());
    }

    @Test
    public void screenControlForwardsTouchesInReceiverCoordinates() {
        // The screen size is set before connect so the sender learns 1280 by 800 from the
        // receiver.
        mReceiver.setScreenSize(1280, 800);
        mHost.connect();
        openPage(R.id.share_screen_control, "ScreenControlFragment");
        WebView web = mHost.activity.findViewById(R.id.screen_control_page_web);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/remote?remoteid=1"));
        assertEquals(BARS_HIDDEN, mHost.activity.getWindow().getDecorView().getSystemUiVisibility());
        arrived(mHost, mReceiver, "startRemoteControl");
        mHost.until("the receiver's screen size", () -> ShadowLog.getLogsForTag("ScreenControlFragment").stream()
                .anyMatch(log -> log.msg.equals("setRemoteScreenSize: width = 1280, height = 800")));

        View.OnTouchListener touches = shadowOf(web).getOnTouchListener();
        View screen = new View(mHost.activity);
        // The phone view is half the receiver's size each way, so coordinates double. 320,200
        // becomes 640,400, 64,40 becomes 128,80, and 640,400 becomes 1280,800.
        screen.layout(0, 0, 640, 400);
        touches.onTouch(screen, touch(MotionEvent.ACTION_DOWN, 320, 200));
        touches.onTouch(screen, touch(MotionEvent.ACTION_MOVE, 64, 40));
        touches.onTouch(screen, touch(MotionEvent.ACTION_UP, 640, 400));
        // The first field is the action: 1 for down, 2 for move and 0 for up. The last field is
        // pointer id 0.
        arrived(mHost, mReceiver, "touch 1 640 400 0");
        arrived(mHost, mReceiver, "touch 2 128 80 0");
        arrived(mHost, mReceiver, "touch 0 1280 800 0");

        mHost.click(R.id.screen_control_page_exit);
        mHost.until("the share page", () -> mHost.page().equals("ShareFragment"));
        // Exit stops both remote control and the remote view.
        arrived(mHost, mReceiver, "stopRemoteControl");
        arrived(mHost, mReceiver, "stopRemoteView");
    }

    @Test
    public void screenControlNotAllowedShowsRejectPage() {
        // Smart control, pin, hover and keyboard allowed; no view, button or gesture permission.
        mReceiver.setControlPermissions(true, true, true, false, false, false, true, false, false);
        mHost.connect();
        mHost.click(R.id.share_screen_control);

        // With these permissions the click ends on the generic message page, which shows the
        // reject text.
        mHost.until("the reject page", () -> mHost.page().equals("GenericMessageFragment"));
        assertEquals(mHost.activity.getString(R.string.message_remote_control_reject),
                ((TextView) mHost.activity.findViewById(R.id.generic_message_hint)).getText().toString());
        // Even when it is rejected, the sender stops the control and the view it had started.
        arrived(mHost, mReceiver, "stopRemoteControl");
        arrived(mHost, mReceiver, "stopRemoteView");
    }

    @Test
    public void smartControlSendsKeysAndExitStopsRemoteControl() {
        openSmartControl();
        int[] buttons = {R.id.smart_control_page_projector_power, R.id.smart_control_page_osd_menu,
                R.id.smart_control_page_dpad_up, R.id.smart_control_page_dpad_down,
                R.id.smart_control_page_dpad_left, R.id.smart_control_page_dpad_right,
                R.id.smart_control_page_home, R.id.smart_control_page_back};
        // Each code is paired by index with a button. The knob's press (306) and the bar swipes
        // (309 to 312) are checked separately below.
        int[] codes = {300, 301, 302, 303, 304, 305, 307, 308};
        for (int i = 0; i < buttons.length; i++) {
            mHost.click(buttons[i]);
            arrived(mHost, mReceiver, "key 0 " + codes[i]);
        }
        View knob = mHost.activity.findViewById(R.id.smart_control_page_dpad_center);
        // A down and an up at the same point with no move between them is a centre press, key 306.
        knob.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 27, 27));
        knob.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 27, 27));
        arrived(mHost, mReceiver, "key 0 306");
        // A right-to-left swipe on the horizontal bar sends 311 and left-to-right sends 312. On
        // the vertical bar, upward sends 309 and downward sends 310.
        swipe(R.id.smart_control_horizontal_bar, 100, 20, 20, 20);
        arrived(mHost, mReceiver, "key 0 311");
        swipe(R.id.smart_control_horizontal_bar, 20, 20, 100, 20);
        arrived(mHost, mReceiver, "key 0 312");
        swipe(R.id.smart_control_vertical_bar, 20, 100, 20, 20);
        arrived(mHost, mReceiver, "key 0 309");
        swipe(R.id.smart_control_vertical_bar, 20, 20, 20, 100);
        arrived(mHost, mReceiver, "key 0 310");

        mHost.click(R.id.smart_control_page_exit);
        mHost.until("the share page", () -> mHost.page().equals("ShareFragment"));
        arrived(mHost, mReceiver, "stopRemoteControl");
    }

    @Test
    public void smartControlKnobDragSendsMouseMovesUntilRelease() throws InterruptedException {
        openSmartControl();
        View knob = mHost.activity.findViewById(R.id.smart_control_page_dpad_center);
        knob.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 27, 27));
        // The 35 px move from 27 to 62 is past the drag threshold, and the knob follows it to
        // within 1 px.
        knob.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 62, 27));
        assertEquals(35f, knob.getTranslationX(), 1f);
        long start = System.currentTimeMillis();
        // 35 divided by 10 and truncated is 3, so each repeated move at this shift reads "mouse 2
        // 2 3 0".
        mHost.until("mouse moves", () -> count(mReceiver, "mouse 2 2 3 0") >= 5);
        // Five moves, one at once and then one every 40 ms.
        assertTrue(System.currentTimeMillis() - start >= 150);
        knob.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 62, 27));
        // Release returns the knob to rest at once.
        assertEquals(0f, knob.getTranslationX(), 0f);
        // A drag that the system cancels ends as a lift does.
        long released = count(mReceiver, "mouse 2 2 3 0");
        // The second drag is counted against released, so the wait proves that the moves started
        // again.
        knob.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 27, 27));
        knob.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 62, 27));
        mHost.until("mouse moves", () -> count(mReceiver, "mouse 2 2 3 0") > released);
        knob.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 62, 27));
        // The cancel puts the knob back just as a lift does.
        assertEquals(0f, knob.getTranslationX(), 0f);

        // Home goes out behind the moves already queued; none follow it.
        mHost.click(R.id.smart_control_page_home);
        arrived(mHost, mReceiver, "key 0 307");
        long moves = count(mReceiver, "mouse 2 2 3 0");
        // 200 ms is five move periods of 40 ms, long enough for a repeating move to show up if one
        // were still running.
        Thread.sleep(200);
        assertEquals(moves, count(mReceiver, "mouse 2 2 3 0"));
        // Neither drag counted as a centre press.
        assertFalse(mReceiver.events().contains("key 0 306"));
    }

    @Test
    public void smartControlTypesTextAndReceiverTogglesKeyboard() {
        openSmartControl();
        EditText box = mHost.activity.findViewById(R.id.smart_control_remote_text_input);
        InputConnection input = box.onCreateInputConnection(new EditorInfo());
        // "hi" arrives as "text h" and "text i", the newline as key 66, and the delete key as 67.
        input.commitText("hi", 1);
        input.commitText("\n", 1);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        arrived(mHost, mReceiver, "key 0 67");
        List<String> events = mReceiver.events();
        // The list is read from "text h" on, so earlier log entries are ignored.
        assertEquals("[text h, text i, key 0 66, key 0 67]",
                events.subList(events.indexOf("text h"), events.size()).toString());

        InputMethodManager imm = (InputMethodManager) mHost.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Command 0 makes the sender show the soft keyboard with the box focused, and command 1
        // hides it.
        mReceiver.remoteCommand(0);
        mHost.until("the keyboard shown", () -> shadowOf(imm).isSoftInputVisible());
        assertTrue(box.isFocused());
        mReceiver.remoteCommand(1);
        mHost.until("the keyboard hidden", () -> !shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void smartControlHidesEntriesTheReceiverDisables() {
        mReceiver.setConfig("{\"201\":\"101\",\"205\":\"1\",\"207\":\"1\",\"224\":\"1\",\"225\":\"0\","
                + "\"226\":\"0\",\"229\":\"0\",\"230\":\"0\",\"231\":\"1\"}");
        openSmartControl();
        for (int id : new int[] {R.id.smart_control_page_projector_power, R.id.smart_control_page_osd_menu,
                R.id.smart_control_vertical_bar, R.id.smart_control_horizontal_bar}) {
            // With this config the power and menu buttons and both bars are gone.
            assertEquals(View.GONE, mHost.activity.findViewById(id).getVisibility());
        }
        View dpad = mHost.activity.findViewById(R.id.smart_control_page_dpad_layout);
        View page = mHost.activity.findViewById(R.id.smart_control_page_layout);
        // The d-pad then fills 80% of the page's width inside its padding.
        assertEquals(0.8f, (float) dpad.getWidth() / (page.getWidth() - page.getPaddingLeft()
                - page.getPaddingRight()), 0.01f);

        // Without text input (230) the receiver cannot raise the keyboard.
        InputMethodManager imm = (InputMethodManager) mHost.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mReceiver.remoteCommand(0);
        mHost.until("the receiver's command", () -> ShadowLog.getLogsForTag("SmartControlFragment").stream()
                .anyMatch(log -> log.msg.equals("showRemoteTextKeyboard")));
        // The command is logged, and idle(0) runs pending main-looper work before the check that
        // no keyboard appeared.
        mHost.idle(0);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    private void openPage(int button, String page) {
        // The test clicks a share page button and waits until the host reports that page's name.
        mHost.click(button);
        mHost.until("the " + page + " page", () -> mHost.page().equals(page));
    }

    private void openSmartControl() {
        // It connects first, then waits until startRemoteControl has reached the receiver before
        // the test sends any input.
        mHost.connect();
        openPage(R.id.share_smart_control, "SmartControlFragment");
        arrived(mHost, mReceiver, "startRemoteControl");
    }

    private void backOnSharePage(int stops) {
        // stops is a running total, because count reads the whole log rather than new events.
        mHost.until("the share page", () -> mHost.page().equals("ShareFragment"));
        mHost.until("the remote view stopped", () -> count(mReceiver, "stopRemoteView") == stops);
    }

    private void swipe(int bar, float x1, float y1, float x2, float y2) {
        View view = mHost.activity.findViewById(bar);
        // The swipe is only a down at the first point and an up at the second, with no moves
        // between them.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x1, y1));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x2, y2));
    }

    static MotionEvent touch(int action, float x, float y) {
        // This is a single-pointer event stamped with the current uptime as both down and event
        // time, with meta state 0.
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    static long count(Receiver receiver, String event) {
        // It counts exact matches across the whole log, so callers compare against totals.
        return receiver.events().stream().filter(event::equals).count();
    }

    /** Waits, running the main looper, until the receiver has logged this event. */
    static void arrived(AppHost host, Receiver receiver, String event) {
        host.until("\"" + event + "\" at the receiver", () -> receiver.events().contains(event));
    }
}
