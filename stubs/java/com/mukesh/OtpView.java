// Stand-in for the code-entry view of the com.mukesh library (served only by JitPack): an EditText
// with 4 boxes that reports the code once all boxes are filled. Written from this project's callers.
package com.mukesh;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A code-entry field of {@link #ITEM_COUNT} characters. Drawn as a plain EditText.
 */
public class OtpView extends AppCompatEditText {

    private static final String TAG = "OtpView";

    /** Number of boxes, and so the length of a complete code. */
    private static final int ITEM_COUNT = 4;

    private OnOtpCompletionListener mOtpCompletionListener;

    public OtpView(Context context) {
        this(context, null);
    }

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFilters(new InputFilter[] {new InputFilter.LengthFilter(ITEM_COUNT)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reports once the last box is filled.
                if (s.length() == ITEM_COUNT && mOtpCompletionListener != null) {
                    Log.d(TAG, "afterTextChanged: code complete");
                    mOtpCompletionListener.onOtpCompleted(s.toString());
                }
            }
        });
    }

    /**
     * Sets the listener told the code once all boxes are filled.
     */
    public void setOtpCompletionListener(OnOtpCompletionListener otpCompletionListener) {
        mOtpCompletionListener = otpCompletionListener;
    }
}
