/*
 * Hosts the photo edit page. It shows the photo named by the PHOTO_URI argument and hands the
 * image view, the paint view and the page's undo, redo, save and exit buttons to the
 * PhotoEditTool, which does the editing. All of the wiring happens in onCreateView.
 */
package com.pelvara.sender;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class PhotoEditFragment 
        extends BaseFragment {

    private static final String TAG = "PhotoEditFragment";

    /**
     * Argument key for the photo's URI string. The fragment must be created with arguments holding
     * this key, since a missing bundle or value throws a NullPointerException in onCreateView.
     */
    public static final String PHOTO_URI = "PHOTO_URI";

    private MainActivity mMainActivity;

    private View mViewRoot = null;

    // The image is displayed through mImageView while edit texts/marks are drawn on mPaintView.
    private ImageView   mImageView;
    private PaintView   mPaintView;
    private PhotoEditTool mEditor;

    private Uri mUri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainActivity = (MainActivity)getActivity();

        mViewRoot = inflater.inflate(R.layout.photo_edit_page, container, false);

        mImageView = mViewRoot.findViewById(R.id.photo_edit_page_image);
        mPaintView = mViewRoot.findViewById(R.id.photo_edit_page_paint);
        mEditor    = mViewRoot.findViewById(R.id.photo_edit_page_editor);

        mUri = Uri.parse(getArguments().getString(PHOTO_URI));

        Log.v(TAG, "onCreateView: mUri = " + mUri.getPath());

        mEditor.setPaintView(mPaintView);
        mEditor.setImageView(mImageView);
        mEditor.setImageUri(mUri);
        // Tie the undo, redo, save and exit buttons to the editor.
        mEditor.setExternalButton(mViewRoot.findViewById(R.id.photo_edit_page_undo), PhotoEditTool.BUTTON_UNDO);
        mEditor.setExternalButton(mViewRoot.findViewById(R.id.photo_edit_page_redo), PhotoEditTool.BUTTON_REDO);
        mEditor.setExternalButton(mViewRoot.findViewById(R.id.photo_edit_page_save), PhotoEditTool.BUTTON_SAVE);
        mEditor.setExternalButton(mViewRoot.findViewById(R.id.photo_edit_page_exit), PhotoEditTool.BUTTON_EXIT);
        // Runs only after the paint view, image view, URI and all four buttons have been passed to
        // the editor.
        mEditor.initPaintValues();

        return mViewRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
