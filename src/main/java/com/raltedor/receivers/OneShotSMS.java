/*
 * On each broadcast it shows a short toast, reads the "schedule_id" extra, then sends a fixed text
 * to a fixed number through MessengerFragmentActivity.sendSMS with the receiver's context.
 */
package com.raltedor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.raltedor.activities.MessengerFragmentActivity;

public class OneShotSMS extends BroadcastReceiver {

	private MessengerFragmentActivity mActivity;

	@Override
	public void onReceive(final Context context, Intent intent) {
		
		Toast.makeText(context, "This is a one shot SMS", Toast.LENGTH_SHORT)
				.show();
		
        // The intent must carry extras, because the bundle is used without a null check.
        Bundle bundle = intent.getExtras();
                
        bundle.getInt("schedule_id");
        
        String number = "5550100123";
        
        String message = "First scheduled message #2";
        
        MessengerFragmentActivity.sendSMS(context, number, message);
    
	}
}
