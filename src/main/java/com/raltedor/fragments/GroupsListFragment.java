package com.raltedor.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;

import com.raltedor.R;
import com.raltedor.adapters.GroupsAdapter;
import com.raltedor.interfaces.OnContactSelectedListener;
import com.raltedor.interfaces.SelectedContactsInterface;

import java.util.HashMap;

/**
 * Expandable list of contact groups. Loader id -1 loads the group rows; any other loader id is a
 * group _ID and loads that group's members as a child cursor.
 */
public class GroupsListFragment extends ExpandableListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private final String DEBUG_TAG = getClass().getSimpleName();
    private GroupsAdapter mAdapter;
    private OnContactSelectedListener mOnContactSelectedListener;
    private SelectedContactsInterface mSelectedContactsInterface;
    private static final String[] GROUPS_PROJECTION = new String[]{
            Groups.TITLE,
            Groups._ID,
            "account_type",
            "account_name",
            "data_set",
            "summ_count",
            "summ_phones"
    };
    private static final String[] CONTACTS_PROJECTION = new String[]{
            Data.CONTACT_ID,
            Phone.DISPLAY_NAME,
            Phone.LOOKUP_KEY,
            Data._ID,
    };

    public GroupsListFragment() {
    }

    public static GroupsListFragment newInstance() {
        GroupsListFragment groupsListFragment = new GroupsListFragment();
        groupsListFragment.setRetainInstance(true); // so the fragment is retained during config changes
        return groupsListFragment;
    }

    public static GroupsListFragment newInstance(Bundle arguments) {
        GroupsListFragment groupsListFragment = new GroupsListFragment();
        groupsListFragment.setRetainInstance(true); // so the fragment is retained during config changes
        groupsListFragment.setArguments(arguments);
        return groupsListFragment;
    }


    /**
     * Each interface is assigned only when the activity implements it. Otherwise the field stays
     * null and later calls through it would fail.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            if (activity instanceof OnContactSelectedListener) {
                mOnContactSelectedListener = (OnContactSelectedListener) activity;
            }
            if (activity instanceof SelectedContactsInterface) {
                mSelectedContactsInterface = (SelectedContactsInterface) activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnContactSelectedListener");
        }
    }

    /**
     * Runs populateList before prepareLoader so mAdapter exists before any load result can reach
     * onLoadFinished.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // enables the appearance of a new options menu in the Action Bar
        setHasOptionsMenu(true);

        populateList();

        setListShown(false); // sets the listview to be initially hidden

        prepareLoader();
    }

    @Override
    public void onResume() {
        super.onResume();

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closing the current group cursor here and then nulling the adapter means any later
        // loader callback is dropped: onLoadFinished returns, onLoaderReset's handlers catch it.
        mAdapter.changeCursor(null);
        mAdapter = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri contentUri;
        String selection;
        CursorLoader cursorLoader;

        // Any id other than -1 is taken as a group row id, so group queries and the group-list
        // query must never share an id.
        if (id != -1) { // loading contacts of a Group
            contentUri = Data.CONTENT_URI;
            selection =
                    "((" + Phone.DISPLAY_NAME + " NOTNULL) AND " +
                            "(" + Phone.HAS_PHONE_NUMBER + "=1) AND " +
                            "(" + Phone.DISPLAY_NAME + " != '') AND " +
                            "(" + GroupMembership.GROUP_ROW_ID + " = ? ))";

            // The group id is passed as a bound argument rather than concatenated into the
            // selection string.
            String[] selectionArgs = {(String.valueOf(id))};

            String sortOrder =
                    Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

            cursorLoader = new CursorLoader(getActivity(), contentUri, CONTACTS_PROJECTION,
                    selection, selectionArgs, sortOrder);

        } else {
            // The summary URI is used because the selection below filters on the summary phone
            // count, which the plain groups URI does not provide.
            contentUri = Groups.CONTENT_SUMMARY_URI;

            // Selects only the groups with a title that contain phone numbers
            selection = "(" + Groups.TITLE + " NOTNULL) AND (" + Groups.TITLE +
                    " != '" + "') AND " + Groups.SUMMARY_WITH_PHONES + "> 0";

            Log.d(DEBUG_TAG, "onCreateLoader : selection - " + selection);

            // Rows are ordered by account first so groups of the same account stay together, then
            // by title within each account.
            String sortOrder =
                    Groups.ACCOUNT_TYPE + ", " +
                            Groups.ACCOUNT_NAME + ", " +
                            Groups.DATA_SET + ", " +
                            Groups.TITLE + " COLLATE LOCALIZED ASC";

            cursorLoader = new CursorLoader(getActivity(), contentUri, GROUPS_PROJECTION,
                    selection, null, sortOrder);
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader id says which cursor arrived: -1 is the group list, anything else is one
        // group's members.
        int id = loader.getId();

        // The loaders live in the activity's manager, so one may still deliver to this fragment
        // after its onDestroy has dropped the adapter; that result is dropped.
        if (mAdapter == null) {
            return;
        }
        if (id != -1) {
            if (data.isClosed() == false) {
                // The adapter maps a group _ID to its list position, so a child cursor is stored
                // under the position and not under the id.
                HashMap<Integer, Integer> groupMap = mAdapter.getGroupMap();
                SparseArray<Cursor> childMap = mAdapter.getChildCursorMap();
                // Look up the list position of the group this loader belongs to
                try {
                    // Unboxing throws NullPointerException when the id has no entry in groupMap.
                    // The catch below drops this result instead of crashing.
                    int groupPosition = groupMap.get(id);
                    childMap.put(groupPosition, data);
                    mAdapter.setChildrenCursor(groupPosition, data);
                } catch (NullPointerException e) {
                    Log.w(DEBUG_TAG, "Adapter expired, try again on the next query: " +
                            e.getMessage());
                }
            }
        } else {
            mAdapter.setGroupCursor(data);

        }

        // Showing the list with animation only while resumed avoids running an animation on a view
        // that is not visible.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }

        // This runs on every load, so the list view setup and the context-menu registration are
        // repeated each time a group or child cursor arrives.
        setupListView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int id = loader.getId();

        // The loader id is a group _ID, mapped to the group's list position as in onLoadFinished.
        if (id != -1) {
            // Clears the children Cursor of the group
            try {
                mAdapter.setChildrenCursor(mAdapter.getGroupMap().get(id), null);
            } catch (NullPointerException e) {
                Log.w(DEBUG_TAG, "Adapter expired, try again on the next query: " +
                        e.getMessage());
            }
        } else {
            try {
                mAdapter.setGroupCursor(null);
            } catch (NullPointerException e) {
                Log.w(DEBUG_TAG, "Adapter expired, try again on the next query: " +
                        e.getMessage());
            }
        }
    }

    /**
     * Starts the group-list loader. An existing loader that has not been reset is restarted so it
     * queries again; otherwise a new one is created with this fragment as its callbacks.
     */
    public void prepareLoader() {
        Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(-1);

        if (loader != null && !loader.isReset()) {
            getActivity().getSupportLoaderManager().restartLoader(-1, null, this);
        } else {
            getActivity().getSupportLoaderManager().initLoader(-1, null, this);
        }
    }

    /*
    * populates the list
    */
    private void populateList() {

        // adapter to bind data to the views
        mAdapter = new GroupsAdapter(
                getActivity(),
                this,
                0,
                0, new String[0],
                new int[0],
                new String[0],
                new int[0]);

        mAdapter.setSelectedContactListener(mSelectedContactsInterface);
        // binds the adapter with the list
        setListAdapter(mAdapter);
    }

    /*
    * Sets up the listView's properties including the listeners
    */
    private void setupListView() {
        ExpandableListView expandableListView = getExpandableListView();

        expandableListView.setScrollingCacheEnabled(true); // for smooth scrolling
        expandableListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY); // display the scrollbar
        expandableListView.setPadding(0, 0, 10, 0);

        getActivity().registerForContextMenu(expandableListView); // for the context menu

        /*
        * when a contact inside a group is clicked
        */
        expandableListView.setOnChildClickListener(mExpandableListViewOnChildClickListener);
    }

    /**
     * ExpandableListView.OnChildClickListener
     * when a contact inside a group is clicked, toggles its selection
     */
    private ExpandableListView.OnChildClickListener mExpandableListViewOnChildClickListener = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // The group cursor is positioned on the clicked group to read its _ID, which is the
            // key the adapter uses for child cursors.
            Cursor groupCursor = mAdapter.getCursor();

            if (groupCursor != null) {

                groupCursor.moveToPosition(groupPosition);
                String groupId = groupCursor.getString(
                        groupCursor.getColumnIndex(Groups._ID));

                Cursor childCursor = mAdapter.getChildCursor(groupId);

                if (childCursor != null) {
                    childCursor.moveToPosition(childPosition);
                    int cId = childCursor.getInt(
                            childCursor.getColumnIndex(Data.CONTACT_ID));

                    // The listener is told the new state first, then the checkbox is flipped, so
                    // both agree that the new state is the inverse of the old one.
                    CheckedTextView ctv = (CheckedTextView) v.findViewById(R.id.contact_info_ctv);
                    boolean selected = ctv.isChecked();
                    mOnContactSelectedListener.onContactSelected(cId, !selected);
                    ctv.toggle();
                }
            }

            // Returning true marks the click as handled even when no cursor was available.
            return true;
        }
    };
}
