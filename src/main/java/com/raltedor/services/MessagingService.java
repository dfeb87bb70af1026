/*
 * Processes incoming SMS and MMS intents one at a time on a background thread. For SMS it joins
 * the message parts, shows a notification, rebroadcasts the text, writes it to the inbox provider
 * and completes the wakeful intent. For MMS it parses the push data, pulls a sender number out of
 * the raw bytes, notifies and rebroadcasts. Each notification carries a per-contact count kept as
 * a serialized map in a private file, and the nested receiver sets that count to zero when the
 * notification is dismissed. Helpers for the MMS network feature, host lookup and a partial wake
 * lock sit alongside.
 */
package com.raltedor.services;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.SmsMessage;
import android.text.Html;
import android.util.Log;

import com.droidprism.APN;
import com.raltedor.R;
import com.raltedor.activities.MessengerFragmentActivity;
import com.raltedor.mms.pdu.PduParser;
import com.raltedor.receivers.ConnectivityBroadcastReceiver;
import com.raltedor.receivers.MessagingReceiver;
import com.raltedor.util.ContactsUtils;
import com.raltedor.util.Utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * As an IntentService, each queued intent is passed to onHandleIntent in turn on one worker
 * thread, so the SMS and MMS branches never run at the same time.
 */
public class MessagingService extends IntentService {

	/**
	 * Simple class name used by the MMS branch's debug logging, while TAG names the worker thread
	 * and the remaining log lines.
	 */
	private final String DEBUG_TAG = this.getClass().getSimpleName();

	private static final String TAG = "MessagingService";

	/**
	 * These two action strings choose the branch in onHandleIntent, so the sender must set exactly
	 * one of them on the intent.
	 */
	public static final String ACTION_MY_RECEIVE_SMS = "com.example.android.smssample.RECEIVE_SMS";
	public static final String ACTION_MY_RECEIVE_MMS = "com.example.android.smssample.RECEIVE_MMS";

	private static final String ACTION_MMS_RECEIVED = "android.provider.Telephony.WAP_PUSH_RECEIVED";
	private static final String MMS_DATA_TYPE = "application/vnd.wap.mms-message";

	// Definition of the various connection states
	private static final int APN_ALREADY_ACTIVE = 0;
	/**
	 * beginMmsConnectivity compares the startUsingNetworkFeature result only with
	 * APN_ALREADY_ACTIVE (0).
	 */
	private static final int APN_REQUEST_STARTED = 1;
	private static final int APN_TYPE_NOT_AVAILABLE = 2;
	private static final int APN_REQUEST_FAILED = 3;

	// Various reasons for connections to begin and end.
	private static final String REASON_ROAMING_ON = "roamingOn";
	private static final String REASON_ROAMING_OFF = "roamingOff";
	private static final String REASON_DATA_DISABLED = "dataDisabled";
	private static final String REASON_DATA_ENABLED = "dataEnabled";
	private static final String REASON_GPRS_ATTACHED = "gprsAttached";
	private static final String REASON_GPRS_DETACHED = "gprsDetached";
	private static final String REASON_CDMA_DATA_ATTACHED = "cdmaDataAttached";
	private static final String REASON_CDMA_DATA_DETACHED = "cdmaDataDetached";
	private static final String REASON_APN_CHANGED = "apnChanged";
	private static final String REASON_APN_SWITCHED = "apnSwitched";
	private static final String REASON_APN_FAILED = "apnFailed";
	private static final String REASON_RESTORE_DEFAULT_APN = "restoreDefaultApn";
	private static final String REASON_PDP_RESET = "pdpReset";
	/**
	 * beginMmsConnectivity checks this reason on the MMS network info and reports no connectivity
	 * when it matches.
	 */
	private static final String REASON_VOICE_CALL_ENDED = "2GVoiceCallEnded";
	private static final String REASON_VOICE_CALL_STARTED = "2GVoiceCallStarted";
	private static final String REASON_PS_RESTRICT_ENABLED = "psRestrictEnabled";
	private static final String REASON_PS_RESTRICT_DISABLED = "psRestrictDisabled";
	private static final String REASON_SIM_LOADED = "simLoaded";
	private static final String REASON_RADIO_TURNED_OFF = "radioTurnedOff";

