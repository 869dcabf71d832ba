package com.pelvara.sender;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, doing the phone system's part and no more: it creates
 * SenderService and hands its binder to bindService, then creates and resumes MainActivity and runs
 * the main looper past the splash. The start and every test begin here.
 */
public class AppHost {
    private static final long SPLASH_MS = 4000;
    private static final long WAIT_MS = 15000;

    public final SenderService service;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public AppHost() {
        Application application = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(SenderService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, SenderService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(SPLASH_MS);
    }

    /** Advances the main looper's clock by ms, running what falls due. */
    public void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the main looper until the condition holds; the service's executor, the native library and
     * the sockets work on their own threads.
     */
    public void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; page = " + page());
            }
            idle(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The page shown: the class of the topmost fragment, or "RoomList" when no fragment is shown. */
    public String page() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? "RoomList"
                : fragments.get(fragments.size() - 1).getClass().getSimpleName();
    }

    public void stop() {
        controller.pause().stop().destroy();
    }
}
