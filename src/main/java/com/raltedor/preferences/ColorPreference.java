/*
 * Shows the theme colour values from the theme_color_choice_values resource as a list, each row
 * painted in its colour, named by Utils.getColorName, with white or black text chosen by darkness.
 * A tap parses the chosen value to an int colour, asks the change listener, and stores it only if
 * accepted. The XML default is read as a colour and stored when no value has been saved yet.
 */
package com.raltedor.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.util.Utils;

/**
 * Dialog preference offering the theme colours, each shown in its colour; the chosen one is stored
 * as an int colour.
 */
public class ColorPreference extends DialogPreference {

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No OK button: tapping a row both picks the colour and closes the dialog.
        setPositiveButtonText(null);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        final String[] colors = getContext().getResources().getStringArray(R.array.theme_color_choice_values);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_list_item_1, colors) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // Color.parseColor throws IllegalArgumentException for a value it cannot parse, so
                // every entry in the array must be a valid colour string.
                int color = Color.parseColor(colors[position]);
                view.setText(Utils.getColorName(getContext(), color));
                view.setBackgroundColor(color);
                // White text on dark colours and black on light ones keeps each name readable on
                // its own background.
                view.setTextColor(Utils.isColorDark(color) ? Color.WHITE : Color.BLACK);
                return view;
            }
        };

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int color = Color.parseColor(colors[which]);
                // A listener that returns false rejects the colour, and nothing is stored.
                if (callChangeListener(color)) {
                    persistInt(color);
                }
            }
        });
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Gives 0 when the XML default is not a colour.
        return a.getColor(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (!restoreValue) {
            // Expects defaultValue to be the Integer from onGetDefaultValue; a restored value is
            // left as it is.
            persistInt((Integer) defaultValue);
        }
    }
}
