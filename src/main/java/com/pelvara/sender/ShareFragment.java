/*
 * Shows the share page's grid of function buttons and turns each tap into an action. Each tap
 * records which function is active, then either calls the activity's sender binder to stream or
 * start remote view, or broadcasts an intent asking another part of the app to open a page.
 * onCreateView stores the host activity and root view, which onActivityCreated then needs in order
 * to wire every button to one shared listener, fill the room info view and lay out the buttons in
 * the saved personalize order. enableMirroring and enableAllMenuItems switch groups of buttons on
 * and off on the UI thread, and getActiveFunction reports the last recorded function.
 */
package com.pelvara.sender;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.util.ArrayList;
import java.util.List;

public class ShareFragment extends BaseFragment {
    private static final String TAG = "ShareFragment";
    /**
     * Codes stored in mActiveFunction. Each click case sets one, and FUNCTION_NONE means nothing
     * is active.
     */
    public static final int FUNCTION_MIRRORING = 0x01;
    public static final int FUNCTION_REMOTE_VIEW = 0x02;
    public static final int FUNCTION_PHOTO = 0x03;
    public static final int FUNCTION_DOCUMENT = 0x04;
    public static final int FUNCTION_CAMERA = 0x05;
    public static final int FUNCTION_SETTINGS = 0x06;
    public static final int FUNCTION_SMART_CONTROL = 0x07;
    public static final int FUNCTION_APK_INSTALL = 0x08;
    public static final int FUNCTION_SCREEN_CONTROL = 0x09;
    public static final int FUNCTION_PERSONALIZE = 0x0a;
    public static final int FUNCTION_NONE = 0x0;

    private MainActivity mMainActivity;
    private ImageTextButton mMirrorButton;

