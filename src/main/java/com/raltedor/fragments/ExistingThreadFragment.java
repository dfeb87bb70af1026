/*
 * Loads the messages of the thread whose id is in the fragment arguments and binds them to the
 * thread adapter. The loader reads the id under the thread_id key that
 * MessengerFragmentActivity.showThread puts there, queries that thread's conversation, and
 * onLoadFinished swaps the cursor in and shows the list. onLoaderReset clears the cursor when the
 * loader goes away.
 */
package com.raltedor.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltedor.R;
import com.raltedor.adapters.ConversationThreadCursorAdapter;

/**
 * Shows the SMS and MMS messages of one conversation thread, oldest first.
 */
public class ExistingThreadFragment extends BaseListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String[] MESSAGES_PROJECTION = new String[]{
            "_id", "address", "body", "date", "read", "type", "ct_t"
    };

    private ConversationThreadCursorAdapter mAdapter;

    /**
     * The arguments must hold the thread id under the thread_id string key, because onCreateLoader
     * reads it from there.
     */
    public static ExistingThreadFragment newInstance(Bundle arguments) {
        ExistingThreadFragment fragment = new ExistingThreadFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getResources().getString(R.string.empty_conversation_fragment_text));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A missing id gives the string "null" in the query path, not an empty thread.
        String threadId = getArguments().getString(getString(R.string.thread_id));
        // The thread's messages are ordered by normalized_date ascending, so the oldest is at the
        // top.
        return new CursorLoader(getActivity(),
                Uri.parse("content://mms-sms/conversations/" + threadId), MESSAGES_PROJECTION,
                null, null, "normalized_date ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swaps in the new cursor and shows the list, fading it in only when the fragment is
        // already resumed.
        mAdapter.swapCursor(data);

        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor before the loader closes it.
        mAdapter.swapCursor(null);
    }

    @Override
    public void prepareLoader() {
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void populateList() {
        // Built with no cursor and empty from/to arrays; it gets rows once onLoadFinished swaps a
        // cursor in.
        mAdapter = new ConversationThreadCursorAdapter(getActivity(), 0, null,
                new String[]{}, new int[]{}, 0);
        setListAdapter(mAdapter);
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_existing_thread, container, false);
    }
}
