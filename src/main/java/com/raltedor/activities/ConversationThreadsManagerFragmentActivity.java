/*
 * Hosts the conversation list screen. It applies the app theme, starts crash reporting, clears the
 * incoming-message notification and places a single ConversationThreadsListFragment in the
 * layout's content area. Each resume checks whether the app is the default SMS app and shows or
 * hides a banner whose button asks to become it, on systems where Utils.hasKitKat() holds. The
 * options menu opens the composer, the settings screen or an email draft for feedback, and a
 * cancelled return from settings restarts this activity. Analytics sessions open in onStart and
 * close in onStop, so each visible period is one session.
 */
package com.raltedor.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.raltedor.R;
import com.raltedor.fragments.ConversationThreadsListFragment;
import com.raltedor.util.Utils;

import io.fabric.sdk.android.Fabric;

public class ConversationThreadsManagerFragmentActivity extends FragmentActivity {
    /**
     * The tag is the runtime class's simple name, so a subclass logs under its own name.
     */
    private final String DEBUG_TAG = getClass().getSimpleName();

    //Request codes.
    private final static int CONVERSATION_THREADS_MANAGER_REQUEST_CODE = 1, SETTINGS_REQUEST_CODE = 2;

    /**
     * Tag used to find the list fragment again after the activity is recreated.
     */
    private final static String CONVERSATION_THREADS_MANAGER_TAG = "ConversationThreads";

    //UI elements.
    private RelativeLayout mSetDefaultSmsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d(DEBUG_TAG, getString(R.string.on_create));
    	
