package com.raltedor.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.raltedor.R;

/**
 * TextView whose textFont attribute picks the font from assets: 0 Roboto-Light, 1 Roboto-Regular.
 */
public class CustomFontTextView extends TextView {

	public CustomFontTextView(Context context) {
		super(context);
	}

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.CustomFontTextView, 0, 0);
		try {
			String fontName = getFontName(typedArray.getInteger(
					R.styleable.CustomFontTextView_textFont, -1));
			if (!fontName.equals("") && !isInEditMode()) {
				setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName));
			}
		} finally {
			typedArray.recycle();
		}
	}

	private String getFontName(int attribute) {
		String fontName = "";
		switch (attribute) {
		case 0:
			fontName = "Roboto-Light.ttf";
			break;
		case 1:
			fontName = "Roboto-Regular.ttf";
			break;
		}
		return fontName;
	}
}
