/*
 * Shows a one-screen message page built from fragment arguments: an image resource, a message text
 * and a button label, read under the three key constants. onCreateView inflates the layout and
 * stores the activity and root view. onActivityCreated runs afterwards, wires the clicks and fills
 * the views, so it depends on mViewRoot already being set. Both the page button and the exit
 * control broadcast the same back-to-main action through the activity.
 */
package com.pelvara.sender;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GenericMessageFragment extends BaseFragment {
    private static final String TAG = "GenericMessageFragment";

    /**
     * Argument keys: MAIN_IMAGE holds a drawable resource id as an int, and the other two hold
     * strings.
     */
    public static final String MAIN_IMAGE = "MAIN_IMAGE";
    public static final String MAIN_MESSAGE = "MAIN_MESSAGE";
    public static final String BUTTON_TEXT = "BUTTON_TEXT";

    private MainActivity mMainActivity;
    private View mViewRoot = null;

    private View.OnClickListener btnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int viewId = v.getId();
            // One handler serves both the button and the exit control, so either one leaves the
            // page the same way.
            if (viewId == R.id.generic_message_button || viewId == R.id.generic_message_page_exit)
            {
                Log.d(TAG, "generic_message_button/generic_message_page_exit");
                mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        // The cast expects the host activity to be a MainActivity; the click handler later uses
        // this reference to send the broadcast.
        mMainActivity = (MainActivity) getActivity();
        mViewRoot = inflater.inflate(R.layout.generic_message_page, container, false);

        return mViewRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        ImageTextButton button = mViewRoot.findViewById(R.id.generic_message_button);
        button.setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.generic_message_page_exit).setOnClickListener(btnClickListener);

        // Bundle.getInt gives 0 when MAIN_IMAGE was never put, and that id is passed on to
        // getDrawable as it is.
        int imageId = getArguments().getInt(MAIN_IMAGE);
        String mainMessage = getArguments().getString(MAIN_MESSAGE);
        String buttonText = getArguments().getString(BUTTON_TEXT);

        // setButtonText writes to whichever text view the button picked when it was built.
        button.setButtonText(buttonText);
        ((ImageView) mViewRoot.findViewById(R.id.generic_message_image)).setImageDrawable(getContext().getDrawable(imageId));
        ((TextView) mViewRoot.findViewById(R.id.generic_message_hint)).setText(mainMessage);
    }
}
