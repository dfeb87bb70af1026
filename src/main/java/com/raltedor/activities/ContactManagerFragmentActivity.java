package com.raltedor.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.raltedor.R;
import com.raltedor.TabListener;
import com.raltedor.adapters.ContactsFragmentPagerAdapter;
import com.raltedor.adapters.GroupsAdapter;
import com.raltedor.fragments.ContactsListFragment;
import com.raltedor.fragments.GroupsListFragment;
import com.raltedor.interfaces.OnContactSelectedListener;
import com.raltedor.interfaces.SelectedContactsInterface;
import com.raltedor.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Activity used by RalteDor to identify what contacts to share message
 * with...
 * 
 *
 */
public final class ContactManagerFragmentActivity extends FragmentActivity implements OnContactSelectedListener, PopupMenu.OnMenuItemClickListener, SelectedContactsInterface {

    // Debugging Related
    private final String DEBUG_TAG = getClass().getSimpleName();

    // To hold objects
    private ViewPager mViewPager;
    public ActionBar mActionBar;
    private Button mOkButton;
    private Button mCancelButton;
    private ExpandableListView mExpandableListView;
    private String mGroupId;
    private int mGroupPosition;
    private Cursor mChildCursor;
    private int mFirstVisiblePosition;
    private int mFlatListPosition;

    /* Received from the calling activity */
    protected HashMap<Integer, Boolean> mSelectedContacts;
    protected HashMap<Integer, Boolean> mOriginalSelectedContacts;
    protected SparseBooleanArray mSelectedContactsSparseBooleanArray;

    /**
     * View Page Change listener
     */
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrolled
         * (int, float, int)
         */
     
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.support.v4.view.ViewPager.OnPageChangeListener#onPageSelected
         * (int)
         */
      
