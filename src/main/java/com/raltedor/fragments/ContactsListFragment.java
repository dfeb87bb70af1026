package com.raltedor.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.flurry.android.FlurryAgent;
import com.raltedor.R;
import com.raltedor.adapters.ContactsCursorAdapter;
import com.raltedor.interfaces.OnContactSelectedListener;
import com.raltedor.interfaces.SelectedContactsInterface;
import com.raltedor.util.Utils;
import com.raltedor.views.PinnedHeaderListView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Contacts list with a search action; every filter change restarts the loader, and taps toggle a
 * contact's selection through the host activity.
 */
public class ContactsListFragment extends BaseListFragment
        implements SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private final String DEBUG_TAG = getClass().getSimpleName();
    // This is the Adapter being used to display the list's data.
    private ContactsCursorAdapter mAdapter;
    // If non-null, this is the current filter the user has provided.
    private String mCurFilter;

    private int mPinnedHeaderBackgroundColor;
    private int mPinnedHeaderTextColor;

    private PinnedHeaderListView mListView;

    private SelectedContactsInterface mSelectedContactsInterface;
    private OnContactSelectedListener mOnContactSelectedListener;

    // These are the Contacts rows that we will retrieve.
    private static final String[] CONTACTS_SUMMARY_PROJECTION = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.LOOKUP_KEY
    };

    public static ContactsListFragment newInstance() {
        ContactsListFragment f = new ContactsListFragment();
        // Retained so the adapter and filter survive configuration changes.
        f.setRetainInstance(true);

        return f;
    }

    public static ContactsListFragment newInstance(Bundle args) {
        ContactsListFragment f = new ContactsListFragment();
        f.setRetainInstance(true);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Either listener is kept only when the activity implements it; otherwise the field stays
        // null and its later use would fail.
        try {
            if (activity instanceof OnContactSelectedListener) {
                mOnContactSelectedListener = (OnContactSelectedListener) activity;
            }

            if (activity instanceof SelectedContactsInterface) {
                mSelectedContactsInterface = (SelectedContactsInterface) activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnContactSelectedListener");
        }
    }

    /**
     * Sets the empty text and binds the pinned header list view.
     *
     * @param savedInstanceState previous saved state
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        setEmptyText(getResources().getString(R.string.empty_contacts_fragment_text));
        bindUIElements();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows so check marks reflect selection changes made while paused.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Initialize the contents of the Activity's standard options menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Place an action bar item for searching.
        MenuItem item = menu.add(0, getResources().getInteger(R.integer.menu_search), 0, "Search");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        SearchView sv = new SearchView(getActivity().getActionBar().getThemedContext());
        sv.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        item.setActionView(sv);

        Context c = sv.getContext();
        // Internal SearchView children are found through framework id names; each lookup assumes
        // that view exists.
        if (c != null && c.getResources() != null) {

            //change search plate background
            int searchPlateId = c.getResources().getIdentifier("android:id/search_plate", null, null);
            View searchPlateView = sv.findViewById(searchPlateId);
            searchPlateView.setBackgroundResource(R.drawable.selector_searchplate);

            int searchButtonId = sv.getContext().getResources().getIdentifier("android:id/search_button", null, null);
            ImageView searchButtonIV = (ImageView) sv.findViewById(searchButtonId);
            searchButtonIV.setImageResource(R.drawable.ic_menu_search_holo_dark);

            //change search plate text color and hint color
            int searchTextID = c.getResources().getIdentifier("android:id/search_src_text", null, null);
            AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchPlateView.findViewById(searchTextID);
            searchTextView.setHintTextColor(getActivity().getResources().getColorStateList(R.color.selector_txt_searchview_hint));
            searchTextView.setTextColor(getActivity().getResources().getColor(R.color.white));

            Class<?> clazz = null;
            try {
                clazz = Class.forName("android.widget.SearchView$SearchAutoComplete");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            // The leading spaces hold room for the icon span set at index 1 to 2 below.
            SpannableStringBuilder searchHint = new SpannableStringBuilder("   "); // for the icon
            searchHint.append("Search Contacts");

            // The hint icon is sized relative to the search text size.
            Drawable searchIcon = getResources().getDrawable(R.drawable.ic_action_search);

            Method textSizeMethod = null;
            try {
                textSizeMethod = clazz.getMethod("getTextSize");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            Float rawTextSize = null;
            try {
                rawTextSize = (Float) textSizeMethod.invoke(searchTextView);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            // Icon is a quarter larger than the text, so a 40 px text size gives a 50 px square
            // icon.
            int textSize = (int) (rawTextSize * 1.25);
            searchIcon.setBounds(0, 0, textSize, textSize);

            searchHint.setSpan(new ImageSpan(searchIcon), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // Span to replace text from start to end with an icon

            Method setHintMethod = null;

            try {
                setHintMethod = clazz.getMethod("setHint", CharSequence.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            try {
                setHintMethod.invoke(searchTextView, searchHint);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            //change close button image and position
            int searchCloseButtonId = sv.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
            ImageView searchCloseButtonIV = (ImageView) sv.findViewById(searchCloseButtonId);
            searchCloseButtonIV.setImageResource(R.drawable.selector_dialog_close);
            searchCloseButtonIV.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            searchCloseButtonIV.setPadding(0, 0, 0, Utils.dp2px(getActivity() , 5));
        }

        // Route query text changes to this fragment.
        sv.setOnQueryTextListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = false;
        if (item.getItemId() == getResources().getInteger(R.integer.menu_search)) {
            //search
            FlurryAgent.logEvent("ACTION_SEARCH_OPENED");
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Called when the action bar search text has changed.  Update the search filter, and restart the loader to do a new query with this filter.
        // If the search field is empty, this will be null.
        mCurFilter = !TextUtils.isEmpty(newText) ? newText : null;
        // Restarting with the same id, in the activity's manager where prepareLoader started it,
        // throws away the old query so the new filter takes effect.
        getActivity().getSupportLoaderManager().restartLoader(0, null, this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Don't care about this.
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Converts the list position to a cursor row by subtracting the section's offset plus one
        // header row; for example, position 7 in a section whose offset is 3 gives cursor row 3.
        int offsetPos = position - mAdapter.getSectionToOffset().get(mAdapter.getSectionForPosition(position)) - 1;
        Cursor c = (Cursor) l.getItemAtPosition(position);

        if (c != null) {

            c.moveToPosition(offsetPos);
            int cId = c.getInt(c.getColumnIndex(ContactsContract.Contacts._ID));

            CheckedTextView ctv = (CheckedTextView) v.findViewById(R.id.contact_info_ctv);
            // The new state is the inverse of the shown check, so each tap toggles selection.
            boolean selected = ctv.isChecked();

            mOnContactSelectedListener.onContactSelected(cId, !selected);
            mAdapter.notifyDataSetChanged();
        }
    }

    // These are called by the loader framework to standard operations for managing
    // the lifecycle of each item in the loader.
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Place a CursorLoader to query the contacts database.
        Uri baseUri;
        // A non-null filter uses the contacts filter URI with the text encoded as one path
        // segment.
        if (mCurFilter != null) {
            baseUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
                    Uri.encode(mCurFilter));
        } else {
            baseUri = ContactsContract.Contacts.CONTENT_URI;
        }

        // Only contacts with a non-empty name and at least one phone number are listed.
        String selection =
                "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
                        + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND ("
                        + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))";

        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

        return new CursorLoader(getActivity(),
                baseUri, CONTACTS_SUMMARY_PROJECTION
                , selection
                , null
                , sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Swap the new cursor in.  (The framework will take care of closing the old cursor once we return.)
        mAdapter.swapCursor(data);
        mAdapter.setCurrentFilter(mCurFilter);

        // Animation is requested only when the fragment is resumed, to avoid animating before it
        // is on screen.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }

        // Runs after every load, so the pinned header is inflated again and the scroll listener
        // set again each time.
        setupListView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished() above is about to be closed.
        // We need to make sure we are no longer using it.
        mAdapter.swapCursor(null);
    }

    @Override
    public void prepareLoader() {
        // Create the CursorLoader and let the framework start its magic.
        getActivity().getSupportLoaderManager().initLoader(0, null, this);
    }

    private void bindUIElements() {
        // Looked up in the activity rather than the root view, so it only works once the fragment
        // view is attached, as it is by onActivityCreated.
        mListView = (PinnedHeaderListView) getActivity().findViewById(android.R.id.list);
    }

    private void setupListView() {
        mListView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.section_header, mListView, false));
        mListView.setOnScrollListener(mAdapter);
        mListView.setDividerHeight(1);
    }

    @Override
    protected void populateList() {
        // Created with no cursor; data arrives through swapCursor in onLoadFinished.
        mAdapter = new ContactsCursorAdapter(getActivity(), 0, // layout
                null,
                new String[]{},
                new int[]{},
                getActivity(),
                0);

        // Passes whatever onAttach found, which may be null when the activity does not implement
        // the interface.
        mAdapter.setSelectedContactListener(mSelectedContactsInterface);

        setListAdapter(mAdapter);
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_contacts_list, container, false);
    }

    public String getDebugTag() {
        return DEBUG_TAG;
    }
}