    /**
     * One listener serves every button and branches on the clicked view's id; the intent field is
     * reused by the photo, document and personalize cases.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        Intent intent;

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.share_mirror:
                    Log.d(TAG, "share_mirror");
                    // The toggle reads the button's selected state, which enableMirroring sets;
                    // because runOnUiThread runs at once when already on the UI thread, the state
                    // flips before this click returns. The button is then disabled for 300 ms so a
                    // quick second tap cannot start and stop the stream back to back.
                    enableMirroring(!mMirrorButton.isSelected());
                    mMirrorButton.setEnabled(false);
                    mMirrorButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mMirrorButton.setEnabled(true);
                        }
                    }, 300);
                    break;
                case R.id.share_remote_view:
                    Log.d(TAG, "share_remote_view");
                    mActiveFunction = FUNCTION_REMOTE_VIEW;
                    mMainActivity.getSenderBinder().startRemoteView();
                    break;
                case R.id.share_photo:
                    Log.d(TAG, "share_photo");
                    mActiveFunction = FUNCTION_PHOTO;
                    // Photo and document use the same action and differ only by SHARE_TYPE.
                    intent = new Intent("com.pelvara.sender.action.ACTION_POP_PHOTO_SHARE_PAGE");
                    intent.putExtra("SHARE_TYPE", FileShareFragment.SHARE_TYPE_PHOTO);
                    mMainActivity.sendBroadcast(intent);
                    break;
                case R.id.share_document:
                    Log.d(TAG, "share_document");
                    mActiveFunction = FUNCTION_DOCUMENT;
                    intent = new Intent("com.pelvara.sender.action.ACTION_POP_PHOTO_SHARE_PAGE");
                    intent.putExtra("SHARE_TYPE", FileShareFragment.SHARE_TYPE_PDF);
                    mMainActivity.sendBroadcast(intent);
                    break;
                case R.id.share_personalize:
                    Log.d(TAG, "share_personalize");
                    mActiveFunction = FUNCTION_PERSONALIZE;
                    intent = new Intent("com.pelvara.sender.action.ACTION_POP_PERSONALIZE_PAGE");
                    mMainActivity.sendBroadcast(intent);
                    break;
                case R.id.share_camera:
                    Log.d(TAG, "share_camera");
                    mActiveFunction = FUNCTION_CAMERA;
                    mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_POP_CAMERA_PAGE"));
                    break;
                case R.id.share_exit:
                    Log.d(TAG, "share_exit");
                    mActiveFunction = FUNCTION_NONE;
                    mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
                    break;
                case R.id.share_settings:
                    Log.d(TAG, "share_settings");
                    mActiveFunction = FUNCTION_SETTINGS;
                    mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_POP_SETTINGS_PAGE"));
                    break;
                case R.id.share_smart_control:
                    Log.d(TAG, "share_smart_control");
                    mActiveFunction = FUNCTION_SMART_CONTROL;
                    mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_POP_SMART_CONTROL_PAGE"));
                    break;
                case R.id.share_apk_install:
                    Log.d(TAG, "share_apk_install");
                    mActiveFunction = FUNCTION_APK_INSTALL;
                    mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_POP_APK_INSTALL_PAGE"));
                    break;
                case R.id.share_screen_control:
                    Log.d(TAG, "share_screen_control");
                    mActiveFunction = FUNCTION_SCREEN_CONTROL;
                    // Remote view and screen control make the same binder call and differ only in
                    // the function recorded.
                    mMainActivity.getSenderBinder().startRemoteView();
                    break;
                default:
                    break;
            }
        }
    };

    private int mActiveFunction = FUNCTION_NONE;
    private View mViewRoot = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity, or the cast throws ClassCastException; the root view is
        // kept for the lookups in the other methods.
        mMainActivity = (MainActivity) getActivity();
        mViewRoot = inflater.inflate(R.layout.share_page, container, false);
        return mViewRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView and relies on mViewRoot and mMainActivity being set there.
        mMirrorButton = mViewRoot.findViewById(R.id.share_mirror);
        mMirrorButton.setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.share_remote_view).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.share_photo).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.share_document).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.share_personalize).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.share_camera).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.share_exit).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.share_settings).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.share_smart_control).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.share_apk_install).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.share_screen_control).setOnClickListener(btnClickListener);

        RoomInfoView roomInfoView = mViewRoot.findViewById(R.id.share_room_info);
        RoomInfo roomInfo = mMainActivity.getCurrentRoomInfo();
        roomInfoView.setColors(roomInfo.color1, roomInfo.color2);
        roomInfoView.setLevel(String.valueOf(roomInfo.level));
        // IP connections show the address in the hostname label; other connections show the
        // hostname.
        if (roomInfo.isIpConnection) {
            roomInfoView.setHostname(roomInfo.ip);
        } else {
            roomInfoView.setHostname(roomInfo.hostname);
        }

        // Lays out the buttons from the saved order, which is a list of indices into
        // menu_resource_ids.
        reorderMenus(mMainActivity.getSettingsManager().getSettingsInfo().PERSONALIZE_MENU);
    }

    @Override
    public void onDestroyView()
    {
        Log.v(TAG, "onDestroyView");
        super.onDestroyView();
    }

    public void reorderMenus(List<Integer> personalizeMenu) {
        // Works on a copy, so the settings list passed in is not changed by the removals or the
        // appended entry.
        List<Integer> list = new ArrayList<>(personalizeMenu);
        if (FeatureManager.getInstance(getContext()).getFeatureConfig(FeatureManager.FEATURE_REMOTE_VIEW) == FeatureManager.CONFIG_FALSE) {
            // Integer.valueOf makes remove() drop the first matching value; remove(int) would drop
            // by position instead. Each entry is dropped when its feature is configured off.
            list.remove(Integer.valueOf(PersonalizeAdapter.MENU_TYPE_REMOTE_VIEW));
        }
        if (FeatureManager.getInstance(getContext()).getFeatureConfig(FeatureManager.FEATURE_REMOTE_CONTROL_SIMULATOR_ARROW_CURSOR) == FeatureManager.CONFIG_FALSE) {
            list.remove(Integer.valueOf(PersonalizeAdapter.MENU_TYPE_SMART_CONTROL));
        }
        if (FeatureManager.getInstance(getContext()).getFeatureConfig(FeatureManager.FEATURE_APK_INSTALL_NEW) == FeatureManager.CONFIG_FALSE) {
            list.remove(Integer.valueOf(PersonalizeAdapter.MENU_TYPE_APK_INSTALL));
        }
        if (FeatureManager.getInstance(getContext()).getFeatureConfig(FeatureManager.FEATURE_SMART_CONTROL_SCREEN_CONTROL) == FeatureManager.CONFIG_FALSE) {
            list.remove(Integer.valueOf(PersonalizeAdapter.MENU_TYPE_SCREEN_CONTROL));
        }
        list.add(PersonalizeAdapter.MENU_TYPE_PERSONALIZE); // personalize entry is always shown
        Log.d(TAG, "reorderMenus: list = " + list);

        // Layout changes are posted to the UI thread, and the filtered list is captured by the
        // runnable.
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getContext is null once the fragment is detached, and in that case the layout is
                // left as it is.
                if (list.size() > 0 && getContext() != null) {
                    TypedArray menuIdArray = getContext().getResources().obtainTypedArray(R.array.menu_resource_ids);
                    int firstId = menuIdArray.getResourceId(list.get(0), 0);
                    // All buttons are taken to share the parent ConstraintLayout of the first
                    // listed button.
                    ConstraintLayout layout = (ConstraintLayout)mViewRoot.findViewById(firstId).getParent();
                    ConstraintSet layoutConstraintSet = new ConstraintSet();
                    layoutConstraintSet.clone(layout);
                    // The first pass hides every menu button and is applied, so any index not in
                    // the list, whether dropped by a feature check or not chosen, stays gone.
                    for (int i = 0; i < menuIdArray.length(); i++) {
                        layoutConstraintSet.setVisibility(menuIdArray.getResourceId(i, 0), View.GONE);
                    }
                    layoutConstraintSet.applyTo(layout);
                    // A fresh set is cloned from the now-hidden layout, so only the listed buttons
                    // below are made visible again.
                    layoutConstraintSet = new ConstraintSet();
                    layoutConstraintSet.clone(layout);

                    // Entries fill a two-column grid: entry i goes in row i/2, in the left column
                    // when i is even and the right when odd. For example, i=5 is the third row in
                    // the right column, with its top tied below entry 3, the one above it in that
                    // column.
                    for (int i = 0; i < list.size(); i++) {
                        int id = menuIdArray.getResourceId(list.get(i), 0);
                        if (i == 0) {
                            // Pins the entry to the parent's start and top. Bias 0.8 pushes
                            // left-column entries toward the guideline.
                            layoutConstraintSet.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
                            layoutConstraintSet.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                            layoutConstraintSet.connect(id, ConstraintSet.END, R.id.share_center_vertical_guideline, ConstraintSet.START);
                            layoutConstraintSet.setHorizontalBias(id, 0.8f);
                        } else if (i == 1) {
                            layoutConstraintSet.connect(id, ConstraintSet.START, R.id.share_center_vertical_guideline, ConstraintSet.END);
                            layoutConstraintSet.connect(id, ConstraintSet.TOP, menuIdArray.getResourceId(list.get(i - 1), 0), ConstraintSet.TOP);
                            layoutConstraintSet.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
                            layoutConstraintSet.setHorizontalBias(id, 0.2f);
                        } else if (i % 2 == 0) {
                            layoutConstraintSet.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
                            layoutConstraintSet.connect(id, ConstraintSet.TOP, menuIdArray.getResourceId(list.get(i - 2), 0), ConstraintSet.BOTTOM);
                            layoutConstraintSet.connect(id, ConstraintSet.END, R.id.share_center_vertical_guideline, ConstraintSet.START);
                            layoutConstraintSet.setHorizontalBias(id, 0.8f);
                        } else {
                            layoutConstraintSet.connect(id, ConstraintSet.START, R.id.share_center_vertical_guideline, ConstraintSet.END);
                            layoutConstraintSet.connect(id, ConstraintSet.TOP, menuIdArray.getResourceId(list.get(i - 2), 0), ConstraintSet.BOTTOM);
                            layoutConstraintSet.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
                            layoutConstraintSet.setHorizontalBias(id, 0.2f);
                        }
                        layoutConstraintSet.setVisibility(id, View.VISIBLE);
                    }
                    layoutConstraintSet.applyTo(layout);
                    // The TypedArray is recycled only after the last getResourceId call.
                    menuIdArray.recycle();
                }
            }
        });
    }

    public void enableMirroring(boolean enable) {
        Log.d(TAG, "enableMirroring enable = " + enable);
        // The active function is set before the UI update is posted and the stream call is made,
        // so a read right after this call returns the new state.
        mActiveFunction = enable ? FUNCTION_MIRRORING : FUNCTION_NONE;

        mMainActivity.runOnUiThread(() -> {
            mMirrorButton.setSelected(enable);

            // These sharing buttons are disabled while mirroring is on and enabled when it is off.
            List<Integer> idList = new ArrayList<>();
            idList.add(R.id.share_remote_view);
            idList.add(R.id.share_photo);
            idList.add(R.id.share_document);
            idList.add(R.id.share_camera);
            idList.add(R.id.share_apk_install);
            idList.add(R.id.share_screen_control);

            // Under a moderator lock only remote view is toggled, and the other buttons keep
            // whatever state they had.
            if (!mMainActivity.getSenderBinder().isModeratorLocked()) {
                for (int id : idList) {
                    mViewRoot.findViewById(id).setEnabled(!enable);
                }
            } else {
                mViewRoot.findViewById(R.id.share_remote_view).setEnabled(!enable);
            }
        });

        // The stream starts or stops on the calling thread, not inside the posted UI block.
        if (enable) {
            mMainActivity.getSenderBinder().startStream(SenderService.STREAM_TYPE_VIDEO);
        } else {
            mMainActivity.getSenderBinder().stopStream();
        }
    }

    /**
     * Mirror and smart control always follow enable, while remote view, personalize, exit and
     * settings are never touched here. For example, enable true while the stream status is PLAY or
     * above enables only mirror and smart control.
     */
    public void enableAllMenuItems(boolean enable) {
        mMainActivity.runOnUiThread(() -> {
            List<Integer> idList = new ArrayList<>();
            idList.add(R.id.share_mirror);
            idList.add(R.id.share_smart_control);

            // The sharing buttons are always disabled with the rest, but re-enabled only while the
            // stream is stopped or connecting.
            if (mMainActivity.getSenderBinder().getStreamStatus() < SenderService.StreamStatus.PLAY || !enable) {
                idList.add(R.id.share_photo);
                idList.add(R.id.share_document);
                idList.add(R.id.share_camera);
                idList.add(R.id.share_apk_install);
                idList.add(R.id.share_screen_control);
            }

            for (int id : idList) {
                mViewRoot.findViewById(id).setEnabled(enable);
            }
        });
    }

    /**
     * Lets other code overwrite the recorded function, for example to clear it to FUNCTION_NONE.
     */
    public void setActiveFunction(int function) {
        mActiveFunction = function;
    }

    public int getActiveFunction() {
        return mActiveFunction;
    }
}
