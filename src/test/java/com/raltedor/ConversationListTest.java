/*
 * Checks the conversation list screen under Robolectric, on a screen tall enough that every seeded
 * thread is laid out as a child of the list. Each test seeds SMS, MMS or draft rows through
 * TestData and SMSUtils, then starts the activity and settles once. Rows are found by their
 * snippet text, and the test reads their header, date, background and attachment views, or the
 * intents and toasts produced by taps and menu items.
 */
package com.raltedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Telephony;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltedor.activities.ConversationThreadsManagerFragmentActivity;
import com.raltedor.activities.MessengerFragmentActivity;
import com.raltedor.activities.SettingsActivity;
import com.raltedor.util.SMSUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import host.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ConversationListTest {
	/**
	 * Kept so the banner test can pause and resume the same activity after the default SMS package
	 * changes.
	 */
	private ActivityController<ConversationThreadsManagerFragmentActivity> mController;

	@Before
	public void setUp() {
		Host.setUp();
	}

	private ConversationThreadsManagerFragmentActivity start() {
		mController = Robolectric.buildActivity(ConversationThreadsManagerFragmentActivity.class).setup();
		Host.settle();
		return mController.get();
	}

	/**
	 * Matches the whole body text exactly; a missing row fails the test and lists the texts.
	 */
	private View row(ListView list, String snippet) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.message_body)).getText().toString().equals(snippet)) {
				return row;
			}
		}
		throw new AssertionError("no row " + snippet + " in " + TestData.texts(list));
	}

	private static String header(View row) {
		return ((TextView) row.findViewById(R.id.message_header)).getText().toString();
	}

	/**
	 * A missing drawable maps to 0, so the assertion reports a mismatched id instead of a
	 * NullPointerException.
	 */
	private static int drawableRes(android.graphics.drawable.Drawable drawable) {
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	@Test
	public void listsThreadsWithNamesSnippetsLookAttachmentAndDraft() throws Exception {
		TestData.contact("Alice Smith", "555-123-4567");
		// The first message uses the +1 form of the contact's number, and its row must still show
		// the contact's name. The last argument, 1 here and 0 below, lines up with the read and
		// unread backgrounds asserted later.
		TestData.sms("inbox", "+15551234567", "Lunch at noon?", 1);
		TestData.sms("inbox", "5559876543", "Call me back", 0);
		TestData.mms("5550001111", "Look at this");
		// A draft with null extra fields and -1 as its last argument; its row header must be the
		// address followed by "Draft".
		SMSUtils.addDraft(TestData.resolver(), "5552223333", "Not sent yet", null, null, -1);

		ListView list = start().findViewById(android.R.id.list);
		// Four rows: two SMS threads, one MMS and one draft.
		assertEquals(4, list.getChildCount());

		View read = row(list, "Lunch at noon?");
		assertEquals("Alice Smith", header(read));
		// The date is matched against a 12-hour pattern such as "9:05 am" rather than an exact
		// value.
		assertTrue(((TextView) read.findViewById(R.id.message_date)).getText().toString().matches("\\d+:\\d\\d [ap]m"));
		assertEquals(R.drawable.selector_bg_read_convo_row, drawableRes(read.findViewById(R.id.message_entry).getBackground()));

		View unread = row(list, "Call me back");
		assertEquals("5559876543", header(unread));
		assertEquals(R.drawable.selector_bg_unread_convo_row, drawableRes(unread.findViewById(R.id.message_entry).getBackground()));
		// Plain SMS rows show no attachment drawable, while the MMS row shows the attachment icon.
		assertNull(((ImageView) unread.findViewById(R.id.attachment)).getDrawable());

		View mms = row(list, "Look at this");
		assertEquals(R.drawable.ic_menu_attachment, drawableRes(((ImageView) mms.findViewById(R.id.attachment)).getDrawable()));

		assertEquals("5552223333 Draft", header(row(list, "Not sent yet")));
	}

	@Test
	public void tapOpensTheConversation() {
		// TestData.sms returns the thread id, which the opened conversation must receive as a
		// string extra.
		long threadId = TestData.sms("inbox", "5559876543", "Call me back", 0);
		ConversationThreadsManagerFragmentActivity activity = start();
		ListView list = activity.findViewById(android.R.id.list);

		// Clicks the only row through the list so the activity's item listener runs.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MessengerFragmentActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Existing Thread", started.getStringExtra("thread_type"));
		assertEquals(String.valueOf(threadId), started.getStringExtra("thread_id"));
	}

	@Test
	public void bannerAsksToBecomeDefaultUntilItIs() {
		ConversationThreadsManagerFragmentActivity activity = start();
		View banner = activity.findViewById(R.id.set_default_sms_layout);
		// The app starts out as a non-default SMS package, so the banner is visible.
		assertEquals(View.VISIBLE, banner.getVisibility());

		activity.findViewById(R.id.set_default_sms_button).performClick();
		Intent prompt = shadowOf(activity).getNextStartedActivity();
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, prompt.getAction());
		assertEquals("com.raltedor", prompt.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.raltedor");
		// The pause and resume lets the activity see the new default package; the same banner view
		// must now be gone.
		mController.pause().resume();
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void newMessageIsRefusedUntilDefaultThenOpensANewThread() {
		ConversationThreadsManagerFragmentActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.new_message);
		// Composing before becoming default only shows a toast and starts no activity.
		assertEquals("Can't compose. Not default SMS app.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.raltedor");
		shadowOf(activity).clickMenuItem(R.id.new_message);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MessengerFragmentActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("New Thread", started.getStringExtra("thread_type"));
	}

	@Test
	public void settingsAndFeedbackOpenFromTheMenu() {
		ConversationThreadsManagerFragmentActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		shadowOf(activity).clickMenuItem(R.id.feedback);
		Intent email = shadowOf(activity).getNextStartedActivity();
		assertNotNull(email);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:", email.getDataString());
		assertEquals("Feedback - Version [1.0.0 (2140000008)]", email.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
