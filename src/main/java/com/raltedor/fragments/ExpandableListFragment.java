/*
 * Builds its view in code: a progress container and a list container stacked in one FrameLayout,
 * the list container holding an ExpandableListView and its empty text. setListAdapter may be
 * called before or after the view exists; the adapter is kept in a field and applied in
 * onCreateView. setListShown toggles which container is visible, with or without a fade, and does
 * nothing when there is no view or the state already matches.
 */
package com.raltedor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltedor.R;

/**
 * Fragment holding an ExpandableListView with a progress view shown while the list loads and an
 * empty text shown when the list has no groups. The list has no id of its own, so a lookup of
 * android.R.id.list elsewhere in the activity never finds it.
 */
public class ExpandableListFragment extends Fragment {

    /**
     * Kept across view destruction, so a recreated view gets the same adapter back.
     */
    private ExpandableListAdapter mAdapter;
    private ExpandableListView mList;
    private View mProgressContainer;
    private View mListContainer;
    /**
     * Tracks which container is visible; setListShown compares against it to skip repeated calls.
     */
    private boolean mListShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        FrameLayout root = new FrameLayout(context);

        FrameLayout progressContainer = new FrameLayout(context);
        progressContainer.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleLarge),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        FrameLayout listContainer = new FrameLayout(context);
        TextView emptyView = new TextView(context);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText(R.string.empty_groups_fragment_text);
        mList = new ExpandableListView(context);
        // The list view hides itself and shows emptyView while its adapter has no groups.
        mList.setEmptyView(emptyView);
        listContainer.addView(emptyView, matchParent());
        listContainer.addView(mList, matchParent());

        root.addView(progressContainer, matchParent());
        root.addView(listContainer, matchParent());

        mProgressContainer = progressContainer;
        mListContainer = listContainer;
        // The list counts as shown from the start, so only setListShown(false) changes anything
        // until the list has been hidden once.
        mListShown = true;
        // Applies an adapter set before the view existed.
        if (mAdapter != null) {
            mList.setAdapter(mAdapter);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        // Drops the view references so setListAdapter and setListShown leave the destroyed views
        // alone until onCreateView runs again.
        mList = null;
        mProgressContainer = null;
        mListContainer = null;
        super.onDestroyView();
    }

    public void setListAdapter(ExpandableListAdapter adapter) {
        mAdapter = adapter;
        // Without a view the adapter is only stored; onCreateView applies it.
        if (mList != null) {
            mList.setAdapter(adapter);
        }
    }

    public ExpandableListView getExpandableListView() {
        return mList;
    }

    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    private void setListShown(boolean shown, boolean animate) {
        // Returns early when nothing changes or the view does not exist yet, so the same state
        // twice starts no animation.
        if (mListShown == shown || mListContainer == null) {
            return;
        }
        mListShown = shown;
        // With shown false, the progress container comes in and the list container goes out; with
        // true, the reverse.
        View in = shown ? mListContainer : mProgressContainer;
        View out = shown ? mProgressContainer : mListContainer;
        if (animate) {
            out.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            in.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
        }
        // The visibility changes at once; the fades only animate the switch.
        out.setVisibility(View.GONE);
        in.setVisibility(View.VISIBLE);
    }

    private static FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
