/*
 * A clickable composite view that inflates its own layout and styles itself from XML attributes in
 * one of two forms. With itbType 1 it shows a plain text over a background drawable. With itbType
 * 2 it hides that text and shows an image and a second text view instead. In the second form
 * mTextView is switched to the function label, so later setButtonText calls change the visible
 * label, and setEnabled dims the whole layout when disabled.
 */
package com.pelvara.sender;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

public class ImageTextButton extends ConstraintLayout
{
    /**
     * Values of the itbType attribute; any other value hides no child view and sets no background.
     */
    private static final int IS_NORMAL_BUTTON = 1;
    private static final int IS_FUNCTION_BUTTON = 2;

    private View mRootView;
    private TextView mTextView;

    public ImageTextButton(final Context context) { this(context, null); }

    public ImageTextButton(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ImageTextButton(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // Inflating with this as the root attaches the layout's children under this
        // ConstraintLayout and returns the root, so mRootView is the button itself.
        mRootView = inflate(context, R.layout.image_text_button, this);
        mTextView = mRootView.findViewById(R.id.itb_text_view);

        // Making the container clickable and focusable lets it take presses and focus as a single
        // control.
        setClickable(true);
        setFocusable(true);

        try {
            // Text size defaults to 20 px, color to 0, and the flag to a normal button.
            final TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ImageTextButton, defStyleAttr, 0);
            final Drawable imageNormal = ta.getDrawable(R.styleable.ImageTextButton_itbBackground);
            final Drawable imageFunction = ta.getDrawable(R.styleable.ImageTextButton_itbFunctionImage);
            final String textStatement = ta.getString(R.styleable.ImageTextButton_itbText);
            final float textSize = ta.getDimensionPixelSize(R.styleable.ImageTextButton_itbTextSize, 20);
            final int textColor = ta.getColor(R.styleable.ImageTextButton_itbTextColor, 0);
            final int fontId = ta.getResourceId(R.styleable.ImageTextButton_itbTextFont, 0);
            // The flag is read before the branch because it decides which text view the shared
            // styling below goes to.
            final int flag = ta.getInt(R.styleable.ImageTextButton_itbType, IS_NORMAL_BUTTON);

            // Without a font attribute the id is 0 and the default typeface stays.
            final Typeface typeface = (fontId != 0) ? ResourcesCompat.getFont(context, fontId) : null;

            if(flag == IS_NORMAL_BUTTON) {
                mRootView.findViewById(R.id.itb_function_image_view).setVisibility(GONE);
                mRootView.findViewById(R.id.itb_function_text_view).setVisibility(GONE);
                setBackground(imageNormal);
            }
            else if(flag == IS_FUNCTION_BUTTON) {
                mRootView.findViewById(R.id.itb_text_view).setVisibility(GONE);
                ((ImageView)mRootView.findViewById(R.id.itb_function_image_view)).setImageDrawable(imageFunction);
                // Redirecting mTextView sends both the styling below and later setButtonText calls
                // to the function label.
                mTextView = mRootView.findViewById(R.id.itb_function_text_view);
            }

            mTextView.setText(textStatement);
            mTextView.setTypeface(typeface);
            // COMPLEX_UNIT_PX is used because getDimensionPixelSize has already converted the
            // attribute to pixels; an sp unit here would scale it a second time.
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
            mTextView.setTextColor(textColor);

            ta.recycle();
        } catch (Exception e)
        {
            // An exception anywhere in the block is printed, and construction goes on with
            // whatever styling was applied before it.
            e.printStackTrace();
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Alpha is set on mRootView, which is this view, so all children fade together: 1.0 when
        // enabled and 0.5 when disabled.
        mRootView.setAlpha(enabled ? 1.0f : 0.5f);
    }

    public void setButtonText(String statement)
    {
        mTextView.setText(statement);
    }
}
