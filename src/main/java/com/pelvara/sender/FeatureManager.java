/*
 * Holds one table of feature settings keyed by numeric feature id, with values stored as decimal
 * strings. getInstance creates the single instance lazily under the class lock, and construction
 * fills the table with defaults through reset(). updateFeatureConfig merges a JSON object whose
 * names are feature ids into the table. getFeatureConfig reads a value back as an int, giving
 * CONFIG_ERROR for ids that have no entry. getAutoLayoutConfigInNumber turns the auto layout
 * setting into a count from 1 to 4. The table and context are static, so all callers share them.
 */
package com.pelvara.sender;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureManager {

    private static final String TAG = "FeatureManager";
    private static FeatureManager mInstance;
    private static HashMap<Integer, String> mConfiguration;
    private static Context mContext;

    /**
     * CONFIG_ERROR is never stored; getFeatureConfig returns it for ids missing from the table.
     */
    public static final int CONFIG_ERROR = -1;
    public static final int CONFIG_FALSE = 0;
    public static final int CONFIG_TRUE = 1;

    // feature ids
    public static final int FEATURE_WINDOWS_SENDER = 1;
    public static final int FEATURE_MAC_SENDER = 2;
    public static final int FEATURE_ANDROID_SENDER = 3;
    public static final int FEATURE_IOS_SENDER = 4;
    public static final int FEATURE_CHROME_BROWSER_SENDER = 5;
    public static final int FEATURE_CHROME_BOOK_SENDER = 6;

    public static final int FEATURE_AIRPLAY = 101;
    public static final int FEATURE_MIRACAST = 102;
    public static final int FEATURE_CHROMECAST = 103;

    public static final int FEATURE_AUTO_LAYOUT = 201;
    public static final int FEATURE_WHITEBOARD = 202;
    public static final int FEATURE_ANNOTATION = 203;
    public static final int FEATURE_EXTENDED_WHITEBOARD = 204;
    public static final int FEATURE_REMOTE_VIEW = 205;
    public static final int FEATURE_REMOTE_CONTROL = 206;
    public static final int FEATURE_REMOTE_CONTROL_SIMULATOR_ARROW_CURSOR = 207;

    public static final int FEATURE_OSD_MODERATION = 210;
    public static final int FEATURE_ADVANCED_REMOTE_VIEW = 211;
    public static final int FEATURE_ADVANCED_MODERATION = 212;

    public static final int FEATURE_LOG_MANAGER = 213;
    public static final int FEATURE_AUTO_LAUNCH = 214;
    /**
     * Ids 215 through 221 get no default in reset(), so they read as CONFIG_ERROR until a JSON
     * update supplies them.
     */
    public static final int FEATURE_WATERMARK = 215;
    public static final int FEATURE_LOGIN_CODE_MODE = 216;
    public static final int FEATURE_WIFI_AP_5G_CHANNEL = 217;
    public static final int FEATURE_POWER_ON_DLP_WHEN_CONNECT = 218;
    public static final int FEATURE_RUN_IN_BACKGROUND_WHEN_AUTO_LAUNCH = 219;
    public static final int FEATURE_LOG_LEVEL = 220;

    public static final int FEATURE_APK_INSTALL = 221;
    public static final int FEATURE_APK_INSTALL_NEW = 224;

    public static final int FEATURE_SMART_CONTROL_POWER_KEY = 225;
    public static final int FEATURE_SMART_CONTROL_OSD_MENU_KEY = 226;
    public static final int FEATURE_SMART_CONTROL_ARROW_CURSOR_SWIPE = 229;
    public static final int FEATURE_SMART_CONTROL_TEXT_VOICE = 230;
    public static final int FEATURE_SMART_CONTROL_SCREEN_CONTROL = 231;
    public static final int FEATURE_SMART_CONTROL_LASER_POINTER = 232;

    // auto layout definition
    public static final int CONFIG_ONE_LAYOUT = 101;
    /**
     * These are values of FEATURE_AUTO_LAYOUT, not feature ids, even though they share numbers
     * with 101 to 103 above.
     */
    public static final int CONFIG_TWO_LAYOUT = 102;
    public static final int CONFIG_THREE_LAYOUT = 103;
    public static final int CONFIG_FOUR_LAYOUT = 104;

    private FeatureManager(Context context) {
        // Keeps the application context, whose lifetime matches the static field that holds it.
        mContext = context.getApplicationContext();
        init();
    }

    public static synchronized FeatureManager getInstance(Context context) {
        // Only the first caller's context is used; later contexts are ignored.
        if(mInstance == null){
            mInstance = new FeatureManager(context);
        }

        return mInstance;
    }

    private void init() {
        Log.v(TAG, "init");
        mConfiguration = new HashMap<>();
        reset();
    }

    /**
     * Overwrites only the listed keys. Ids added by an update, such as 221, keep their last value.
     */
    public void reset() {
        mConfiguration.put(FEATURE_WINDOWS_SENDER, String.valueOf(CONFIG_FALSE));

        mConfiguration.put(FEATURE_MAC_SENDER, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_ANDROID_SENDER, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_IOS_SENDER, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_CHROME_BROWSER_SENDER, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_CHROME_BOOK_SENDER, String.valueOf(CONFIG_FALSE));

        mConfiguration.put(FEATURE_AIRPLAY, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_MIRACAST, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_CHROMECAST, String.valueOf(CONFIG_FALSE));

        // Defaults to one layout, which getAutoLayoutConfigInNumber reports as 1.
        mConfiguration.put(FEATURE_AUTO_LAYOUT, String.valueOf(CONFIG_ONE_LAYOUT));
        mConfiguration.put(FEATURE_WHITEBOARD, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_ANNOTATION, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_EXTENDED_WHITEBOARD, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_REMOTE_VIEW, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_REMOTE_CONTROL, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_REMOTE_CONTROL_SIMULATOR_ARROW_CURSOR, String.valueOf(CONFIG_FALSE));

        mConfiguration.put(FEATURE_OSD_MODERATION, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_ADVANCED_REMOTE_VIEW, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_ADVANCED_MODERATION, String.valueOf(CONFIG_FALSE));

        mConfiguration.put(FEATURE_LOG_MANAGER, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_AUTO_LAUNCH, String.valueOf(CONFIG_FALSE));

        mConfiguration.put(FEATURE_APK_INSTALL_NEW, String.valueOf(CONFIG_FALSE));

        mConfiguration.put(FEATURE_SMART_CONTROL_POWER_KEY, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_SMART_CONTROL_OSD_MENU_KEY, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_SMART_CONTROL_ARROW_CURSOR_SWIPE, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_SMART_CONTROL_TEXT_VOICE, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_SMART_CONTROL_SCREEN_CONTROL, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_SMART_CONTROL_LASER_POINTER, String.valueOf(CONFIG_FALSE));
    }

    public void updateFeatureConfig(String config) {
        try {
            JSONObject jsonObject = new JSONObject(config);

            // Counted by length(), since names() is null for an empty object.
            for(int i = 0; i<jsonObject.length(); i++) {
                // Names must be decimal ids and values must be JSON strings: {"202":"1"} stores
                // 202 as "1". A non-numeric name or a number value throws outside the
                // JSONException handler, and entries merged before it stay applied.
                int key = Integer.valueOf(jsonObject.names().getString(i));
                String value = (String) jsonObject.get(jsonObject.names().getString(i));
                mConfiguration.put(key, value);
                Log.d(TAG, "updateFeatureConfig: key = " + key + ", value = " + value);
            }

        } catch (JSONException ex) {
            // Malformed JSON is logged and the table is left as it was.
            Log.e(TAG, "updateFeatureConfig: json exception: " + ex.toString());
        }
    }

    public int getFeatureConfig(int featureId) {
        int ret = CONFIG_ERROR;
        if (mConfiguration != null && mConfiguration.containsKey(featureId)) {
            // A stored value that is not a decimal string makes Integer.valueOf throw here.
            ret = Integer.valueOf(mConfiguration.get(featureId));
        }
        Log.d(TAG, "getFeatureConfig: featureId = " + featureId + ", ret = " + ret);
        return ret;
    }

    /**
     * A stored "103" gives 3. CONFIG_ERROR or any value outside 101 to 104 keeps the default of 1.
     */
    public int getAutoLayoutConfigInNumber() {
        int ret = 1;

        switch (getFeatureConfig(FEATURE_AUTO_LAYOUT)) {
            case CONFIG_ONE_LAYOUT:
                ret = 1;
                break;

            case CONFIG_TWO_LAYOUT:
                ret = 2;
                break;

            case CONFIG_THREE_LAYOUT:
                ret = 3;
                break;

            case CONFIG_FOUR_LAYOUT:
                ret = 4;
                break;

            default:
                break;
        }
        return ret;
    }
}
