/*
 * Wraps an AlertDialog built from the generic_dialog layout, with a transparent background and no
 * title. Chainable setters fill in the title, message and button texts, attach one shared click
 * listener and set a size given as fractions of the screen. Callers configure the dialog, call
 * show(), and must close it with dismiss() themselves.
 */
package com.pelvara.sender;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class GenericDialog {
    private static final String TAG = "GenericDialog";

    private Context mContext;
    private MainActivity mActivity;
    private AlertDialog mDialog;
    private View mRootView;
    private float mWidthRatio;
    private float mHeightRatio;

    public GenericDialog(Context context) {
        // The context must be a MainActivity; it is cast directly, so any other context throws
        // ClassCastException.
        init (context, (MainActivity) context);
    }

    public GenericDialog(Context context, MainActivity activity) {
        init (context, activity);
    }

    private void init(Context context, MainActivity activity) {
        mContext = context;
        mActivity = activity;

        // The dialog is created immediately, so the setters below change views inside a dialog
        // that is already built.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
        mRootView = mActivity.getLayoutInflater().inflate(R.layout.generic_dialog, null);
        dialogBuilder.setView(mRootView);
        mDialog = dialogBuilder.create();
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Sizes the window after showing it, using fractions of the real display size: 0.85 by 0.2 on
     * a 1080 by 2400 screen gives 918 by 480 pixels. Without setSizeRatio both ratios stay 0.
     */
    public void show() {
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        mDialog .show();
        mDialog.getWindow().setLayout((int)(metrics.widthPixels * mWidthRatio),
                                        (int)(metrics.heightPixels * mHeightRatio));
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public GenericDialog setTitle(String title) {
        TextView textView = mRootView.findViewById(R.id.generic_title);
        textView.setText(title);
        return this;
    }

    public GenericDialog setMessage(String message) {
        TextView textView = mRootView.findViewById(R.id.generic_message);
        textView.setText(message);
        return this;
    }

    public GenericDialog setButtonsText(String positiveText, String negativeText) {
        Button positiveButton = mRootView.findViewById(R.id.generic_positive_button);
        Button negativeButton = mRootView.findViewById(R.id.generic_negative_button);

        positiveButton.setText(positiveText);
        negativeButton.setText(negativeText);
        return this;
    }

    /**
     * The same listener serves both buttons and must tell them apart by view id; clicking does not
     * dismiss the dialog.
     */
    public GenericDialog setClickListener(View.OnClickListener listener) {
        mRootView.findViewById(R.id.generic_positive_button).setOnClickListener(listener);
        mRootView.findViewById(R.id.generic_negative_button).setOnClickListener(listener);
        return this;
    }

    public GenericDialog setSizeRatio (float widthRatio, float heightRatio) {
        mWidthRatio = widthRatio;
        mHeightRatio = heightRatio;
        return this;
    }
}