	/**
	 * The same feature string is passed to both startUsingNetworkFeature and
	 * stopUsingNetworkFeature, so the request and its release refer to one feature.
	 */
	private static final String FEATURE_ENABLE_MMS = "enableMMS";
	/**
	 * Name of the file in app-private storage that holds the serialized map from contact id to
	 * notification count.
	 */
	private static final String NOTIFICATION_COUNTS = "notification_counts";

	private NetworkInfo mNetworkInfo;
	private NetworkInfo mOtherNetworkInfo;

	/** Configuration of the APN that is used for MMS */
	private APN mAPN;
	private Intent mIntent;
	private Context mContext;

	/**
	 * Created lazily by createWakeLock and not reference counted, so one release frees it however
	 * many times it was acquired.
	 */
	private PowerManager.WakeLock mWakeLock;
	private boolean mSending;

	/**
	 * beginMmsConnectivity uses this inside a try that turns any exception into false, and
	 * endMmsConnectivity checks it before use.
	 */
	private ConnectivityManager mConnMgr;

	private boolean mListening;

	private ConnectivityBroadcastReceiver mReceiver;

	public MessagingService() {
		// The name passed here becomes the IntentService worker thread's name.
		super(TAG);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_MY_RECEIVE_SMS.equals(action)) {
				// Defaults stay in place when the intent carries no PDUs: an empty address and
				// body, and contact -1.
				String mobile_no = "";
				String smsBody = "";
				int contact_id = -1;
				SmsMessage[] msgs = getMessagesFromIntent(intent);
				if (msgs != null) {
					for (SmsMessage msg : msgs) {
						// Address and contact come from the last part in the loop, while each
						// part's body is appended with a newline, e.g. parts "Hel" and "lo" give
						// "Hel\nlo\n".
						mobile_no = msg.getOriginatingAddress();
						contact_id = ContactsUtils.getContactId(
								getApplicationContext(), mobile_no, "address");
						smsBody += msg.getMessageBody();
						smsBody += "\n";
					}
				}
				// -1 means no contact matched, so only the notification is skipped; the broadcast
				// and the inbox insert below still run.
				if (contact_id != -1) {
					showNotification(contact_id, smsBody);
				}
				// Broadcast based on this intent for any of our activities
				// that may be interested
				final Intent broadcastIntent = new Intent();
				// The rebroadcast reuses the incoming action and puts the joined body in the "sms"
				// extra.
				broadcastIntent.setAction(action);
				broadcastIntent.putExtra("sms", smsBody);
				getApplicationContext().sendBroadcast(broadcastIntent);
				// The inbox row is built from only the address and body columns.
				ContentValues values = new ContentValues();
				values.put("address", mobile_no);
				values.put("body", smsBody);
				getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
				// The WakefulBroadcastReceiver holds a wakelock for the
				// duration
				// of this IntentService.
				MessagingReceiver.completeWakefulIntent(intent);
			} else if (ACTION_MY_RECEIVE_MMS.equals(action)) {
				Log.d(DEBUG_TAG, "in onReceive");
				Log.d(DEBUG_TAG, "Intent recieved: " + intent.getAction());

				Bundle bundle = intent.getExtras();
				Log.d(DEBUG_TAG, "bundle " + bundle);

				String mms_string = "RECEIVED MMS";
				if (bundle != null) {
					// The same "data" bytes are read once for PDU parsing and again below as text
					// to search for the sender number.
					byte[] pduData = intent.getByteArrayExtra("data");
					PduParser parser = new PduParser(pduData);
					// Unparseable push data returns early, so the wake lock is released here.
					if (null == parser.parse()) {
						Log.e(TAG, "Invalid PUSH data");
						MessagingReceiver.completeWakefulIntent(intent);
						return;
					}
					byte[] buffer = bundle.getByteArray("data");
					Log.d(DEBUG_TAG, "buffer " + buffer);

					// Decodes the raw push bytes with the platform default charset so the number
					// can be found by plain string search.
					String incomingNumber = new String(buffer);
					Log.d(DEBUG_TAG, "incomingNumber " + incomingNumber);

					int indx = incomingNumber.indexOf("/TYPE");
					Log.d(DEBUG_TAG, "indx " + indx);

					// Takes the 15 characters before "/TYPE" and then keeps the part from "+"
					// onward; e.g. "/TYPE" at 40 gives the window 25..40, and a "+" at window
					// index 2 keeps 13 characters. If "/TYPE" sits at index 15 or less, the whole
					// decoded text stays as the number, and a "+" at index 0 leaves the window as
					// it is.
					if (indx > 0 && (indx - 15) > 0) {
						int newIndx = indx - 15;
						Log.d(DEBUG_TAG, "newIndx " + newIndx);

						incomingNumber = incomingNumber.substring(newIndx,
								indx);
						Log.d(DEBUG_TAG, "incomingNumber " + incomingNumber);

						indx = incomingNumber.indexOf("+");
						Log.d(DEBUG_TAG, "indx " + indx);

						if (indx > 0) {
							incomingNumber = incomingNumber.substring(indx);
							Log.d(DEBUG_TAG, "incomingNumber " + incomingNumber);

							System.out.println("Mobile Number: "
									+ incomingNumber);
						}
					}

					// transactionId and pduType are only logged here, and getInt yields 0 when
					// either key is absent.
					int transactionId = bundle.getInt("transactionId");
					Log.d(DEBUG_TAG, "transactionId " + transactionId);

					int pduType = bundle.getInt("pduType");
					Log.d(DEBUG_TAG, "pduType " + pduType);

					buffer = bundle.getByteArray("header");
					Log.d(DEBUG_TAG, "buffer2 " + buffer);

					String header = new String(buffer);
					Log.d(DEBUG_TAG, "header " + header);

					// The lookup uses whatever text the extraction above produced, so a failed
					// extraction usually yields -1 and no notification.
					int contact_id = ContactsUtils.getContactId(
							getApplicationContext(), incomingNumber,
							"address");
					if (contact_id != -1) {
						showNotification(contact_id, mms_string);
					}
					final Intent broadcastIntent = new Intent();
					// Listeners receive a fixed action string and the fixed "RECEIVED MMS" text in
					// the "mms" extra, not the message content.
					broadcastIntent.setAction("MMS_RECEIVED_ACTION");
					broadcastIntent.putExtra("mms", mms_string);
					getApplicationContext().sendBroadcast(broadcastIntent);
				}
				// The WakefulBroadcastReceiver holds a wakelock for the
				// duration
				// of this IntentService.
				MessagingReceiver.completeWakefulIntent(intent);
			}
		}
	}

	/**
	 * The finally block releases the wake lock even if stopping the network feature throws.
	 */
	protected void endMmsConnectivity() {
		try {
			Log.v(TAG, "endMmsConnectivity");
			if (this.mConnMgr != null) {
				this.mConnMgr.stopUsingNetworkFeature(
						ConnectivityManager.TYPE_MOBILE, FEATURE_ENABLE_MMS);
			}
		} finally {
			releaseWakeLock();
		}
	}

	/**
	 * Requests the MMS network feature.
	 * 
	 * @return Whether MMS connectivity is already established.
	 */
	private boolean beginMmsConnectivity() {
		try {
			final int result = this.mConnMgr.startUsingNetworkFeature(
					ConnectivityManager.TYPE_MOBILE, FEATURE_ENABLE_MMS);
			final NetworkInfo info = this.mConnMgr
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);
			// True only when the MMS network is connected, the request reported it already active
			// and the reason is not the voice-call-ended one; a result of APN_REQUEST_STARTED (1)
			// returns false, so the caller has to wait for connectivity.
			return (info != null) && info.isConnected()
					&& (result == APN_ALREADY_ACTIVE)
					&& (!REASON_VOICE_CALL_ENDED.equals(info.getReason()));

		} catch (final Exception e) {
			return false;
		}
	}

	private static int lookupHost(String hostname) {
		final InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(hostname);
		} catch (final UnknownHostException e) {
			return -1;
		}
		final byte[] addrBytes = inetAddress.getAddress();
		final int addr = ((addrBytes[3] & 0xff) << 24)
				| ((addrBytes[2] & 0xff) << 16) | ((addrBytes[1] & 0xff) << 8)
				| (addrBytes[0] & 0xff);
		return addr;
	}

	/**
	 * Synchronized so two callers cannot both see null and each create a separate lock.
	 */
	private synchronized void createWakeLock() {
		// Create a new wake lock if we haven't made one yet.
		if (this.mWakeLock == null) {
			final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			this.mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"MMS Connectivity");
			this.mWakeLock.setReferenceCounted(false);
		}
	}

	/**
	 * Needs createWakeLock to have run first, because mWakeLock is only assigned there.
	 */
	private void acquireWakeLock() {
		this.mWakeLock.acquire();
	}

	private void releaseWakeLock() {
		// Don't release the wake lock if it hasn't been created and acquired.
		if ((this.mWakeLock != null) && this.mWakeLock.isHeld()) {
			this.mWakeLock.release();
		}
	}

	/**
	 * Each element of the "pdus" extra is cast to byte[]. A missing extra gives an empty array
	 * rather than null, so the caller's loop simply runs zero times.
	 */
	public static SmsMessage[] getMessagesFromIntent(Intent intent) {
		final Object[] messages = (Object[]) intent
				.getSerializableExtra("pdus");
		byte[][] pduObjs = new byte[0][];

		if (messages != null) {
			pduObjs = new byte[messages.length][];
			for (int i = 0; i < messages.length; i++) {
				pduObjs[i] = (byte[]) messages[i];
			}
		}
		final byte[][] pdus = new byte[pduObjs.length][];
		final int pduCount = pdus.length;
		final SmsMessage[] msgs = new SmsMessage[pduCount];
		for (int i = 0; i < pduCount; i++) {
			pdus[i] = pduObjs[i];
			msgs[i] = SmsMessage.createFromPdu(pdus[i]);
		}
		return msgs;
	}

	/**
	 * Nothing is shown when the "pref_receive_notif" preference is false; it defaults to true.
	 */
	protected void showNotification(int contact_id, String text) {
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean receiveNotifsOn = prefs
				.getBoolean("pref_receive_notif", true);

		if (receiveNotifsOn) {
			final NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// Set the info for the views that show in the notification panel.

			String name = ContactsUtils.getName(context, contact_id);

			// The resource string is formatted with the name and text and then parsed as HTML, so
			// markup in the resource styles the ticker.
			String incoming_msg_ticker_text = context
					.getResources()
					.getString(R.string.incoming_message_ticker_text, name, text);
					
			CharSequence styledTickerText = Html.fromHtml(incoming_msg_ticker_text);
			
			// The contact picture is cast to BitmapDrawable and scaled to the platform's
			// large-icon size without filtering.
			BitmapDrawable contactPicDrawable = (BitmapDrawable) ContactsUtils
					.getContactPic(context, contact_id);

			Bitmap contactPic = contactPicDrawable.getBitmap();
			Resources res = context.getResources();
			final int height = (int) res
					.getDimension(android.R.dimen.notification_large_icon_height);
			final int width = (int) res
					.getDimension(android.R.dimen.notification_large_icon_width);
			contactPic = Bitmap.createScaledBitmap(contactPic, width, height,
					false);

			
			// Lights, vibration and sound each default to on when the preference is unset.
			boolean lightsOn = prefs.getBoolean("pref_lights", true);
			boolean vibrateOn = prefs.getBoolean("pref_vibrate", true);
			boolean soundOn = prefs.getBoolean("pref_sound", true);

			NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(
					context)
					.setContentTitle(name)
					.setContentText(text)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setAutoCancel(true)
					.setSmallIcon(R.drawable.ic_stat_raltedor)
					.setLargeIcon(contactPic)
					.setTicker(styledTickerText);

			
			// Tapping opens the messenger activity on the sender's thread, keyed by contact_id,
			// with thread_id "-1". The parent stack is added so that Back leads to the activity's
			// declared parent.
			Intent resultIntent = new Intent(this, MessengerFragmentActivity.class);
			Bundle args = new Bundle();
			args.putString("thread_id", "-1");
			args.putString("thread_type", "Existing Thread");
			args.putInt("key", contact_id);      
			resultIntent.putExtras(args);
			
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			
			stackBuilder.addParentStack(MessengerFragmentActivity.class);
			
			stackBuilder.addNextIntent(resultIntent);
			
			// One request code per contact so each notification opens its own thread
			PendingIntent resultPendingIntent = stackBuilder
					.getPendingIntent(contact_id, PendingIntent.FLAG_UPDATE_CURRENT);
			
			notificationCompat.setContentIntent(resultPendingIntent);

			if(lightsOn){
				// The LED blinks in the theme colour, 500 ms on and 500 ms off.
				notificationCompat.setLights(Utils.getThemeColor(context), 500, 500);
			}
			if(soundOn){
				// Uses the chosen ringtone URI, or the system default notification sound when none
				// is stored.
				Uri soundUri = Uri.parse(prefs.getString("pref_ring_tone",
						Settings.System.DEFAULT_NOTIFICATION_URI.toString()));

				notificationCompat.setSound(soundUri);
			}
			
			if(vibrateOn){
				// Pattern in ms: no delay, vibrate 250, pause 100, vibrate 500.
				long[] pattern = {0, 250, 100, 500};
				notificationCompat.setVibrate(pattern);
			}

			// Creates an expanded notification layout with the message
			// and
			// picture sent by the contact
			// helps show the sender who it is from and shows more of
			// the
			// message body
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
					.bigText(text).setBigContentTitle(name);
			bigTextStyle.setSummaryText("");
			notificationCompat.setStyle(bigTextStyle);

			// The stored count is incremented, e.g. 2 becomes 3 and the badge shows 3. The first
			// message for a contact gives 1 and shows no number. A missing or unreadable file
			// starts a new map with 1.
			Map<Integer, Integer> map = getNotifCounts(this);
			if (map != null) {
				int count;
				if (map.containsKey(contact_id)) {
					count = map.get(contact_id);
				} else {
					count = 0;
				}
				map.put(contact_id, ++count);
				if (count > 1) {
					notificationCompat.setNumber(count);
				}
			} else {
				// first time anything is being saved
				map = new HashMap<Integer, Integer>();
				map.put(contact_id, 1);
			}
			
			// The count is saved before posting. The notification id is contact_id, so each new
			// message replaces that contact's previous notification.
			saveNotifCounts(map, this);

			// on dismiss reset the count for this contact
			notificationCompat.setDeleteIntent(createOnDismissedIntent(context,
					contact_id));

			// Send the notification.
			nm.notify(contact_id, notificationCompat.build());
		}

	}

	/**
	 * The whole file is overwritten with the given map. Any IOException is printed and gives
	 * false, and the file stream is also closed quietly in finally.
	 */
	private static boolean saveNotifCounts(
			Map<Integer, Integer> notificationCounts, Context context) {
		boolean success = true;
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(NOTIFICATION_COUNTS,
					Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(notificationCounts);
			os.flush();
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		} finally {
			Utils.closeQuietly(fos);
		}
		return success;
	}

	/**
	 * Returns null when the file is missing or cannot be read or deserialized; callers treat null
	 * as the first save. The cast to the map type is unchecked.
	 */
	private static Map<Integer, Integer> getNotifCounts(Context context) {
		ObjectInputStream is;
		HashMap<Integer, Integer> data = null;
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(NOTIFICATION_COUNTS);
			is = new ObjectInputStream(fis);
			data = (HashMap<Integer, Integer>) is.readObject();
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Utils.closeQuietly(fis);
		}
		return data;
	}

	/**
	 * Using key as the request code keeps the PendingIntents for different contacts apart, since
	 * intents that differ only in extras would otherwise match. Flags 0 reuses an existing
	 * PendingIntent for the same key.
	 */
	private PendingIntent createOnDismissedIntent(Context context, int key) {
		Intent intent = new Intent(context, NotificationDismissedReceiver.class);
		intent.putExtra("key", key);
		// One request code per key so each intent keeps its own extra
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				context.getApplicationContext(), key, intent, 0);

		return pendingIntent;
	}

	/**
	 * On dismissal it writes 0 for that contact and keeps the other contacts' entries, so the next
	 * message for that contact counts from 1 again.
	 */
	public static class NotificationDismissedReceiver extends
			BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// getInt yields 0 when the "key" extra is absent, which would reset contact 0.
			if (intent.getExtras() != null){
				int key = intent.getExtras().getInt("key");
				Map<Integer, Integer> map = getNotifCounts(context);
				if (map != null) {
					map.put(key, 0);
				} else {
					// first time anything is being saved
					map = new HashMap<Integer, Integer>();
					map.put(key, 0);
				}
				saveNotifCounts(map, context);
			}
		}
	}
}
