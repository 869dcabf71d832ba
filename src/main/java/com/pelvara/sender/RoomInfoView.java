package com.pelvara.sender;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A clickable row showing a room: two colour swatches, the hostname and the signal level. Its
 * child views are built in code.
 */
public class RoomInfoView extends LinearLayout {
    private static final int SWATCH_SIZE_DP = 16;
    private static final int SPACING_DP = 8;

    /**
     * Receiver colours are small ints: a value from 0 to PALETTE.length - 1 is an index into this
     * palette (the QR code example [[1],[2]] gives red and green); any other value is taken as an
     * RGB value and shown opaque (value | 0xFF000000), so a full ARGB int keeps its colour.
     */
    private static final int[] PALETTE = {
            0xFF9E9E9E, // 0 grey
            0xFFE53935, // 1 red
            0xFF43A047, // 2 green
            0xFF1E88E5, // 3 blue
            0xFFFDD835, // 4 yellow
            0xFF8E24AA, // 5 purple
            0xFFFB8C00, // 6 orange
            0xFF00ACC1, // 7 cyan
    };

    private View mColorView1;
    private View mColorView2;
    private TextView mHostnameView;
    private TextView mLevelView;

    public RoomInfoView(Context context) {
        super(context);
        init(context);
    }

    public RoomInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        int spacing = Utilities.dp2px(context, SPACING_DP);
        int swatchSize = Utilities.dp2px(context, SWATCH_SIZE_DP);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(spacing, spacing, spacing, spacing);
        setClickable(true);
        setFocusable(true);

        mColorView1 = new View(context);
        LayoutParams colorParams1 = new LayoutParams(swatchSize, swatchSize);
        colorParams1.setMarginEnd(spacing / 2);
        addView(mColorView1, colorParams1);

        mColorView2 = new View(context);
        LayoutParams colorParams2 = new LayoutParams(swatchSize, swatchSize);
        colorParams2.setMarginEnd(spacing);
        addView(mColorView2, colorParams2);

        mHostnameView = new TextView(context);
        mHostnameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mHostnameView.setSingleLine(true);
        addView(mHostnameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mLevelView = new TextView(context);
        mLevelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LayoutParams levelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        levelParams.setMarginStart(spacing);
        addView(mLevelView, levelParams);
    }

    public void setHostname(String hostname) {
        mHostnameView.setText(hostname);
    }

    public void setLevel(String level) {
        mLevelView.setText(level);
    }

    public void setColors(int color1, int color2) {
        mColorView1.setBackgroundColor(toDisplayColor(color1));
        mColorView2.setBackgroundColor(toDisplayColor(color2));
    }

    private static int toDisplayColor(int value) {
        if (value >= 0 && value < PALETTE.length) {
            return PALETTE[value];
        }
        return value | Color.BLACK;
    }
}
