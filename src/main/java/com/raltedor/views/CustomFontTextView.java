/*
 * TextView that reads the textFont attribute, maps it to a file name through
 * CustomMultiAutoCompleteTextView.getFontName, and loads that typeface from the fonts folder in
 * assets.
 */
package com.raltedor.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.raltedor.R;

/**
 * TextView whose textFont attribute picks the font from assets, as the recipients field does.
 */
public class CustomFontTextView extends TextView {

	public CustomFontTextView(Context context) {
		// Created from code with no attributes, so the default typeface stays.
		super(context);
	}

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.CustomFontTextView, 0, 0);
		try {
			// An absent attribute gives -1; an empty font name leaves the typeface unchanged, and
			// the layout editor skips asset loading.
			String fontName = CustomMultiAutoCompleteTextView.getFontName(typedArray.getInteger(
					R.styleable.CustomFontTextView_textFont, -1));
			if (!fontName.equals("") && !isInEditMode()) {
				setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName));
			}
		} finally {
			// Recycled in finally so the TypedArray is returned even if loading the font throws.
			typedArray.recycle();
		}
	}
}
