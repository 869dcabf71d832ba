/*
 * Login page that asks for a code for the room chosen earlier. Once the view is built,
 * onActivityCreated focuses the OtpView and opens the keyboard. It passes a completed code to the
 * activity's sender binder and shows the current RoomInfo's colors, its level, and either its ip
 * or its hostname depending on isIpConnection. The exit control broadcasts the back-to-main action
 * like the other pages.
 */
package com.pelvara.sender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mukesh.OtpView;

public class LoginFragment extends BaseFragment
{
    private static final String TAG = "LoginFragment";
    private MainActivity mMainActivity;
    private View mViewRoot = null;

    private View.OnClickListener btnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.login_page_exit:
                    Log.d(TAG, "login_page_exit");
                    mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        mMainActivity = (MainActivity) getActivity();
        mViewRoot = inflater.inflate(R.layout.login_page, container, false);
        return mViewRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mViewRoot.findViewById(R.id.login_page_exit).setOnClickListener(btnClickListener);

        final OtpView otpView = mViewRoot.findViewById(R.id.login_code_view);
        // Posted so that it runs after the view is attached and laid out; asking for focus and the
        // soft keyboard earlier can leave the keyboard hidden.
        otpView.post(() -> {
            otpView.requestFocus();
            ((InputMethodManager) getContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(otpView, InputMethodManager.SHOW_IMPLICIT);
        });

        // Runs when OtpView reports a complete code: the keyboard is collapsed first, then the
        // whole code goes to setLoginCode.
        otpView.setOtpCompletionListener(otp -> {
                Log.d("onOtpCompleted ", otp);
                Utilities.collapseSoftKeyboardByView(mMainActivity.getCurrentFocus());
                mMainActivity.getSenderBinder().setLoginCode(otp);
        });

        RoomInfoView roomInfoView = mViewRoot.findViewById(R.id.login_room_info);
        // The RoomInfo comes from an earlier page; IpAddressFragment sets only isIpConnection and
        // ip on it, which is why the hostname branch below depends on that flag.
        RoomInfo roomInfo = mMainActivity.getCurrentRoomInfo();
        roomInfoView.setColors(roomInfo.color1, roomInfo.color2);
        // The numeric level is turned into text with String.valueOf before it is shown.
        roomInfoView.setLevel(String.valueOf(roomInfo.level));
        if (roomInfo.isIpConnection)
        {
            roomInfoView.setHostname(roomInfo.ip);
        }
        else
        {
            roomInfoView.setHostname(roomInfo.hostname);
        }
    }
}
