/*
 * Shows the preference screen by placing a PrefsFragment as the whole content view after applying
 * the app theme, and brackets its visible time with an analytics session. No result is set here,
 * so a caller using startActivityForResult receives RESULT_CANCELED.
 */
package com.raltedor.activities;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.raltedor.R;
import com.raltedor.fragments.PrefsFragment;
import com.raltedor.util.Utils;

public class SettingsActivity extends PreferenceActivity {
    private final String DEBUG_TAG = getClass().getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d(DEBUG_TAG, "onCreate()");
    	
        // Set before super.onCreate so the preference views take the chosen theme.
        Utils.setTheme(this);
        
    	super.onCreate(savedInstanceState);
        FragmentTransaction ft = getFragmentManager().beginTransaction().replace(android.R.id.content,  PrefsFragment.newInstance());
        ft.commit();
    }

    @Override
    protected void onStart() {
		super.onStart();
		
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogEvents(true);
		FlurryAgent.setLogLevel(Log.VERBOSE);
    }
    
    @Override
    protected void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
    }

 }
