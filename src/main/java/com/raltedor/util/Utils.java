package com.raltedor.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.raltedor.R;

import java.io.Closeable;
import java.io.IOException;

public class Utils {
	private static final int BRIGHTNESS_THRESHOLD = 150;

	private Utils() {};
	
	/**
	 * Must run before the activity inflates its views, or the chosen theme will not apply.
	 */
	public static void setTheme(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		int savedThemeColor = prefs.getInt("pref_theme_color", 
				c.getResources().getColor(R.color.seagreen_color));
		String theme_color = getColorName(c, savedThemeColor);
		if (theme_color.equals("Orchid"))
			c.setTheme(R.style.Theme_Orchid);
		else if (theme_color.equals("Red"))
			c.setTheme(R.style.Theme_Red);
		else if (theme_color.equals("Olive"))
			c.setTheme(R.style.Theme_Olive);
		else if (theme_color.equals("Seagreen"))
			c.setTheme(R.style.Theme_Seagreen);
		else if (theme_color.equals("Orange"))
			c.setTheme(R.style.Theme_Orange);
		else if (theme_color.equals("Gray"))
			c.setTheme(R.style.Theme_Gray);
		else if (theme_color.equals("Yellowgreen"))
			c.setTheme(R.style.Theme_Yellowgreen);
		else if (theme_color.equals("Violetred"))
			c.setTheme(R.style.Theme_Violetred);
		else if (theme_color.equals("Indigo"))
			c.setTheme(R.style.Theme_Indigo);
		else
			// Default theme
			c.setTheme(R.style.Theme_Seagreen);
	}
	
	public static int getThemeColor(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getInt("pref_theme_color", c.getResources().getColor(R.color.seagreen_color));
	}
	
	public static String getColorName(Context c, int color) {
		// Drops the alpha byte from the hex string, so 0xFF2E8B57 gives "#2e8b57"; a color whose
		// top byte is zero yields a shorter string and never matches the array entries.
		String hexColor = "#" + Integer.toHexString(color).substring(2);
		String theme_color;
		// The array order must stay Orchid, Red, Olive, Seagreen, Orange, Gray, Yellowgreen,
		// Violetred, Indigo to match the index checks below.
		String theme_colors[] = c.getResources().getStringArray(R.array.theme_color_choice_values);

		if (hexColor.equals(theme_colors[0]))  // Orchid
			theme_color = "Orchid";
		else if (hexColor.equals(theme_colors[1]))
			theme_color = "Red";
		else if (hexColor.equals(theme_colors[2]))
			theme_color = "Olive";
		else if (hexColor.equals(theme_colors[3]))
			theme_color = "Seagreen";
		else if (hexColor.equals(theme_colors[4]))
			theme_color = "Orange";
		else if (hexColor.equals(theme_colors[5]))
			theme_color = "Gray";
		else if (hexColor.equals(theme_colors[6]))
			theme_color = "Yellowgreen";
		else if (hexColor.equals(theme_colors[7]))
			theme_color = "Violetred";
		else if (hexColor.equals(theme_colors[8]))
			theme_color = "Indigo";
		else
			theme_color = "Seagreen";  // Default to Seagreen

		// Unknown colors map to Seagreen, so setTheme falls back to the Seagreen theme.
		return theme_color;
	}
	

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void enableStrictMode() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
	}
	
	/**
	 * Checks if the platform has at least Android 2.2 (API 8).
	 */
	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * Checks if the platform has at least Android 2.3 (API 9).
	 */
	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * Checks if the platform has at least Android 3.0 (API 11).
	 */
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	/**
	 * Checks if the platform has at least Android 3.1 (API 12).
	 */
	public static boolean hasHoneycombMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}
	
	/**
	 * Checks if the platform has at least Android 4.1 (API 16).
	 */
	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
	
	/**
	 * Checks if the platform has at least Android 4.3 (API 18).
	 */
	public static boolean hasJellyBeanMR2() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}
	
	/**
	 * Checks if the platform has at least Android 4.4 (API 19).
	 */
	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isDefaultSmsApp(Context context) {
		// Before API 19 there is no default SMS app, so every app may write to the SMS store and
		// counts as default.
		if (Utils.hasKitKat())
			return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
		else
			return true;
	}

	/**
	 * Starts the system prompt asking the user to make this app the default; does nothing before
	 * API 19.
	 */
	public static void setDefaultSmsApp(Context context) {
		if (Utils.hasKitKat()) {
			Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getPackageName());
			context.startActivity(intent);
		}
	}

	/**
	 * Converts the given value in density-independent pixels to the corresponding pixel size.
	 * 
	 * @param context The current Context.
	 * @param dp The value in dp.
	 * @return The value in px.
	 */
	public static int dp2px(Context context, int dp) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics displaymetrics = new DisplayMetrics();
		display.getMetrics(displaymetrics);

		// Adds 0.5 before truncating to round to the nearest pixel, e.g. 10 dp at density 1.5
		// gives 15 px.
		return (int) (dp * displaymetrics.density + 0.5f);
	}

	/**
	 * Converts the given value in pixels to the corresponding density-independent pixel size.
	 * 
	 * @param context The current Context.
	 * @param px The value in px.
	 * @return The value in dp.
	 */
	public static int px2dp(Context context, int px) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics displaymetrics = new DisplayMetrics();
		display.getMetrics(displaymetrics);

		return (int) (px / displaymetrics.density + 0.5f);
	}

	public static boolean isColorDark(int color) {
		// Weighted luminance of the RGB components
		int brightness = (Color.red(color) * 30 + Color.green(color) * 59 + Color.blue(color) * 11) / 100;
		return brightness <= BRIGHTNESS_THRESHOLD;
	}

    /**
     * Closes a stream if there is one; a failure to close is only logged.
     */
    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Strip HTML tags.
     */
    public static CharSequence stripHtml(String raw) {
        // Line breaks, non-breaking spaces and object-replacement characters left by the HTML
        // parser become plain spaces so the text fits one line.
        return Html.fromHtml(raw).toString().replace('\n', ' ').replace('\u00A0',' ')
                                            .replace('\uFFFC', ' ').trim();
    }
}
