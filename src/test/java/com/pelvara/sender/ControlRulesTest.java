/*
 * Robolectric tests that drive the smart-control knob, the remote text box and the screen-control
 * touch listener, then compare the event strings the receiver logged. Each test gets a fresh
 * receiver and an AppHost that is already connected in setUp, and tearDown stops the host before
 * the receiver. The touch and arrived helpers come from ControlTest. arrived polls until one event
 * string appears, so checks on exact event lists come after waiting for the last expected event.
 */
package com.pelvara.sender;

import static com.pelvara.sender.ControlTest.arrived;
import static com.pelvara.sender.ControlTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import receiver.Receiver;

/**
 * The rules the control jobs rest on: the knob's drag threshold and clamping, the remote text
 * box's placeholder, and the scaling of screen-control touches.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlRulesTest {
    private Receiver mReceiver;
    private AppHost mHost;

    @Before
    public void setUp() {
        mReceiver = AppHost.startReceiver();
        mHost = new AppHost();
        mHost.connect();
    }

    @After
    public void tearDown() throws InterruptedException {
        mHost.stop();
        mReceiver.stop();
    }

    @Test
    public void knobDragsPastTenthOfItsWidthAndStaysWithinItsRestMargin() throws InterruptedException {
        openSmartControl();
        View knob = mHost.activity.findViewById(R.id.smart_control_page_dpad_center);
        View pad = (View) knob.getParent();
        // The knob's rest margin is half the pad's width less half the knob's width, the farthest
        // its centre may move. For a 200-wide pad and a 60-wide knob that is 100 - 30 = 70.
        float maxShift = pad.getWidth() / 2f - knob.getWidth() / 2f;
        // This is the knob's centre in its own coordinates, and the half width serves as the y
        // value too.
        float c = knob.getWidth() / 2f;

        // Under a tenth of the knob's width: not a drag, the release is OK.
        knob.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, c, c));
        // This move is half a pixel short of a tenth of the width, for example 5.5 on a 60-wide
        // knob, so the translation must still be 0.
        knob.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, c + knob.getWidth() / 10f - 0.5f, c));
        assertEquals(0f, knob.getTranslationX(), 0f);
        // A lift with no drag counts as a press of the centre, which reaches the receiver as key
        // 306.
        knob.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, c, c));
        arrived(mHost, mReceiver, "key 0 306");
        // The pause lets any mouse event arrive before the check that none was sent.
        Thread.sleep(100);
        assertFalse(mReceiver.events().stream().anyMatch(e -> e.startsWith("mouse")));

        // Far right: held at the rest margin; once dragging, it follows the finger back inside.
        knob.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, c, c));
        // A move 500 to the right is far past the margin, so the translation is clamped to
        // maxShift and the y translation stays 0.
        knob.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, c + 500, c));
        assertEquals(maxShift, knob.getTranslationX(), 0.01f);
        assertEquals(0f, knob.getTranslationY(), 0.01f);
        // The mouse step is the translation divided by 10 and truncated, so a 70 shift gives
        // "mouse 2 2 7 0".
        arrived(mHost, mReceiver, "mouse 2 2 " + (int) (maxShift / 10) + " 0");
        // The expected translation of 2 shows the point is read in the knob's shifted coordinates.
        // Measured that way, c - maxShift + 2 lands 2 right of the rest place.
        knob.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, c - maxShift + 2, c));
        assertEquals(2f, knob.getTranslationX(), 0.01f);
        knob.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, c, c));

        // Diagonal: clamped along the drag's direction.
        knob.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, c, c));
        knob.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, c + 500, c + 500));
        // The drag is clamped to a circle of radius maxShift along its direction, so at 45 degrees
        // each axis gets maxShift / sqrt(2). For example, 70 gives about 49.5.
        float diagonal = (float) (maxShift / Math.sqrt(2));
        assertEquals(diagonal, knob.getTranslationX(), 0.01f);
        assertEquals(diagonal, knob.getTranslationY(), 0.01f);
        // Each axis is truncated on its own, so 49.5 gives a step of 4 in both fields.
        int step = (int) (diagonal / 10);
        arrived(mHost, mReceiver, "mouse 2 2 " + step + " " + step);
        knob.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, c, c));
    }

    @Test
    public void textBoxKeepsItsPlaceholderAndSendsEachCharacter() {
        openSmartControl();
        EditText box = mHost.activity.findViewById(R.id.smart_control_remote_text_input);
        assertPlaceholder(box);
        // This connection is the one an input method would get, so commitText and
        // deleteSurroundingText reach the box the way a soft keyboard's input does.
        InputConnection input = box.onCreateInputConnection(new EditorInfo());
        // Events logged before this point are skipped so that only this test's input is compared.
        int before = mReceiver.events().size();

        // A paste arrives as one change: each character in order, the newline as Enter.
        input.commitText("ab\ncd", 1);
        // After the paste the box holds only the single space again, with the cursor after it.
        // Sent text therefore never piles up in the box.
        assertPlaceholder(box);
        // The input method's backspace removes the placeholder: delete.
        input.deleteSurroundingText(1, 0);
        // Deleting the space goes out as key 67, and the space is put back.
        assertPlaceholder(box);
        // Forward delete changes no text: sent as its key.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL));
        assertPlaceholder(box);
        // The test waits on the last event before it reads the list, and the expected list below
        // is in send order.
        arrived(mHost, mReceiver, "key 0 112");
        List<String> events = mReceiver.events();
        // Here "ab\ncd" splits into four text events around key 66, and then come the backspace
        // and the forward delete.
        assertEquals("[text a, text b, key 0 66, text c, text d, key 0 67, key 0 112]",
                events.subList(before, events.size()).toString());
    }

    @Test
    public void touchesScaleEachAxisToReceiverScreenByPointer() {
        mHost.click(R.id.share_screen_control);
        // Touch scaling needs the receiver's screen size, so the test waits for the fragment to
        // log that the size was set.
        mHost.until("the receiver's screen size", () -> ShadowLog.getLogsForTag("ScreenControlFragment").stream()
                .anyMatch(log -> log.msg.startsWith("setRemoteScreenSize")));
        WebView web = mHost.activity.findViewById(R.id.screen_control_page_web);
        View.OnTouchListener touches = shadowOf(web).getOnTouchListener();
        View screen = new View(mHost.activity);
        // The phone view is 1000 by 500, and the expected numbers imply a 1920 by 1080 receiver.
        // For example, x 500 gives 500/1000 × 1920 = 960 and y 250 gives 250/500 × 1080 = 540.
        screen.layout(0, 0, 1000, 500);

        // The first finger, id 0, goes down at the centre and becomes "touch 1 960 540 0". The
        // last field is the pointer id.
        touches.onTouch(screen, pointers(MotionEvent.ACTION_DOWN, new int[] {0}, 500, 250));
        // The second finger goes down at pointer index 1, packed into the action by the index
        // shift. It is sent as a down for id 1 at 100,100, which scales to 192,216.
        touches.onTouch(screen, pointers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                new int[] {0, 1}, 500, 250, 100, 100));
        // One move carrying both pointers gives one move per pointer. 250,125 becomes 480,270, and
        // 999,499 becomes 1918,1077 after truncating 1918.08 and 1077.84.
        touches.onTouch(screen, pointers(MotionEvent.ACTION_MOVE, new int[] {0, 1}, 250, 125, 999, 499));
        // With no index bits, pointer up means index 0, so id 0 is sent as lifted at its last
        // place.
        touches.onTouch(screen, pointers(MotionEvent.ACTION_POINTER_UP, new int[] {0, 1}, 250, 125, 999, 499));
        // The remaining finger, id 1, moves to 10,10, which scales from 19.2,21.6 down to 19,21.
        touches.onTouch(screen, pointers(MotionEvent.ACTION_MOVE, new int[] {1}, 10, 10));
        // A cancel is sent as a lift of the remaining pointer: "touch 0 19 21 1".
        touches.onTouch(screen, pointers(MotionEvent.ACTION_CANCEL, new int[] {1}, 10, 10));

        arrived(mHost, mReceiver, "touch 0 19 21 1");
        List<String> events = mReceiver.events();
        // The list is read from the first expected touch on, so any earlier events in the log are
        // skipped.
        assertEquals("[touch 1 960 540 0, touch 1 192 216 1, touch 2 480 270 0, touch 2 1918 1077 1, "
                + "touch 0 480 270 0, touch 2 19 21 1, touch 0 19 21 1]",
                events.subList(events.indexOf("touch 1 960 540 0"), events.size()).toString());
    }

    private void openSmartControl() {
        // The test waits for startRemoteControl at the receiver before any input is sent.
        mHost.click(R.id.share_smart_control);
        mHost.until("the smart control page", () -> mHost.page().equals("SmartControlFragment"));
        arrived(mHost, mReceiver, "startRemoteControl");
    }

    private static void assertPlaceholder(EditText box) {
        // The box's resting state is a single space with the cursor after it.
        assertEquals(" ", box.getText().toString());
        assertEquals(1, box.getSelectionStart());
        assertEquals(1, box.getSelectionEnd());
    }

    /** A touch event of several pointers with these ids, at x, y pairs in view coordinates. */
    private static MotionEvent pointers(int action, int[] ids, float... xy) {
        // There is one properties entry and one coords entry per pointer. xy holds x, y pairs, so
        // it needs twice as many values as ids.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0, meta and button state are 0, precision is 1 on each axis,
        // and the device, edge flags, source and flags are 0.
        return MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
