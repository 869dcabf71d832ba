// Stand-in for the update query of the maker's update library (com.coretronic.appupgrade), which no
// registry here serves. It asks the server named by the Java system property "ota.server.url" and
// fails without it. Written from this project's callers.
package com.coretronic.appupgrade;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Asks the update server which packages a channel offers. GET {@code <base>/ota?channel=<key>}
 * with the access key as the Authorization header; the listener is called on the main looper.
 */
public class OtaPackageQuery {

    private static final String TAG = "OtaPackageQuery";

    /** The Java system property holding the update server's base URL. */
    public static final String SERVER_URL_PROPERTY = "ota.server.url";

    private static final int TIMEOUT_MS = 10000;

    /**
     * Told the outcome of {@link #sendOtaInfoQuery()}.
     */
    public interface QueryStatusListener {
        void onQuerySuccess(OtaGsonPrimitives otaGsonPrimitives);

        void onQueryFailure();
    }

    private final String mChannelKey;
    private final String mApiAccessKey;
    private final QueryStatusListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public OtaPackageQuery(String channelKey, String apiAccessKey, QueryStatusListener listener) {
        mChannelKey = channelKey;
        mApiAccessKey = apiAccessKey;
        mListener = listener;
    }

    /**
     * Sends the query on a background thread.
     */
    public void sendOtaInfoQuery() {
        new Thread(() -> {
            OtaGsonPrimitives result = query();
            mMainHandler.post(() -> {
                if (result != null) {
                    mListener.onQuerySuccess(result);
                } else {
                    mListener.onQueryFailure();
                }
            });
        }, TAG).start();
    }

    /** The parsed reply, or null on any failure. */
    private OtaGsonPrimitives query() {
        String base = System.getProperty(SERVER_URL_PROPERTY);
        if (base == null || base.isEmpty()) {
            Log.i(TAG, "query: no server set in " + SERVER_URL_PROPERTY);
            return null;
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(base + "/ota?channel="
                    + URLEncoder.encode(mChannelKey, StandardCharsets.UTF_8.name()));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Authorization", mApiAccessKey);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "query: HTTP " + code);
                return null;
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(),
                    StandardCharsets.UTF_8)) {
                return new Gson().fromJson(reader, OtaGsonPrimitives.class);
            }
        } catch (Exception e) {
            Log.e(TAG, "query: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
