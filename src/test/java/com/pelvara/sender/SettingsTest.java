/*
 * Drives settings, personalise and the OTA download end to end from the app's start. AppHost runs
 * the app, with a local Receiver or a JDK HttpServer on the other side. Tests move between pages
 * by tapping and waiting for page names, and restart the host to prove what was persisted. They
 * read results from the receiver's events, Robolectric's shadows and the files written.
 * startDownload records each expected download path in mDownloaded, so tearDown can delete the
 * files even when a test stops early.
 */
package com.pelvara.sender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import receiver.Receiver;

/**
 * Settings, the personalised share-page menu and the OTA download, each from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppHost mHost;
    private Receiver mReceiver;
    private HttpServer mServer;
    /**
     * Paths of the APK files each startDownload call expects, in request order; the failure test
     * reads the last one and tearDown deletes each.
     */
    private final List<String> mDownloaded = new ArrayList<>();
    /**
     * Counts each HTTP request the server handles, found or not, so a test can tell which
     * downloads reached the network.
     */
    private final AtomicInteger mRequests = new AtomicInteger();

    @After
    public void tearDown() throws InterruptedException {
        // Each test creates a host, but the receiver and the server are null in the tests that
        // never start them.
        mHost.stop();
        if (mReceiver != null) {
            mReceiver.stop();
        }
        if (mServer != null) {
            mServer.stop(0);
        }
        for (String path : mDownloaded) {
            new File(path).delete();
        }
    }

    @Test
    public void settingsShowStoreAndPushUserName() throws Exception {
        // The name the user gave the phone's Bluetooth in the system settings.
        BluetoothAdapter.getDefaultAdapter().setName("Ann's phone");
        mReceiver = AppHost.startReceiver();
        mHost = new AppHost();

        openPage(R.id.room_list_page_settings, "SettingsFragment");
        assertEquals("Ann's phone", text(R.id.settings_general_username_text));
        assertEquals("1.0", text(R.id.settings_about_version_text));
        ((EditText) mHost.activity.findViewById(R.id.settings_general_username_text)).setText("Draft");
        mHost.click(R.id.settings_page_exit);
        mHost.until("the room list", () -> mHost.page().equals("RoomList"));

        mHost.connect();
        // Once connected, the settings page opens from the share page, and there save also reaches
        // the receiver.
        openPage(R.id.share_settings, "SettingsFragment");
        assertEquals("Ann's phone", text(R.id.settings_general_username_text));
        ((EditText) mHost.activity.findViewById(R.id.settings_general_username_text)).setText("Room 4 laptop");
        mHost.click(R.id.settings_page_save);
        // Saving sends the name to the receiver as a senderInfo event and then returns to the
        // share page.
        assertEquals("senderInfo 0 Room 4 laptop", mReceiver.awaitEvent("senderInfo", 5000));
        mHost.until("the share page", () -> mHost.page().equals("ShareFragment"));

        mHost.click(R.id.share_exit);
        mHost.stop();
        // A new host starts the app again, so the name shown now can only come from what save
        // stored.
        mHost = new AppHost();
        openPage(R.id.room_list_page_settings, "SettingsFragment");
        assertEquals("Room 4 laptop", text(R.id.settings_general_username_text));
    }

    @Test
    public void personalizeHidesReordersAndPersists() throws Exception {
        mReceiver = AppHost.startReceiver();
        // This receiver does not allow screen control.
        mReceiver.setConfig("{\"205\":\"1\",\"207\":\"1\",\"224\":\"1\",\"231\":\"0\"}");
        mHost = new AppHost();
        mHost.connect();
        // Under this config the grid lacks type 8, and type 9 comes last after the other types.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 9), grid());

        openPage(R.id.share_personalize, "PersonalizeFragment");
        RecyclerView list = mHost.activity.findViewById(R.id.personalize_recycler_view);
        // All nine entries this receiver supports get a row in menu order, screen control absent,
        // with Personalize last.
        assertEquals(Arrays.asList("Mirroring", "Remote View", "Photos", "Documents", "Camera", "Settings",
                "Smart Control", "APK Install", "Personalize"), names(list));
        // Unticking row 4 leaves Camera, type 4, out of what will be saved.
        holder(list, 4).mCheckBox.performClick();
        // The user drags Documents' handle to the top; ItemTouchHelper asks onMove at each row passed.
        PersonalizeFragment page = (PersonalizeFragment) mHost.activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_layout);
        // Documents starts at row 3. Each onMove moves it one row up, 3 to 2, 2 to 1, then 1 to 0,
        // so the holder at to + 1 is Documents at each step. Idling between steps lets the list
        // rebind.
        for (int to = 2; to >= 0; to--) {
            assertTrue(page.mItemTouchCallback.onMove(list, holder(list, to + 1), holder(list, to)));
            mHost.idle(100);
        }
        assertEquals("Documents", holder(list, 0).mTextView.getText().toString());
        mHost.click(R.id.personalize_page_save);
        mHost.until("the share page", () -> mHost.page().equals("ShareFragment"));
        // Documents comes first, then the rest in their old order without Camera, with 9 still
        // last.
        List<Integer> saved = Arrays.asList(3, 0, 1, 2, 5, 6, 7, 9);
        assertEquals(saved, grid());

        mHost.click(R.id.share_exit);
        mHost.stop();
        // After a restart the grid is the same, so both the order and the hidden Camera were
        // stored.
        mHost = new AppHost();
        mHost.connect();
        assertEquals(saved, grid());

        openPage(R.id.share_personalize, "PersonalizeFragment");
        list = mHost.activity.findViewById(R.id.personalize_recycler_view);
        // Unticking Documents and leaving by exit rather than save changes neither the grid nor
        // the stored menu.
        holder(list, 0).mCheckBox.performClick();
        mHost.click(R.id.personalize_page_exit);
        mHost.until("the share page", () -> mHost.page().equals("ShareFragment"));
        assertEquals(saved, grid());
        // The stored menu holds the saved order without 9, yet the grid above ends with 9, so
        // Personalize reaches the share page without being saved.
        assertEquals(Arrays.asList(3, 0, 1, 2, 5, 6, 7),
                mHost.activity.getSettingsManager().getSettingsInfo().PERSONALIZE_MENU);
    }

    @Test
    public void otaDownloadChecksAndPromptsInstall() throws Exception {
        byte[] apk = new byte[20000];
        Arrays.fill(apk, (byte) 7);
        serve(apk);
        mHost = new AppHost();

        String packageName = "com.pelvara.sender.ota";
        // The server's port is chosen by the system, so the URL is built from the bound address.
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/app.apk";
        // The SHA-256 of the served bytes goes with the request as its checksum, so the check
        // passes for this body.
        Intent request = startDownload(packageName, url, hex("SHA-256", apk));
        DownloadApkActivity download = Robolectric.buildActivity(DownloadApkActivity.class, request).setup().get();
        // The download page finishes itself when done; its result code and result intent carry the
        // outcome.
        mHost.until("the download", download::isFinishing);

        assertEquals("100%", ((TextView) download.findViewById(R.id.sPercentageStr)).getText().toString());
        assertEquals(DownloadApkActivity.DOWNLOAD_RESULT_OK, shadowOf(download).getResultCode());
        Intent result = shadowOf(download).getResultIntent();
        assertEquals(packageName, result.getStringExtra(DownloadApkActivity.PACKAGE_NAME));
        // The file at the recorded path holds exactly the served bytes.
        assertArrayEquals(apk, Files.readAllBytes(new File(mDownloaded.get(0)).toPath()));

        // Handing that result back to the main activity starts the installer. It is a VIEW intent
        // of APK type, whose content URI from the app's file provider names the file by package
        // name.
        shadowOf(mHost.activity).receiveResult(request, DownloadApkActivity.DOWNLOAD_RESULT_OK, result);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.pelvara.sender.fileprovider/download/" + packageName + ".apk",
                install.getData().toString());
    }

    @Test
    public void otaDownloadFailuresReturnFailAndToast() throws Exception {
        byte[] apk = "not quite an apk".getBytes();
        serve(apk);
        mHost = new AppHost();
        String base = "http://127.0.0.1:" + mServer.getAddress().getPort();
        String failure = mHost.activity.getString(R.string.app_upgrade_download_failure);
        // Each case fails a different way: a checksum taken from other bytes, a path the server
        // answers with 404, and a package name that climbs out of the download folder.
        String[][] cases = {
                {"com.pelvara.sender.sum", base + "/app.apk", hex("MD5", "another apk".getBytes())},
                {"com.pelvara.sender.missing", base + "/missing.apk", hex("MD5", apk)},
                {"../x", base + "/app.apk", hex("MD5", apk)},
        };
        for (String[] c : cases) {
            Intent request = startDownload(c[0], c[1], c[2]);
            DownloadApkActivity download = Robolectric.buildActivity(DownloadApkActivity.class, request).setup().get();
            // A name that leaves the Download folder ends the page before any download starts.
            if (c[0].startsWith("..")) {
                assertTrue(download.isFinishing());
            }
            mHost.until("the download of " + c[0], download::isFinishing);
            // Whatever the cause, the page ends with DOWNLOAD_RESULT_FAIL and leaves no file at
            // the path recorded for that case.
            assertEquals(c[0], DownloadApkActivity.DOWNLOAD_RESULT_FAIL, shadowOf(download).getResultCode());
            assertFalse(c[0], new File(mDownloaded.get(mDownloaded.size() - 1)).exists());

            // The toast record is cleared so the check below sees only the toast this failure
            // result raised in the main activity.
            ShadowToast.reset();
            shadowOf(mHost.activity).receiveResult(request, DownloadApkActivity.DOWNLOAD_RESULT_FAIL, null);
            assertTrue(c[0], ShadowToast.showedCustomToast(failure, R.id.toast_text));
        }
        // Only the first two cases reached the server; the "../x" case ended before any request.
        assertEquals(2, mRequests.get());
        Intent started;
        // Drains every started activity and checks that none is an installer VIEW intent.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertFalse(Intent.ACTION_VIEW.equals(started.getAction()));
        }
    }

    /** Taps a button and waits for the page it opens. */
    private void openPage(int button, String page) {
        mHost.click(button);
        mHost.until(page, () -> mHost.page().equals(page));
    }

    private String text(int id) {
        return ((TextView) mHost.activity.findViewById(id)).getText().toString();
    }

    /** The share page's shown menu entries (menu types) row by row, left to right, as laid out. */
    private List<Integer> grid() {
        // Runs pending layout first, so the tops and lefts read below are those of the current
        // grid.
        mHost.idle(100);
        // Index i in menu_resource_ids is the menu type whose view has the i-th id; only visible
        // views count as shown.
        TypedArray ids = mHost.activity.getResources().obtainTypedArray(R.array.menu_resource_ids);
        List<int[]> shown = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            View view = mHost.activity.findViewById(ids.getResourceId(i, 0));
            if (view.getVisibility() == View.VISIBLE) {
                shown.add(new int[] {view.getTop(), view.getLeft(), i});
            }
        }
        ids.recycle();
        // Sorting by top and then left gives reading order: rows first, then left to right within
        // a row.
        shown.sort(Comparator.<int[]>comparingInt(e -> e[0]).thenComparingInt(e -> e[1]));
        List<Integer> types = new ArrayList<>();
        for (int[] entry : shown) {
            types.add(entry[2]);
        }
        return types;
    }

    private PersonalizeAdapter.ViewHolder holder(RecyclerView list, int position) {
        return (PersonalizeAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /** The entries' names, scrolling down the list as the user does, then back to the top. */
    private List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Holders exist only for bound rows, so each row is scrolled into view and laid out
            // before its holder is read.
            list.scrollToPosition(i);
            mHost.idle(50);
            names.add(holder(list, i).mTextView.getText().toString());
        }
        // Scrolling back to the top keeps the test's later lookups of the first rows on bound
        // holders.
        list.scrollToPosition(0);
        mHost.idle(50);
        return names;
    }

    /** Serves the bytes at /app.apk on this machine; other paths answer 404. */
    private void serve(byte[] body) throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            mRequests.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/app.apk");
            // A length of -1 sends the 404 with no body; closing the stream in try-with-resources
            // ends each exchange.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(body);
                }
            }
        });
        mServer.start();
    }

    /** Offers the update as the OTA dialog does and taps yes; returns the download request it started. */
    private Intent startDownload(String packageName, String url, String checksum) {
        // The path is recorded before the dialog so that tearDown deletes the file even if an
        // assert below fails. It also lets a failure case check that nothing is left there.
        mDownloaded.add(DownloadApkActivity.STORED_APK_PATH + packageName + ".apk");
        // "9.9" is only the version the dialog offers. The tap on its positive button starts the
        // download page for a result.
        Utilities.showOtaDialog(MainActivity.getAppContext(), mHost.activity, packageName, "9.9", url, checksum);
        mHost.idle(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.generic_positive_button).performClick();
        // The request is returned so a test can hand the page's result back to the main activity
        // for it.
        Intent request = shadowOf(mHost.activity).getNextStartedActivityForResult().intent;
        assertEquals(DownloadApkActivity.class.getName(), request.getComponent().getClassName());
        return request;
    }

    private static String hex(String algorithm, byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so a 32-byte SHA-256 gives 64 characters and
        // a 16-byte MD5 gives 32.
        for (byte b : MessageDigest.getInstance(algorithm).digest(bytes)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
