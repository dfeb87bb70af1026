/*
 * Robolectric tests that drive the messaging screen the way a user does. Each test seeds contacts
 * and messages through TestData and opens MessengerFragmentActivity by intent extras as an
 * existing or new thread. It then types recipients or a message and checks several results: the
 * list's texts, the action bar title, the last parameters the shadow SmsManager recorded, and row
 * counts in the SMS and MMS providers. Host.settle runs after each opening, click and pick, before
 * anything is asserted.
 */
package com.raltedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltedor.activities.MessengerFragmentActivity;
import com.raltedor.views.CustomMultiAutoCompleteTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import host.Host;

/**
 * The screen is 1000dp tall. A ListView makes child views only for rows that fit, so this height
 * lets getChildAt and TestData.texts reach every row of these short conversations.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MessengerTest {

	@Before
	public void setUp() {
		Host.setUp();
		// Makes this app the default SMS package in the shadow telephony state, so any check of
		// Telephony.Sms.getDefaultSmsPackage finds it.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.raltedor");
		// Without this, a message sent in an earlier test could satisfy or break the assertNull
		// checks on getLastSentTextMessageParams.
		smsManager().clearLastSentTextMessageParams();
	}

	/**
	 * The thread_type extra selects existing or new thread. thread_id is put only when given, and
	 * as a decimal string rather than a long: 42 becomes "42". setup() runs the activity to
	 * resumed and visible before Host.settle.
	 */
	private static MessengerFragmentActivity open(String threadType, Long threadId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessengerFragmentActivity.class)
				.putExtra("thread_type", threadType);
		if (threadId != null) {
			intent.putExtra("thread_id", String.valueOf(threadId));
		}
		MessengerFragmentActivity activity = Robolectric.buildActivity(MessengerFragmentActivity.class, intent)
				.setup().get();
		Host.settle();
		return activity;
	}

	/**
	 * Shadow of the default SmsManager, which records the parameters of the last single-part and
	 * multipart sends.
	 */
	private static ShadowSmsManager smsManager() {
		return shadowOf(SmsManager.getDefault());
	}

	private static int count(String uri, String selection) {
		Cursor c = TestData.resolver().query(Uri.parse(uri), null, selection, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Fills the message input and clicks the send image as a user would, then settles before the
	 * caller asserts.
	 */
	private static void send(MessengerFragmentActivity activity, String text) {
		((EditText) activity.findViewById(R.id.message_input)).setText(text);
		activity.findViewById(R.id.send_message_image).performClick();
		Host.settle();
	}

	/** Types part of a name into the recipients field and picks the first suggestion. */
	private static CustomMultiAutoCompleteTextView pick(MessengerFragmentActivity activity, String typed) {
		// Takes the recipients field as found; pick can be called once per recipient, as the
		// backspace test does.
		CustomMultiAutoCompleteTextView to = activity.findViewById(R.id.to_input);
		to.requestFocus();
		// append, not setText, keeps the bubbles already picked.
		to.append(typed);
		Host.settle();
		// AutoCompleteTextView commits a completion only while its popup shows, by clicking the
		// row at the CompletionInfo position. So showDropDown comes first, and position 0 picks
		// the first suggestion.
		to.showDropDown();
		to.onCommitCompletion(new CompletionInfo(0, 0, null));
		Host.settle();
		return to;
	}

	@Test
	public void conversationShowsItsMessagesUnderTheContactNameAndMarksThemRead() throws Exception {
		// The contact's number is stored as 555-123-4567, while the messages use +15551234567 and
		// 5551234567. The test expects all three forms to reach one thread under Alice Smith's
		// name.
		TestData.contact("Alice Smith", "555-123-4567");
		long thread = TestData.sms("inbox", "+15551234567", "Are you there?", 0);
		TestData.sms("sent", "5551234567", "On my way", 1);
		// TestData.mms dates this a minute ahead of now, and it is expected last in the list.
		TestData.mms("+15551234567", "Look at this");

		MessengerFragmentActivity activity = open("Existing Thread", thread);
		ListView list = activity.findViewById(android.R.id.list);
		List<String> texts = TestData.texts(list);
		assertTrue(texts.toString(), texts.indexOf("Are you there?") < texts.indexOf("On my way"));
		assertTrue(texts.toString(), texts.indexOf("On my way") < texts.indexOf("Look at this"));
		assertEquals("Alice Smith", activity.getActionBar().getTitle());

		// Row 2 is the MMS, whose picture part must appear in the media view.
		ImageView media = list.getChildAt(2).findViewById(R.id.message_media);
		assertEquals(View.VISIBLE, media.getVisibility());
		assertTrue(media.getDrawable() != null);

		// Opening the thread leaves no unread SMS or MMS, though both incoming messages were
		// inserted with read 0.
		assertEquals(0, count("content://sms", "read = 0"));
		assertEquals(0, count("content://mms", "read = 0"));
	}

	@Test
	public void draftsShowAndAConversationOfMmsOnlyTakesTheSendersName() throws Exception {
		TestData.contact("Alice Smith", "555-123-4567");
		// The thread holds only an MMS, so the title must come from its sender address.
		long thread = TestData.mms("+15551234567", "Look at this");
		// A draft to the same address must also show in the conversation.
		TestData.sms("draft", "+15551234567", "Half written", 1);

		MessengerFragmentActivity activity = open("Existing Thread", thread);
		assertTrue(TestData.texts(activity.findViewById(android.R.id.list)).contains("Half written"));
		assertEquals("Alice Smith", activity.getActionBar().getTitle());
	}

	@Test
	public void aRecycledMmsRowShowsOnlyItsNewMessageInItsOwnLayout() throws Exception {
		long thread = TestData.mms("+15551234567", "Look at this");
		// Three MMS to one address, a minute apart: a received one with a picture, then a received
		// text-only one, then a sent text-only one.
		TestData.mms("+15551234567", 0x89, "Just words", false, 2);
		TestData.mms("+15551234567", 0x97, "Sent words", false, 3);
		MessengerFragmentActivity activity = open("Existing Thread", thread);
		ListView list = activity.findViewById(android.R.id.list);

		// The row of the received picture, scrolled away and reused for the received text
		View row = list.getAdapter().getView(1, list.getChildAt(0), list);
		Host.settle();
		// Passing row 0's view as convertView for position 1 makes the adapter reuse a row that
		// showed a picture. The reused row must hide the media view and show the new body.
		assertEquals(View.GONE, row.findViewById(R.id.message_media).getVisibility());
		assertEquals("Just words", ((TextView) row.findViewById(R.id.message_body)).getText().toString());

		// Position 2 is the sent message, drawn into the view of row 1, a received row. Its body
		// must still get the dark_blue background.
		row = list.getAdapter().getView(2, list.getChildAt(1), list);
		Host.settle();
		assertEquals(activity.getResources().getColor(R.color.dark_blue),
				((ColorDrawable) row.findViewById(R.id.message_body).getBackground()).getColor());
	}

	@Test
	public void typingANameOffersMatchingContactsAndPickingOneMakesABubble() {
		int alice = TestData.contact("Alice Smith", "555-123-4567");
		TestData.contact("Bob Jones", "555-765-4321");
		MessengerFragmentActivity activity = open("New Thread", null);

		CustomMultiAutoCompleteTextView to = activity.findViewById(R.id.to_input);
		to.requestFocus();
		// Lowercase text still matches Alice Smith, since the contacts provider filters with LIKE,
		// which ignores ASCII case. Bob Jones has no word starting with it, which leaves one
		// suggestion.
		to.setText("ali");
		Host.settle();
		ListAdapter suggestions = to.getAdapter();
		assertEquals(1, suggestions.getCount());
		// A suggestion not yet picked shows unchecked once its info is fetched.
		View row = suggestions.getView(0, null, new FrameLayout(activity));
		// The row's contact info is filled in later, so the view is read only after settling.
		Host.settle();
		CheckedTextView info = row.findViewById(R.id.contact_info_ctv);
		assertTrue(info.getText().toString().startsWith("Alice Smith"));
		assertFalse(info.isChecked());

		to.showDropDown();
		// Picking replaces the typed text with an ImageSpan bubble over the contact's name.
		to.onCommitCompletion(new CompletionInfo(0, 0, null));
		Editable text = to.getText();
		ImageSpan[] bubbles = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(1, bubbles.length);
		assertEquals("Alice Smith", text.subSequence(text.getSpanStart(bubbles[0]), text.getSpanEnd(bubbles[0])).toString());
		// The selected-contacts map is keyed by the id TestData.contact returned, marked TRUE once
		// picked.
		assertEquals(Boolean.TRUE, activity.getSelectedContacts().get(alice));
	}

	@Test
	public void backspaceAfterABubbleRemovesItAndItsContact() {
		TestData.contact("Alice Smith", "555-123-4567");
		TestData.contact("Bob Jones", "555-765-4321");
		MessengerFragmentActivity activity = open("New Thread", null);
		pick(activity, "Ali");
		// Each pick leaves the name followed by one space, which gives the text asserted next.
		CustomMultiAutoCompleteTextView to = pick(activity, "Bob");
		assertEquals("Alice Smith Bob Jones ", to.getText().toString());

		// The keyboard deletes the space after the last bubble.
		to.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);

		// deleteSurroundingText(1, 0) removed just the trailing space, yet the whole "Bob Jones "
		// bubble is expected gone, leaving only Alice's.
		Editable text = to.getText();
		assertEquals("Alice Smith ", text.toString());
		assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
		// Sending still works with the remaining recipient and stores one sent row.
		send(activity, "Hi");
		assertEquals(1, count("content://sms/sent", null));
	}

	/**
	 * +xhdpi adds a density qualifier to the class's h1000dp, making one dp or sp two pixels.
	 */
	@Test
	@Config(qualifiers = "+xhdpi")
	public void aTapInTheRecipientsKeepsTypedTextAndBubblesAreSizedOnce() {
		TestData.contact("Alice Smith", "555-123-4567");
		MessengerFragmentActivity activity = open("New Thread", null);
		CustomMultiAutoCompleteTextView to = pick(activity, "Ali");
		to.append("Bo");

		// An ACTION_UP at the right edge, one pixel from the top, is a tap in the recipients field
		// past the bubble.
		to.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to.getWidth() - 1, 1, 0));
		assertTrue(to.getText().toString(), to.getText().toString().endsWith(" Bo"));
		// With density 2, 30 px is the size expected after a single conversion; converting twice
		// would double it to 60.
		assertEquals(30f, to.createContactTextView("Alice Smith").getTextSize(), 0.01f);
	}

	@Test
	public void sendFromANewThreadTextsThePickedContactAndShowsTheConversation() {
		TestData.contact("Alice Smith", "555-123-4567");
		MessengerFragmentActivity activity = open("New Thread", null);
		pick(activity, "Ali");

		send(activity, "See you at six");

		// The destination is the contact's number as stored, dashes included.
		assertEquals("555-123-4567", smsManager().getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("See you at six", smsManager().getLastSentTextMessageParams().getText());
		// The input is emptied after a send.
		assertEquals("", ((EditText) activity.findViewById(R.id.message_input)).getText().toString());
		assertEquals(1, count("content://sms/sent", null));
		// The new thread turns into the conversation, and the list shows the sent text.
		assertTrue(TestData.texts(activity.findViewById(android.R.id.list)).contains("See you at six"));
	}

	@Test
	public void sendInAConversationRepliesToItsAddress() {
		// The received SMS is inserted already read.
		long thread = TestData.sms("inbox", "+15551234567", "Are you there?", 1);
		MessengerFragmentActivity activity = open("Existing Thread", thread);

		send(activity, "Yes");

		// The reply goes to the thread's address exactly as stored, +15551234567.
		assertEquals("+15551234567", smsManager().getLastSentTextMessageParams().getDestinationAddress());
		List<String> texts = TestData.texts(activity.findViewById(android.R.id.list));
		assertTrue(texts.toString(), texts.indexOf("Are you there?") < texts.indexOf("Yes"));
	}

	@Test
	public void emptyMessageOrNoRecipientIsRefused() {
		long thread = TestData.sms("inbox", "+15551234567", "Are you there?", 1);
		// An empty body in a thread that has an address is refused with the sms_empty toast.
		send(open("Existing Thread", thread), "");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sms_empty), ShadowToast.getTextOfLatestToast());

		// Resetting means the next assertion sees only the toast from the second send.
		ShadowToast.reset();
		// A body with no recipient picked gets the same toast.
		send(open("New Thread", null), "Hello?");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sms_empty), ShadowToast.getTextOfLatestToast());
		// Neither attempt reached the SmsManager or stored a sent row.
		assertNull(smsManager().getLastSentTextMessageParams());
		assertEquals(0, count("content://sms/sent", null));
	}

	@Test
	public void aMessageLongerThanOneSmsIsSentInParts() {
		// Twenty runs of ten digits make 200 characters, over the 160 GSM 7-bit characters one SMS
		// holds. Split with a concatenation header at 153 per part, that is 153 + 47, so two
		// parts.
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 20; i++) {
			text.append("0123456789");
		}
		// sendSMS is static and needs only a context, a number and a text, so no activity is
		// opened here.
		MessengerFragmentActivity.sendSMS(RuntimeEnvironment.getApplication(), "5551234567", text.toString());

		assertEquals(2, smsManager().getLastSentMultipartTextMessageParams().getParts().size());
		assertNull(smsManager().getLastSentTextMessageParams());
		// The two parts are stored as one sent row.
		assertEquals(1, count("content://sms/sent", null));
	}
}