    	// The theme must be set before super.onCreate and setContentView, because views inflated
    	// afterwards take their style from it.
    	Utils.setTheme(this);
        
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_conversation_threads_manager);
        
        setUpActionBar();
        // Must run before onResume, which reads mSetDefaultSmsLayout.
        bindUIElements();
        
    	//Cancel notification if exists.
    	NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
    	// Cancels the notification posted under the id equal to this string resource's value, so
    	// opening the list dismisses it.
    	notificationManager.cancel(R.string.incoming_message_ticker_text);
    	
        ConversationThreadsListFragment fragment = (ConversationThreadsListFragment)getSupportFragmentManager().findFragmentByTag(CONVERSATION_THREADS_MANAGER_TAG);

        // After a configuration change the fragment manager restores the tagged fragment itself,
        // so a new one is added only when none is found; this avoids two stacked lists.
        if (fragment == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, ConversationThreadsListFragment.newInstance(), CONVERSATION_THREADS_MANAGER_TAG).commit();
        } else {
        	getSupportFragmentManager().beginTransaction().attach(fragment).commit();
        }
    }
    
    @Override
    protected void onStart() {
		super.onStart();
		
		// Paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogEvents(true);
		FlurryAgent.setLogLevel(Log.VERBOSE);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	Log.d(DEBUG_TAG, getString(R.string.on_resume));
    	
    	// Rechecked on every resume, so the banner hides as soon as the user comes back after
    	// making this app the default.
    	if(Utils.hasKitKat()) {
			if(Utils.isDefaultSmsApp(this)) {
				mSetDefaultSmsLayout.setVisibility(View.GONE);
			} else {
    		    mSetDefaultSmsLayout.setBackgroundColor(Utils.getThemeColor(this));
			    mSetDefaultSmsLayout.setVisibility(View.VISIBLE);
				
				Button button = (Button)findViewById(R.id.set_default_sms_button);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						FlurryAgent.logEvent("ACTION_DEFAULT_SMS_APP_BUTTON_CLICKED");
						Utils.setDefaultSmsApp(ConversationThreadsManagerFragmentActivity.this);
					}
				});
			}
    	}
    }
    
    @Override
    protected void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_conversation_threads_manager, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; any other item takes the superclass result.
		boolean retValue = true;
        switch(item.getItemId()) {
	        case R.id.new_message:
				FlurryAgent.logEvent("ACTION_NEW_MESSAGE_CLICKED");
	        	
	        	// Where Utils.hasKitKat() holds, the composer opens only if this is the default
	        	// SMS app, and otherwise a toast is shown; on other systems it always opens.
	        	if(Utils.hasKitKat()) {
		        	if(Utils.isDefaultSmsApp(this)) {
		        		Intent conversation_thread_intent = new Intent(ConversationThreadsManagerFragmentActivity.this, MessengerFragmentActivity.class);
		        		Bundle bundle = new Bundle();
		        		// Both the key and the value come from string resources, so the receiving
		        		// screen must read them with the same resources.
		        		bundle.putString(getString(R.string.thread_type), getString(R.string.new_thread));
		        		conversation_thread_intent.putExtras(bundle);
		        		startActivityForResult(conversation_thread_intent, CONVERSATION_THREADS_MANAGER_REQUEST_CODE);
		        	} else {
		        		Toast.makeText(this, "Can't compose. Not default SMS app.", Toast.LENGTH_SHORT).show();
		        	}
	        	} else {
	        		Intent conversation_thread_intent = new Intent(ConversationThreadsManagerFragmentActivity.this, MessengerFragmentActivity.class);
	        		Bundle bundle = new Bundle();
	        		bundle.putString(getString(R.string.thread_type), getString(R.string.new_thread));
	        		conversation_thread_intent.putExtras(bundle);
	        		startActivityForResult(conversation_thread_intent, CONVERSATION_THREADS_MANAGER_REQUEST_CODE);
	        	}
	        	
	        	break;
	        
	        
	        case R.id.settings:
				FlurryAgent.logEvent("ACTION_SETTINGS_CLICKED");
	        	
	        	Intent settings_intent = new Intent(ConversationThreadsManagerFragmentActivity.this, SettingsActivity.class);
	        	// Its result comes back to onActivityResult with SETTINGS_REQUEST_CODE.
	        	startActivityForResult(settings_intent, SETTINGS_REQUEST_CODE);
	        	
	            break;
	        
	            
	        case R.id.feedback:
				FlurryAgent.logEvent("ACTION_SEND_FEEDBACK_CLICKED");
				
				// ACTION_SENDTO with a bare mailto: URI limits the choice to email apps.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@app.example" });
				
				// Stays empty if the package lookup fails, giving the subject "Feedback ";
				// otherwise versionName 1.2 and versionCode 12 give "Feedback - Version [1.2
				// (12)]".
				String version = "";
				try {
				    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				    version = "- Version [" + pInfo.versionName + " (" + pInfo.versionCode + ")]";
				} catch (PackageManager.NameNotFoundException e) {
				    e.printStackTrace();
				}
				
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback " + version);
				// startActivity throws ActivityNotFoundException when no app handles mailto:, and
				// that case is turned into a toast.
				try {
				    startActivity(emailIntent);
				} catch (ActivityNotFoundException ex) {
				    Toast.makeText(this, "There are no email clients installed", Toast.LENGTH_SHORT).show();
				}
				break;
	        
	            
	        default:
	            retValue = super.onOptionsItemSelected(item);
	            break;
        }
        return retValue;

    }
    
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
	        case SETTINGS_REQUEST_CODE:
	            // Android reports RESULT_CANCELED when the settings screen sets no result, so
	            // returning from settings normally lands here: finish, then relaunch with the same
	            // intent, which reruns onCreate and Utils.setTheme.
	            if(resultCode == Activity.RESULT_CANCELED) {
	                Log.d(DEBUG_TAG, getString(R.string.result_canceled));
	                finish();
	            	startActivity(getIntent());
	            } else if(resultCode == Activity.RESULT_OK){
	                Log.d(DEBUG_TAG, getString(R.string.result_ok));
	            }
	        	break;
        }
    }
    
	private void setUpActionBar() {
        // getActionBar() returns null when the theme has no action bar.
        if(getActionBar() != null) {
	        getActionBar().setHomeButtonEnabled(false);
	        getActionBar().setTitle("Conversations");
        }
    }
    
	private void bindUIElements() {
		mSetDefaultSmsLayout = (RelativeLayout)findViewById(R.id.set_default_sms_layout);
	}
}
