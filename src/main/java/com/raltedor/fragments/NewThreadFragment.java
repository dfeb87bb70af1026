/*
 * Hosts the recipients field of a new message and hands contact selection to a separate
 * contact-manager activity. Clicking the add-contact image builds a map from contact id to a
 * selected flag out of the activity's stored selection. Every stored entry is reset to false, then
 * each name shown as an image span in the field is looked up and marked true. That map is sent to
 * ContactManagerFragmentActivity for a result, and an OK result is written back through the
 * activity's SelectedContactsInterface.
 */
package com.raltedor.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.raltedor.R;
import com.raltedor.activities.ContactManagerFragmentActivity;
import com.raltedor.interfaces.SelectedContactsInterface;
import com.raltedor.util.ContactsUtils;
import com.raltedor.views.CustomMultiAutoCompleteTextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NewThreadFragment extends Fragment {

    private final String DEBUG_TAG = getClass().getSimpleName();
    /**
     * Request code passed to startActivityForResult in addContacts and matched in
     * onActivityResult, so only results from the contact manager are handled there.
     */
    private final int CONTACT_MANAGER = 1;
    private CustomMultiAutoCompleteTextView mRecipientsTextView;
    private ImageView mAddContactImageView;
    private SelectedContactsInterface mSelectedContactsInterface;

    public NewThreadFragment() {

    }

    public static NewThreadFragment newInstance() {
        NewThreadFragment newThreadFragment = new NewThreadFragment();
        newThreadFragment.setRetainInstance(true); // so the fragment is retained during config changes
        return newThreadFragment;
    }

    public static NewThreadFragment newInstance(Bundle arguments) {
        NewThreadFragment newThreadFragment = new NewThreadFragment();
        newThreadFragment.setRetainInstance(true); // so the fragment is retained during config changes
        newThreadFragment.setArguments(arguments);
        return newThreadFragment;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast fails for an activity that lacks SelectedContactsInterface; the rethrow
            // stops the attach there instead of failing later in a listener.
            mSelectedContactsInterface = (SelectedContactsInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnContactSelectedListener");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup root,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_new_thread, root, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be bound before listeners are set, since setUpListeners dereferences both
        // view fields.
        bindUIElements(view);
        setUpListeners();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case CONTACT_MANAGER:
                // A cancelled result is only logged; the stored selection is left as it was.
                if (resultCode == Activity.RESULT_CANCELED) {
                    Log.d(DEBUG_TAG, "RESULT_CANCELED");
                }

                if (resultCode == Activity.RESULT_OK) {
                    Log.d(DEBUG_TAG, "RESULT_OK");
                    @SuppressWarnings("unchecked")
                    HashMap<Integer, Boolean> selectedContacts = (HashMap<Integer, Boolean>) data.getSerializableExtra("selectedContacts");

                    mSelectedContactsInterface.setSelectedContacts(selectedContacts);

                    if (selectedContacts != null) {
                        mRecipientsTextView.setText();
                    }
                }
                break;
        }
    }

    private void bindUIElements(View view) {
        mRecipientsTextView = (CustomMultiAutoCompleteTextView) view.findViewById(R.id.to_input);
        mAddContactImageView = (ImageView) view.findViewById(R.id.add_contact_image);
    }

    private void setUpListeners() {
        mAddContactImageView.setOnClickListener(mAddContactImageViewOnClickListener);
        mRecipientsTextView.setSelectedContactListener(mSelectedContactsInterface);
        mRecipientsTextView.setOnFocusChangeListener(mRecipientsTextViewOnFocusChangeListener);
    }

    private View.OnClickListener mAddContactImageViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FlurryAgent.logEvent("ACTION_ADD_CONTACTS_CLICKED");
            addContacts();
        }
    };

    private View.OnFocusChangeListener mRecipientsTextViewOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // The default of true means the keyboard mode is only forced while "firstTimeRun"
                // has been stored as false.
                if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("firstTimeRun", true)) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        }
    };

    /*
    * reads the selected contacts from the text view and sends it over
    * to the Contact Manager Activity so that it can respond appropriately
    */
    private void addContacts() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ContactManagerFragmentActivity.class);

        Editable content = mRecipientsTextView.getText();
        // An empty array lets the span loop below run safely when the field has no text.
        ImageSpan[] spans = new ImageSpan[0];

        if (content != null) {
            spans = content.getSpans(
                    0,
                    content.length(),
                    ImageSpan.class);
        }
        // When the activity holds no map, spans are ignored and a null map is sent to the contact
        // manager.
        HashMap<Integer, Boolean> selectedContact = mSelectedContactsInterface.getSelectedContacts();

        if (selectedContact != null) {
            // Resetting values with put on keys that already exist is not a structural change, so
            // this iteration does not throw ConcurrentModificationException.
            Iterator it = selectedContact.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();

                // The key is parsed back from its string form, e.g. key 42 becomes "42", then 42.
                int contactId = Integer.valueOf(pairs.getKey().toString());
                selectedContact.put(contactId, false);

            }

            if (spans.length > 0) {
                for (ImageSpan span : spans) {
                    if (content != null) {
                        int start = content.getSpanStart(span);
                        int end = content.getSpanEnd(span);

                        // Each span covers one displayed name, e.g. text "Ann, Bob" with a span
                        // from 5 to 8 yields "Bob".
                        String name = content.toString().substring(start, end);

                        if (name.length() > 0) {
                            // reverse contact lookup
                            int contactId = ContactsUtils.getContactId(getActivity(), name, "name");
                            // A name not yet in the map adds a new entry; two spans with the same
                            // name resolve to the same id and simply overwrite it.
                            selectedContact.put(contactId, true);
                        }
                    }
                }
            }
        }
        Bundle bundle = new Bundle();

        // Stored under the same "selectedContacts" key that onActivityResult reads back.
        bundle.putSerializable("selectedContacts", selectedContact);

        intent.putExtras(bundle);
        startActivityForResult(intent, CONTACT_MANAGER);
    }

}
