/*
 * Texture view whose measured size follows an aspect ratio; setAspectRatio stores the ratio and
 * requests a new layout. Until both parts of the ratio are nonzero, onMeasure keeps the size given
 * by the parent.
 */
package com.pelvara.sender;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView {
    private static final String TAG = "AutoFitTextureView";

    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAspectRatio(int width, int height) {
        Log.v(TAG, "setAspectRatio: width = " + width + ", height = " + height);
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        Log.v(TAG, "onMeasure: width = " + width + ", height = " + height);

        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // With a ratio set, one side keeps the parent's size and the other grows to match, so
            // the view covers the given area. For example, 1080x1920 with a 4:3 ratio gives
            // 1920*4/3 = 2560, which exceeds 1080, so the size is 2560x1920. Integer division
            // truncates.
            if (width < height * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
            } else {
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
            }
        }
    }
}
