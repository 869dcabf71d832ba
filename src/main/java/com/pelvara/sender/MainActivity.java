/*
 * Main screen of the sender app. It shows a room list, binds to SenderService, and swaps
 * full-screen page fragments in response to broadcasts whose actions are the ACTION_POP_* and
 * ACTION_BACK_TO_MAIN constants. Buttons, back presses, activity results and service callbacks all
 * send those broadcasts. mMainReceiver is where fragmentTransaction is called and where the
 * current page is recorded in mLastAction. mLastAction then decides which fragment gets service
 * callbacks, whether a page goes on the back stack, and when immersive mode applies. The service
 * reaches the activity through SenderServiceCallback once onServiceConnected has registered it.
 * After a splash animation, the activity checks Google Play for an immediate update.
 */
package com.pelvara.sender;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.coretronic.appupgrade.OtaGsonPrimitives;
import com.coretronic.appupgrade.OtaPackageQuery;
import com.coretronic.appupgrade.PromptInstallUtil;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SenderServiceCallback so the bound service can drive the pages. It also implements
 * the system UI visibility listener so that hidden system bars are hidden again a few seconds
 * after they reappear.
 */
public class MainActivity extends AppCompatActivity implements SenderServiceCallback, View.OnSystemUiVisibilityChangeListener {

    private static final String TAG = "MainActivity";

    /**
     * queryOTAInfo picks this channel key when Utilities.getSwType() returns 1.
     */
    public static final String CCP_DEVELOP_CHANNEL_KEY = "YOUR_DEVELOP_CHANNEL_KEY";
    /**
     * queryOTAInfo picks this channel key when Utilities.getSwType() returns 2.
     */
    public static final String CCP_RELEASE_CHANNEL_KEY = "YOUR_RELEASE_CHANNEL_KEY";
    /**
     * Passed to OtaPackageQuery together with whichever channel key was chosen.
     */
    public static final String CCP_API_ACCESS_KEY = "CCP-API-KEY YOUR_API_KEY_ID:YOUR_API_KEY_SECRET";

    /**
     * Set in attachBaseContext to the base context of the most recently attached MainActivity.
     * Read by getAppContext, PromptInstallUtil and the OTA dialog. It stays null until the first
     * attach.
     */
    private static Context mContext;
    /**
     * Each action string below is added to the filter in onCreate and handled by a case in
     * mMainReceiver. A new page action needs both, or its broadcast is never delivered or never
     * acted on.
     */
    public final static String ACTION_POP_SETTINGS_PAGE = "com.pelvara.sender.action.ACTION_POP_SETTINGS_PAGE";
    public final static String ACTION_POP_IP_ADDRESS_PAGE = "com.pelvara.sender.action.ACTION_POP_IP_ADDRESS_PAGE";
    public final static String ACTION_POP_CONNECTING_PAGE = "com.pelvara.sender.action.ACTION_POP_CONNECTING_PAGE";
    public final static String ACTION_POP_LOGIN_PAGE = "com.pelvara.sender.action.ACTION_POP_LOGIN_PAGE";
    public final static String ACTION_POP_SHARE_PAGE = "com.pelvara.sender.action.ACTION_POP_SHARE_PAGE";
    public final static String ACTION_POP_CONNECT_FAILED_PAGE = "com.pelvara.sender.action.ACTION_POP_CONNECT_FAILED_PAGE";
    public final static String ACTION_POP_LOGIN_FAILED_PAGE = "com.pelvara.sender.action.ACTION_POP_LOGIN_FAILED_PAGE";
    public final static String ACTION_POP_AUTH_SYNC_FAILED_PAGE = "com.pelvara.sender.action.ACTION_POP_AUTH_SYNC_FAILED_PAGE";
    public final static String ACTION_POP_CONNECTION_REJECT_PAGE = "com.pelvara.sender.action.ACTION_POP_CONNECTION_REJECT_PAGE";
    public final static String ACTION_POP_MAX_CONNECTION_PAGE = "com.pelvara.sender.action.ACTION_POP_MAX_CONNECTION_PAGE";
    public final static String ACTION_POP_SMART_CONTROL_REJECT_PAGE = "com.pelvara.sender.action.ACTION_POP_SMART_CONTROL_REJECT_PAGE";
    public final static String ACTION_POP_REMOTE_VIEW_PAGE = "com.pelvara.sender.action.ACTION_POP_REMOTE_VIEW_PAGE";
    public final static String ACTION_POP_PHOTO_SHARE_PAGE = "com.pelvara.sender.action.ACTION_POP_PHOTO_SHARE_PAGE";
    public final static String ACTION_POP_PHOTO_EDIT_PAGE = "com.pelvara.sender.action.ACTION_POP_PHOTO_EDIT_PAGE";
    public final static String ACTION_POP_CAMERA_PAGE = "com.pelvara.sender.action.ACTION_POP_CAMERA_PAGE";
    public final static String ACTION_POP_APK_INSTALL_PAGE = "com.pelvara.sender.action.ACTION_POP_APK_INSTALL_PAGE";
    public final static String ACTION_POP_SMART_CONTROL_PAGE = "com.pelvara.sender.action.ACTION_POP_SMART_CONTROL_PAGE";
    public final static String ACTION_POP_SCREEN_CONTROL_PAGE = "com.pelvara.sender.action.ACTION_POP_SCREEN_CONTROL_PAGE";
    public final static String ACTION_POP_PERSONALIZE_PAGE = "com.pelvara.sender.action.ACTION_POP_PERSONALIZE_PAGE";
    /**
     * Also the starting value of mLastAction, so the app begins in the "main page" state.
     */
    public final static String ACTION_BACK_TO_MAIN = "com.pelvara.sender.action.ACTION_BACK_TO_MAIN";
    public final static String APP_FOLDER_NAME = "CreativeCast";

    /**
     * The request codes must stay distinct, including DownloadApkActivity.DOWNLOAD_FINISH and
     * Utilities.PERMISSIONS_REQUEST_CODE used below, because onActivityResult dispatches on them.
     */
    public static final int GOOGLE_PLAY_UPDATE_REQUEST_CODE = 9001;

    /**
     * The screen-capture consent result under this code is handed to the binder in
     * onActivityResult.
     */
    private static final int CAPTURE_PERMISSION_REQUEST_CODE = 1;
    /**
     * onActivityResult answers this code by refreshing the room list with refreshListOnce(true).
     */
    public static final int WIFI_SETTINGS_REQUEST_CODE = 2;
    /**
     * Splash timeline: the logo slides for 2000 ms, the fade starts after a 3000 ms delay and
     * lasts 500 ms. The splash is therefore gone, and the Play update check started, about 3500 ms
     * after onCreate.
     */
    private static final int SPLASH_ALPHA_ANIMATE_ALPHA_DURATION_MS = 500;
    private static final int SPLASH_ALPHA_ANIMATE_TRANSLATION_DURATION_MS = 2000;
    /**
     * Delay between the system bars becoming visible and hideSystemUI being called again.
     */
    private static final int HIDE_UI_DELAY_TIME_MS = 3000;

