/*
 * Shows photos or a single PDF that the user picks through the system content picker as a
 * horizontal, page-by-page viewer, and streams those files through the activity's sender binder.
 * onActivityCreated launches the picker. onActivityResult passes the chosen URIs to an
 * AsyncFileHandler pointed at the cache directory; that handler reports each saved copy through
 * onSaveOneDone and the end of saving through onSaveAllDone, which enables the play button.
 * mUriList, mImageIndex and mState are shared by the click handlers, the scroll listener and the
 * public stream hooks. mState becomes STATE_PLAY only in startFileTransmission, and the scroll
 * listener sends page changes to the stream only in that state.
 */
package com.pelvara.sender;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileShareFragment extends BaseFragment
        implements AsyncFileHandler.OnSaveListener,
                   ActivityEvents {
    private static final String TAG = "FileShareFragment";
    private View mViewRoot = null;
    private MainActivity mMainActivity;

    /**
     * Request code that onActivityResult matches to recognise the picker result started in
     * onActivityCreated.
     */
    private static final int PICK_PHOTO_REQUEST_CODE = 2;
    /**
     * Argument key read in onCreateView: photo mode allows multi-select images, PDF mode allows a
     * single document and hides the remove button.
     */
    public static final String SHARE_TYPE = "SHARE_TYPE";
    public static final int SHARE_TYPE_NONE = 0;
    public static final int SHARE_TYPE_PHOTO = 1;
    public static final int SHARE_TYPE_PDF = 2;
    /**
     * Screen states kept in mState: GALLERY after recycler setup or a stop, EDIT while the edit
     * page is open, PLAY after startFileTransmission; NONE holds only until the first
     * initRecyclerView, since nothing sets it back.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_GALLERY = 1;
    private static final int STATE_EDIT = 2;
    private static final int STATE_PLAY = 3;

    private RecyclerView mRecyclerView;
    private TextView mPageIndicator;
    private ImageButton mPlayButton;
    private ConstraintLayout mStopLayout;
    private LinearSnapHelper mSnapHelper;
    private FileShareAdapter mAdapter;

    private List<Uri> mUriList = new ArrayList<>();
    /**
     * Zero-based position of the page shown; the indicator displays it plus one.
     */
    private int mImageIndex = 0;
    private int mState = STATE_NONE;
    private int mShareType = SHARE_TYPE_NONE;


    /**
     * Shared handler for all five page buttons, dispatched by view id and registered in
     * onActivityCreated.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.file_share_page_start:
                    Log.v(TAG, "btnClickListener: file_share_page_start");

                    // Starting is ignored until at least one saved file has arrived through
                    // onSaveOneDone.
                    if (mUriList.isEmpty()) {
                        break;
                    }

                    // The stream starts here, but mState changes to STATE_PLAY only once
                    // startFileTransmission runs.
                    mMainActivity.getSenderBinder().startStream(SenderService.STREAM_TYPE_FILE);

                    mStopLayout.setVisibility(View.VISIBLE);
                    setFullScreen(true);
                    break;

                case R.id.file_share_page_stop:
                    Log.v(TAG, "btnClickListener: file_share_page_stop");
                    mMainActivity.getSenderBinder().stopStream();

                    mStopLayout.setVisibility(View.GONE);
                    setFullScreen(false);
                    mState = STATE_GALLERY;
                    break;

                case R.id.file_share_page_exit:
                    Log.v(TAG, "btnClickListener: file_share_page_exit");

                    // Returning to the main page is requested by broadcast rather than done by
                    // this fragment.
                    mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));

                    mState = STATE_GALLERY;
                    break;

                case R.id.file_share_page_remove:
                    Log.v(TAG, "btnClickListener: file_share_page_remove");
                    GenericDialog removeDialog = new GenericDialog(getContext());

                    removeDialog.setTitle(getString(R.string.file_share_delete_photo))
                                .setButtonsText(getString(R.string.remove_photo_dialog_positive),
                                            getString(R.string.remove_photo_dialog_negative))
                                .setSizeRatio(0.85f, 0.2f)
                                .setClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        switch (v.getId()) {
                                            case R.id.generic_positive_button:
                                                Log.v(TAG, "btnClickListener: generic_positive_button");

                                                // The index and item count are read when the
                                                // positive button is tapped, not when the dialog
                                                // opens.
                                                int index = mImageIndex;
                                                int lastIdx = mRecyclerView.getAdapter().getItemCount()-1;

                                                // A lone remaining item is never removed; the page
                                                // is left instead. With 3 items at index 2 the index
                                                // moves back to 1, while at index 0 it stays 0 and
                                                // the next item takes that position.
                                                if (lastIdx == 0) {
                                                    // Remove the last image => back to main
                                                    mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
                                                } else if (index == lastIdx) {
                                                    // Remove the image at the last index
                                                    mAdapter.removeItem(index);
                                                    setPageIndex(index-1);
                                                } else {
                                                    mAdapter.removeItem(index);
                                                    setPageIndex(index);
                                                }
                                                break;

                                            case R.id.generic_negative_button:
                                                Log.v(TAG, "btnClickListener: generic_negative_button");
                                                break;
                                        }
                                        // Either button closes the dialog, because GenericDialog
                                        // does not dismiss itself on click.
                                        removeDialog.dismiss();
                                    }
                                })
                                .show();
                    break;

                case R.id.file_share_page_edit:
                    Log.v(TAG, "btnClickListener: file_share_page_edit");
                    // Nothing to edit while no file has loaded yet.
                    if (mUriList.isEmpty()) {
                        break;
                    }

                    // mState stays STATE_EDIT until a stop, exit or recycler setup resets it.
                    mState = STATE_EDIT;

                    Intent intent = new Intent("com.pelvara.sender.action.ACTION_POP_PHOTO_EDIT_PAGE");
                    // The edit page receives the current page's URI as a string;
                    // updateFileShareList later replaces that page with the cache file named after
                    // the same index.
                    intent.putExtra("PHOTO_URI", mUriList.get(mImageIndex).toString());
                    mMainActivity.sendBroadcast(intent);
                    break;
            }
        }
    };

    /**
     * Updates the page index once a drag or fling settles, which with the attached
     * LinearSnapHelper is after snapping to a page.
     */
    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            /* scrolling stopped */
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                int currentPosition =
                        ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

                // When no item is fully on screen, the previous index is kept.
                if (currentPosition != RecyclerView.NO_POSITION) {
                    setPageIndex(currentPosition);
                    Log.v(TAG, "onScrollStateChanged: position = " + currentPosition);

                    // During playback each settled page is also sent to the stream as the file
                    // index.
                    if (mState == STATE_PLAY) {
                        sendFileIndex(currentPosition);
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainActivity = (MainActivity) getActivity();

        mViewRoot = inflater.inflate(R.layout.file_share_page, container, false);
        // The SHARE_TYPE argument must be present, because casting a missing (null) value to int
        // throws NullPointerException.
        mShareType = (int) getArguments().get(SHARE_TYPE);
        mRecyclerView = mViewRoot.findViewById(R.id.file_share_page_recycler_view);
        Log.d(TAG, "onCreateView share type: " + mShareType);

        return mViewRoot;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mPageIndicator = mViewRoot.findViewById(R.id.file_share_page_indicator);
        mPlayButton = mViewRoot.findViewById(R.id.file_share_page_start);
        mStopLayout = mViewRoot.findViewById(R.id.file_share_page_stop_layout);

        // Register button click listener
        mViewRoot.findViewById(R.id.file_share_page_stop).setOnClickListener(mClickListener);
        mViewRoot.findViewById(R.id.file_share_page_exit).setOnClickListener(mClickListener);
        mViewRoot.findViewById(R.id.file_share_page_remove).setOnClickListener(mClickListener);
        mViewRoot.findViewById(R.id.file_share_page_edit).setOnClickListener(mClickListener);
        mPlayButton.setOnClickListener(mClickListener);
        // Play stays disabled until onSaveAllDone reports that saving has finished.
        mPlayButton.setEnabled(false);

        // The intent is built with ACTION_PICK, but its action is replaced with ACTION_GET_CONTENT
        // before launch, so only the data, type and extras set here carry over.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (mShareType == SHARE_TYPE_PHOTO) {
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        } else if (mShareType == SHARE_TYPE_PDF) {
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "application/pdf");
            mViewRoot.findViewById(R.id.file_share_page_remove).setVisibility(View.GONE);
        }

        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, PICK_PHOTO_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_PHOTO_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // If a stream is already at PLAY or beyond, a return to main is requested, yet the
                // new selection is still loaded below.
                if (mMainActivity.getSenderBinder().getStreamStatus() >= SenderService.StreamStatus.PLAY) {
                    Log.d(TAG, "onActivityResult: stream playing, back to main");
                    mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
                }

                // The old list is cleared here, and onSaveOneDone appends the new saved copies.
                mUriList.clear();

                AsyncFileHandler fileHandler = new AsyncFileHandler(getContext());
                fileHandler.setOnSaveListener(this);
                fileHandler.setPath(mMainActivity.getCacheDir().toString());

                if (mShareType == SHARE_TYPE_PHOTO) {
                    List<Uri> clipDataList = new ArrayList<>();

                    // A multi-select result arrives as ClipData, while a single pick may come only
                    // through getData, so the code checks both.
                    if (data.getClipData() != null) {
                        int count = data.getClipData().getItemCount();

                        for (int i = 0; i < count; i++) {
                            Uri imageUri = data.getClipData().getItemAt(i).getUri();
                            Log.d(TAG, "onActivityResult: imageUri = " + imageUri.getPath());
                            clipDataList.add(imageUri);
                        }
                    } else if (data.getData() != null) {
                        clipDataList.add(data.getData());
                    }

                    if (!clipDataList.isEmpty()) {
                        fileHandler.setImageUris(clipDataList);
                    }

                } else if (mShareType == SHARE_TYPE_PDF) {
                    if (data.getData() != null) {
                        fileHandler.setPdfUri(data.getData());
                    }
                }

                // The handler is started only when it reports ready; otherwise no saving starts
                // here.
                if (fileHandler.isReady()) {
                    fileHandler.start();
                }

            } else { // If no file is selected or cancel
                mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
            }

            // mAdapter and mSnapHelper are created only in initRecyclerView, which runs for both
            // outcomes, so later adapter and snap calls depend on this step.
            initRecyclerView();
        }
    }

    /**
     * Consumes the back press only during playback, stopping the stream and restoring the gallery
     * layout; otherwise it returns false so the caller handles it.
     */
    @Override
    public boolean onBackPressed() {
        Log.v(TAG, "onBackPressed");

        if (mState == STATE_PLAY) {

            mMainActivity.getSenderBinder().stopStream();

            mStopLayout.setVisibility(View.GONE);
            setFullScreen(false);
            mState = STATE_GALLERY;
            return true;
        }

        return false;
    }

    /**
     * Each call builds a new horizontal layout manager, an adapter over mUriList and a snap
     * helper, and resets to the first page.
     */
    private void initRecyclerView() {
        mState = STATE_GALLERY;

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                                                                    RecyclerView.HORIZONTAL,
                                                                    false);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new FileShareAdapter(getContext(), mUriList);
        mRecyclerView.setAdapter(mAdapter);

        mSnapHelper = new LinearSnapHelper();
        mRecyclerView.addOnScrollListener(mScrollListener);
        mSnapHelper.attachToRecyclerView(mRecyclerView);

        // Shows "1 / N", where N is the adapter's current count.
        setPageIndex(0);
    }

    /**
     * The list and view updates are posted to the main looper; a null URI or one with an empty
     * path is dropped before posting.
     */
    @Override
    public synchronized void onSaveOneDone(Uri uri) {
        Log.v(TAG, "onSaveOneDone");

        // Notify need to run on main thread
        if (uri == null || uri.getPath().isEmpty())
            return;

        // Re-applying the same index makes the indicator's total grow with each saved file, for
        // example "1 / 1" and then "1 / 2".
        new Handler(Looper.getMainLooper()).post(()->{
            Log.v(TAG, "onSaveOneDone: uri = " + uri.getPath());
            mUriList.add(uri);
            mRecyclerView.getAdapter().notifyDataSetChanged();
            setPageIndex(mImageIndex);
        });
    }

    /**
     * Enabling play is posted to the main thread because the button is a view.
     */
    @Override
    public synchronized void onSaveAllDone() {
        Log.v(TAG, "onSaveAllDone");

        new Handler(Looper.getMainLooper()).post(()->{
            mPlayButton.setEnabled(true);
        });
    }

    /**
     * Rewrites the indicator as a one-based position over the adapter's count, so index 0 of 3
     * shows "1 / 3".
     */
    private void setPageIndex(int index) {
        mImageIndex = index;
        mPageIndicator.setText(Integer.toString(mImageIndex+1) + " / " +
                                Integer.toString(mRecyclerView.getAdapter().getItemCount()));
    }

    /**
     * Tells the running stream the current file index, with no other control command.
     */
    private void sendFileIndex(int index) {
        Log.v(TAG, "sendFileIndex: index = " + index);

        mMainActivity.getSenderBinder().controlStream(SenderManager.CONTROL_STREAM_NONE, index);
    }

    /**
     * Switches the adapter's full-screen mode and re-snaps to the current page; the 200 ms delay
     * lets the snap posted by snapToPosition run before the constraints change.
     */
    private void setFullScreen(boolean enable) {
        mAdapter.setFullScreen(enable);
        mAdapter.notifyDataSetChanged();

        snapToPosition(mImageIndex);

        /* Change the layout constraints after a short delay */
        mRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // beginDelayedTransition must come before applyTo so that the constraint change is
                // animated.
                TransitionManager.beginDelayedTransition((ConstraintLayout) mViewRoot);

                ConstraintLayout mainLayout = (ConstraintLayout)mViewRoot;
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(mainLayout);

                // Full screen pins the content to the parent's top and bottom; otherwise it sits
                // between the top and bottom menus.
                if (enable) {
                    constraintSet.connect(R.id.file_share_page_content_cl,
                            ConstraintSet.TOP,
                            ConstraintSet.PARENT_ID,
                            ConstraintSet.TOP);
                    constraintSet.connect(R.id.file_share_page_content_cl,
                            ConstraintSet.BOTTOM,
                            ConstraintSet.PARENT_ID,
                            ConstraintSet.BOTTOM);
                } else {
                    constraintSet.connect(R.id.file_share_page_content_cl,
                            ConstraintSet.TOP,
                            R.id.file_share_page_top_menu,
                            ConstraintSet.BOTTOM);

                    constraintSet.connect(R.id.file_share_page_content_cl,
                            ConstraintSet.BOTTOM,
                            R.id.file_share_page_bottom_menu,
                            ConstraintSet.TOP);
                }

                constraintSet.applyTo(mainLayout);
            }
        }, 200);
    }

    /**
     * scrollToPosition only ensures the item is laid out, not centred; the posted step waits for
     * that layout, then scrolls by the distance LinearSnapHelper computes so the page lands where
     * a fling would snap.
     */
    private void snapToPosition(int position) {
        // Temporarily attach the target to RecyclerView
        mRecyclerView.scrollToPosition(position);

        // Find the view and match the location
        mRecyclerView.post(()->{
            RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
            View targetView = layoutManager.findViewByPosition(position);
            // If the item is still not laid out after the post, no correction is made.
            if (targetView == null) {
                Log.e(TAG, "snapToPosition: cant find target View for initial snap");
                return;
            }
            int[] snapDistance = mSnapHelper.calculateDistanceToFinalSnap(layoutManager, targetView);
            if (snapDistance[0] != 0 || snapDistance[1] != 0) {
                mRecyclerView.scrollBy(snapDistance[0], snapDistance[1]);
            }
        });
    }

    /**
     * Resolves each URI to a file path with FileUtil.from and passes the paths to the sender
     * binder. A URI that throws IOException is left out, so the array can be shorter than
     * mUriList.
     */
    public void startFileTransmission() {
        Log.v(TAG, "startFileTransmission");

        List<String> filenameList = new ArrayList<>();

        for (Uri uri : mUriList) {
            Log.v(TAG, "startFileTransmission: uri = " + uri.getPath());

            try {
                File file = FileUtil.from(getContext(), uri);
                filenameList.add(file.getPath());
                Log.d(TAG, "startFileTransmission: file path: " + file.getPath());

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String[] filenameArray = filenameList.toArray(new String[0]);
        mMainActivity.getSenderBinder().sendFilePaths(filenameArray);
        mState = STATE_PLAY;
    }

    /**
     * Does nothing outside playback. The stream is stopped on the caller's thread, while the view
     * changes are posted to mStopLayout's queue so they run on the UI thread; mState is reset
     * before those changes run.
     */
    public void stopFileSharing() {
        Log.v(TAG, "stopFileSharing");

        if (mState == STATE_PLAY) {

            mMainActivity.getSenderBinder().stopStream();

            mStopLayout.post(()->{
                mStopLayout.setVisibility(View.GONE);
                setFullScreen(false);
            });

            mState = STATE_GALLERY;
        }
    }

    public void updateFileShareList() {
        Log.v(TAG, "updateFileShareList: mImageIndex = " + mImageIndex);

        if (mRecyclerView == null)
            return;

        // Replaces the current page with the edited cache file, so index 2 maps to image_2.jpg in
        // the cache directory; the method returns early if the view was never created.
        File file = new File(mMainActivity.getCacheDir(), "image_" + mImageIndex + ".jpg");

        Uri newUri = Uri.fromFile(file);
        mAdapter.setItem(mImageIndex, newUri);
    }

    /**
     * Re-sends the current page index to the stream whatever mState is.
     */
    public void onReceiveFilesDone() {
        Log.v(TAG, "onReceiveFilesDone");

        sendFileIndex(mImageIndex);
    }
}
