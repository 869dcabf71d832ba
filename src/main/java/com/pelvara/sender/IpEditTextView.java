/*
 * Four-field IPv4 input that normalizes each field as the user types and moves focus between the
 * fields. Each field has a TextWatcher. In onTextChanged it runs updateText on the new text and
 * saves the result in the matching string field, and in afterTextChanged it writes that result
 * back into the field. getIpText joins those string fields, not the EditTexts. A key listener on
 * fields two to four sends Delete pressed in an empty field back to the previous field, and
 * setIpText fills the fields through setText, so its parts pass through the same watchers.
 */
package com.pelvara.sender;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The ip address input text view UI
 */

public class IpEditTextView extends LinearLayout
{
    /**
     * The four octet inputs, in order; when updateText decides a part is complete, the next field
     * receives focus.
     */
    private EditText firstIpEdit;
    private EditText secondIpEdit;
    private EditText thirdIpEdit;
    private EditText fourthIpEdit;

    /**
     * The last normalized text of each part, written only by the watchers; they start empty, so
     * getIpText returns null until all four are filled.
     */
    private String firstIp = "";
    private String secondIp = "";
    private String thirdIp = "";
    private String fourthIp = "";

    public IpEditTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.ip_edit_text_view, this);

        firstIpEdit = findViewById(R.id.first_text);
        secondIpEdit = findViewById(R.id.second_text);
        thirdIpEdit = findViewById(R.id.third_text);
        fourthIpEdit = findViewById(R.id.fourth_text);

        // The first field has no previous field, so Delete there is left to the default handling.
        secondIpEdit.setOnKeyListener(keyListener);
        thirdIpEdit.setOnKeyListener(keyListener);
        fourthIpEdit.setOnKeyListener(keyListener);

        // The watchers are added after all four views are found because each one refers to its own
        // field and to the next one.
        setIpEditTextViewListener(context);
    }

    /**
     * Listener of text change
     */
    public void setIpEditTextViewListener(final Context context)
    {
        firstIpEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                // Passing the next field lets updateText move focus there once this part is
                // complete, for example after typing "192" or "19." in the first field.
                firstIp = updateText(charSequence.toString(), secondIpEdit);
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // The watcher is removed around setText because setText fires the watchers again;
                // without this, writing back the normalized text would run updateText on it and
                // recurse.
                firstIpEdit.removeTextChangedListener(this);
                firstIpEdit.setText(firstIp);
                // setText moves the caret, so it is put back at the end to keep typed characters
                // appending.
                firstIpEdit.setSelection(firstIpEdit.length());
                firstIpEdit.addTextChangedListener(this);
            }
        });

        secondIpEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                secondIp = updateText(charSequence.toString(), thirdIpEdit);
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                secondIpEdit.removeTextChangedListener(this);
                secondIpEdit.setText(secondIp);
                secondIpEdit.setSelection(secondIp.length());
                secondIpEdit.addTextChangedListener(this);
            }
        });

        thirdIpEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                thirdIp = updateText(charSequence.toString(), fourthIpEdit);
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                thirdIpEdit.removeTextChangedListener(this);
                thirdIpEdit.setText(thirdIp);
                thirdIpEdit.setSelection(thirdIp.length());
                thirdIpEdit.addTextChangedListener(this);
            }
        });

        fourthIpEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                // The last field has no next field, so a complete part here keeps focus.
                fourthIp = updateText(charSequence.toString(), null);
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                fourthIpEdit.removeTextChangedListener(this);
                fourthIpEdit.setText(fourthIp);
                fourthIpEdit.setSelection(fourthIp.length());
                fourthIpEdit.addTextChangedListener(this);
            }
        });
    }

    /**
     * key listener of ip address input
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener()
    {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
        {
            // Only key-down is handled, so one press of Delete acts once instead of on both down
            // and up.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
            {
                if (keyCode == KeyEvent.KEYCODE_DEL)
                {
                    EditText beforeEditText = null;

                    switch (view.getId())
                    {
                        case R.id.third_text:
                            beforeEditText = secondIpEdit;
                            break;
                        case R.id.second_text:
                            beforeEditText = firstIpEdit;
                            break;
                        case R.id.fourth_text:
                            beforeEditText = thirdIpEdit;
                            break;
                        default:
                            break;
                    }

                    if (beforeEditText != null)
                    {
                        EditText currentTextView = (EditText) view;
                        // Moving back happens only when the current field is already empty;
                        // otherwise Delete just erases inside the current field.
                        if (currentTextView != null && currentTextView.getText().length() == 0)
                        {
                            String beforeText = beforeEditText.getText().toString();

                            if (beforeText.length() > 0)
                            {
                                beforeText = beforeText.trim().substring(0, beforeText.length() - 1);
                                beforeEditText.setText(beforeText);
                            }

                            // Focus moves to the previous field even when that field is empty.
                            beforeEditText.setFocusable(true);
                            beforeEditText.requestFocus();
                        }
                    }
                }
            }
            // Returning false lets the EditText also handle the key as usual.
            return false;
        }
    };

    /**
     * Normalizes the text of one address part
     * if input text starts with "." reset it
     * if input text holds "." cut it there
     * values above 255 become 255, and focus moves on once the part is complete
     *
     * @param text Input text
     * @return The stand text string
     */
    private String updateText(String text, View focusView)
    {
        // Rules: a leading dot leaves the part empty. Up to two characters without a dot are kept.
        // Anything else counts as a complete part: a dot ends it there ("12." and "12.3" give
        // "12"), values above 255 become "255" ("300" gives "255"), and focus moves to focusView.
        String newText = "";

        if (text.trim().startsWith("."))
        {
            newText = "";
        }
        else if (text.length() <= 2 && !text.trim().contains("."))
        {
            // Short parts such as "7" or "25" are kept without a range check, since two digits
            // cannot exceed 255.
            newText = text.trim();
        }
        else
        {
            // "1." is only two characters long but contains a dot, so it reaches this branch,
            // becomes "1" and moves focus on.
            if (text.trim().contains("."))
            {
                newText = text.trim().substring(0, text.trim().indexOf("."));
            }
            else
            {
                newText = text.trim();
            }

            // A three-digit part such as "256" becomes "255" while "200" is kept; the part counts
            // as complete either way.
            int checkValue = Integer.parseInt(newText);
            if (checkValue > 255)
            {
                newText = "255";
            }

            // Only the fourth field's watcher passes null here.
            if (focusView != null)
            {
                focusView.setFocusable(true);
                focusView.requestFocus();
            }
        }

        return newText;
    }

    /**
     * @return The string of IP address
     */
    public String getIpText()
    {
        String ipText;
        if (!TextUtils.isEmpty(firstIp) && !TextUtils.isEmpty(secondIp) && !TextUtils.isEmpty(thirdIp) && !TextUtils.isEmpty(fourthIp))
        {
            ipText = firstIp + "." + secondIp + "." + thirdIp + "." + fourthIp;
        }
        else
        {
            ipText = null;
        }

        return ipText;
    }

    /**
     * Set basic IP address to IP View
     *
     * @param ip IP address
     */
    public void setIpText(String ip)
    {
        if (!TextUtils.isEmpty(ip))
        {
            // The dot is escaped because split takes a regex in which a bare dot matches any
            // character; each piece is then set on its field and normalized by that field's
            // watcher.
            String[] split = ip.split("\\.");
            if (split != null)
            {
                firstIpEdit.setText(split[0]);
                secondIpEdit.setText(split[1]);
                thirdIpEdit.setText(split[2]);
                fourthIpEdit.setText(split[3]);
            }
        }
    }
}
