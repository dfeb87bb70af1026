/*
 * Handles data-SMS broadcasts: it cuts the phone number that precedes a "/TYPE" marker out of the
 * raw payload, logs it, and rebroadcasts an MMS_RECEIVED_ACTION intent with an "mms" text extra.
 * onReceive stores the context in a field first, and showNotification reads that field, so it only
 * works after onReceive has run on the same instance. The notification path combines the contact's
 * name and picture, the user's ringtone preference and a fixed vibration pattern into one system
 * notification.
 */
package com.raltedor.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;

import com.raltedor.R;
import com.raltedor.activities.ConversationThreadsManagerFragmentActivity;
import com.raltedor.util.ContactsUtils;

/**
 * Broadcast receiver that is responsible for receiving incoming data SMS.
 */
public class DataSMSReceiver extends BroadcastReceiver {

    private final String DEBUG_TAG = getClass().getSimpleName();

    private static final String ACTION_DATA_SMS_RECEIVED = "android.intent.action.DATA_SMS_RECEIVED";

    private static final String MMS_DATA_TYPE = "application/vnd.wap.mms-message";

    /**
     * Overwritten on every onReceive call; showNotification relies on mContext being set there.
     */
    private Context mContext;
    private Intent mIntent;
	/*
     * (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
        Log.d(DEBUG_TAG, "in onReceive");
        mContext  = context;
        mIntent = intent;
		Log.i(DEBUG_TAG, "Intent recieved: " + intent.getAction());

        String action = intent.getAction();

        if (action.equals(ACTION_DATA_SMS_RECEIVED)) {
            Log.d(DEBUG_TAG, "Intent recieved: " + intent.getAction());
            Bundle bundle = intent.getExtras();
            String mmsText = "";
            Log.d(DEBUG_TAG, "bundle "+bundle);
            if (bundle != null) {
                // The raw payload comes from the "data" extra and is decoded with the platform
                // default charset; a bundle without it is taken as an empty payload.
                byte[] byte_array = bundle.getByteArray("data");
                Log.d(DEBUG_TAG, "buffer "+byte_array);
                String buffer = byte_array != null ? new String(byte_array) : "";
                Log.d(DEBUG_TAG, "incomingNumber "+buffer);
                // The number is looked for in the 15 characters just before "/TYPE". The guard
                // needs the marker to start at index 16 or later, so the window never starts at 0;
                // for example, a marker at index 40 gives the window 25 to 39.
                int indx = buffer.indexOf("/TYPE");
                Log.d(DEBUG_TAG, "indx "+indx);
                if (indx>0 && (indx - 15)>0){
                    int newIndx = indx - 15;
                    Log.d(DEBUG_TAG, "newIndx "+newIndx);
                    buffer = buffer.substring(newIndx, indx);
                    Log.d(DEBUG_TAG, "incomingNumber "+buffer);
                    // Inside the window the number starts at the first '+'. The check indx>0 skips
                    // a '+' in the window's first character; a '+' at window index 3 keeps
                    // characters 3 to 14.
                    indx = buffer.indexOf("+");
                    Log.d(DEBUG_TAG, "indx "+indx);
                    if (indx>0){
                        buffer = buffer.substring(indx);
                        Log.d(DEBUG_TAG, "incomingNumber "+buffer);
                        System.out.println("Mobile Number: "+buffer);

                    }
                }
                int contactId = -1;
                if (contactId != -1) {
                    showNotification(contactId, mmsText);
                }
                // Sent for every intent that carries a bundle, whether or not a number was found,
                // under the plain action string MMS_RECEIVED_ACTION.
                Intent sendBroadcastIntent = new Intent();
                sendBroadcastIntent.setAction("MMS_RECEIVED_ACTION");
                sendBroadcastIntent.putExtra("mms", mmsText);
                context.sendBroadcast(sendBroadcastIntent);
            }
        }
	}

    protected void showNotification(int contactId, String message) {
        NotificationManager nm = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens the conversation threads screen; the request code and the
        // flags are both 0.
        PendingIntent contentIntent = PendingIntent.getActivity(
                mContext,
                0,
                new Intent(mContext, ConversationThreadsManagerFragmentActivity.class),
                0);

        String name = ContactsUtils.getName(mContext, contactId);

        String tickerTextStr = mContext.getResources()
                .getString(R.string.incoming_message_ticker_text, name, message);

        // The ticker is formatted with the name and message, then parsed as HTML so markup in the
        // resource is rendered.
        CharSequence tickerText = Html.fromHtml(tickerTextStr);

        // The contact picture must be a BitmapDrawable, or the cast throws ClassCastException.
        BitmapDrawable contactPicDrawable = (BitmapDrawable) ContactsUtils.getContactPic(mContext, contactId);
        Bitmap contactPic = contactPicDrawable.getBitmap();
        final Resources res = mContext.getResources();

        // The picture is scaled to the platform's large-icon size, read in pixels and truncated to
        // int.
        final int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        final int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);

        contactPic = Bitmap.createScaledBitmap(contactPic, width, height, false);

        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        // The stored ringtone string, or the system's default notification sound, is parsed as
        // the sound Uri.
        String strRingtonePreference = preference.getString("ring_tone_pref",
                Settings.System.DEFAULT_NOTIFICATION_URI.toString());

        Uri sound = Uri.parse(strRingtonePreference);



        // Vibration {0, 250, 100, 500}: start at once, vibrate 250 ms, pause 100 ms, vibrate 500
        // ms.
        Notification.Builder notificationBuilder = new Notification.Builder(mContext)
                .setContentTitle(name)
                .setContentText(message)
                .setSound(sound)
                .setSmallIcon(R.drawable.ic_stat_raltedor)
                .setLargeIcon(contactPic)
                .setTicker(tickerText)
                .setContentIntent(contentIntent)
                .setVibrate(new long[]{0, 250, 100, 500});

        Notification notif = notificationBuilder.build();

        // The string resource id doubles as the notification id, so a new notification replaces
        // one still showing.
        nm.notify(R.string.incoming_message_ticker_text, notif);
    }
}
