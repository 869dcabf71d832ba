/*
 * Shows the settings page, where the user can save or discard changes to the user name and debug
 * flag, and also shows the software version. onCreateView inflates the layout and caches the host
 * activity and context. onActivityCreated, which runs after it, wires three buttons to one shared
 * listener, hides the developer and upgrade sections and fills the fields from SettingsManager.
 * Save writes the edits back and, when the sender is authorised, also passes the new name to
 * updateSenderInfo; Exit reloads the stored values. The upgrade button queries an OTA service and
 * ends in either a toast or an upgrade dialog.
 */
package com.pelvara.sender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.coretronic.appupgrade.OtaGsonPrimitives;
import com.coretronic.appupgrade.OtaPackageQuery;

public class SettingsFragment extends BaseFragment {
    private static final String TAG = "SettingsFragment";

    private MainActivity mMainActivity = null;
    private View mViewRoot = null;
    private TextView mUserNameText;
    private SettingsManager mSettingsManager;
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast assumes the fragment is hosted by MainActivity; any other host throws
        // ClassCastException.
        mMainActivity = (MainActivity) getActivity();
        mContext = getContext();
        mViewRoot = inflater.inflate(R.layout.settings_page, container, false);

        // Cached because both the save and exit paths use this view; the other views are looked up
        // when needed.
        mUserNameText = mViewRoot.findViewById(R.id.settings_general_username_text);

        return mViewRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Relies on mViewRoot and mMainActivity set in onCreateView, which the fragment lifecycle
        // runs earlier.
        mSettingsManager = mMainActivity.getSettingsManager();

