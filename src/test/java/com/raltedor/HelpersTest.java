/*
 * Exercises the utility classes under Robolectric. It covers colour naming against the theme
 * colour array and applying a saved theme colour to a context. It also covers dp and px conversion
 * at a fixed density, strict mode setup, and contact lookup by name or phone number in the host's
 * contacts provider.
 */
package com.raltedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.StrictMode;
import android.view.ContextThemeWrapper;

import com.raltedor.util.ContactsUtils;
import com.raltedor.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void colourNamesFollowTheThemeColourArrayAndUnknownColoursAreSeagreen() {
		Context context = RuntimeEnvironment.getApplication();
		// Names line up with the colour array by index: the ith value in theme_color_choice_values
		// must map to the ith name.
		String[] names = {"Orchid", "Red", "Olive", "Seagreen", "Orange", "Gray", "Yellowgreen", "Violetred", "Indigo"};
		String[] colors = context.getResources().getStringArray(R.array.theme_color_choice_values);
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], Utils.getColorName(context, Color.parseColor(colors[i])));
		}
		// A colour missing from the array falls back to Seagreen, and the seagreen colour resource
		// maps to the same name.
		assertEquals("Seagreen", Utils.getColorName(context, Color.BLUE));
		assertEquals("Seagreen", Utils.getColorName(context, context.getResources().getColor(R.color.seagreen_color)));
	}

	@Test
	public void setThemeAppliesTheSavedColoursTheme() {
		Context context = RuntimeEnvironment.getApplication();
		android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt("pref_theme_color", Color.parseColor("#ff8c00")).commit();
		// A wrapper with theme 0 lets setTheme decide the theme. The action bar style read back
		// afterwards shows which colour theme was applied.
		ContextThemeWrapper themed = new ContextThemeWrapper(context, 0);

		Utils.setTheme(themed);

		TypedArray a = themed.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarStyle});
		assertEquals(R.style.ActionBar_Solid_Orange, a.getResourceId(0, 0));
		a.recycle();
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void dpAndPxConvertAtTheScreenDensity() {
		Context context = RuntimeEnvironment.getApplication();
		// hdpi scales by 1.5, so 10 dp gives 15 px and 15 px gives back 10 dp.
		assertEquals(15, Utils.dp2px(context, 10));
		assertEquals(10, Utils.px2dp(context, 15));
	}

	@Test
	public void strictModeDetectsOnTheMainThreadAndTheVm() {
		Utils.enableStrictMode();

		// Policies are compared by their string form; any policy that detects something differs
		// from LAX.
		assertNotEquals(StrictMode.ThreadPolicy.LAX.toString(), StrictMode.getThreadPolicy().toString());
		assertNotEquals(StrictMode.VmPolicy.LAX.toString(), StrictMode.getVmPolicy().toString());
		// Both policies go back to LAX so the detection switched on here does not reach other
		// tests run in the same process.
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
	}

	@Test
	public void contactsAreFoundByNameOrByAnyWritingOfTheirNumber() {
		Host.setUp();
		Context context = RuntimeEnvironment.getApplication();
		// The number is stored with brackets and a space. Lookups with a +1 prefix or bare digits
		// must still find the contact, while a short number or an email address must not.
		int alice = TestData.contact("Alice Smith", "(555) 123-4567");
		TestData.contact("No Phone", null);

		assertEquals(alice, ContactsUtils.getContactId(context, "Alice Smith", "name"));
		// A contact without a phone is not found even by its exact name.
		assertEquals(-1, ContactsUtils.getContactId(context, "No Phone", "name"));
		assertEquals(alice, ContactsUtils.getContactId(context, "+1 555-123-4567", "address"));
		assertEquals(alice, ContactsUtils.getContactId(context, "5551234567", "address"));
		assertEquals(-1, ContactsUtils.getContactId(context, "12345", "address"));
		assertEquals(-1, ContactsUtils.getContactId(context, "alice@example.com", "address"));
		// The kind "email" matches nothing and gives -1.
		assertEquals(-1, ContactsUtils.getContactId(context, "Alice Smith", "email"));
		assertEquals("(555) 123-4567", ContactsUtils.getPhoneNumber(context, alice));
		assertEquals("Alice Smith", ContactsUtils.getName(context, alice));
		// An unknown contact id gives an empty name rather than null.
		assertEquals("", ContactsUtils.getName(context, 999));
	}
}
