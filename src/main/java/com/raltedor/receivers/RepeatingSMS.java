/*
 * Shows a short toast announcing a repeating SMS each time the broadcast arrives, and does nothing
 * else with the intent.
 */
package com.raltedor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class RepeatingSMS extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Toast.makeText(context, "This is a repeating SMS", Toast.LENGTH_SHORT)
				.show();
	}

}
