/*
 * Page where the user types an IP address to connect by address. The connect control reads the
 * four-part value from IpEditTextView and shows a toast if it is incomplete. Otherwise it stores a
 * RoomInfo marked as an IP connection on the activity, hides the keyboard and then calls the
 * activity's media projection permission request. The exit control broadcasts the back-to-main
 * action. The listener looks views up from mViewRoot, which onCreateView sets before
 * onActivityCreated attaches it.
 */
package com.pelvara.sender;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class IpAddressFragment extends BaseFragment
{
    private static final String TAG = "IpAddressFragment";

    private MainActivity mMainActivity;
    private View mViewRoot = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        mMainActivity = (MainActivity) getActivity();

        mViewRoot = inflater.inflate(R.layout.ip_address_page, container, false);

        return mViewRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mViewRoot.findViewById(R.id.ip_address_page_exit).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.ip_address_page_connect).setOnClickListener(btnClickListener);
    }

    private View.OnClickListener btnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.ip_address_page_connect:
                    Log.d(TAG, "ip_address_page_connect");
                    IpEditTextView ipEditView = mViewRoot.findViewById(R.id.ip_address_page_ip_edit);
                    String ip = ipEditView.getIpText();
                    // getIpText returns null unless all four parts are non-empty, for example when
                    // the parts are 192, 168, 1 and an empty fourth.
                    if (ip == null) {
                        Utilities.toastMessage(getContext(),
                                getString(R.string.message_invalid_ip_address));
                        return;
                    }

                    // Only the connection flag and the address are set on this RoomInfo here.
                    RoomInfo ipRoomInfo = new RoomInfo();
                    ipRoomInfo.isIpConnection = true;
                    ipRoomInfo.ip = ip;

                    // Stored on the activity before the permission request; LoginFragment reads it
                    // back through getCurrentRoomInfo and shows ip when isIpConnection is set.
                    mMainActivity.setCurrentRoomInfo(ipRoomInfo);

                    // make keyboard hide
                    ipEditView.clearFocus();
                    // The view passed in is whatever the activity reports as focused once the edit
                    // view has dropped focus.
                    Utilities.collapseSoftKeyboardByView(mMainActivity.getCurrentFocus());

                    mMainActivity.requestMediaProjectionPermission();

                    break;
                case R.id.ip_address_page_exit:
                    Log.d(TAG, "ip_address_page_exit");
                    mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
                    break;
            }
        }
    };
}
