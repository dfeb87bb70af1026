/*
 * Hosts the messaging screen: onCreate reads the thread type and id from the intent, showThread
 * places either the new thread or the existing thread fragment, and the send icon runs
 * sendMessage. The selected-contacts map is shared with the fragments through
 * SelectedContactsInterface, and sendMessage reads it when no thread is set. When a message goes
 * to a new thread, mThreadId is filled and showThread swaps in the existing thread fragment, so
 * later sends go to that thread's address.
 */
package com.raltedor.activities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.raltedor.R;
import com.raltedor.fragments.ExistingThreadFragment;
import com.raltedor.fragments.NewThreadFragment;
import com.raltedor.interfaces.SelectedContactsInterface;
import com.raltedor.util.ContactsUtils;
import com.raltedor.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows either a new thread, whose recipients are picked as contacts, or the messages of an
 * existing thread, with a footer to type and send an SMS.
 */
public class MessengerFragmentActivity extends FragmentActivity implements SelectedContactsInterface {
    private final String DEBUG_TAG = getClass().getSimpleName();

    /**
     * Tag of the one fragment in fragment_content, also used to find a fragment the fragment
     * manager has already restored.
     */
    private final static String MESSENGER_TAG = "Messenger";

    /** Contact id to selected; filled by the recipients field and the contact manager. */
    private HashMap<Integer, Boolean> mSelectedContacts = new HashMap<Integer, Boolean>();

    private EditText mMessageInput;

    /** The thread shown, or null while a new thread is being composed. */
    private String mThreadId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, getString(R.string.on_create));

        // Runs before super.onCreate and setContentView, so the theme is in place before the
        // layout is inflated.
        Utils.setTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messenger);

        mMessageInput = (EditText) findViewById(R.id.message_input);
        ImageView sendMessageImage = (ImageView) findViewById(R.id.send_message_image);
        sendMessageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("ACTION_SEND_MESSAGE_CLICKED");
                sendMessage();
            }
        });

        Bundle extras = getIntent().getExtras();
        // With no extras, threadType is null, the equals check fails and mThreadId stays null, so
        // the new thread screen is shown.
        String threadType = (extras == null) ? null : extras.getString(getString(R.string.thread_type));
        if (getString(R.string.existing_thread).equals(threadType)) {
            mThreadId = extras.getString(getString(R.string.thread_id));
            // The notification of a received message knows only the sender's contact.
            if ("-1".equals(mThreadId)) {
                // The contact id comes under the "key" extra; its number is mapped to the thread
                // for that number, which is created if it does not exist yet.
                String number = ContactsUtils.getPhoneNumber(this, extras.getInt("key"));
                mThreadId = String.valueOf(Telephony.Threads.getOrCreateThreadId(this, number));
            }
        }

        // After a configuration change the restored fragment is still attached under
        // MESSENGER_TAG, so a second one is not created.
        if (getSupportFragmentManager().findFragmentByTag(MESSENGER_TAG) == null) {
            showThread();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with onEndSession in onStop, so one analytics session covers the time the
        // activity is visible.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    @Override
    public HashMap<Integer, Boolean> getSelectedContacts() {
        return mSelectedContacts;
    }

    /**
     * Replaces the map reference rather than its contents, so later getSelectedContacts calls
     * return the new map.
     */
    @Override
    public void setSelectedContacts(HashMap<Integer, Boolean> selectedContacts) {
        mSelectedContacts = selectedContacts;
    }

    /**
     * Sends the message through SmsManager, in parts when it does not fit one SMS, and records it
     * in the sent box.
     */
    public static void sendSMS(Context context, String number, String message) {
        SmsManager smsManager = SmsManager.getDefault();
        // divideMessage splits a text that is too long for one SMS; a short text gives one part
        // and goes out through sendTextMessage.
        ArrayList<String> parts = smsManager.divideMessage(message);
        if (parts.size() > 1) {
            smsManager.sendMultipartTextMessage(number, null, parts, null, null);
        } else {
            smsManager.sendTextMessage(number, null, message, null, null);
        }

        // No sent or delivery intents are passed, so the sent box row is written right away,
        // whatever the radio later reports, and is marked read.
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, number);
        values.put(Telephony.Sms.BODY, message);
        values.put(Telephony.Sms.READ, 1);
        context.getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, values);
    }

    /**
     * Shows the messages of mThreadId, or the new thread screen when there is none.
     */
    private void showThread() {
        Fragment fragment;
        if (mThreadId == null) {
            fragment = NewThreadFragment.newInstance();
        } else {
            Bundle args = new Bundle();
            args.putString(getString(R.string.thread_id), mThreadId);
            fragment = ExistingThreadFragment.newInstance(args);
        }
        // replace removes whatever fragment is in fragment_content, so calling this again after a
        // first send swaps the new thread screen for the thread.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_content, fragment, MESSENGER_TAG).commit();
    }

    private void sendMessage() {
        String message = mMessageInput.getText().toString();
        List<String> numbers = new ArrayList<String>();
        if (mThreadId == null) {
            // Only entries whose value is true and whose contact has a number count; an unchecked
            // or numberless contact is skipped.
            for (Map.Entry<Integer, Boolean> entry : mSelectedContacts.entrySet()) {
                String number = ContactsUtils.getPhoneNumber(this, entry.getKey());
                if (entry.getValue() && !TextUtils.isEmpty(number)) {
                    numbers.add(number);
                }
            }
        } else {
            String address = getThreadAddress(mThreadId);
            if (!TextUtils.isEmpty(address)) {
                numbers.add(address);
            }
        }

        // Nothing is sent when the text is empty or no recipient could be resolved, and the input
        // is kept.
        if (TextUtils.isEmpty(message) || numbers.isEmpty()) {
            Toast.makeText(this, R.string.sms_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // Each recipient gets its own SMS and sent box row; for three recipients, three separate
        // messages are sent.
        for (String number : numbers) {
            sendSMS(this, number, message);
        }
        mMessageInput.setText("");

        // A new thread becomes the conversation with its first recipient.
        if (mThreadId == null) {
            // For several recipients this is the thread of numbers.get(0), which is whichever
            // number the HashMap yielded first.
            mThreadId = String.valueOf(Telephony.Threads.getOrCreateThreadId(this, numbers.get(0)));
            showThread();
        }
    }

    /**
     * Returns the address of the thread's first recipient, or null when the thread is unknown.
     */
    private String getThreadAddress(String threadId) {
        // Maps a thread to an address in two lookups: the thread's recipient_ids, then the
        // canonical address of the first of those ids.
        String recipientIds = null;
        Cursor cursor = getContentResolver().query(
                Uri.parse("content://mms-sms/conversations?simple=true"),
                new String[]{"recipient_ids"}, "_id = ?", new String[]{threadId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                recipientIds = cursor.getString(0);
            }
            cursor.close();
        }

        String address = null;
        if (!TextUtils.isEmpty(recipientIds)) {
            cursor = getContentResolver().query(Uri.parse("content://mms-sms/canonical-addresses"),
                    new String[]{"address"}, "_id = ?", new String[]{recipientIds.split(" ")[0]}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    address = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return address;
    }
}
