/*
 * Inflates the generic_toast layout with the given text, builds a toast with the given duration
 * and shows it from the constructor; show() shows it again. The context is cast, so it must be a
 * MainActivity.
 */
package com.pelvara.sender;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class CustomToast {

    private Toast mToast;

    public CustomToast(Context context, CharSequence text, int duration) {
        MainActivity mainActivity = (MainActivity) context;
        View layout = mainActivity.getLayoutInflater().inflate(R.layout.generic_toast, mainActivity.findViewById(R.id.toast_layout));
        TextView textView = layout.findViewById(R.id.toast_text);
        textView.setText(text);
        mToast = new Toast(context);
        mToast.setDuration(duration);
        mToast.setView(layout);
        mToast.show();
    }

    public void show() {
        mToast.show();
    }
}
