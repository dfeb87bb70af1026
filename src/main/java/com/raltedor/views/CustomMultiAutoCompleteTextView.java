/*
 * An auto-complete field for picking message recipients from the device contacts, which shows each
 * chosen contact as an image "bubble". As the user types, the adapter's filter provider queries
 * the Contacts provider. A chosen suggestion passes through SpaceTokenizer.terminateToken, which
 * marks the contact as selected in the host activity's map and returns a bubble. That map of
 * contact id to boolean is the state shared by the tokenizer, the touch listener, the backspace
 * watcher and setText(). The caret is always forced to the end, so bubbles are removed either by
 * backspace at the end or by tapping one.
 */
package com.raltedor.views;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FilterQueryProvider;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.activities.MessengerFragmentActivity;
import com.raltedor.adapters.RecipientsCursorAdapter;
import com.raltedor.interfaces.SelectedContactsInterface;
import com.raltedor.util.ContactsUtils;
import com.raltedor.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Custom MultiAutoCompletTextView
 * 
 * This class allows you to:
 * 
 * 1. Choose custom font
 * 2. Display contacts matching alphabets as user types
 * 3. Create bubbles representing contacts that are selected from contacts list
 * 4. Each contact bubble has 'X' button that will close contact bubble
 * 
 */

public class CustomMultiAutoCompleteTextView extends MultiAutoCompleteTextView {
	private final String DEBUG_TAG = getClass().getSimpleName();
	private MessengerFragmentActivity mContext;
	private ContentResolver mContentResolver;
	/**
	 * Separates tokens; every bubble is the contact name followed by exactly one of these, with
	 * the image span covering the name only.
	 */
	private final char delimiter = ' ';
	/**
	 * Set by onTextChanged when a backspace is detected, then consumed and reset to -1 by
	 * afterTextChanged, so -1 means no pending bubble deletion.
	 */
	private int mTokenEndIndex = -1;
	private RecipientsCursorAdapter mAdapter;

	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			Log.d(DEBUG_TAG, "beforeTextChanged() : s='" + s + "' : start " + start
					+ "  : count " + count + "  : after " + after);
			if (start > 0) {
				Log.d(DEBUG_TAG,"beforeTextChanged() : s[" + (start-1) + "] " + s.charAt(start-1));
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Log.d(DEBUG_TAG, "onTextChanged()  : s='" + s + "' : start " + start + " : before "
					+ before + " : count " + count);
			Log.d(DEBUG_TAG, "beforeTextChanged() : mTokenEndIndex " + mTokenEndIndex);
			if (start > 0) {
				Log.d(DEBUG_TAG,"beforeTextChanged() : s[" + (start-1) + "] " + s.charAt(start-1));
			}
			// A backspace shows up as one character removed and none inserted. Example: with
			// bubbles "Ann" (0-3) and "Bob" (4-7) in "Ann Bob ", deleting the trailing space gives
			// start 7, the character at index 6 is 'b', so mTokenEndIndex becomes 6.
			if (start > 0 && before == 1 && count == 0) {
				// user has pressed back space
				if (s.charAt(start - 1) != ' ') {
					mTokenEndIndex = start - 1;
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			Log.d(DEBUG_TAG, "afterTextChanged() : s='" + s + "'");
			Log.d(DEBUG_TAG, "afterTextChanged() : mTokenEndIndex " + mTokenEndIndex);
			// Index 0 is excluded, so a backspace that leaves only the first character of the text
			// in front of the caret deletes nothing. deleteToken locates the bubble from the
			// caret, not from this index.
			if (mTokenEndIndex > 0) {
				deleteToken(CustomMultiAutoCompleteTextView.this, mTokenEndIndex);
			}
			mTokenEndIndex = -1;
		}
	};

	private OnTouchListener mOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			CustomMultiAutoCompleteTextView v = (CustomMultiAutoCompleteTextView) view;
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				Log.d(DEBUG_TAG, "onTouch() : action is ACTION_DOWN");
				break;
			}
			// Converts the touch point to layout coordinates by removing padding and adding
			// scroll, then takes the character offset under it and its left and right neighbours.
			case MotionEvent.ACTION_UP: {
				Log.d(DEBUG_TAG, "onTouch() : action is ACTION_UP");
				int x = (int) event.getX();
				int y = (int) event.getY();
				x -= v.getPaddingLeft();
				y -= v.getPaddingTop();
				x += v.getScrollX();
				y += v.getScrollY();
				int leftOff = -1;
				int rightOff = -1;
				Layout layout = v.getLayout();
				if (layout != null) {
					int line = layout.getLineForVertical(y);
					int off = layout.getOffsetForHorizontal(line, x);
					leftOff = layout.getOffsetToLeftOf(off);
					rightOff = layout.getOffsetToRightOf(off);
					Log.d(DEBUG_TAG, "onTouch() : line is " + line);
					Log.d(DEBUG_TAG, "onTouch() : off is " + off);
					Log.d(DEBUG_TAG, "onTouch() : leftOff is " + leftOff);
					Log.d(DEBUG_TAG, "onTouch() : rightOff is " + rightOff);
				}
				Editable recipients = v.getText();
				if (recipients != null) {
					Log.d(DEBUG_TAG, "onTouch() : recipients is " + recipients);
					// Only logged; the tapped bubble is identified below by comparing span bounds
					// with leftOff and rightOff.
					String clickedContact = recipients.toString().substring(leftOff, rightOff);
					Log.d(DEBUG_TAG, "onTouch() : clickedContact is " + clickedContact);
					ImageSpan[] spans = recipients.getSpans(0, recipients.length(),
							ImageSpan.class);
					SpannableStringBuilder builder = new SpannableStringBuilder();
					// Typed text that is not yet a bubble follows the last bubble and its space
					int typedStart = 0;
					// Each bubble other than the tapped one is rebuilt as a fresh bubble, so the
					// result keeps the name-plus-space layout. A touch can land on either side of
					// the bubble, which is why two span-bound patterns count as a hit.
					for (ImageSpan span : spans) {
						int spanStart = recipients.getSpanStart(span);
						int spanEnd = recipients.getSpanEnd(span);
						// Example: in "Ann Bob jo" with spans 0-3 and 4-7, typedStart ends at 8,
						// so the unfinished "jo" is carried over.
						typedStart = Math.max(typedStart, Math.min(spanEnd + 1, recipients.length()));
						Log.d(DEBUG_TAG, "onTouch() : spanStart is " + spanStart);
						Log.d(DEBUG_TAG, "onTouch() : spanEnd is " + spanEnd);
						if (spanStart == leftOff && spanEnd == rightOff - 1) {
							// This is the contact that user has clicked: it is no longer selected
							unselect(recipients.subSequence(spanStart, spanEnd));
						} else if (spanStart == leftOff + 1 && spanEnd == rightOff) {
							// This is the contact that user has clicked: it is no longer selected
							unselect(recipients.subSequence(spanStart, spanEnd));
						} else {
							// This one is not touched just add it to the list
							CharSequence name = recipients.subSequence(spanStart, spanEnd);
							CharSequence contactName = createContactBubble(name.toString());
							builder.append(contactName);
						}
					}
					// The typed text is kept after the rebuilt bubbles.
					builder.append(recipients.subSequence(typedStart, recipients.length()));
					// Replaces the whole text; onSelectionChanged then moves the caret back to the
					// end.
					v.setText(builder);
				}
				break;
			}
			}
			// Returning false lets the normal touch handling continue, such as showing the
			// keyboard.
			return false;
		}
	};

	private FilterQueryProvider mFilterQueryProvider = new FilterQueryProvider() {
		@Override
		public Cursor runQuery(CharSequence constraint) {
			Log.d(DEBUG_TAG, "runQuery() : constraint " + constraint);
			Uri baseUri;
			if (constraint != null) {
				baseUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
						Uri.encode(constraint.toString()));
			} else {
				baseUri = ContactsContract.Contacts.CONTENT_URI;
			}

			String selection = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
					+ ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND ("
					+ ContactsContract.Contacts.DISPLAY_NAME + " != '' ))";

			String[] CONTACTS_SUMMARY_PROJECTION = new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME };
			String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
			return mContentResolver.query(baseUri, CONTACTS_SUMMARY_PROJECTION, selection, null,
					sortOrder);
		}
	};

	private SimpleCursorAdapter.CursorToStringConverter mCursorToStringConverter = new SimpleCursorAdapter.CursorToStringConverter() {
		@Override
		public CharSequence convertToString(Cursor c) {
			String contactName = c.getString(c
					.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
			Log.d(DEBUG_TAG, "convertToString()");
			return contactName;
		}
	};

	@Override
	public void onSelectionChanged(int selStart, int selEnd) {
		CharSequence text = getText();
		if (text != null) {
			if (selStart != text.length() || selEnd != text.length()) {
				setSelection(text.length(), text.length());
			} else {
				super.onSelectionChanged(selStart, selEnd);
			}
		} else {
			super.onSelectionChanged(selStart, selEnd);
		}
	}

	public CustomMultiAutoCompleteTextView(Context context) {
		super(context);
	}

	/**
	 * Setup runs only here and only outside the layout editor. The one-argument constructor leaves
	 * the adapter, listeners and tokenizer unset.
	 */
	public CustomMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init(context, attrs);
		}
	}

	private void init(Context context, AttributeSet attrs) {
		// The cast requires the view to be inflated inside a MessengerFragmentActivity, because
		// the selected-contacts map and the adapter callbacks come from it.
		mContext = (MessengerFragmentActivity) context;
		mContentResolver = mContext.getContentResolver();

		String selection = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
				+ ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND ("
				+ ContactsContract.Contacts.DISPLAY_NAME + " != '' ))";
		Cursor c = getContactsCursor(selection);

		String[] from = { ContactsContract.Contacts.DISPLAY_NAME };
		int[] to = { R.id.contact_info_ctv };
		// The adapter starts with an unfiltered cursor. The filter provider and string converter
		// must be set before typing starts so that suggestions come from runQuery and are inserted
		// as display names.
		mAdapter = new RecipientsCursorAdapter(mContext, R.layout.recipients_list, c, from, to,
				mContext, 0);
		mAdapter.setFilterQueryProvider(mFilterQueryProvider);
		mAdapter.setCursorToStringConverter(mCursorToStringConverter);

		addTextChangedListener(mTextWatcher);
		setOnTouchListener(mOnTouchListener);

		setAdapter(mAdapter);
		setTokenizer(new SpaceTokenizer());

		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.CustomFontTextView, 0, 0);
		if (typedArray != null) {
			try {
				// textFont 0 is Roboto-Light and 1 is Roboto-Regular. Any other value gives an
				// empty name, and the default typeface is kept.
				String fontName = getFontName(typedArray.getInteger(
						R.styleable.CustomFontTextView_textFont, 0));
				if (!fontName.equals("")) {
					setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/"
							+ fontName));
				}
			} finally {
				// Recycled in finally so the attribute array is released even if the font asset
				// fails to load.
				typedArray.recycle();
			}
		}
	}

	/**
	 * Rebuilds the text from the activity's map, adding a bubble for each entry marked true. The
	 * order follows HashMap iteration, so it is not guaranteed to match the order of selection. If
	 * no contact is selected, the current text is left as is rather than cleared.
	 */
	public void setText() {
		CharSequence contactName;
		SpannableStringBuilder sb = new SpannableStringBuilder();
		HashMap<Integer, Boolean> selectedContacts = mContext.getSelectedContacts();
		for (Map.Entry<Integer, Boolean> pairs : selectedContacts.entrySet()) {
			int contactId = pairs.getKey();
			boolean selected = pairs.getValue();
			if (selected) {
				// Selected contact
				// get name based on contact id
				String name = ContactsUtils.getName(mContext, contactId);
				contactName = createContactBubble(name);
				sb.append(contactName);
			}
		}
		if (!TextUtils.isEmpty(sb)) {
			super.setText(sb);
		}
	}

	/**
	 * Builds the view drawn into a bubble: white 15dp text on the rectangle background, with the
	 * close icon on the right and 8dp between them. It is never attached to a window.
	 */
	public TextView createContactTextView(String text) {
		TextView tv = new CustomFontTextView(mContext);
		Typeface font = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Regular.ttf");
		tv.setTypeface(font);
		tv.setText(text);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dp2px(mContext, 15));
		tv.setTextColor(Color.WHITE);
		tv.setBackgroundResource(R.drawable.rectangle);
		tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_dialog_close_normal_holo, 0);
		tv.setCompoundDrawablePadding(Utils.dp2px(mContext, 8));
		return tv;
	}

	/**
	 * Measures the view with UNSPECIFIED so it takes its natural size, lays it out at the origin,
	 * then copies its drawing cache into a mutable ARGB_8888 bitmap. It returns Object, so callers
	 * must cast to BitmapDrawable.
	 */
	public static Object convertViewToDrawable(View view) {
		int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.translate(-view.getScrollX(), -view.getScrollY());
		view.draw(c);
		view.setDrawingCacheEnabled(true);
		Bitmap cacheBmp = view.getDrawingCache();
		Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
		view.destroyDrawingCache();
		return new BitmapDrawable(viewBmp);
	}

	/**
	 * Example: "Ann" gives "Ann " of length 4, and the span runs from 4 - (3 + 1) = 0 to 3,
	 * covering the name but not the space. The argument is cast to String, so it must be a String
	 * instance.
	 */
	public CharSequence createContactBubble(CharSequence contactName) {
		SpannableStringBuilder sb = new SpannableStringBuilder(contactName + " ");
		TextView tv = createContactTextView((String) contactName);
		BitmapDrawable bd = (BitmapDrawable) convertViewToDrawable(tv);
		// Setting bounds to the bitmap's own size lets ImageSpan draw the bubble unscaled.
		bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());
		sb.setSpan(new ImageSpan(bd), sb.length() - (contactName.length() + 1), sb.length() - 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sb;
	}

	/**
	 * Gives the adapter's starting cursor. Unlike runQuery, it also projects PHOTO_ID.
	 */
	private Cursor getContactsCursor(String selection) {
		String[] CONTACTS_SUMMARY_PROJECTION = new String[] { ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID };
		String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		return mContentResolver.query(ContactsContract.Contacts.CONTENT_URI,
				CONTACTS_SUMMARY_PROJECTION, selection, null, sortOrder);
	}

	/**
	 * Acts only when there is no range selection. It removes the bubble whose span ends exactly at
	 * the caret, keeping everything after it, including that bubble's space. Continuing the
	 * earlier example, the caret at 7 matches "Bob" (4-7), leaving "Ann ".
	 */
	private void deleteToken(View view, int endTokenIndex) {
		CustomMultiAutoCompleteTextView v = (CustomMultiAutoCompleteTextView) view;
		Editable recipients = v.getText();
		int start = Selection.getSelectionStart(recipients);
		int end = Selection.getSelectionEnd(recipients);
		if (start == end && recipients != null) {
			// no selection
			ImageSpan[] spans = recipients.getSpans(0, recipients.length(), ImageSpan.class);
			if (spans.length > 0) {
				for (ImageSpan span : spans) {
					int spanStart = recipients.getSpanStart(span);
					int spanEnd = recipients.getSpanEnd(span);
					if (end == spanEnd) {
						int recipientsLength = recipients.length();
						CharSequence beforeToken, afterToken;
						beforeToken = recipients.subSequence(0, spanStart);
						afterToken = recipients.subSequence(spanEnd, recipientsLength);
						CharSequence newRecipients = TextUtils.concat(beforeToken, afterToken);
						unselect(recipients.subSequence(spanStart, spanEnd));
						// Clearing the text and then appending keeps the remaining bubbles' spans
						// in the new text.
						v.setText("");
						v.append(newRecipients);
					}
				}
			}
		}
	}

	private class SpaceTokenizer implements Tokenizer {
		@Override
		public int findTokenStart(CharSequence text, int cursor) {
			int i = cursor;
			while (i > 0 && text.charAt(i - 1) != delimiter) {
				i--;
			}
			while (i < cursor && text.charAt(i) == delimiter) {
				i++;
			}
			return i;
		}

		@Override
		public int findTokenEnd(CharSequence text, int cursor) {
			int i = cursor;
			int len = text.length();
			while (i < len) {
				if (text.charAt(i) == delimiter) {
					return i;
				} else {
					i++;
				}
			}
			return len;
		}

		@Override
		public CharSequence terminateToken(CharSequence text) {
			int i = text.length();
			Log.d(DEBUG_TAG, "terminateToken()");
			while (i > 0 && text.charAt(i - 1) == delimiter) {
				i--;
			}

			if (i > 0 && text.charAt(i - 1) == delimiter) {
				return text;
			} else {
				HashMap<Integer, Boolean> sc = mContext.getSelectedContacts();
				int contactId = ContactsUtils.getContactId(mContext, (String) text, "name");
				sc.put(contactId, true);
				return createContactBubble(text);
			}
		}
	};

	/** Marks the contact of a removed bubble as no longer selected. */
	private void unselect(CharSequence contactName) {
		// Sets the entry to false instead of removing it; setText() skips false entries in the
		// same way as absent ones.
		int contactId = ContactsUtils.getContactId(mContext, contactName.toString(), "name");
		mContext.getSelectedContacts().put(contactId, false);
	}

	/**
	 * Forwards to the adapter, so it works only after init has run.
	 */
	public void setSelectedContactListener(SelectedContactsInterface listener) {
		mAdapter.setSelectedContactListener(listener);
	}
	
	/**
	 * Maps the textFont attribute value to an asset file name under fonts/; init treats the empty
	 * result as "keep the default typeface".
	 */
	static String getFontName(int attribute) {
		String fontName = "";
		switch(attribute) {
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
