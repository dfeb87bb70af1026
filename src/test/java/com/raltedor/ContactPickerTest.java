/*
 * Drives the contact picker activity under Robolectric against contacts seeded in the host's
 * contacts provider. Each test opens the picker with a selection map in its intent and lets its
 * work settle. It then reads the lists' texts, the action bar subtitle or the result the picker
 * returns. Every opened controller is recorded so tearDown can take it down. Helpers find rows by
 * the start of their first text and click them through the list, as a user's tap would.
 */
package com.raltedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.raltedor.activities.ContactManagerFragmentActivity;
import com.raltedor.activities.MessengerFragmentActivity;
import com.raltedor.views.PinnedHeaderListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ContactPickerTest {
	/**
	 * Ids of two seeded contacts, used as keys in the selection map and as group members.
	 */
	private int mAlice;
	private int mBob;
	/**
	 * Every controller built by open, in order; tearDown empties it after each test.
	 */
	private final List<ActivityController<?>> mOpened = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		Host.setUp();
		// Five contacts: two under A, one under B, one without a phone and one with an empty name.
		// The list positions and counts below are read from this set.
		mAlice = TestData.contact("Alice Smith", "555-123-4567");
		TestData.contact("Andrew Ames", "555-222-3333");
		mBob = TestData.contact("Bob Jones", "555-765-4321");
		TestData.contact("Carol No Phone", null);
		TestData.contact("", "555-000-0000");
	}

	/**
	 * Destroys the pickers, so that their lists close their cursors as on leaving the screen, and
	 * none is left for a later finalizer.
	 */
	@After
	public void tearDown() {
		for (ActivityController<?> controller : mOpened) {
			// pause, stop, destroy follow the lifecycle order the framework itself uses.
			controller.pause().stop().destroy();
		}
		mOpened.clear();
	}

	/**
	 * Each settle advances the main looper in 25 steps of 100 ms, with short real sleeps between
	 * them. Two rounds give work posted late in the first round its own turn.
	 */
	private ContactManagerFragmentActivity open(Intent intent) {
		ActivityController<ContactManagerFragmentActivity> controller =
				Robolectric.buildActivity(ContactManagerFragmentActivity.class, intent).setup();
		mOpened.add(controller);
		ContactManagerFragmentActivity activity = controller.get();
		Host.settle();
		Host.settle();
		return activity;
	}

	/**
	 * The map goes under "selectedContacts", the same key the cancel test reads back from the
	 * result, so a picker can open with contacts already checked.
	 */
	private ContactManagerFragmentActivity open(HashMap<Integer, Boolean> selected) {
		return open(new Intent(RuntimeEnvironment.getApplication(), ContactManagerFragmentActivity.class)
				.putExtra("selectedContacts", selected));
	}

	/**
	 * getChildAt indexes only rows on screen, so the first visible position is added to get the
	 * adapter position. For example, with first visible 3 and a match at child 1 the result is 4.
	 * Rows without text are skipped, and no match fails the test, listing the texts.
	 */
	private static int position(ListView list, String prefix) {
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> texts = TestData.texts(list.getChildAt(i));
			if (!texts.isEmpty() && texts.get(0).startsWith(prefix)) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		throw new AssertionError(prefix + " not in " + TestData.texts(list));
	}

	private static void tap(ListView list, String prefix) {
		int position = position(list, prefix);
		// The child index is recovered by subtracting the first visible position again, and the
		// row's adapter id is passed so the item click listener sees a complete click.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
		Host.settle();
	}

	/**
	 * Reads the private mHeaderView field by reflection and expects a ViewGroup whose first child
	 * is a TextView; renaming the field fails with NoSuchFieldException.
	 */
	private static String pinnedHeader(PinnedHeaderListView list) throws Exception {
		Field header = PinnedHeaderListView.class.getDeclaredField("mHeaderView");
		header.setAccessible(true);
		return ((TextView) ((ViewGroup) header.get(list)).getChildAt(0)).getText().toString();
	}

	/**
	 * Depth-first search for the first ExpandableListView under view; returns null when the
	 * subtree has none.
	 */
	private static ExpandableListView groups(View view) {
		if (view instanceof ExpandableListView) {
			return (ExpandableListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ExpandableListView found = groups(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void contactsTabListsNamedContactsWithPhonesUnderLetterHeadersWithAPinnedHeader() throws Exception {
		// Eight more B contacts, numbered 555-300-0000 to 555-300-0007, give the list enough rows
		// below the A section to scroll it.
		for (int i = 0; i < 8; i++) {
			TestData.contact("Bea " + i, "555-300-000" + i);
		}
		ContactManagerFragmentActivity activity = open(new HashMap<Integer, Boolean>());
		PinnedHeaderListView list = activity.findViewById(android.R.id.list);

		List<String> texts = TestData.texts(list);
		// Expected order: header A, the two A contacts, then header B; the contact with no phone
		// is absent.
		assertEquals("A", texts.get(0));
		assertTrue(texts.get(1).startsWith("Alice Smith\n555-123-4567"));
		assertTrue(texts.get(2).startsWith("Andrew Ames"));
		assertEquals("B", texts.get(3));
		assertFalse(texts.toString(), texts.toString().contains("Carol"));
		assertEquals("A", pinnedHeader(list));

		// Position 4 is the first B contact (0 header A, 1 and 2 the A contacts, 3 header B), so
		// with it at the top the pinned header must read B.
		list.setSelection(4);
		Host.settle();
		assertEquals("B", pinnedHeader(list));
	}

	@Test
	public void searchNarrowsTheContacts() {
		ContactManagerFragmentActivity activity = open(new HashMap<Integer, Boolean>());
		// The search item's id is stored as an integer resource, so it is looked up through
		// getInteger rather than an R.id constant.
		MenuItem search = shadowOf(activity).getOptionsMenu()
				.findItem(activity.getResources().getInteger(R.integer.menu_search));
		((SearchView) search.getActionView()).setQuery("jon", false);
		Host.settle();

		List<String> texts = TestData.texts(activity.findViewById(android.R.id.list));
		// Two texts: header B and the one contact whose name contains "jon".
		assertEquals(2, texts.size());
		assertTrue(texts.get(1).startsWith("Bob Jones"));

		// Contacts that change while the filter is on are listed through the filter.
		TestData.contact("Dave Smith", "555-444-5555");
		// The new contact does not match "jon", so after the provider change is picked up the
		// filtered list must be unchanged.
		Host.settle();
		Host.settle();
		assertEquals(texts, TestData.texts(activity.findViewById(android.R.id.list)));
	}

	@Test
	public void tappingAContactChecksItAndCountsTheSelection() {
		ContactManagerFragmentActivity activity = open(new HashMap<Integer, Boolean>());
		ListView list = activity.findViewById(android.R.id.list);

		// A tap toggles the check. The subtitle counts the contacts mapped to true, and a second
		// tap leaves the entry mapped to FALSE rather than removing it.
		tap(list, "Alice");
		assertEquals("1 contact selected", activity.getActionBar().getSubtitle());
		assertTrue(((CheckedTextView) list.getChildAt(position(list, "Alice")).findViewById(R.id.contact_info_ctv)).isChecked());
		tap(list, "Bob");
		assertEquals("2 contacts selected", activity.getActionBar().getSubtitle());
		tap(list, "Alice");
		assertEquals("1 contact selected", activity.getActionBar().getSubtitle());
		assertEquals(Boolean.FALSE, activity.getSelectedContacts().get(mAlice));
	}

	@Test
	public void groupsTabListsGroupsExpandsAndSelectsOrUnselectsAll() {
		// Two groups under different account types, so each group row gets its own account icon.
		// The first group holds both contacts and the second holds one.
		TestData.group("Friends", "com.google", mAlice, mBob);
		TestData.group("Chess club", "com.skype.contacts.sync", mBob);
		ContactManagerFragmentActivity activity = open(new HashMap<Integer, Boolean>());
		activity.getActionBar().getTabAt(1).select();
		Host.settle();

		ExpandableListView groups = groups(activity.findViewById(R.id.pager));
		List<String> texts = TestData.texts(groups);
		assertEquals("[Friends\n2 contacts, Chess club\n1 contacts]", texts.toString());
		TextView friends = groups.getChildAt(0).findViewById(R.id.group_info_tv);
		// The icon is identified by the resource id its left compound drawable was created from.
		assertEquals(R.drawable.ic_google, shadowOf(friends.getCompoundDrawables()[0]).getCreatedFromResId());

		// Once the first group is expanded, its two members sit at child indexes 1 and 2, before
		// the second group's row.
		groups.expandGroup(0);
		Host.settle();
		Host.settle();
		texts = TestData.texts(groups);
		assertTrue(texts.toString(), texts.get(1).startsWith("Alice Smith") && texts.get(2).startsWith("Bob Jones"));

		// The overflow icon's popup is taken from Robolectric, and its select-all item is handed
		// straight to the activity's menu listener.
		groups.getChildAt(0).findViewById(R.id.overflow_menu_iv).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		activity.onMenuItemClick(menu.getMenu().findItem(R.id.select_all));
		assertEquals("2 contacts selected", activity.getActionBar().getSubtitle());
		// Index 2 is the second member of the expanded group.
		assertTrue(((CheckedTextView) groups.getChildAt(2).findViewById(R.id.contact_info_ctv)).isChecked());

		// The context-menu info a long press on the first group row would carry, with the position
		// packed as a group position.
		ExpandableListView.ExpandableListContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(
				groups.getChildAt(0), ExpandableListView.getPackedPositionForGroup(0), 0);
		activity.onCreateContextMenu(new com.android.internal.view.menu.ContextMenuBuilder(activity), groups, info);
		// RoboMenuItem carries no menu info of its own, so getMenuInfo is overridden to hand the
		// handler the group's info.
		RoboMenuItem unselectAll = new RoboMenuItem(R.id.unselect_all) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
		activity.onContextItemSelected(unselectAll);
		// With nothing selected the subtitle is empty, not a zero count.
		assertEquals("", activity.getActionBar().getSubtitle());
		assertFalse(((CheckedTextView) groups.getChildAt(2).findViewById(R.id.contact_info_ctv)).isChecked());
	}

	@Test
	public void rotatingKeepsTheSelection() {
		ContactManagerFragmentActivity activity = open(new HashMap<Integer, Boolean>());
		tap(activity.findViewById(android.R.id.list), "Bob");

		// recreate runs the save, destroy and create cycle; the new instance must be read from the
		// controller because the old reference now points at the destroyed activity.
		mOpened.get(0).recreate();
		Host.settle();
		Host.settle();
		activity = (ContactManagerFragmentActivity) mOpened.get(0).get();
		assertEquals("1 contact selected", activity.getActionBar().getSubtitle());
		assertEquals(Boolean.TRUE, activity.getSelectedContacts().get(mBob));
	}

	@Test
	public void okReturnsTheSelectionAndTheNewMessageFieldShowsItAsBubbles() {
		// The messenger is opened as a new thread so its add-contact button starts the picker. The
		// intent it started then opens the picker with whatever extras it carries.
		MessengerFragmentActivity messenger = Robolectric.buildActivity(MessengerFragmentActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MessengerFragmentActivity.class)
						.putExtra("thread_type", "New Thread")).setup().get();
		messenger.findViewById(R.id.add_contact_image).performClick();
		Intent pickerIntent = shadowOf(messenger).getNextStartedActivityForResult().intent;

		ContactManagerFragmentActivity picker = open(pickerIntent);
		tap(picker.findViewById(android.R.id.list), "Alice");
		picker.findViewById(R.id.ok_button).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

		// The picker's result is delivered back to the messenger under the same request, as on
		// returning from the picker.
		shadowOf(messenger).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		Editable text = ((TextView) messenger.findViewById(R.id.to_input)).getEditableText();
		ImageSpan[] bubbles = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(1, bubbles.length);
		// The chosen contact appears as one ImageSpan covering exactly its name in the recipient
		// field.
		assertEquals("Alice Smith", text.subSequence(text.getSpanStart(bubbles[0]), text.getSpanEnd(bubbles[0])).toString());
	}

	@Test
	public void cancelReturnsTheSelectionAsItWas() {
		HashMap<Integer, Boolean> selected = new HashMap<Integer, Boolean>();
		// One contact is checked on entry and the tap adds a second; cancel must hand back the map
		// with only the first.
		selected.put(mAlice, true);
		ContactManagerFragmentActivity picker = open(selected);
		assertEquals("1 contact selected", picker.getActionBar().getSubtitle());
		tap(picker.findViewById(android.R.id.list), "Bob");

		picker.findViewById(R.id.cancel_button).performClick();

		assertEquals(selected, shadowOf(picker).getResultIntent().getSerializableExtra("selectedContacts"));
	}

	@Test
	public void upNavigatesToTheNewMessageScreen() {
		ContactManagerFragmentActivity picker = open(new HashMap<Integer, Boolean>());

		// Robolectric takes the navigation without acting on it; the parent comes from the manifest.
		assertTrue(shadowOf(picker).clickMenuItem(android.R.id.home));
		assertEquals(MessengerFragmentActivity.class.getName(),
				NavUtils.getParentActivityIntent(picker).getComponent().getClassName());
	}
}
