/*
 * Robolectric tests of the settings screen: the theme read from the saved color, the version
 * summary, the delayed-timer dialog, and how a new theme color reaches the conversation list.
 * SettingsActivity holds a PreferenceFragment in android.R.id.content, and dialog preferences are
 * opened with performClick, as a tap does. The main looper is idled after each opening and click,
 * so posted work such as showing a dialog or saving a value has run before anything is asserted.
 */
package com.raltedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.NumberPicker;

import com.raltedor.activities.ConversationThreadsManagerFragmentActivity;
import com.raltedor.activities.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		Host.setUp();
	}

	/**
	 * The intent is null for a plain launch; the last test passes the intent the conversation list
	 * started.
	 */
	private static SettingsActivity open(Intent intent) {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static PreferenceFragment prefs(Activity settings) {
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Opens a dialog preference as a tap does and returns its dialog. */
	private static AlertDialog openDialog(Activity settings, String key) {
		PreferenceFragment prefs = prefs(settings);
		DialogPreference preference = (DialogPreference) prefs.findPreference(key);
		preference.performClick(prefs.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) preference.getDialog();
	}

	/**
	 * Resource id of the actionBarStyle the activity's theme resolves, or 0 if it names none. The
	 * TypedArray is recycled after reading.
	 */
	private static int actionBarStyle(Activity activity) {
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarStyle});
		int style = a.getResourceId(0, 0);
		a.recycle();
		return style;
	}

	@Test
	public void opensUnderTheChosenThemeAndShowsTheVersion() {
		// commit writes synchronously, so the color is saved before the activity reads its theme.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("pref_theme_color", Color.parseColor("#d02090")).commit();

		SettingsActivity settings = open(null);

		// The saved #d02090 is expected to pick the Violetred action bar style.
		assertEquals(R.style.ActionBar_Solid_Violetred, actionBarStyle(settings));
		assertEquals("1.0.0", prefs(settings).findPreference("pref_version").getSummary());
	}

	@Test
	public void timerSummaryReadsThePickedNumber() {
		SettingsActivity settings = open(null);
		// With nothing saved, the summary reads a single second, in the singular.
		assertEquals("1 second", prefs(settings).findPreference("pref_delayed_timer").getSummary());

		AlertDialog dialog = openDialog(settings, "pref_delayed_timer");
		((NumberPicker) dialog.findViewById(R.id.number_picker)).setValue(5);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("5 seconds", prefs(settings).findPreference("pref_delayed_timer").getSummary());
		// The picker's number is stored as the string "5", and the summary turns plural.
		assertEquals("5", PreferenceManager.getDefaultSharedPreferences(settings).getString("pref_delayed_timer", null));
	}

	@Test
	public void choosingIndigoRethemesTheConversationListOnLeavingSettings() {
		ConversationThreadsManagerFragmentActivity threads =
				Robolectric.buildActivity(ConversationThreadsManagerFragmentActivity.class).setup().get();
		// With no color saved, the list uses the Seagreen style.
		assertEquals(R.style.ActionBar_Solid_Seagreen, actionBarStyle(threads));
		shadowOf(threads).clickMenuItem(R.id.settings);
		// The settings menu item starts SettingsActivity for a result. Its intent is reused both
		// to open settings and to deliver the result back.
		Intent settingsIntent = shadowOf(threads).getNextStartedActivityForResult().intent;
		SettingsActivity settings = open(settingsIntent);

		AlertDialog colors = openDialog(settings, "pref_theme_color");
		assertEquals(9, colors.getListView().getAdapter().getCount());
		// Position 8 is the last of the nine colors.
		colors.getListView().performItemClick(null, 8, 8);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Indigo", com.raltedor.util.Utils.getColorName(settings, com.raltedor.util.Utils.getThemeColor(settings)));

		// Even a cancelled result makes the list finish and start itself again. The new start is
		// read as the next started activity and built anew, so its theme can be checked.
		shadowOf(threads).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
		assertTrue(threads.isFinishing());
		Intent restart = shadowOf(threads).getNextStartedActivity();
		Activity restarted = Robolectric.buildActivity(ConversationThreadsManagerFragmentActivity.class, restart)
				.setup().get();
		assertEquals(R.style.ActionBar_Solid_Indigo, actionBarStyle(restarted));
	}
}
