/*
 * Loads every conversation thread from the combined SMS and MMS provider with a CursorLoader and
 * binds the cursor to the thread list adapter. Its overrides supply the base class's hooks: the
 * root layout, the adapter with no cursor, and the loader start. When the load finishes, the
 * cursor is swapped in and the list is shown; a tap reads the thread id at that position and opens
 * MessengerFragmentActivity on it.
 */
package com.raltedor.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.raltedor.R;
import com.raltedor.activities.MessengerFragmentActivity;
import com.raltedor.adapters.ConversationThreadsCursorAdapter;

/**
 * Lists the conversation threads, newest first; a tap opens the thread in the messenger.
 */
public class ConversationThreadsListFragment extends BaseListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final Uri CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations?simple=true");

    /**
     * Columns read from the provider; the row's _id is the thread id passed to the messenger.
     */
    private static final String[] CONVERSATIONS_PROJECTION = new String[]{
            "_id", "date", "message_count", "recipient_ids", "snippet", "read", "error",
            "has_attachment", "type"
    };

    /**
     * Set in populateList; onLoadFinished, onLoaderReset and onListItemClick all use it, so it
     * must exist before the loader reports.
     */
    private ConversationThreadsCursorAdapter mAdapter;

    public static ConversationThreadsListFragment newInstance() {
        return new ConversationThreadsListFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getResources().getString(R.string.empty_conversations_fragment_text));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // List positions match cursor rows, so moveToPosition reaches the tapped thread; a missing
        // cursor or a failed move opens nothing.
        Cursor c = mAdapter.getCursor();
        if (c != null && c.moveToPosition(position)) {
            Intent intent = new Intent(getActivity(), MessengerFragmentActivity.class);
            // Sets the same extra keys MessengerFragmentActivity reads, so it shows an existing
            // thread rather than a new one.
            intent.putExtra(getString(R.string.thread_type), getString(R.string.existing_thread));
            intent.putExtra(getString(R.string.thread_id), c.getString(c.getColumnIndex("_id")));
            startActivity(intent);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection, so all threads load, ordered by date with the newest first.
        return new CursorLoader(getActivity(), CONVERSATIONS_URI, CONVERSATIONS_PROJECTION,
                null, null, "date DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves the old cursor for the loader to close, since the loader owns the
        // cursors it delivers.
        mAdapter.swapCursor(data);

        // The list fades in when it becomes shown while the fragment is resumed; a load that
        // finishes earlier shows it at once.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor, so the list does not
        // read a closed cursor.
        mAdapter.swapCursor(null);
    }

    @Override
    public void prepareLoader() {
        // Loader id 0: initLoader reuses an existing loader with this id, so a recreated fragment
        // gets the cursor already loaded.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void populateList() {
        // Starts with no cursor and empty from/to arrays; rows appear only once onLoadFinished
        // swaps a cursor in.
        mAdapter = new ConversationThreadsCursorAdapter(getActivity(), R.layout.simple_message,
                null, new String[]{}, new int[]{}, 0);
        setListAdapter(mAdapter);
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_conversation_threads_list, container, false);
    }
}
