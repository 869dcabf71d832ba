/*
 * Drives one package-install transfer from the sender side. Once the activity exists, it opens a
 * content picker for package archives, and a returned file starts a binary stream on the sender
 * binder held by MainActivity. The result passed to onSomeoneSharingResult decides what happens
 * next: if false, the picked file's path is sent; if true, the user is asked whether to stop the
 * current streams and restart after a delay. Progress callbacks update the bar, and completion
 * broadcasts actions that go back to the main page. mUri is the shared state that links the pick
 * to the later send.
 */
package com.pelvara.sender;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * Lets the user pick a package archive, starts a binary stream on the sender binder, then sends
 * the picked file's path and shows the receive progress.
 */
public class ApkInstallFragment extends BaseFragment {

    private static final String TAG = "ApkInstallFragment";

    public static final String SHARE_TYPE = "SHARE_TYPE";
    public static final int SHARE_TYPE_NONE = 0;
    public static final int SHARE_TYPE_PHOTO = 1;
    public static final int SHARE_TYPE_PDF = 2;
    private static final int STOP_ALL_STREAMS_TASK_DELAY_MS = 1000;

    private static final int PICK_APK_REQUEST_CODE = 3;

    private static final int STATE_NONE = 0;
    private static final int STATE_GALLERY = 1;
    private static final int STATE_EDIT = 2;
    private static final int STATE_PLAY = 3;

    private MainActivity mMainActivity;
    private View mViewRoot = null;
    /**
     * Content Uri from the picker. It stays null until a successful pick, and
     * startFileTransmission sends nothing while it is null.
     */
    private Uri mUri;
    private TextView mProgressText;
    private ProgressBar mProgressbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The cast requires the fragment to be hosted by MainActivity, because every binder call
        // and broadcast here goes through this reference.
        mMainActivity = (MainActivity) getActivity();
        mViewRoot = inflater.inflate(R.layout.apk_install_page, container, false);

        Log.d(TAG, "onCreateView");

        return mViewRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        mViewRoot.findViewById(R.id.apk_install_page_exit).setOnClickListener(mClickListener);

        mProgressText = mViewRoot.findViewById(R.id.apk_install_page_download_text);
        mProgressbar = mViewRoot.findViewById(R.id.apk_install_page_progress);

        // The picker is launched from onActivityCreated, so it opens each time this fragment's
        // view is set up. The action is replaced with ACTION_GET_CONTENT below, and the
        // package-archive type plus the local-only extra limit what the chooser offers.
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "application/vnd.android.package-archive");
        i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        i.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(i, PICK_APK_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult requestCode = " + requestCode
                + ", resultCode = " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // Only the picker's request code is handled here; any other result just passes through the
        // super call.
        if (requestCode == PICK_APK_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // An OK result with no Uri leaves the page as it is: no stream starts and no
                // broadcast is sent.
                if (null != data.getData()) {
                    mUri = data.getData();
                    mMainActivity.getSenderBinder().startStream(SenderService.STREAM_TYPE_BINARY);
                }
            } else {
                // Any non-OK result, such as a cancelled pick, returns to the main page.
                mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
            }
        }
    }

    /**
     * Posting to the main looper runs the restart on the UI thread after delayMs, for example 1000
     * ms after the stop in the dialog's positive branch.
     */
    private void delayedStartStreaming(int delayMs){

        // Start the file transfer stream after the given delay
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMainActivity.getSenderBinder().startStream(SenderService.STREAM_TYPE_BINARY);
            }
        }, delayMs);
    }


    /**
     * A true result shows a confirm dialog, built on the UI thread through runOnUiThread; false
     * goes straight to sending the picked path.
     */
    public void onSomeoneSharingResult(boolean result) {
        Log.v(TAG, "onSomeoneSharingResult: result = " + result);

        if (result) {
            mMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    GenericDialog apkInstallDialog = new GenericDialog(getContext());
                    apkInstallDialog
                            .setTitle(getString(R.string.generic_dialog_warning_title))
                            .setMessage(getString(R.string.generic_dialog_apk_install_message))
                            .setButtonsText(getString(R.string.generic_dialog_positive),
                                    getString(R.string.generic_dialog_negative))
                            .setSizeRatio(0.85f, 0.40f)
                            .setClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    switch (view.getId()) {
                                        case R.id.generic_positive_button:
                                            Log.v(TAG, "btnClickListener: generic_positive_button");
                                            // Any active stream is stopped, and streaming is
                                            // restarted STOP_ALL_STREAMS_TASK_DELAY_MS (1000 ms)
                                            // later rather than at once.
                                            mMainActivity.getSenderBinder().controlStream(SenderManager.CONTROL_STREAM_STOP_ALL, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);

                                            // The status is read after the stop-all control, and
                                            // stopStream is called only if the stream has not
                                            // already reached STOP.
                                            int streamStatus = mMainActivity.getSenderBinder().getStreamStatus();
                                            Log.d(TAG, "btnClickListener: stream status = " + streamStatus);
                                            if (streamStatus != SenderService.StreamStatus.STOP) {
                                                mMainActivity.getSenderBinder().stopStream();
                                            }
                                            delayedStartStreaming(STOP_ALL_STREAMS_TASK_DELAY_MS);
                                            break;
                                        case R.id.generic_negative_button:
                                            Log.v(TAG, "btnClickListener: generic_negative_button");
                                            mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
                                            break;
                                        default:
                                            break;
                                    }

                                    // Reached after every button, so the dialog closes whichever
                                    // choice is made.
                                    apkInstallDialog.dismiss();
                                }
                            });
                    apkInstallDialog.show();
                }
            });
        } else {
            startFileTransmission();
        }
    }

    /**
     * FileUtil.from turns the content Uri into a File whose path is handed to the binder. An
     * IOException is only printed, so in that case nothing is sent and the user sees no error.
     */
    public void startFileTransmission() {
        Log.v(TAG, "startFileTransmission");

        if (null != mUri) {
            try {
                File file = FileUtil.from(getContext(), mUri);
                String filePath = file.getPath();
                mMainActivity.getSenderBinder().sendInstallFilePath(filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void onReceiveFilesDone() {
        Log.v(TAG, "onReceiveFilesDone");
        // The broadcast that returns to main is sent before the one that pops the smart control
        // page.
        mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
        mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_POP_SMART_CONTROL_PAGE"));
    }

    /**
     * Posting through the bar runs the view updates on the UI thread, whatever thread calls this.
     * The value is shown as a percentage: 42 gives the text "42 %" and bar position 42.
     */
    public void onReceiveFilesProgress(final int progress) {
        Log.v(TAG, "onReceiveFilesProgress");

        mProgressbar.post(new Runnable() {
            @Override
            public void run() {
                mProgressText.setText(progress + " %");
                mProgressbar.setProgress(progress);
            }
        });
    }

    /**
     * Handles only the exit button, which returns to the main page the same way a cancelled pick
     * does.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.apk_install_page_exit: {
                    Log.v(TAG, "btnClickListener: apk_install_page_exit");
                    mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
                }
                break;
                default:
                    break;
            }
        }
    };

}
