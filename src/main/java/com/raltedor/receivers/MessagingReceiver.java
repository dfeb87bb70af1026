package com.raltedor.receivers;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.raltedor.services.MessagingService;
import com.raltedor.util.Utils;

/**
 * Functions common to SmsReceiver and MmsReceiver. On KitKat or later, while this app is the
 * default SMS app, the DELIVER actions are handled; otherwise the RECEIVED actions are handled.
 */
public class MessagingReceiver extends WakefulBroadcastReceiver {
    /**
     * A null intent yields a null action, which matches no branch, so nothing is handled.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = (intent == null) ? null : intent.getAction();
        // On KitKat or later, the default SMS app handles only the DELIVER actions and ignores the
        // RECEIVED ones. Any other app handles only the RECEIVED actions, so each message is
        // handled once.
        if (Utils.hasKitKat() && Utils.isDefaultSmsApp(context)) {
            if (Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action)) {
                handleIncomingSms(context, intent);
            } else if (Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION.equals(action)) {
                handleIncomingMms(context, intent);
            }
        } else {
            if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
                handleIncomingSms(context, intent);
            } else if (Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION.equals(action)) {
                handleIncomingMms(context, intent);
            }
        }
    }

    /**
     * The incoming intent is reused with a new action and target, so its extras reach
     * MessagingService unchanged. startWakefulService holds a wake lock until the service
     * completes the wakeful intent.
     */
    private void handleIncomingSms(Context context, Intent intent) {
        // Hand the received SMS to MessagingService, which handles it in the background.
        intent.setAction(MessagingService.ACTION_MY_RECEIVE_SMS);
        intent.setClass(context, MessagingService.class);
        startWakefulService(context, intent);
    }

    private void handleIncomingMms(Context context, Intent intent) {
        // Hand the received MMS to MessagingService, which handles it in the background.
        intent.setAction(MessagingService.ACTION_MY_RECEIVE_MMS);
        intent.setClass(context, MessagingService.class);
        startWakefulService(context, intent);
    }
}
