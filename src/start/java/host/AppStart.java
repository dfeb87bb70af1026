/*
 * Boots the app's launcher activity under Robolectric after Host.setUp has registered the
 * providers and SMS service, and lets background work settle. It then prints the action bar title
 * and a depth-first walk of every visible view's non-empty text, marking clickable ones as
 * buttons.
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does, on Robolectric as the device, and prints what the screen
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host.setUp();
		Context context = RuntimeEnvironment.getApplication();
		// The activity comes from whichever component the manifest marks as launcher;
		// getLaunchIntentForPackage returns null when there is none.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		Host.settle();

		System.out.println("== " + activity.getActionBar().getTitle() + " ==");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A hidden or gone view is skipped with its whole subtree, so texts inside an invisible
		// container are never printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String kind = view.isClickable() ? "[button] " : "";
			System.out.println(kind + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
