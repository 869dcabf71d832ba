package com.pelvara.sender;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Remote view page: shows the receiver's screen full screen in a web view, from the URL the
 * receiver answered with before this page was opened. Leaving stops the remote view.
 */
public class RemoteViewFragment extends BaseFragment {

    private static final String TAG = "RemoteViewFragment";

    protected MainActivity mMainActivity;
    private View mViewRoot = null;
    protected WebView mWebView;

    private final int mLayoutId;
    private final int mWebViewId;
    private final int mExitId;

    public RemoteViewFragment() {
        this(R.layout.remote_view_page, R.id.remote_view_page_web, R.id.remote_view_page_exit);
    }

    /**
     * For pages that show the same web view from their own layout.
     */
    protected RemoteViewFragment(int layoutId, int webViewId, int exitId) {
        mLayoutId = layoutId;
        mWebViewId = webViewId;
        mExitId = exitId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainActivity = (MainActivity) getActivity();
        mViewRoot = inflater.inflate(mLayoutId, container, false);
        return mViewRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mViewRoot.findViewById(mExitId).setOnClickListener(v -> {
            Log.d(TAG, "exit");
            mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
        });

        mWebView = mViewRoot.findViewById(mWebViewId);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Pages and redirects load in this view, not in a browser.
        mWebView.setWebViewClient(new WebViewClient());
        String url = mMainActivity.getSenderBinder().getRemoteViewUrl();
        Log.d(TAG, "onActivityCreated: url = " + url);
        mWebView.loadUrl(url);

        mMainActivity.hideSystemUI();
    }

    @Override
    public void onDestroyView() {
        Log.v(TAG, "onDestroyView");
        mMainActivity.getSenderBinder().stopRemoteView();
        mMainActivity.setDefaultSystemUiVisibility();
        super.onDestroyView();
    }
}