    /**
     * System UI flags captured in onCreate before any immersive flags are applied;
     * setDefaultSystemUiVisibility restores them.
     */
    private int mDefaultSystemUiVisibility;
    private View mDecorView;
    /**
     * Null until onServiceConnected runs. Every receiver branch and result handler that calls the
     * binder assumes the service has already connected.
     */
    private SenderService.SenderBinder mSenderBinder;
    private SettingsManager mSettingsManager;
    private RoomListAdapter mAdapter;
    /**
     * The fragment fields hold the last instance created for each page so service callbacks can be
     * forwarded to it. A new instance replaces each field every time its page is shown, and this
     * class never sets them back to null. That is why the forwarding methods also check
     * mLastAction.
     */
    private ShareFragment mShareFragment;
    private FileShareFragment mFileShareFragment;
    private CameraFragment mCameraFragment;
    private ApkInstallFragment mApkInstallFragment;
    private PhotoEditFragment mPhotoEditFragment;
    private SmartControlFragment mSmartControlFragment;
    private ScreenControlFragment mScreenControlFragment;
    /**
     * Set only through setCurrentRoomInfo, for example after a QR scan. Read back through
     * getRoomInfo by the service.
     */
    private RoomInfo mCurrentRoomInfo;
    /**
     * Action of the page currently recorded as shown. It is updated at the end of every onReceive
     * except the early returns in the connect-failed and paused back-to-main cases.
     */
    private String mLastAction = ACTION_BACK_TO_MAIN;
    /**
     * True between onPause and onResume. While it is set, ACTION_BACK_TO_MAIN is counted and
     * deferred instead of handled.
     */
    private boolean mIsPaused = false;
    /**
     * Number of ACTION_BACK_TO_MAIN broadcasts deferred while paused; onResume resends that many
     * and brings it back to 0.
     */
    private int mResumeBackToMainCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // Set before super.onCreate so the theme is in effect when the layout is inflated.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Log.d(TAG, "onCreate: targetSdkVersion = " +
                getApplicationContext().getApplicationInfo().targetSdkVersion);

        // Starts the splash animations. Their end triggers queryGooglePlayOta, so the update check
        // waits for the splash.
        runSplashScreen();

        // The settings manager is created and initialised here, before the service can ask for it
        // through getSettingsManager.
        mSettingsManager = new SettingsManager(this);
        mSettingsManager.init();

        // The listener re-hides the bars after they appear. The default flags are read here,
        // before hideSystemUI can change them.
        mDecorView = getWindow().getDecorView();
        mDecorView.setOnSystemUiVisibilityChangeListener(this);
        mDefaultSystemUiVisibility = mDecorView.getSystemUiVisibility();

        initRoomList();

        // Permission results come back through onRequestPermissionsResult with
        // Utilities.PERMISSIONS_REQUEST_CODE.
        Utilities.requestPermissions(this);
        Utilities.hideAPIWarnings();

        // The filter must list every action the receiver's switch handles; onDestroy unregisters
        // the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_POP_SETTINGS_PAGE);
        filter.addAction(ACTION_POP_IP_ADDRESS_PAGE);
        filter.addAction(ACTION_POP_CONNECTING_PAGE);
        filter.addAction(ACTION_POP_LOGIN_PAGE);
        filter.addAction(ACTION_POP_SHARE_PAGE);
        filter.addAction(ACTION_POP_CONNECT_FAILED_PAGE);
        filter.addAction(ACTION_POP_LOGIN_FAILED_PAGE);
        filter.addAction(ACTION_POP_AUTH_SYNC_FAILED_PAGE);
        filter.addAction(ACTION_POP_CONNECTION_REJECT_PAGE);
        filter.addAction(ACTION_POP_MAX_CONNECTION_PAGE);
        filter.addAction(ACTION_POP_SMART_CONTROL_REJECT_PAGE);
        filter.addAction(ACTION_POP_REMOTE_VIEW_PAGE);
        filter.addAction(ACTION_POP_PHOTO_SHARE_PAGE);
        filter.addAction(ACTION_POP_PHOTO_EDIT_PAGE);
        filter.addAction(ACTION_POP_CAMERA_PAGE);
        filter.addAction(ACTION_POP_APK_INSTALL_PAGE);
        filter.addAction(ACTION_POP_SMART_CONTROL_PAGE);
        filter.addAction(ACTION_POP_SCREEN_CONTROL_PAGE);
        filter.addAction(ACTION_POP_PERSONALIZE_PAGE);
        filter.addAction(ACTION_BACK_TO_MAIN);
        // Registered as not exported, so broadcasts from other apps do not reach the page
        // switcher.
        ContextCompat.registerReceiver(this, mMainReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // Binding is asynchronous. mSenderBinder is only set later, in onServiceConnected.
        Intent intent = new Intent(this, SenderService.class);
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // mAdapter is set in initRoomList during onCreate; the null check covers a destroy before
        // that point.
        if (mAdapter != null) {
            mAdapter.deinit();
        }

        // Undoes the receiver registration and service binding made in onCreate.
        unregisterReceiver(mMainReceiver);
        unbindService(mServiceConnection);
        super.onDestroy();
        // Ends the app's own process once teardown is done, so nothing in it, including static
        // fields such as mContext, survives this activity.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // Cleared before the deferred broadcasts below are sent, so the receiver handles them
        // instead of deferring them again.
        mIsPaused = false;
        // Keep the screen on while this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The loop sends one broadcast per deferred request. For example, a count of 2 sends,
        // drops to 1, sends again, drops to 0 and stops. Each replay then pops one page in the
        // receiver.
        if (mResumeBackToMainCount > 0) { // Replay the back-to-main requests deferred while paused.
            do {
                Log.d(TAG, "onResume: mResumeBackToMainCount = " + mResumeBackToMainCount);
                sendBroadcast(new Intent(ACTION_BACK_TO_MAIN));
            } while(--mResumeBackToMainCount > 0);
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        // Set before super.onPause so any ACTION_BACK_TO_MAIN handled from now on is deferred.
        mIsPaused = true;
        // Undoes the keep-screen-on flag added in onResume.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        // Only logs the orientation. The receiver switches between portrait and free orientation
        // through setRequestedOrientation.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(TAG, "onConfigurationChanged ORIENTATION_LANDSCAPE");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(TAG, "onConfigurationChanged ORIENTATION_PORTRAIT");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode = " + requestCode +
                ", resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Screen-capture consent. The binder gets the result code and data whether or not the user
        // agreed. Only agreement moves the UI on to the connecting page.
        if (requestCode == CAPTURE_PERMISSION_REQUEST_CODE) {
            // Needs the service to be connected already, because mSenderBinder is dereferenced
            // directly.
            mSenderBinder.responseMediaProjectionPermission(resultCode, data);
            if (resultCode == RESULT_OK) {
                // Let the Sender to pop up the connecting loading page.
                sendBroadcast(new Intent(ACTION_POP_CONNECTING_PAGE));
            } else {
                Log.i(TAG, "onActivityResult: User didn't give permission to capture the screen.");
            }
        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null && result.getContents() != null) {
                String scanResult = result.getContents();
                Log.d(TAG, "onActivityResult scanResult = " + scanResult);

                try {
                    JSONObject receiverInfoObj = new JSONObject(scanResult);
                    RoomInfo roomInfo = new RoomInfo();
                    // color1 and color2 are the first numbers of the first and second inner
                    // arrays. For example, [[5,9],[7]] gives color1 = 5 and color2 = 7.
                    roomInfo.color1 = receiverInfoObj.getJSONArray("color_info_t")
                            .getJSONArray(0).getInt(0);
                    roomInfo.color2 = receiverInfoObj.getJSONArray("color_info_t")
                            .getJSONArray(1).getInt(0);
                    roomInfo.hostname = receiverInfoObj.getString("hostname");
                    roomInfo.ip = receiverInfoObj.getString("ipaddr");
                    roomInfo.ssid = receiverInfoObj.getString("ssid");
                    // The room is stored before consent is requested, so the service can read it
                    // through getRoomInfo once the capture result arrives.
                    setCurrentRoomInfo(roomInfo);

                    // Reached only if every field parsed. A missing key or malformed text throws
                    // JSONException, which is printed, and then no room is set and no consent is
                    // requested.
                    requestMediaProjectionPermission();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == WIFI_SETTINGS_REQUEST_CODE) {
            // Coming back from Wi-Fi settings reloads the room list, with true as the argument,
            // unlike the false used at start-up.
            mAdapter.refreshListOnce(true);
        } else if (requestCode == GOOGLE_PLAY_UPDATE_REQUEST_CODE) {
            // The Play update flow's outcome is only logged; none of the three branches changes
            // any state.
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "onActivityResult: Google Play update successfully");
            } else if (resultCode == RESULT_CANCELED) {
                Log.d(TAG, "onActivityResult: Google Play update canceled");
            } else {
                Log.w(TAG, "onActivityResult: Google Play update error");
            }
        } else if (requestCode == DownloadApkActivity.DOWNLOAD_FINISH) {
            // Result of the OTA package download; install the downloaded APK.
            if (resultCode == DownloadApkActivity.DOWNLOAD_RESULT_OK) {
                // Any other result code shows the download-failure toast.
                String packageName = data.getStringExtra("packageName");
                // An absent or empty package name skips the install silently, with no toast.
                if (packageName != null && !packageName.isEmpty()) {
                    Log.d(TAG, "onActivityResult package = " + packageName);
                    // Built from the static context captured in attachBaseContext.
                    PromptInstallUtil pInstallUtil = new PromptInstallUtil(mContext);
                    // The APK path is the folder plus the package name plus ".apk". For example,
                    // package "a.b" gives "/storage/emulated/0/Download/a.b.apk".
                    String downloadFolderPath = "/storage/emulated/0/Download/";
                    pInstallUtil.installPackage(downloadFolderPath + packageName + ".apk");
                }
            } else {
                Utilities.toastMessage(this, getString(R.string.app_upgrade_download_failure));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only Utilities.PERMISSIONS_REQUEST_CODE is handled, and its results are only logged. A
        // denied permission does not change the flow here.
        if (requestCode == Utilities.PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length > 0) {
                // grantResults[i] pairs with permissions[i]. Values other than GRANTED and DENIED
                // are not logged.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "onRequestPermissionsResult: " + permissions[i] +
                                " has been granted by user");
                    }
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Log.d(TAG, "onRequestPermissionsResult: " + permissions[i] +
                                " has been denied by user");
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // Reversed so the most recently added fragment, the page on top, gets the first chance to
        // consume the back press.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        Collections.reverse(fragments);

        // With pages on screen, an unconsumed back press becomes ACTION_BACK_TO_MAIN, which pops
        // or tears down pages. Only with no fragments does the default behaviour finish the
        // activity.
        if (!fragments.isEmpty()) {
            for (Fragment fragment : fragments) {
                // Only fragments implementing ActivityEvents are asked. The first to return true
                // stops the search and the broadcast.
                if (fragment instanceof ActivityEvents) {
                    if (((ActivityEvents)fragment).onBackPressed()) {
                        Log.d(TAG, "onBackPressed: fragment has handled");
                        return;
                    }
                }
            }
            Log.d(TAG, "onBackPressed: no fragment handled");
            sendBroadcast(new Intent(ACTION_BACK_TO_MAIN));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        Log.d(TAG, "onSystemUiVisibilityChange");
        // VISIBLE means no hiding flags are set, so the bars are showing. Each time that happens
        // another delayed hideSystemUI call is posted. It has an effect only if the remote view or
        // screen control page is current by then.
        if (visibility == View.VISIBLE) {
            // Auto hide the system bar by given delay time.
            mDecorView.postDelayed(this::hideSystemUI, HIDE_UI_DELAY_TIME_MS);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG,"onWindowFocusChanged hasFocus = " + hasFocus);
        // The camera stream is played or paused with window focus, but only while the camera page
        // is the recorded page.
        if (mCameraFragment != null && mLastAction.equals(ACTION_POP_CAMERA_PAGE)) {
            mCameraFragment.playCameraStream(hasFocus);
        }
    }

    public void hideSystemUI() {
        // Immersive sticky mode is applied only on the remote view and screen control pages. These
        // are also the only pages the receiver leaves free of the forced portrait orientation.
        if (mLastAction.equals(ACTION_POP_REMOTE_VIEW_PAGE) ||
                mLastAction.equals(ACTION_POP_SCREEN_CONTROL_PAGE)) {
            mDecorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public void setDefaultSystemUiVisibility() {
        // Restores the flags captured in onCreate, which undoes hideSystemUI.
        mDecorView.setSystemUiVisibility(mDefaultSystemUiVisibility);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so mContext is already set when the receiver, dialogs or installer
        // use it.
        mContext = base;
    }

    /**
     * Static accessor to the context stored by attachBaseContext; it returns null before any
     * MainActivity has attached.
     */
    public static Context getAppContext() {
        return mContext;
    }

    public SenderService.SenderBinder getSenderBinder() {
        // Returns null until onServiceConnected has run.
        return mSenderBinder;
    }

    private void initRoomList() {
        RecyclerView recyclerView = findViewById(R.id.room_list_recycler_view);
        // All three room-list buttons share btnClickListener, which dispatches on the view id.
        findViewById(R.id.room_list_page_settings).setOnClickListener(btnClickListener);
        findViewById(R.id.room_list_page_qr_scanner).setOnClickListener(btnClickListener);
        findViewById(R.id.room_list_page_find_room).setOnClickListener(btnClickListener);

        // The adapter is initialised and given its swipe widget before the first refresh.
        // onDestroy calls deinit on it.
        mAdapter = new RoomListAdapter(MainActivity.this);
        mAdapter.init();
        mAdapter.setSwipeWidget(findViewById(R.id.room_list_swipe));
        mAdapter.refreshListOnce(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
    }

    private void runSplashScreen() {
        Log.d(TAG, "runSplashScreen++");
        // Both views come from activity_main, so setContentView must have run first.
        View splashLayout = findViewById(R.id.splash_layout);
        View splashLogo = findViewById(R.id.splash_logo);

        AlphaAnimation animAlpha = new AlphaAnimation(1f, 0f);
        animAlpha.setDuration(SPLASH_ALPHA_ANIMATE_ALPHA_DURATION_MS);
        animAlpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // When the fade ends the splash layout is removed from layout, and only then does
                // the Play update check start.
                splashLayout.setVisibility(View.GONE);
                queryGooglePlayOta();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // X stays at 0; Y moves from 0 to -0.5 of the logo's own height, so the logo rises by half
        // its height.
        TranslateAnimation animTranslate = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -0.5f);
        animTranslate.setDuration(SPLASH_ALPHA_ANIMATE_TRANSLATION_DURATION_MS);
        // Keeps the logo at its raised position after the 2000 ms slide instead of snapping back.
        animTranslate.setFillAfter(true);
        splashLogo.startAnimation(animTranslate);
        // The fade starts 3000 ms after this call, which is 1000 ms after the logo has finished
        // moving.
        splashLayout.postDelayed(new Runnable() {
            public void run() {
                splashLayout.startAnimation(animAlpha);
            }
        }, 3000);
        Log.d(TAG, "runSplashScreen--");
    }

    /**
     * Adds or removes one page fragment in R.id.main_layout, with up to two attempts. The first
     * attempt uses commit(), which throws IllegalStateException once the activity state is saved.
     * The second falls back to commitAllowingStateLoss. A successful commit breaks out; if both
     * attempts throw, the change is only logged.
     */
    private void fragmentTransaction(boolean attach, Fragment fragment, boolean animate) {
        for (int i = 0; i < 2; i++) {
            try {
                FragmentTransaction transaction =
                        getSupportFragmentManager().beginTransaction();
                // An animation id of 0 means no animation, so animate=false gives an instant
                // change.
                transaction.setCustomAnimations(animate ? R.animator.flip_right_in : 0,
                        animate ? R.animator.flip_right_out : 0);
                if (attach) {
                    transaction.add(R.id.main_layout, fragment);
                    // The back-stack decision reads mLastAction at call time. That is why the
                    // receiver sets mLastAction to overlay actions such as settings or camera
                    // before calling here. For pages like login or IP address, which do not set it
                    // first, the previous page decides.
                    if (isPopBackStack()) {
                        transaction.addToBackStack(null);
                    }
                } else {
                    transaction.remove(fragment);
                }
                if (i == 0) {
                    transaction.commit();
                } else {
                    transaction.commitAllowingStateLoss();
                }
                break;
            } catch (IllegalStateException e) {
                Log.d(TAG, "fragmentTransaction: IllegalStateException");
            }
        }
    }

    private boolean isPopBackStack() {
        // Pages listed here are stacked over the current page. ACTION_BACK_TO_MAIN pops one
        // back-stack entry for them instead of disconnecting and removing every fragment.
        return mLastAction.equals(ACTION_POP_REMOTE_VIEW_PAGE) ||
                mLastAction.equals(ACTION_POP_SETTINGS_PAGE) ||
                mLastAction.equals(ACTION_POP_PHOTO_SHARE_PAGE) ||
                mLastAction.equals(ACTION_POP_CAMERA_PAGE) ||
                mLastAction.equals(ACTION_POP_APK_INSTALL_PAGE) ||
                mLastAction.equals(ACTION_POP_SMART_CONTROL_PAGE) ||
                mLastAction.equals(ACTION_POP_SCREEN_CONTROL_PAGE) ||
                mLastAction.equals(ACTION_POP_PERSONALIZE_PAGE) ||
                mLastAction.equals(ACTION_POP_PHOTO_EDIT_PAGE) ||
                mLastAction.equals(ACTION_POP_CONNECTION_REJECT_PAGE) ||
                mLastAction.equals(ACTION_POP_MAX_CONNECTION_PAGE) ||
                mLastAction.equals(ACTION_POP_SMART_CONTROL_REJECT_PAGE);
    }

    public void updateFileShareList() {
        // Forwarded only if a file share page has been created at least once; there is no
        // current-page check here.
        if (mFileShareFragment != null) {
            mFileShareFragment.updateFileShareList();
        }
    }

    public void setCurrentRoomInfo(RoomInfo info) {
        // info must be non-null, since toString is called before anything else.
        Log.d(TAG, "setCurrentRoomInfo: roomInfo = " + info.toString());
        // Stores the result of info.clone() rather than the caller's reference.
        mCurrentRoomInfo = info.clone();
    }

    public RoomInfo getCurrentRoomInfo() {
        // Throws if no room has been set yet, because toString is called on the field.
        Log.d(TAG, "getCurrentRoomInfo: roomInfo = " +
                mCurrentRoomInfo.toString());
        return mCurrentRoomInfo;
    }

    public String getLastAction() {
        return mLastAction;
    }

    @Override
    public void requestMediaProjectionPermission() {
        Log.d(TAG, "requestMediaProjectionPermission");
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) getApplication().getSystemService(
                        Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(),
                CAPTURE_PERMISSION_REQUEST_CODE);
    }

    public ShareFragment getShareFragment() {
        return mShareFragment;
    }

    @Override
    public RoomInfo getRoomInfo() {
        return getCurrentRoomInfo();
    }

    @Override
    public int getActiveFunction() {
        // Needs the share page to have been created, since mShareFragment is dereferenced without
        // a null check.
        return mShareFragment.getActiveFunction();
    }

    @Override
    public boolean isActivityPaused() {
        // Lets the service ask whether the activity is between onPause and onResume.
        return mIsPaused;
    }

    @Override
    public SettingsManager getSettingsManager() {
        return mSettingsManager;
    }

    @Override
    public void setMirroring(boolean status) {
        // The share page may not have been shown yet, in which case the mirroring state is
        // dropped.
        if (mShareFragment != null) {
            mShareFragment.enableMirroring(status);
        }
    }

    @Override
    public void enableAllMenuItems(boolean enabled) {
        if (mShareFragment != null) {
            mShareFragment.enableAllMenuItems(enabled);
        }
    }

    @Override
    public void startFileTransmission() {
        // Forwarded only while the photo share page is current, since mFileShareFragment may still
        // point to a page that was closed.
        if (mFileShareFragment != null &&
                mLastAction.equals(ACTION_POP_PHOTO_SHARE_PAGE)) {
            mFileShareFragment.startFileTransmission();
        }
    }

    @Override
    public void stopFileSharing() {
        // Same guard as startFileTransmission: the field must exist and the photo share page must
        // be current.
        if (mFileShareFragment != null &&
                mLastAction.equals(ACTION_POP_PHOTO_SHARE_PAGE)) {
            mFileShareFragment.stopFileSharing();
        }
    }

    @Override
    public void openCamera() {
        // Forwarded only while the camera page is current.
        if (mCameraFragment != null &&
                mLastAction.equals(ACTION_POP_CAMERA_PAGE)) {
            mCameraFragment.openCamera();
        }
    }

    @Override
    public void stopCameraStream() {
        // Handled as a back press. With the camera page current, the receiver stops the stream and
        // pops that page.
        sendBroadcast(new Intent(ACTION_BACK_TO_MAIN));
    }

    @Override
    public void onReceiveFilesDone() {
        // Routed by the current page: the photo share page first, then the APK install page. On
        // any other page the notification is dropped.
        if (mFileShareFragment != null &&
                mLastAction.equals(ACTION_POP_PHOTO_SHARE_PAGE)) {
            mFileShareFragment.onReceiveFilesDone();
        } else if (mApkInstallFragment != null &&
                mLastAction.equals(ACTION_POP_APK_INSTALL_PAGE)) {
            mApkInstallFragment.onReceiveFilesDone();
        }
    }

    @Override
    public void onReceiveFilesProgress(int progress) {
        // Progress reaches the APK install page only while it is current; otherwise it is dropped.
        if (mApkInstallFragment != null &&
                mLastAction.equals(ACTION_POP_APK_INSTALL_PAGE)) {
            mApkInstallFragment.onReceiveFilesProgress(progress);
        }
    }

    @Override
    public void onSomeoneSharingResult(boolean isSharing) {
        // Forwarded only while the APK install page is current.
        if (mApkInstallFragment != null &&
                mLastAction.equals(ACTION_POP_APK_INSTALL_PAGE)) {
            mApkInstallFragment.onSomeoneSharingResult(isSharing);
        }
    }

    @Override
    public void showRemoteTextKeyboard() {
        Log.d(TAG, "showRemoteTextKeyboard");
        // Forwarded to the smart control fragment if one was ever created, whatever page is
        // current.
        if (mSmartControlFragment != null) {
            mSmartControlFragment.showRemoteTextKeyboard();
        }
    }

    @Override
    public void hideRemoteTextKeyboard() {
        Log.d(TAG, "hideRemoteTextKeyboard");
        // Same as showRemoteTextKeyboard: needs the fragment to exist and does not check the page.
        if (mSmartControlFragment != null) {
            mSmartControlFragment.hideRemoteTextKeyboard();
        }
    }

    @Override
    public void onRemoteControlSetupResult(int heartbeatTime, int maxConnections,
                                           boolean permSmartCtrl, boolean permPin,
                                           boolean permHover, boolean permShowView,
                                           boolean permScreenButton, boolean permFunctionButton,
                                           boolean permKeyboard, boolean permFileGesture1,
                                           boolean permFileGesture2, int screenHeight,
                                           int screenWidth) {
        // Only the view, button and gesture permissions decide availability. permSmartCtrl,
        // permPin, permHover and permKeyboard do not affect it.
        boolean isSmartControlAvailable =
                (permShowView || permScreenButton || permFunctionButton || permFileGesture1 || permFileGesture2);
        // Example: with permShowView, permScreenButton, permFunctionButton and both gesture flags
        // false, control is unavailable even if permSmartCtrl is true. Any one of those five being
        // true makes it available.
        Log.d(TAG, "onRemoteControlSetupResult: height = " + screenHeight +
                ", width = " + screenWidth + ", isSmartControlAvailable = " +
                isSmartControlAvailable);
        // Screen control and smart control are compared against the share fragment's active
        // function. The result is applied to the screen-control or smart-control page only if
        // that fragment exists.
        if (mScreenControlFragment != null && getActiveFunction() == ShareFragment.FUNCTION_SCREEN_CONTROL) {
            // On rejection the control page is closed first, then the reject message page is shown
            // over what remains.
            if (!isSmartControlAvailable) {
                sendBroadcast(new Intent(MainActivity.ACTION_BACK_TO_MAIN));
                sendBroadcast(new Intent(MainActivity.ACTION_POP_SMART_CONTROL_REJECT_PAGE));
            } else {
                // The arguments go in width-then-height order, while this callback receives height
                // before width.
                mScreenControlFragment.setRemoteScreenSize(screenWidth, screenHeight);
            }
        } else if (mSmartControlFragment != null && getActiveFunction() == ShareFragment.FUNCTION_SMART_CONTROL) {
            if (!isSmartControlAvailable) {
                sendBroadcast(new Intent(MainActivity.ACTION_BACK_TO_MAIN));
                // The smart control page gets no screen size. It is only closed and replaced by
                // the reject message when control is unavailable.
                sendBroadcast(new Intent(MainActivity.ACTION_POP_SMART_CONTROL_REJECT_PAGE));
            }
        }
    }

    private void queryOTAInfo() {
        Log.d(TAG, "queryOTAInfo");
        String strChannelKey = "";
        String strApiAccessKey = CCP_API_ACCESS_KEY;
        // Software type 1 selects the develop channel and 2 the release channel. Any other value
        // returns without sending a query.
        int swType = Utilities.getSwType();
        if (swType == 1) { // develop
            strChannelKey = CCP_DEVELOP_CHANNEL_KEY;
        } else if (swType == 2) { // release
            strChannelKey = CCP_RELEASE_CHANNEL_KEY;
        } else { // Unknown
            return;
        }
        // The listener receives the parsed reply; sendOtaInfoQuery at the end starts the request.
        new OtaPackageQuery(strChannelKey, strApiAccessKey, new OtaPackageQuery.QueryStatusListener() {
            @Override
            public void onQuerySuccess(final OtaGsonPrimitives gsonObj) {
                Log.i(TAG, "onQuerySuccess");
                // Product and firmware may be absent in a reply, so each is null-checked before it
                // is logged.
                if (gsonObj.getProduct() != null) {
                    Log.i(TAG, "-----product name: " + gsonObj.getProduct().getName());
                }
                if (gsonObj.getFirmware() != null) {
                    Log.i(TAG, "-----firmware name: " + gsonObj.getFirmware().getName());
                }

                if (gsonObj.getSoftwares() != null) {
                    for (OtaGsonPrimitives.SoftwareObj software : gsonObj.getSoftwares()) {
                        Log.i(TAG, "-----software package name : " + software.getPackageName());
                        Log.i(TAG, "-----software name: " + software.getName());
                        Log.i(TAG, "-----software version: " + software.getVersion());
                        Log.i(TAG, "-----software package size: " + software.getPackageSize());
                        Log.i(TAG, "-----software checksum: " + software.getChecksum());
                        Log.i(TAG, "-----software url: " + software.getUri());

                        // Offer the first newer package that matches this build.
                        if (software.getPackageName().equals(Utilities.getPackageNameWithBuildType()) &&
                                Utilities.isNeedUpgrade(software.getVersion())) {
                            Utilities.showOtaDialog(mContext, MainActivity.this,
                                    software.getPackageName(), software.getVersion(),
                                    software.getUri(), software.getChecksum());
                            // Stops at the first match, so one query shows at most one upgrade
                            // dialog.
                            break;
                        }
                    }
                }
            }

            @Override
            public void onQueryFailure() {
                // A failed query is only logged, with no retry and no message to the user.
                Log.i(TAG, "onQueryFailure");
            }
        }).sendOtaInfoQuery();
    }

    private void queryGooglePlayOta() {
        Log.i(TAG, "queryGooglePlayOta");
        // A new AppUpdateManager is made per call, and the result arrives asynchronously in the
        // listener.
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.getAppUpdateInfo().addOnCompleteListener(
                new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {
                            // The cast is needed because the listener uses the raw Task type.
                            AppUpdateInfo it = (AppUpdateInfo) task.getResult();
                            Log.i(TAG, "queryGooglePlayOta: it.updateAvailability() = " +
                                    it.updateAvailability());
                            Log.i(TAG, "queryGooglePlayOta: it.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) = " +
                                    it.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE));
                            // Only an immediate update is started, and only when one is available
                            // and that type is allowed. Flexible updates are never offered here.
                            if (it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                                    it.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                                try {
                                    // The flow's outcome returns through onActivityResult with
                                    // GOOGLE_PLAY_UPDATE_REQUEST_CODE, where it is only logged.
                                    appUpdateManager.startUpdateFlowForResult(
                                            it,
                                            AppUpdateType.IMMEDIATE,
                                            MainActivity.this,
                                            GOOGLE_PLAY_UPDATE_REQUEST_CODE);
                                    Log.i(TAG, "queryGooglePlayOta: startUpdateFlowForResult");
                                } catch (Exception e) {
                                    // Any exception from starting the flow is printed, and the app
                                    // carries on without updating.
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Log.i(TAG, "queryGooglePlayOta: failed");
                        }
                    }
                });
    }

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        public void onClick(View button) {
            // Dispatches on the id of the clicked room-list button.
            switch (button.getId()) {
                case R.id.room_list_page_settings:
                    Log.d(TAG, "room_list_page_settings");
                    sendBroadcast(new Intent(ACTION_POP_SETTINGS_PAGE));
                    break;
                case R.id.room_list_page_qr_scanner:
                    Log.d(TAG, "room_list_page_qr_scanner");
                    // Starts a ZXing scan limited to QR codes, with no prompt text and orientation
                    // locked. The scanned text returns through onActivityResult under
                    // IntentIntegrator.REQUEST_CODE.
                    new IntentIntegrator(MainActivity.this)
                            .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
                            .setPrompt("")
                            .setOrientationLocked(true)
                            .initiateScan();
                    break;
                case R.id.room_list_page_find_room:
                    Log.d(TAG, "room_list_page_find_room");
                    // Finding a room by IP needs Wi-Fi station mode. Without it the adapter shows
                    // a hint dialog instead of opening the IP address page.
                    if (!Utilities.isWifiStationEnabled()) {
                        mAdapter.showDialogEnableWifi(
                                getString(R.string.message_enable_wifi_and_retry_hint));
                    } else {
                        sendBroadcast(new Intent(ACTION_POP_IP_ADDRESS_PAGE));
                    }
                    break;
            }
        }
    };

    private BroadcastReceiver mMainReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter in onCreate limits delivery to the listed actions, so action matches one
            // of the switch cases.
            String action = intent.getAction();
            Log.d(TAG, "action = " + action);
            // Every page except remote view and screen control forces portrait. Those two leave
            // the orientation as requested before.
            if (!action.equals(ACTION_POP_REMOTE_VIEW_PAGE) &&
                    !action.equals(ACTION_POP_SCREEN_CONTROL_PAGE)) {
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
            // When not empty, recorded as mLastAction instead of the received action.
            String newAction = "";
            // One Bundle is shared by whichever case runs; each message case fills in the keys it
            // needs.
            Bundle args = new Bundle();
            switch (action) {
                case ACTION_POP_SETTINGS_PAGE:
                    Log.d(TAG, "action = ACTION_POP_SETTINGS_PAGE");
                    // Set before the transaction so isPopBackStack sees the settings page and puts
                    // it on the back stack.
                    mLastAction = action;
                    SettingsFragment settingsFragment = new SettingsFragment();
                    fragmentTransaction(true, settingsFragment, true);
                    break;
                case ACTION_POP_IP_ADDRESS_PAGE:
                    Log.d(TAG, "action = ACTION_POP_IP_ADDRESS_PAGE");
                    // mLastAction is not set first, so whether this page joins the back stack
                    // depends on the page before it.
                    IpAddressFragment ipAddressFragment = new IpAddressFragment();
                    fragmentTransaction(true, ipAddressFragment, true);
                    break;
                case ACTION_POP_CONNECTING_PAGE:
                    Log.d(TAG, "action = ACTION_POP_CONNECTING_PAGE");
                    ConnectingFragment connectingFragment = new ConnectingFragment();
                    fragmentTransaction(true, connectingFragment, true);
                    break;
                case ACTION_POP_LOGIN_PAGE:
                    Log.d(TAG, "action = ACTION_POP_LOGIN_PAGE");
                    LoginFragment loginFragment = new LoginFragment();
                    fragmentTransaction(true, loginFragment, true);
                    break;
                case ACTION_POP_SHARE_PAGE:
                    Log.d(TAG, "action = ACTION_POP_SHARE_PAGE");
                    // The share fragment field is replaced each time. Later callbacks such as
                    // getActiveFunction and setMirroring use this newest instance.
                    mShareFragment = new ShareFragment();
                    fragmentTransaction(true, mShareFragment, true);
                    break;
                case ACTION_POP_CONNECT_FAILED_PAGE:
                    Log.d(TAG, "action = ACTION_POP_CONNECT_FAILED_PAGE");
                    // After a login or auth-sync failure page, a following connect-failed
                    // broadcast is ignored. The early return also leaves mLastAction on that
                    // failure page.
                    if (mLastAction.equals(ACTION_POP_LOGIN_FAILED_PAGE) ||
                            mLastAction.equals(ACTION_POP_AUTH_SYNC_FAILED_PAGE)) {
                        return;
                    }
                    // The stream is stopped and the connection dropped, and the binder is told
                    // Wi-Fi changed, before the retry message appears.
                    getSenderBinder().stopStream();
                    getSenderBinder().disconnect();
                    mSenderBinder.setWifiChanged(true);
                    final GenericMessageFragment connectFailedFragment = new GenericMessageFragment();
                    // GenericMessageFragment reads MAIN_IMAGE, MAIN_MESSAGE and BUTTON_TEXT.
                    // Failure pages use a retry button; reject and limit pages use a back button.
                    args.putInt("MAIN_IMAGE", R.drawable.img_mesg_error);
                    args.putString("MAIN_MESSAGE", getString(R.string.message_connection_error));
                    args.putString("BUTTON_TEXT", getString(R.string.button_retry));
                    connectFailedFragment.setArguments(args);
                    fragmentTransaction(true, connectFailedFragment, true);
                    break;
                case ACTION_POP_LOGIN_FAILED_PAGE:
                    Log.d(TAG, "action = ACTION_POP_LOGIN_FAILED_PAGE");
                    // Same teardown as a connect failure, except the binder's Wi-Fi changed flag
                    // is not set.
                    getSenderBinder().stopStream();
                    getSenderBinder().disconnect();
                    final GenericMessageFragment loginFailedFragment = new GenericMessageFragment();
                    args.putInt("MAIN_IMAGE", R.drawable.img_mesg_warning);
                    args.putString("MAIN_MESSAGE", getString(R.string.message_login_code_failed));
                    args.putString("BUTTON_TEXT", getString(R.string.button_retry));
                    loginFailedFragment.setArguments(args);
                    fragmentTransaction(true, loginFailedFragment, true);
                    break;
                case ACTION_POP_AUTH_SYNC_FAILED_PAGE:
                    Log.d(TAG, "action = ACTION_POP_AUTH_SYNC_FAILED_PAGE");
                    // Same teardown as the login failure case, with a different message.
                    getSenderBinder().stopStream();
                    getSenderBinder().disconnect();
                    final GenericMessageFragment authSyncFailedFragment = new GenericMessageFragment();
                    args.putInt("MAIN_IMAGE", R.drawable.img_mesg_warning);
                    args.putString("MAIN_MESSAGE", getString(R.string.message_auth_sync_failed));
                    args.putString("BUTTON_TEXT", getString(R.string.button_retry));
                    authSyncFailedFragment.setArguments(args);
                    fragmentTransaction(true, authSyncFailedFragment, true);
                    break;
                case ACTION_POP_CONNECTION_REJECT_PAGE:
                    Log.d(TAG, "action = ACTION_POP_CONNECTION_REJECT_PAGE");
                    // Set before the transaction so this reject page is added to the back stack
                    // and a later back press pops just this page.
                    mLastAction = action;
                    GenericMessageFragment connectionRejectFragment = new GenericMessageFragment();
                    args.putInt("MAIN_IMAGE", R.drawable.img_mesg_warning);
                    args.putString("MAIN_MESSAGE", getString(R.string.message_connection_reject));
                    args.putString("BUTTON_TEXT", getString(R.string.button_back));
                    connectionRejectFragment.setArguments(args);
                    fragmentTransaction(true, connectionRejectFragment, true);
                    break;
                case ACTION_POP_MAX_CONNECTION_PAGE:
                    Log.d(TAG, "action = ACTION_POP_MAX_CONNECTION_PAGE");
                    // Same as the connection reject page: set first so the page can be popped on
                    // its own.
                    mLastAction = action;
                    GenericMessageFragment maxConnectionFragment = new GenericMessageFragment();
                    args.putInt("MAIN_IMAGE", R.drawable.img_mesg_warning);
                    args.putString("MAIN_MESSAGE", getString(R.string.message_max_connection_reached));
                    args.putString("BUTTON_TEXT", getString(R.string.button_back));
                    maxConnectionFragment.setArguments(args);
                    fragmentTransaction(true, maxConnectionFragment, true);
                    break;
                case ACTION_POP_SMART_CONTROL_REJECT_PAGE:
                    Log.d(TAG, "action = ACTION_POP_SMART_CONTROL_REJECT_PAGE");
                    // Also reached from onRemoteControlSetupResult right after a back-to-main
                    // broadcast.
                    mLastAction = action;
                    GenericMessageFragment smartControlRejectFragment = new GenericMessageFragment();
                    args.putInt("MAIN_IMAGE", R.drawable.img_mesg_warning);
                    args.putString("MAIN_MESSAGE", getString(R.string.message_remote_control_reject));
                    args.putString("BUTTON_TEXT", getString(R.string.button_back));
                    smartControlRejectFragment.setArguments(args);
                    fragmentTransaction(true, smartControlRejectFragment, true);
                    break;
                case ACTION_POP_REMOTE_VIEW_PAGE:
                    Log.d(TAG, "action = ACTION_POP_REMOTE_VIEW_PAGE");
                    // Remote view is one of the two pages kept out of forced portrait and given
                    // immersive mode.
                    mLastAction = action; // Update mLastAction
                    RemoteViewFragment remoteViewFragment = new RemoteViewFragment();
                    fragmentTransaction(true, remoteViewFragment, true);
                    break;
                case ACTION_POP_PHOTO_SHARE_PAGE:
                    Log.d(TAG, "action = ACTION_POP_PHOTO_SHARE_PAGE");
                    mLastAction = action; // Update mLastAction
                    mFileShareFragment = new FileShareFragment();
                    // The share type comes from the broadcast's extra and defaults to
                    // SHARE_TYPE_PHOTO when the extra is absent.
                    args.putInt("SHARE_TYPE",
                            intent.getIntExtra("SHARE_TYPE", FileShareFragment.SHARE_TYPE_PHOTO));
                    mFileShareFragment.setArguments(args);
                    fragmentTransaction(true, mFileShareFragment, true);
                    break;
                case ACTION_POP_PHOTO_EDIT_PAGE:
                    Log.d(TAG, "action = ACTION_POP_PHOTO_EDIT_PAGE");
                    mLastAction = action; // Update mLastAction
                    mPhotoEditFragment = new PhotoEditFragment();
                    // PHOTO_URI is copied from the broadcast and is null if the sender did not
                    // include it.
                    args.putString("PHOTO_URI", intent.getStringExtra("PHOTO_URI"));
                    mPhotoEditFragment.setArguments(args);
                    fragmentTransaction(true, mPhotoEditFragment, true);
                    break;
                case ACTION_POP_CAMERA_PAGE:
                    Log.d(TAG, "action = ACTION_POP_CAMERA_PAGE");
                    mLastAction = action; // Update mLastAction
                    // Must be set before window focus changes, which play or pause this camera's
                    // stream.
                    mCameraFragment = new CameraFragment();
                    fragmentTransaction(true, mCameraFragment, true);
                    break;
                case ACTION_POP_APK_INSTALL_PAGE:
                    Log.d(TAG, "action = ACTION_POP_APK_INSTALL_PAGE");
                    mLastAction = action; // Update mLastAction
                    // While this page is current, file progress, completion and sharing state are
                    // forwarded to it.
                    mApkInstallFragment = new ApkInstallFragment();
                    fragmentTransaction(true, mApkInstallFragment, true);
                    break;
                case ACTION_POP_SMART_CONTROL_PAGE:
                    Log.d(TAG, "action = ACTION_POP_SMART_CONTROL_PAGE");
                    mLastAction = action; // Update mLastAction
                    // The remote keyboard show and hide callbacks go to this newest instance.
                    mSmartControlFragment = new SmartControlFragment();
                    fragmentTransaction(true, mSmartControlFragment, true);
                    break;
                case ACTION_POP_SCREEN_CONTROL_PAGE:
                    Log.d(TAG, "action = ACTION_POP_SCREEN_CONTROL_PAGE");
                    mLastAction = action; // Update mLastAction
                    // onRemoteControlSetupResult passes the remote screen size to this instance
                    // when control is available.
                    mScreenControlFragment = new ScreenControlFragment();
                    fragmentTransaction(true, mScreenControlFragment, true);
                    break;
                case ACTION_POP_PERSONALIZE_PAGE:
                    Log.d(TAG, "action = ACTION_POP_PERSONALIZE_PAGE");
                    mLastAction = action; // Update mLastAction
                    PersonalizeFragment personalizeFragment = new PersonalizeFragment();
                    fragmentTransaction(true, personalizeFragment, true);
                    break;
                case ACTION_BACK_TO_MAIN:
                    Log.d(TAG, "action = ACTION_BACK_TO_MAIN");
                    // Leaving the camera or APK install page stops the stream right away, even if
                    // the rest of this case is deferred.
                    if (mLastAction.equals(ACTION_POP_CAMERA_PAGE) ||
                            mLastAction.equals(ACTION_POP_APK_INSTALL_PAGE)) {
                        getSenderBinder().stopStream();
                    }
                    // While paused, fragment transactions are not done. The request is counted and
                    // replayed by onResume, and the return leaves mLastAction on the current page.
                    if (isActivityPaused()) {
                        // Execute the rest action when this activity has resumed.
                        Log.d(TAG, "activity paused, execute action at resume");
                        mResumeBackToMainCount++;
                        return;
                    }
                    // Overlay page: pop one entry, then choose the page to record. Examples: from
                    // photo edit, record photo share. From settings while authorized, pop once
                    // more and record share. With a file stream, pop once more and record photo
                    // share. With a camera stream, pop once more and record share. If none apply,
                    // newAction stays empty and mLastAction becomes ACTION_BACK_TO_MAIN.
                    if (isPopBackStack()) { // Remove the extra one fragment from the stack.
                        getSupportFragmentManager().popBackStack();
                        if (mLastAction.equals(ACTION_POP_PHOTO_EDIT_PAGE)) {
                            // Back from photo editing to the photo share page.
                            newAction = ACTION_POP_PHOTO_SHARE_PAGE;
                        } else if (mLastAction.equals(ACTION_POP_SETTINGS_PAGE) &&
                                getSenderBinder().getConnectionStatus() == SenderService.ConnectionStatus.AUTHORIZED) {
                            // Pop once more to go back to the share page.
                            getSupportFragmentManager().popBackStack();
                            newAction = ACTION_POP_SHARE_PAGE;
                        } else if (getSenderBinder().getStreamType() == SenderService.STREAM_TYPE_FILE) {
                            // Back to the beginning to remove the pages stack.
                            getSupportFragmentManager().popBackStack();
                            newAction = ACTION_POP_PHOTO_SHARE_PAGE;
                        } else if (getSenderBinder().getStreamType() == SenderService.STREAM_TYPE_CAMERA) {
                            // Back to the beginning to remove the pages stack.
                            getSupportFragmentManager().popBackStack();
                            newAction = ACTION_POP_SHARE_PAGE;
                        }
                    } else {
                        getSenderBinder().stopStream();
                        getSenderBinder().disconnect();

                        List<Fragment> fragments = getSupportFragmentManager().getFragments();
                        // Only the fragment at index 2 is removed with the flip animation; the
                        // others are removed instantly.
                        for (int i = 0 ; i < fragments.size(); i++) {
                            if (fragments.get(i) != null) {
                                fragmentTransaction(false, fragments.get(i),
                                        i == 2);
                            }
                        }
                        // Hides any soft keyboard left open by the removed pages.
                        Utilities.collapseSoftKeyboardByView(getCurrentFocus());
                    }
                    break;
            }
            // Records newAction if a back-to-main pop picked one, otherwise the received action.
            // This also sets it for pages such as login and IP address that did not set it
            // earlier.
            mLastAction = (!newAction.isEmpty()) ? newAction : action;
            // On reaching the share page or the main page, the share fragment's active function is
            // reset to none if that fragment exists.
            if ((mLastAction.equals(ACTION_POP_SHARE_PAGE) ||
                    mLastAction.equals(ACTION_BACK_TO_MAIN)) && mShareFragment != null) {
                mShareFragment.setActiveFunction(ShareFragment.FUNCTION_NONE);
            }
            Log.d(TAG, "mLastAction = " + mLastAction);
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            Log.d(TAG, "onServiceConnected");
            // The binder exposes the service. Registering this activity as its callback is what
            // lets the service drive the pages.
            mSenderBinder = (SenderService.SenderBinder) binder;
            mSenderBinder.getService().setCallback(MainActivity.this);
        }
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "onServiceConnected");
        }
    };
}
