package com.pelvara.sender;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import receiver.Receiver;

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
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1dea0c0ffee123");
        service = Robolectric.setupService(SenderService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, SenderService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(SPLASH_MS);
    }

    /**
     * Starts a receiver stand-in on a free port of this machine and points the native library's
     * receiver.port setting at it.
     */
    public static Receiver startReceiver() {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        Receiver receiver = new Receiver(port);
        receiver.start();
        System.setProperty("receiver.port", String.valueOf(port));
        return receiver;
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    /** From the room list, types the address on the IP page and connects, as a user does. */
    public void connectByIp(String ip) {
        click(R.id.room_list_page_find_room);
        until("the IP page", () -> page().equals("IpAddressFragment"));
        String[] parts = ip.split("\\.");
        int[] boxes = {R.id.first_text, R.id.second_text, R.id.third_text, R.id.fourth_text};
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) activity.findViewById(boxes[i])).setText(parts[i]);
        }
        click(R.id.ip_address_page_connect);
        consentToCapture(Activity.RESULT_OK);
        deliverNetwork();
    }

    /** Connects to a receiver stand-in on this machine by typed IP and waits for the share page. */
    public void connect() {
        connectByIp("127.0.0.1");
        until("the share page", () -> page().equals("ShareFragment"));
    }

    /** The user's answer in the screen-capture consent dialog that the app started. */
    public void consentToCapture(int resultCode) {
        ShadowActivity shadowActivity = shadowOf(activity);
        Intent request = shadowActivity.getNextStartedActivityForResult().intent;
        shadowActivity.receiveResult(request, resultCode, new Intent());
        idle(0);
    }

    /** Wi-Fi delivers a network to every request the app made. */
    public void deliverNetwork() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        until("a network request", () -> !shadowOf(manager).getNetworkCallbacks().isEmpty());
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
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

    /**
     * Closes the app. MainActivity unbinds and kills its process on destroy, so the system ends the
     * service too; the work the service queued so far is waited for, so none of it reaches the next
     * start.
     */
    public void stop() {
        controller.pause().stop().destroy();
        service.onUnbind(null);
        service.onDestroy();
        ExecutorService executor = ReflectionHelpers.getStaticField(SenderService.class, "mExecutor");
        try {
            executor.submit(() -> { }).get(WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
