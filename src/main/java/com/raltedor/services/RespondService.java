package com.raltedor.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.raltedor.activities.MessengerFragmentActivity;
import com.raltedor.util.Utils;

/**
 * Sends the default reply text for a "respond via message" request, such as a quick reply to an
 * incoming call.
 */
public class RespondService extends IntentService {

	private static final String TAG = "RespondService";

	/****************************************** CONSTRUCTOR ************************************************/

	public RespondService() {
		super(TAG);
	}

	/****************************************** METHODS ************************************************/

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Handling Respond Via Message intent.
			// If we aren't using JellyBean MR2, we would never receive
			// this Intent, but we still check to see if app is the default SMS
			// app.
			if (Utils.hasJellyBeanMR2() && Utils.isDefaultSmsApp(this)
					&& TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(intent.getAction())) {
				Uri intentUri = intent.getData();
				if (intentUri != null) {
					final String scheme = intentUri.getScheme();
					String sendToString = intentUri.getSchemeSpecificPart();
					String number = "";
					// The sms, smsto, mms and mmsto schemes carry the number; for any other
					// scheme it stays empty and sendSMS receives "".
					if (!TextUtils.isEmpty(scheme) && (scheme.equals("smsto") || scheme.equals("sms")
							|| scheme.equals("mms") || scheme.equals("mmsto"))) {
						number = sendToString;
					}
					// Send the intended recipient the default message
					String message = intent.getStringExtra(Intent.EXTRA_TEXT);
					MessengerFragmentActivity.sendSMS(this, number, message);
				}
			}
		}
	}
}
