/*
 * A dialog preference that lets the user pick a whole number from 1 to 60 on a NumberPicker and
 * stores it as a string. onSetInitialValue loads the stored or default string into mLastNumber.
 * When the dialog opens, onCreateDialogView inflates the layout and finds the picker, and
 * onBindDialogView sets the picker's range and current value. onDialogClosed reads the picker back
 * on a positive result and persists it, so mLastNumber carries the value from one dialog to the
 * next.
 */
package com.raltedor.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.raltedor.R;
import com.raltedor.util.Utils;

public class NumberPreference extends DialogPreference {

    private NumberPicker mNumberPicker;
    private Context mContext;

    private static final int MAX_VALUE = 60;
    private static final int MIN_VALUE = 1;

    /**
     * Seeds the picker each time the dialog opens; it changes only on a positive close.
     */
    private int mLastNumber = 1;

    public NumberPreference(Context ctxt, AttributeSet attrs, int defStyle) {
        super(ctxt, attrs, defStyle);
        mContext = ctxt;
        setPositiveButtonText("Set");
        setNegativeButtonText("Cancel");
    }

    public NumberPreference(Context ctxt, AttributeSet attrs) {
        this(ctxt, attrs, 0);
        mContext = ctxt;
    }

    public NumberPreference(Context ctxt) {
        this(ctxt, null);
        mContext = ctxt;
    }

    @Override
    protected View onCreateDialogView() {
        View view =
                ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.number_picker_dialog, null);
        if (view != null) {
            mNumberPicker = (NumberPicker) view.findViewById(R.id.number_picker);
        }
        return view;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // The range is set before setValue so the value is applied against the 1–60 bounds.
        mNumberPicker.setMaxValue(MAX_VALUE);
        mNumberPicker.setMinValue(MIN_VALUE);
        mNumberPicker.setValue(mLastNumber);
        // Scrolling stops at 1 and 60 instead of cycling around.
        mNumberPicker.setWrapSelectorWheel(false);

        // Modify EditText inside Numberpicker
        EditText textInput = null;
        for (int i = 0; i < mNumberPicker.getChildCount(); i++) {
            if (mNumberPicker.getChildAt(i) instanceof EditText) {
                textInput = (EditText) mNumberPicker.getChildAt(i);
                break;
            }
        }
        // Without focus or a cursor the field takes no typing, so values come only from the wheel.
        if (textInput != null) {
            textInput.setWidth(Utils.dp2px(mContext, 50));
            textInput.setCursorVisible(false);
            textInput.setFocusable(false);
            textInput.setFocusableInTouchMode(false);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // mLastNumber is updated even if the listener rejects the change, so the next dialog
            // shows the rejected number.
            mLastNumber = mNumberPicker.getValue();
            String number = String.valueOf(mLastNumber);
            // Saved as text, for example 15 becomes "15", only when the listener accepts it.
            if (callChangeListener(number)) {
                persistString(number);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return (a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String number;
        if (restoreValue) {
            // With no XML default, the fallback stored value is "1".
            if (defaultValue == null) {
                number = getPersistedString("1");
            } else {
                number = getPersistedString(defaultValue.toString());
            }
        } else {
            // This branch needs a non-null default.
            number = defaultValue.toString();
        }
        // A stored string that is not an integer makes this throw NumberFormatException.
        mLastNumber = Integer.valueOf(number);
    }

}
