/*
 * Base fragment that passes each created root view to Utilities.collapseSoftKeyboardByView and
 * registers itself as that view's touch listener.
 */
package com.pelvara.sender;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment implements View.OnTouchListener{

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setOnTouchListener(this);
        Utilities.collapseSoftKeyboardByView(view);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch on the root, so the touch goes no further to views
        // behind it.
        return true;
    }
}