        mViewRoot.findViewById(R.id.settings_page_exit).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.settings_page_save).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.settings_upgrade_ota_button).setOnClickListener(btnClickListener);

        SettingsManager.SettingsInfo settingsInfo = mMainActivity.getSettingsManager().getSettingsInfo();
        // Each hide method clones the layout's current constraints, so hideUpgrade, cloning after
        // hideDeveloperOption has applied, keeps the developer views GONE. The OTA button wired
        // above ends up GONE as well.
        hideDeveloperOption();
        hideUpgrade();
        setUserName(settingsInfo.USER_NAME);
        setSwVersion(settingsInfo.SW_VERSION);
        setDebugMode(settingsInfo.IS_DEBUG_MODE);
    }

    /**
     * GONE takes the views out of the layout instead of leaving blank space, and all four changes
     * land in one applyTo pass.
     */
    private void hideDeveloperOption() {
        ConstraintSet constraintSet = new ConstraintSet();
        ConstraintLayout constraintLayout = mViewRoot.findViewById(R.id.settings_message_layout);

        constraintSet.clone(constraintLayout);

        constraintSet.setVisibility(R.id.settings_developer, View.GONE);
        constraintSet.setVisibility(R.id.settings_developer_separator, View.GONE);
        constraintSet.setVisibility(R.id.settings_developer_debug, View.GONE);
        constraintSet.setVisibility(R.id.settings_developer_debug_switch, View.GONE);

        constraintSet.applyTo(constraintLayout);
    }

    private void hideUpgrade() {
        ConstraintSet constraintSet = new ConstraintSet();
        ConstraintLayout constraintLayout = mViewRoot.findViewById(R.id.settings_message_layout);

        constraintSet.clone(constraintLayout);
        constraintSet.setVisibility(R.id.settings_upgrade, View.GONE);
        constraintSet.setVisibility(R.id.settings_upgrade_separator, View.GONE);
        constraintSet.setVisibility(R.id.settings_upgrade_ota, View.GONE);
        constraintSet.setVisibility(R.id.settings_upgrade_ota_button, View.GONE);

        constraintSet.applyTo(constraintLayout);
    }

    private void setUserName(String name){
        mUserNameText.setText(name);
    }

    private void setSwVersion(String version){
        TextView swVersionText = mViewRoot.findViewById(R.id.settings_about_version_text);
        swVersionText.setText(version);
    }

    private void setDebugMode(boolean isDebugMode)
    {
        Switch debugSwitch = mViewRoot.findViewById(R.id.settings_developer_debug_switch);
        debugSwitch.setChecked(isDebugMode);
    }

    /**
     * One listener serves all three buttons by switching on the clicked view's id. The soft
     * keyboard is collapsed after every click, including an id that matches no case.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.settings_page_exit: {
                    Log.d(TAG, "settings_page_exit");

                    // Reloading the stored values discards unsaved edits, so the page shows the
                    // saved values the next time it appears.
                    SettingsManager.SettingsInfo settingsInfo = mSettingsManager.getSettingsInfo();

                    setUserName(settingsInfo.USER_NAME);
                    setDebugMode(settingsInfo.IS_DEBUG_MODE);

                    // Back to main page
                    mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
                    break;
                }
                case R.id.settings_page_save: {
                    Log.d(TAG, "settings_page_save");

                    SettingsManager.SettingsInfo settingsInfo = mSettingsManager.getSettingsInfo();

                    // The object from getSettingsInfo is changed in place and then handed to
                    // updateSettingsInfo. The debug switch is read even though it is hidden; since
                    // setDebugMode filled it from the stored value, that value is saved back
                    // unchanged.
                    settingsInfo.USER_NAME = mUserNameText.getText().toString();
                    Switch debugSwitch = mViewRoot.findViewById(R.id.settings_developer_debug_switch);
                    settingsInfo.IS_DEBUG_MODE = debugSwitch.isChecked();

                    mSettingsManager.updateSettingsInfo(settingsInfo);
                    if(mMainActivity.getSenderBinder().getConnectionStatus() == SenderService.ConnectionStatus.AUTHORIZED) {
                        // When not connected the name is only stored locally.
                        mMainActivity.getSenderBinder().updateSenderInfo(SenderManager.INFO_TYPE_USERNAME, settingsInfo.USER_NAME);
                    }

                    // Back to main page
                    mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
                    break;
                }
                case R.id.settings_upgrade_ota_button: {
                    Log.d(TAG, "settings_upgrade_ota_button");
                    if(Utilities.isNetworkConnected()) {
                        queryOTAInfo();
                    }
                    else {
                        Utilities.toastMessage(mContext, mContext.getResources()
                                .getString(R.string.app_upgrade_network_not_connected));
                    }
                    break;
                }
            }

            Utilities.collapseSoftKeyboardByView(mMainActivity.getCurrentFocus());
        }
    };

    /**
     * Picks a channel code from Utilities.getSwType(); any type other than 1 or 2 shows a toast
     * and returns without querying. The outcome arrives in the listener passed to OtaPackageQuery.
     */
    private void queryOTAInfo() {
        Log.d(TAG, "queryOTAInfo");

        String apiKey = "CCP-API-KEY YOUR_API_KEY_ID:YOUR_API_KEY_SECRET";
        String channelCode;

        int type = Utilities.getSwType();

        // 1: release channel, 2: release candidate channel
        if(type == 1) {
            channelCode = "YOUR_RELEASE_CHANNEL_ID";
        } else if(type == 2) {
            channelCode = "YOUR_RELEASE_CANDIDATE_CHANNEL_ID";
        } else {
            Utilities.toastMessage(mContext, mContext.getResources().getString(R.string.app_upgrade_not_find_channel));
            return;
        }

        new OtaPackageQuery(channelCode, apiKey, new OtaPackageQuery.QueryStatusListener() {
            @Override
            public void onQuerySuccess(OtaGsonPrimitives otaGsonPrimitives) {
                Log.i(TAG, "onQuerySuccess");
                // These stay empty unless a matching package is found, and an empty version after
                // the loop selects the up-to-date toast.
                String packageName = "";
                String version = "";
                String filePath = "";
                String expectedChecksum = "";

                if (null != otaGsonPrimitives.getProduct()) {
                    Log.i(TAG, "-----product name: " + otaGsonPrimitives.getProduct().getName());
                }
                if (null != otaGsonPrimitives.getFirmware()) {
                    Log.i(TAG, "-----firmware name: " + otaGsonPrimitives.getFirmware().getName());
                }
                // A null software list skips the loop, so the query reports up to date.
                if (null != otaGsonPrimitives.getSoftwares()) {
                    for (OtaGsonPrimitives.SoftwareObj item:otaGsonPrimitives.getSoftwares()) {
                        Log.i(TAG, "-----software package name : " + item.getPackageName());
                        Log.i(TAG, "-----software name: " + item.getName());
                        Log.i(TAG, "-----software version: " + item.getVersion());
                        Log.i(TAG, "-----software package size: " + item.getPackageSize());
                        Log.i(TAG, "-----software checksum: " + item.getChecksum());
                        Log.i(TAG, "-----software url: " + item.getUri());

                        // The first entry whose package name matches this build's and whose
                        // version Utilities.isNeedUpgrade accepts is chosen; later entries are not
                        // examined.
                        if (item.getPackageName().equals(Utilities.getPackageNameWithBuildType())
                                && Utilities.isNeedUpgrade(item.getVersion())) {
                            packageName = item.getPackageName();
                            version = item.getVersion();
                            filePath = item.getUri();
                            expectedChecksum = item.getChecksum();
                            break;
                        }
                    }
                }

                if(version.isEmpty()) {
                    Utilities.toastMessage(mContext, mContext.getResources().getString(R.string.app_upgrade_up_to_date));
                }
                else {
                    Utilities.showOtaDialog(mContext, mMainActivity, packageName, version, filePath, expectedChecksum);
                }
            }

            // A failed query only shows a toast; nothing is retried.
            @Override
            public void onQueryFailure() {
                Log.i(TAG, "onQueryFailure");
                Utilities.toastMessage(mContext, mContext.getResources().getString(R.string.app_upgrade_query_failed));
            }
        }).sendOtaInfoQuery();
    }
}
