/*
 * Settings screen built from the preferences XML. Its summaries are filled in onResume and kept
 * current in onSharedPreferenceChanged. The change listener is registered in onResume and removed
 * in onPause, so edits are only seen while the screen is in front. Each tracked key logs an
 * analytics event with its new value. A theme color change also recreates the activity, and the
 * version entry shows the installed package's versionName.
 */
package com.raltedor.fragments;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.raltedor.R;
import com.raltedor.preferences.NumberPreference;
import com.raltedor.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class PrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences mSharedPreferences;
    private NumberPreference mNumberPreference;
    private RingtonePreference mRingtonePreference;
    private final String DEBUG_TAG = getClass().getSimpleName();


    public static PrefsFragment newInstance() {
        PrefsFragment prefsFragment = new PrefsFragment();
        prefsFragment.setRetainInstance(true); // so the fragment is retained during config changes
        return prefsFragment;
    }

    public static PrefsFragment newInstance(Bundle arguments) {
        PrefsFragment prefsFragment = new PrefsFragment();
        prefsFragment.setRetainInstance(true); // so the fragment is retained during config changes
        prefsFragment.setArguments(arguments);
        return prefsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before getPreferenceScreen(), which has nothing to return until the XML is
        // inflated.
        addPreferencesFromResource(R.xml.preferences);

        // Get a reference to the shared_preferences
        mSharedPreferences = getPreferenceScreen().getSharedPreferences();

        // Initialize references to all of the preference views.
        mNumberPreference = (NumberPreference) getPreferenceScreen().findPreference("pref_delayed_timer");
        // findPreference returns null for a key the XML lacks, and these casts assume the declared
        // types match.
        mRingtonePreference = (RingtonePreference) getPreferenceScreen().findPreference("pref_ring_tone");
    }

    @Override
    public void onResume() {
        super.onResume();

        String number = mSharedPreferences.getString("pref_delayed_timer", "1");
        // The timer is stored as a string with a default of "1"; a non-numeric value makes
        // Integer.valueOf throw.
        int numVal = Integer.valueOf(number);
        // numVal both chooses the plural form and fills the placeholder, so 1 picks the singular
        // text and 5 the plural text showing 5.
        mNumberPreference.setSummary(getResources().getQuantityString(R.plurals.delayed_timer, numVal, numVal));

        String ringtone = mSharedPreferences.getString("pref_ring_tone", "None");
        // If getRingtone returns null for the stored URI, the summary keeps whatever it showed
        // before.
        Ringtone r = RingtoneManager.getRingtone(getActivity(), Uri.parse(ringtone));

        if (r != null) {
            String ringToneName = r.getTitle(getActivity());
            mRingtonePreference.setSummary(ringToneName);
        }

        // Registered only after the summaries are set, so later edits update them through
        // onSharedPreferenceChanged.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
        updateVersion(findPreference(getString(R.string.pref_key_version)));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Matches the registration in onResume, so no callbacks arrive while the screen is paused.
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("pref_receive_notif")) {
            Map<String, String> eventParams = new HashMap<String, String>();

            // Each boolean branch reads the new value with a default of true and sends it as the
            // string "true" or "false".
            eventParams.put("RECEIVE_NOTIF_VALUE", String.valueOf(sharedPreferences.getBoolean("pref_receive_notif", true)));

            FlurryAgent.logEvent("ACTION_RECEIVE_NOTIF_SETTING_CHANGED", eventParams);
        } else if (key.equals("pref_vibrate")) {
            Map<String, String> eventParams = new HashMap<String, String>();

            eventParams.put("VIBRATE_VALUE", String.valueOf(sharedPreferences.getBoolean("pref_vibrate", true)));

            FlurryAgent.logEvent("ACTION_VIBRATE_SETTING_CHANGED", eventParams);
        } else if (key.equals("pref_lights")) {
            Map<String, String> eventParams = new HashMap<String, String>();

            eventParams.put("LIGHTS_VALUE", String.valueOf(sharedPreferences.getBoolean("pref_lights", true)));

            FlurryAgent.logEvent("ACTION_LIGHTS_SETTING_CHANGED", eventParams);
        } else if (key.equals("pref_sound")) {
            Map<String, String> eventParams = new HashMap<String, String>();

            eventParams.put("SOUND_VALUE", String.valueOf(sharedPreferences.getBoolean("pref_sound", true)));

            FlurryAgent.logEvent("ACTION_SOUND_SETTING_CHANGED", eventParams);
        } else if (key.equals("pref_ring_tone")) {
            // Same lookup as in onResume, so the summary follows the newly picked ringtone at
            // once.
            String ringtone = sharedPreferences.getString("pref_ring_tone", "None");
            Ringtone r = RingtoneManager.getRingtone(getActivity(), Uri.parse(ringtone));

            if (r != null) {
                String ringToneName = r.getTitle(getActivity());

                mRingtonePreference.setSummary(ringToneName);
            }

            FlurryAgent.logEvent("ACTION_RINGTONE_CHANGED");

        } else if (key.equals("pref_theme_color")) {
            Log.d(DEBUG_TAG, "Theme Changed");
            Map<String, String> eventParams = new HashMap<String, String>();
            // The stored color int, default 0, is turned into a readable name for the event.
            String colorName = Utils.getColorName(getActivity(), sharedPreferences.getInt("pref_theme_color", 0));
            eventParams.put("NEW_THEME_COLOR", colorName);

            FlurryAgent.logEvent("ACTION_THEME_CHANGED", eventParams);
            // Restarts the activity so the new theme color is applied; the event is logged before
            // this.
            getActivity().recreate();
        } else if (key.equals("pref_delayed_messaging")) {
            Map<String, String> eventParams = new HashMap<String, String>();

            eventParams.put("DELAYED_MESSAGING_VALUE", String.valueOf(sharedPreferences.getBoolean("pref_delayed_messaging", true)));

            FlurryAgent.logEvent("ACTION_DELAYED_MESSAGING_SETTING_CHANGED", eventParams);
        } else if (key.equals("pref_delayed_timer")) {
            String number = sharedPreferences.getString(key, "1");
            // Parsed the same way as in onResume, so a non-numeric stored value throws here too.
            int numVal = Integer.valueOf(number);
            Map<String, String> eventParams = new HashMap<String, String>();

            eventParams.put("DELAY_TIME", String.valueOf(numVal));

            FlurryAgent.logEvent("ACTION_DELAYED_TIMER_CHANGED", eventParams);

            // Updated here as well because onResume only refreshes the summary when the screen
            // comes back.
            mNumberPreference.setSummary(getResources().getQuantityString(R.plurals.delayed_timer, numVal, numVal));
        }
    }

    private void updateVersion(Preference preference) {
        try {
            // Flag 0 asks for basic package info only; if the lookup throws, the trace is printed
            // and the version summary stays unset.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            preference.setSummary(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