        @Override
        public void onPageSelected(int position) {
            // ViewPager has new page selected, so update ActionBar accordingly
            mActionBar.getTabAt(position).select();
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrollStateChanged
         * (int)
         */
       
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * OK Button onclick listener
     */
    private View.OnClickListener mOkButtonClickListener = new View.OnClickListener() {

        /*
         * (non-Javadoc)
         * 
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // Put the new set into the intent
            intent.putExtra("selectedContacts", mSelectedContacts);
            // The new set is returned under the "selectedContacts" key that onCreate reads.
            setResult(RESULT_OK, intent);
            // Close the activity
            finish();
        }
    };

    /**
     * Cancel Button onclick listener
     */
    private View.OnClickListener mCancelButtonClickListener = new View.OnClickListener() {

        /*
         * (non-Javadoc)
         * 
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
      
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // put the original set back in the intent
            intent.putExtra("selectedContacts", mOriginalSelectedContacts);
            // Cancel still returns RESULT_OK, but with the untouched original set, so the caller
            // sees no change.
            setResult(RESULT_OK, intent);
            // Close the activity
            finish();
        }
    };

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
  
    public void onCreate(Bundle savedInstanceState) {
        // Apply the app theme before the views are created
        Utils.setTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_manager);

        // Bind UI elements
        bindUIElements();

        // Set Listeners
        setUpListeners();

        // Initialize the hash map to hold all the newly selected contacts
        mSelectedContacts = new HashMap<Integer, Boolean>();

        // Get the set that was sent from the calling activity
        @SuppressWarnings("unchecked")
        HashMap<Integer, Boolean> sc = (HashMap<Integer, Boolean>) getIntent().getSerializableExtra("selectedContacts");

        // Without an incoming set the activity starts with nothing selected.
        if (sc != null) {
            // For all the selected contacts, move it over to our new Selected
            // Set.
            for (Map.Entry<Integer, Boolean> entry : sc.entrySet()) {
                int key = entry.getKey();
                boolean value = entry.getValue();
                mSelectedContacts.put(key, value);
            }
        }

        // Keep a copy of the originally selected contacts. If the user hits the
        // "Cancel" button, we want to return the original set instead of a
        // modified copy
        mOriginalSelectedContacts = (HashMap<Integer, Boolean>) mSelectedContacts.clone();
        // A recreated activity (the screen rotated) keeps the selection the user had made.
        if (savedInstanceState != null && savedInstanceState.containsKey("selectedContacts")) {
            mSelectedContacts = (HashMap<Integer, Boolean>) savedInstanceState.getSerializable("selectedContacts");
        }
        // Set up the Action Bar
        setUpActionBar();

        // Initialize the fragment folder
        List<Fragment> fragments = new Vector<Fragment>();
        // Build the fragment
        fragments.add(Fragment.instantiate(this, ContactsListFragment.class.getName()));
        // The tab listeners use "0" and "1", so this order must match: contacts first, then
        // groups.
        fragments.add(Fragment.instantiate(this, GroupsListFragment.class.getName()));

        // Initialize the Pager Adapter
        ContactsFragmentPagerAdapter adapter = new ContactsFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        // Set the adapter to the ViewPager
        mViewPager.setAdapter(adapter);

        // The saved tab is restored after the adapter is attached so the pager has a page to
        // switch to.
        if (savedInstanceState != null) {
            // Updates the swipe view pager to the current tab
            mActionBar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStart()
     */
  
    protected void onStart() {
        super.onStart();
        // Start Flurry Session on activity start
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogEvents(true);
        FlurryAgent.setLogLevel(Log.VERBOSE);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
   
    protected void onPause() {
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStop()
     */
    
    protected void onStop() {
        super.onStop();
        // This ends the session started in onStart, so the two calls stay paired.
        FlurryAgent.onEndSession(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
   
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.app.FragmentActivity#onSaveInstanceState(android.os
     * .Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "tab" so onCreate can restore it; this assumes the action bar is not null.
        outState.putInt("tab", mActionBar.getSelectedNavigationIndex());
        outState.putSerializable("selectedContacts", mSelectedContacts);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
   
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Navigate up to the parent activity
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // Tell the parent activity that a new thread is being set up
                Bundle bundle = new Bundle();
                // The parent activity is told that a new thread is being started.
                bundle.putString(getString(R.string.thread_type), getString(R.string.new_thread));
                upIntent.putExtras(bundle);

                // If this activity runs in another app's task, a fresh back stack is built;
                // otherwise the existing parent is brought back.
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a
                    // new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                    // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                            // Navigate up to the closest parent
                            .startActivities();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.raltedor.interfaces.OnContactSelectedListener#onContactSelected
     * (int, boolean)
     */
   
    public void onContactSelected(int contactId, boolean selected) {

        // The contact is stored with false rather than removed, so a deselected contact stays in
        // the map; counts must look at the value, not the map size.
        mSelectedContacts.put(contactId, selected);
        int numSelectedContacts = this.getNumSelectedContacts();

        if (numSelectedContacts > 0) {
            // The plural form and the shown number both use the true-valued count.
            this.mActionBar.setSubtitle(getResources().getQuantityString(R.plurals.contacts_selected, getNumSelectedContacts(), getNumSelectedContacts()));
        } else {
            // Clear out the subtitle since there are no selected contacts
            this.mActionBar.setSubtitle("");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.widget.PopupMenu.OnMenuItemClickListener#onMenuItemClick(android
     * .view.MenuItem)
     */
   
    public boolean onMenuItemClick(MenuItem item) {
        boolean retVal = true;

        // Get the ExpandableListView's adapter
        GroupsAdapter groupsAdapter = (GroupsAdapter) mExpandableListView.getExpandableListAdapter();

        if (groupsAdapter != null) {
            // Get the group's cursor from the adapter
            mChildCursor = groupsAdapter.getChildCursor(mGroupId);

            // Note that we are using mChildCursor to get the number of
            // contacts, make sure that
            // this approach will not create any problems.

            // Also remember that we are working with the CURRENT children
            // cursor.
            // So, if Groups change on the phone, this approach will not fetch
            // most recent data. We
            // may need to take a different approach...

            // Get the row count
            int numOfChildren = mChildCursor.getCount();

            // Get the first visible position
            mFirstVisiblePosition = mExpandableListView.getFirstVisiblePosition();

            // Get the flat list position for the currently selected group
            long groupPackedPosition = ExpandableListView.getPackedPositionForGroup(mGroupPosition);
            // Convert this position to a flat list position
            mFlatListPosition = mExpandableListView.getFlatListPosition(groupPackedPosition);

            // Construct FLurry parameters
            Map<String, String> params = new HashMap<String, String>();
            params.put("NUMBER_OF_CONTACTS_IN_GROUP", String.valueOf(numOfChildren));

            switch (item.getItemId()) {
                // Select all contacts in selected group
                case R.id.select_all:
                    // Flurry Logging
                    FlurryAgent.logEvent("ACTION_MENU_SELECT_ALL_CLICKED", params);
                    Log.d(DEBUG_TAG, getString(R.string.select_all));
                    // selectChild must run before the CONTACT_ID read because it moves the child
                    // cursor to row i.
                    for (int i = 0; i < numOfChildren; i++) {
                        // Select children
                        selectChild(i);
                        // Get contact id
                        int cId = mChildCursor.getInt(mChildCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                        // Let Fragment deal with adding the cId to the list of
                        // selected contacts
                        onContactSelected(cId, true);
                    }
                    break;
                // Unselect all contacts in selected group
                case R.id.unselect_all:
                    // Flurry Logging
                    FlurryAgent.logEvent("ACTION_MENU_UNSELECT_ALL_CLICKED", params);
                    Log.d(DEBUG_TAG, getString(R.string.unselect_all));
                    // unselectChild moves the cursor to row i, so it has to come before the
                    // CONTACT_ID read.
                    for (int i = 0; i < numOfChildren; i++) {
                        // Unselect children
                        unselectChild(i);
                        // Get contact id
                        int cId = mChildCursor.getInt(mChildCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                        // Let Fragment deal with removing the cId from the list
                        // of selected contacts
                        onContactSelected(cId, false);
                    }
                    break;
                default:
                    return false;
            }
        }
        return retVal;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.raltedor.interfaces.SelectedContactsInterface#getSelectedContacts
     * ()
     */
   
    public HashMap<Integer, Boolean> getSelectedContacts() {
        return mSelectedContacts;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.raltedor.interfaces.SelectedContactsInterface#setSelectedContacts
     * (java.util.HashMap)
     */
   
    public void setSelectedContacts(HashMap<Integer, Boolean> selectedContacts) {
        // Set the received set to the class variable
        mSelectedContacts = selectedContacts;
    };

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
     * android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
   
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        // Cast the view to a ExpandableListView
        mExpandableListView = (ExpandableListView) v;

        // Get the handler to the ExpandableListContextMenuInfo object
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

        // Next check the packed position type
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);

        // The group actions menu is only inflated for group headers; long-pressing a child row
        // adds nothing here.
        if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.group_actions, menu);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
   
    public boolean onContextItemSelected(MenuItem menuItem) {

        boolean retVal = true;

        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuItem.getMenuInfo();

        // We assume it's a group (make sure to check this)
        int groupPosition = 0;

        if (info != null) {
            int type = ExpandableListView.getPackedPositionType(info.packedPosition);

            if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            }
        }

        // Get the ExpandableListView's adapter
        GroupsAdapter groupsAdapter = (GroupsAdapter) mExpandableListView.getExpandableListAdapter();

        if (groupsAdapter != null) {
            // Get the cursor us the adapter (will be the current groups cursor
            // from the adapter)
            Cursor groupCursor = groupsAdapter.getCursor();
            if (groupCursor != null) {
                // The adapter's group cursor is moved to the chosen group before its _ID is read;
                // the child cursor is then looked up by that id.
                groupCursor.moveToPosition(groupPosition);
                String groupId = groupCursor.getString(groupCursor.getColumnIndex(ContactsContract.Groups._ID));

                // Get the group's cursor from the adapter
                mChildCursor = groupsAdapter.getChildCursor(groupId);

                // Note that we are using mChildCursor to get the number of
                // contacts, make sure that
                // this approach will not create any problems.

                // Also remember that we are working with the CURRENT children
                // cursor.
                // So, if Groups change on the phone, this approach will not
                // fetch
                // most recent data. We may need to take a different approach...

                // Get the row count
                int numOfChildren = mChildCursor.getCount();

                // Get the first visible position
                mFirstVisiblePosition = mExpandableListView.getFirstVisiblePosition();

                // Get the flat list position for the currently selected group
                mFlatListPosition = mExpandableListView.getFlatListPosition(info.packedPosition);

                // Construct FLurry parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put("NUMBER_OF_CONTACTS_IN_GROUP", String.valueOf(numOfChildren));

                switch (menuItem.getItemId()) {
                /*
                 * Selects all children (within the expanded group)
                 */
                    case R.id.select_all:
                        FlurryAgent.logEvent("ACTION_CONTEXT_SELECT_ALL_CLICKED", params);
                        // Each pass moves the cursor in selectChild first, then reads the contact
                        // id from that row.
                        for (int i = 0; i < numOfChildren; i++) {
                            // Select children
                            selectChild(i);
                            // Get contact id
                            int cId = mChildCursor.getInt(mChildCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                            // Let Fragment deal with adding the cId to the list
                            // of selected contacts
                            // todo call the contacts fragment to update
                            // selected contacts
                            onContactSelected(cId, true);
                        }
                        break;
                    /*
                     * Unselects all children (within the expanded group)
                     */
                    case R.id.unselect_all:
                        FlurryAgent.logEvent("ACTION_CONTEXT_UNSELECT_ALL_CLICKED", params);
                        // Each pass moves the cursor in unselectChild first, then reads the
                        // contact id from that row.
                        for (int i = 0; i < numOfChildren; i++) {
                            // Unselect children
                            unselectChild(i);
                            // Get contact id
                            int cId = mChildCursor.getInt(mChildCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                            // Let Fragment deal with removing the cId from the
                            // list of selected contacts
                            // todo call the contacts fragment to update
                            // selected contacts
                            onContactSelected(cId, false);
                        }
                        break;
                    default:
                        retVal = super.onContextItemSelected(menuItem);
                }
            }
        }
        return retVal;
    }

    /**
     * Bind to UI elements
     */
    private void bindUIElements() {
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mOkButton = (Button) findViewById(R.id.ok_button);
        mCancelButton = (Button) findViewById(R.id.cancel_button);
    }

    /**
     * Set up listeners for UI elements on the View
     */
    private void setUpListeners() {
        // Set up view pager's listener (used to update tab highlight when user
        // swipes left or right)
        mViewPager.setOnPageChangeListener(mViewPagerPageChangeListener);
        // Set up OK Button's onclick listener
        mOkButton.setOnClickListener(mOkButtonClickListener);
        // Cancel Button's onclick listener
        mCancelButton.setOnClickListener(mCancelButtonClickListener);
    }

    /**
     * Set up the Action Bar
     */
    private void setUpActionBar() {
        // Get a handler to the Action Bar
        mActionBar = this.getActionBar();

        // Make sure the ActionBar is not null
        if (mActionBar != null) {
            // The home button is enabled so android.R.id.home reaches onOptionsItemSelected.
            mActionBar.setDisplayHomeAsUpEnabled(true);
            // Set the Action Bar mode to Tabs
            mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            // Set it to show its title
            mActionBar.setDisplayShowTitleEnabled(true);

            // Add the icon-only tabs to the Action Bar
            mActionBar.addTab(mActionBar.newTab().setIcon(R.drawable.ic_action_person).setTabListener(new TabListener<ContactManagerFragmentActivity>("0", mViewPager)));

            mActionBar.addTab(mActionBar.newTab().setIcon(R.drawable.ic_action_group).setTabListener(new TabListener<ContactManagerFragmentActivity>("1", mViewPager)));

            // Set the title of the Action Bar
            mActionBar.setTitle(getString(R.string.share_with));

            // Now display the number of contacts selected (if any had been
            // selected prior to opening this activity)
            int numSelectedContacts = this.getNumSelectedContacts();

            // With nothing selected, the subtitle is cleared instead of showing a zero count.
            if (numSelectedContacts > 0) {
                this.mActionBar.setSubtitle(getResources().getQuantityString(R.plurals.contacts_selected, getNumSelectedContacts(), getNumSelectedContacts()));
            } else {
                // Clear out the subtitle since there are no selected contacts
                this.mActionBar.setSubtitle("");
            }
        }
    }

    /**
     * Click Listener associated to the groups filter image in the Contacts Tab
     * 
     * @param view
     */
    public void showGroupActionsMenu(View view) {
        // The clicked image is expected to sit in a RelativeLayout whose parent is the
        // ExpandableListView; if there is no parent the list from the last menu is reused.
        RelativeLayout rl = (RelativeLayout) view.getParent();

        if (rl != null) {
            mExpandableListView = (ExpandableListView) rl.getParent();
        }
        // Get the group id and position
        mGroupId = (String) view.getTag(R.integer.group_id);
        mGroupPosition = (Integer) view.getTag(R.integer.group_position);

        // The popup reports its clicks to this activity's onMenuItemClick.
        PopupMenu groupActionsPopupMenu = new PopupMenu(this, view);
        groupActionsPopupMenu.setOnMenuItemClickListener(this);
        groupActionsPopupMenu.inflate(R.menu.group_actions);
        groupActionsPopupMenu.show();
    }

    /**
     * Gets the number of selected contacts
     * 
     * @return num of selected contacts
     */
    private int getNumSelectedContacts() {

        int numSelectedContacts = 0;

        // Only entries whose value is true are counted, since deselected contacts remain in the
        // map with false.
        for (Map.Entry<Integer, Boolean> pairs : mSelectedContacts.entrySet()) {
            boolean selected = pairs.getValue();
            if (selected) {
                numSelectedContacts++;
            }
        }
        return numSelectedContacts;
    }

    /**
     * Check/select a particular child based on its index
     * 
     * @param index
     */
    private void selectChild(int index) {
        // Moving the cursor here is what positions it for the CONTACT_ID read that the caller does
        // right after this call, so the two must stay in this order.
        mChildCursor.moveToPosition(index);
        // The list row for child index i sits after its group header: flat position of the group,
        // minus the first visible flat position (getChildAt counts only visible rows), plus i,
        // plus 1 for the header itself. Example: group at flat 10, first visible 7, child 2 gives
        // 10 - 7 + 2 + 1 = 6.
        int childPosition = mFlatListPosition - mFirstVisiblePosition + index + 1;
        // Rows scrolled out of view are not attached, so getChildAt returns null for them; only
        // the selection map is updated for those contacts, and their check mark is left to
        // whatever binds the row later.
        View relativeLayout = mExpandableListView.getChildAt(childPosition);
        if (relativeLayout != null) {
            CheckedTextView ctv = (CheckedTextView) relativeLayout.findViewById(R.id.contact_info_ctv);
            if (ctv != null) {
                ctv.setChecked(true);
            }
        }
    }

    /**
     * Uncheck/unselect a particular child based on its index
     * 
     * @param index
     */
    private void unselectChild(int index) {
        // Same as selectChild: this move positions the cursor for the caller's CONTACT_ID read,
        // and the row index uses the same header-adjusted arithmetic.
        mChildCursor.moveToPosition(index);
        // Flat group position minus first visible position, plus the child index, plus 1 for the
        // group header row.
        int childPosition = mFlatListPosition - mFirstVisiblePosition + index + 1;
        View relativeLayout = mExpandableListView.getChildAt(childPosition);
        if (relativeLayout != null) {
            CheckedTextView ctv = (CheckedTextView) relativeLayout.findViewById(R.id.contact_info_ctv);
            if (ctv != null) {
                ctv.setChecked(false);
            }
        }
    }
}
