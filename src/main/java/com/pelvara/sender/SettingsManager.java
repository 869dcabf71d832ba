/*
 * Loads user settings from the private "settings" shared preferences into an in-memory
 * SettingsInfo and writes back only the fields that changed. init must run once before any other
 * call, since it opens the preferences and editor and builds the first snapshot. getSettingsInfo
 * hands out copies, which callers edit and pass to updateSettingsInfo; that method then keeps the
 * passed object as the current state. SW_VERSION is read from the app on each init and is never
 * stored.
 */
package com.pelvara.sender;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class SettingsManager {
    private static final String TAG = "SettingsManager";
    /**
     * Preference keys. Inside SettingsInfo the fields of the same names shadow them, while in this
     * class the bare names mean the keys.
     */
    private static final String USER_NAME = "SETTINGS_USER_NAME";
    private static final String PERSONALIZE_MENU = "SETTINGS_PERSONALIZE_MENU";
    private static final String SW_VERSION = "SETTINGS_SW_VERSION";
    private static final String IS_DEBUG_MODE = "SETTINGS_IS_DEBUG_MODE";
    private Context mContext;
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;
    private SettingsInfo mSettingsInfo;

    public class SettingsInfo {
        public String USER_NAME = "";
        public List<Integer> PERSONALIZE_MENU = new ArrayList<>();
        public String SW_VERSION = "";
        public boolean IS_DEBUG_MODE = false;

        public SettingsInfo() {
        }

        /**
         * Field-by-field copy, in which the copy and the source share one PERSONALIZE_MENU list
         * object.
         */
        public SettingsInfo(SettingsInfo settings) {
            this.USER_NAME = settings.USER_NAME;
            this.PERSONALIZE_MENU = settings.PERSONALIZE_MENU;
            this.SW_VERSION = settings.SW_VERSION;
            this.IS_DEBUG_MODE = settings.IS_DEBUG_MODE;
        }

        @Override
        public String toString() {
            return String.format("USER_NAME = %s, PERSONALIZE_MENU = %s, SW_VERSION = %s, IS_DEBUG_MODE = %s", USER_NAME, PERSONALIZE_MENU.toString(), SW_VERSION, IS_DEBUG_MODE);
        }
    }

    public SettingsManager(Context context) {
        mContext = context;
    }

    public void init() {
        Log.d(TAG, "init");
        mSettingsInfo = new SettingsInfo();

        mPreferences = mContext.getSharedPreferences("settings",Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();

        // The default name is the Bluetooth name when that is non-empty, else the device model,
        // and a stored USER_NAME wins over both.
        String defaultUserName = Utilities.getDeviceModelName();
        if (!Utilities.getBluetoothName().isEmpty())
        {
            defaultUserName = Utilities.getBluetoothName();
        }
        mSettingsInfo.USER_NAME = mPreferences.getString(USER_NAME, defaultUserName);
        mSettingsInfo.IS_DEBUG_MODE = mPreferences.getBoolean(IS_DEBUG_MODE, false);
        mSettingsInfo.SW_VERSION = Utilities.getAppVersionName();

        // The default menu order is the indices 0 to length-2 of menu_resource_ids, so the last
        // entry is left out; for example, 11 resources give [0, 1, ..., 9].
        List<Integer> menuList = new ArrayList<>();
        TypedArray menuIdArray = mContext.getResources().obtainTypedArray(R.array.menu_resource_ids);
        for (int i = 0; i < menuIdArray.length() - 1; i++) {
            menuList.add(i);
        }
        menuIdArray.recycle();
        String listString = new Gson().toJson(menuList);

        // The stored JSON list is used when present; otherwise the default just built goes through
        // the same parse.
        mSettingsInfo.PERSONALIZE_MENU = new Gson().fromJson (mPreferences.getString(PERSONALIZE_MENU, listString), new TypeToken<List<Integer>>(){}.getType());

        // Because the snapshot itself is passed, every comparison is equal, so nothing is written
        // here.
        updateSettingsInfo(mSettingsInfo);
    }

    public SettingsInfo getSettingsInfo() {
        Log.d(TAG, "getSettingsInfo: " + mSettingsInfo.toString());
        return new SettingsInfo(mSettingsInfo);
    }

    public void updateSettingsInfo(SettingsInfo info) {
        Log.d(TAG, "updateSettingsInfo");
        boolean needUpdate = false;

        if (!info.USER_NAME.equals(mSettingsInfo.USER_NAME)) {
            mEditor.putString(USER_NAME, info.USER_NAME);
            mSettingsInfo.USER_NAME = info.USER_NAME;
            needUpdate = true;
        }

        if (info.IS_DEBUG_MODE != mSettingsInfo.IS_DEBUG_MODE) {
            mEditor.putBoolean(IS_DEBUG_MODE, info.IS_DEBUG_MODE);
            mSettingsInfo.IS_DEBUG_MODE = info.IS_DEBUG_MODE;
            needUpdate = true;
        }

        // A changed menu list is saved as JSON, and the in-memory field is replaced along with the
        // whole object at the end.
        if (!info.PERSONALIZE_MENU.equals(mSettingsInfo.PERSONALIZE_MENU)) {
            mEditor.putString(PERSONALIZE_MENU, new Gson().toJson(info.PERSONALIZE_MENU));
            needUpdate = true;
        }

        if (needUpdate) {
            // commit writes synchronously on the calling thread, and nothing is written when no
            // field differs.
            mEditor.commit();
        }
        mSettingsInfo = info;
    }

    public boolean getDebugMode() {
        return mSettingsInfo.IS_DEBUG_MODE;
    }
}
