/*
 * Checks the state that a fresh start leaves behind. The activity is resumed, the service and
 * activity are bound in both directions, the splash is gone, the room list is shown, and the Play
 * update query is logged. It also checks that an ImageTextButton built from attributes alone still
 * shows its text. The test builds its own AppHost, and tearDown stops it afterwards.
 */
package com.pelvara.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private AppHost mHost;

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void startShowsRoomListWithServiceBoundAndNoPlayUpdate() {
        mHost = new AppHost();

        assertEquals(Lifecycle.State.RESUMED, mHost.activity.getLifecycle().getCurrentState());
        assertSame(mHost.service, mHost.activity.getSenderBinder().getService());
        // This is the other direction of the binding: the service holds the activity itself as its
        // callback.
        assertSame(mHost.activity, ReflectionHelpers.getField(mHost.service, "mCallback"));
        // AppHost has already run the looper past the splash time, so by now the splash layout
        // must be hidden.
        assertEquals(View.GONE, mHost.activity.findViewById(R.id.splash_layout).getVisibility());
        assertEquals("RoomList", mHost.page());
        // Matched by exact log text, so any change to the wording of that log line makes this test
        // fail.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(
                log -> log.msg.equals("queryGooglePlayOta: it.updateAvailability() = 1")));
        // A button declared without a font still shows its text.
        ImageTextButton button = new ImageTextButton(mHost.activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.itbText, "Go").build());
        assertEquals("Go", ((TextView) button.findViewById(R.id.itb_text_view)).getText().toString());
    }
}
