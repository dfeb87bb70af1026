/*
 * Base list fragment that builds its view from a subclass layout and switches between a progress
 * container and a list container. onCreateView inflates the subclass root, gives the empty view
 * the id ListFragment expects and binds the list and both containers. onActivityCreated then asks
 * the subclass to install its adapter, shows progress and only then asks it to start its loader.
 * setListShown is overridden, so every show or hide request from ListFragment or a subclass goes
 * through the container swap here.
 */
package com.raltedor.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.raltedor.R;

public abstract class BaseListFragment extends ListFragment {

    protected View mRootView;
    protected boolean mListShown;

    protected View mProgressContainer;
    protected View mListContainer;

    protected ListView mListView;

    private final String DEBUG_TAG = getClass().getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(DEBUG_TAG, "onCreateView");

        final int INTERNAL_EMPTY_ID = 0x00ff0001;

        mRootView = inflateRootView(inflater, container);

        // ListFragment expects the Empty ListView of the default layout to have this id.
        mRootView.findViewById(R.id.internalEmpty)
                .setId(INTERNAL_EMPTY_ID);

        // Starts as shown so that the setListShown(false) in onActivityCreated is not skipped by
        // the equality guard.
        mListShown = true;

        bindUIElements();
        setUpListeners();

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(DEBUG_TAG, "onActivityCreated");
        // Without this the fragment's onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);

        // The adapter must exist before the loader starts, since loader results are swapped into
        // it.
        populateList();
        setListShown(false);

        Log.d(DEBUG_TAG, "setListShown(false)");

        prepareLoader();
    }

    @Override
    public void onPause() {
        Log.d(DEBUG_TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d(DEBUG_TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Log.d(DEBUG_TAG, "onDetach");
        super.onDetach();
    }

    /**
     * Subclasses override to provide their version of the Fragment root View
     *
     * @return The top {@link View} of the Fragment's View hierarchy, usually the row View
     */
    protected abstract View inflateRootView(LayoutInflater inflater, ViewGroup container);

    private void bindUIElements() {
        // android.R.id.list is the id ListFragment looks up for its list.
        mListView = (ListView) mRootView.findViewById(android.R.id.list);

        mListContainer = mRootView.findViewById(R.id.list_container);
        mProgressContainer = mRootView.findViewById(R.id.progress_container);
    }

    private void setUpListeners() {

    }

    protected abstract void populateList();

    /**
     * Swaps visibility directly; a call with the state already held returns at once.
     */
    public void setListShown(boolean shown, boolean animate) {

        if (mListShown == shown) {
            return;
        }

        mListShown = shown;

        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity()
                , android.R.anim.fade_out);

        Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity()
                , android.R.anim.fade_in);

        if (shown) {
            mProgressContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
        } else {
            mProgressContainer.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the list's layout space while progress shows.
            mListContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setListShown(boolean shown) {
        // Both ListFragment entry points are routed to the two-argument method so the custom
        // containers are used.
        setListShown(shown, true);
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    /**
     * Called last in onActivityCreated, after populateList and after progress is shown.
     */
    public abstract void prepareLoader();
}
