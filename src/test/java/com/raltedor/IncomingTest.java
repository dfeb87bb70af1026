/*
 * Sends the app incoming SMS, MMS push, data SMS, respond-via-message and alarm broadcasts, shaped
 * as the device sends them. It then checks what follows: inbox rows in the host's telephony
 * provider, notifications, app broadcasts and sent messages. deliver broadcasts, idles the main
 * looper and, if a receiver started a service, runs MessagingService on that intent on the test
 * thread, so its result tells whether any receiver took the message. Each SMS carries one PDU
 * built by deliverPdu, and each test seeds one contact whose id the notification helpers use.
 */
package com.raltedor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.raltedor.activities.MessengerFragmentActivity;
import com.raltedor.mms.pdu.PduParserTest;
import com.raltedor.receivers.MmsReceiver;
import com.raltedor.receivers.OneShotSMS;
import com.raltedor.receivers.RepeatingSMS;
import com.raltedor.services.MessagingService;
import com.raltedor.services.RespondService;
import com.raltedor.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class IncomingTest {
	private Application mApp;
	/**
	 * Id of the seeded contact; the sender's notification is looked up under this id.
	 */
	private int mAlice;

	@Before
	public void setUp() {
		Host.setUp();
		mApp = RuntimeEnvironment.getApplication();
		mAlice = TestData.contact("Alice Smith", "555-123-4567");
	}

	/** A GSM SMS-DELIVER PDU from an international number, with a 7-bit text. */
	static byte[] deliverPdu(String from, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00); // no SMSC address
		out.write(0x04); // SMS-DELIVER, no more messages
		// The address length counts digits, not bytes: 11 for "15551234567".
		out.write(from.length());
		out.write(0x91);
		// Digits go two to a byte with the second digit in the high nibble; an odd count is padded
		// with F, so "15551234567" becomes "15551234567F" and its first pair "15" is written as
		// 0x51.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		out.write(0x00); // protocol
		out.write(0x00); // GSM 7-bit alphabet
		byte[] timestamp = { 0x62, 0x21, 0x21, (byte) 0x80, 0x00, 0x00, 0x00 };
		out.write(timestamp, 0, timestamp.length);
		// The user data length counts characters, not the packed bytes that follow.
		out.write(text.length());
		// Packs each 7-bit character directly after the previous one, low bits first, and writes a
		// byte whenever eight bits are ready. For "Hi", 0x48 fills bits 0 to 6. Then 0x69 shifted
		// by 7 makes acc 0x34C8, so 0xC8 is written and 0x34 remains with 6 bits.
		int bits = 0;
		int acc = 0;
		for (char c : text.toCharArray()) {
			// Only the low seven bits of each char are kept.
			acc |= (c & 0x7F) << bits;
			bits += 7;
			while (bits >= 8) {
				out.write(acc & 0xFF);
				acc >>>= 8;
				bits -= 8;
			}
		}
		// Leftover bits become a last, partly filled byte; for "Hi" that is 0x34.
		if (bits > 0) {
			out.write(acc & 0xFF);
		}
		return out.toByteArray();
	}

	private static Intent sms(String action, String from, String text) {
		// One PDU in the pdus array, with the format extra naming the 3GPP encoding deliverPdu
		// produces.
		return new Intent(action).putExtra("pdus", new Object[]{deliverPdu(from, text)}).putExtra("format", "3gpp");
	}

	/** A WAP push as the device delivers it to the default SMS app's receiver. */
	private Intent mmsPush(byte[] data) {
		// Addressed explicitly to MmsReceiver with the MMS content type; only the data extra
		// varies between calls.
		return new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message")
				.setComponent(new ComponentName(mApp, MmsReceiver.class))
				.putExtra("transactionId", 1).putExtra("pduType", 6)
				.putExtra("header", new byte[]{(byte) 0xAF, (byte) 0x84}).putExtra("data", data);
	}

	/** Broadcasts as the device does and runs the service the receiver starts, if any. */
	private boolean deliver(Intent broadcast) {
		// sendBroadcast only queues the delivery; idling the main looper is what runs the
		// receivers.
		mApp.sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
		// Only the next started service is taken, so each call expects at most one service start
		// per broadcast.
		Intent service = shadowOf(mApp).getNextStartedService();
		if (service == null) {
			return false;
		}
		// The service handles its intent on the test thread, so its effects are in place when
		// deliver returns.
		Robolectric.buildIntentService(MessagingService.class, service).create().handleIntent();
		return true;
	}

	private List<Notification> notifications() {
		// Every notification posted, whatever its id.
		return shadowOf((NotificationManager) mApp.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	private Notification notification() {
		return shadowOf((NotificationManager) mApp.getSystemService(NotificationManager.class)).getNotification(mAlice);
	}

	private boolean broadcastSent(String action) {
		for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Number of rows in the SMS inbox; the cursor is closed before returning.
	 */
	private int inbox() {
		Cursor c = mApp.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void smsToTheDefaultAppIsStoredNotifiedCountedAndOpensItsConversation() {
		// With the app as default SMS package, SMS_DELIVER is the action that gets taken.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.raltedor");

		assertTrue(deliver(sms(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "15551234567", "Hi there")));
		assertEquals(1, inbox());
		assertTrue(broadcastSent(MessagingService.ACTION_MY_RECEIVE_SMS));
		Notification notification = notification();
		assertEquals("Alice Smith", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hi there\n", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The first message leaves number at 0, and a second from the same sender makes it 2, not
		// 1.
		assertEquals(0, notification.number);

		deliver(sms(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "15551234567", "Still there?"));
		assertEquals(2, notification().number);

		// A sender who is not a contact is still stored, yet the notification count stays at one.
		deliver(sms(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "15559990000", "Who is this"));
		assertEquals(3, inbox());
		assertEquals(1, notifications().size());

		// The content intent holds a stack of intents; the last one opens the conversation, which
		// must show both of the contact's messages.
		Intent[] stack = shadowOf(notification().contentIntent).getSavedIntents();
		Intent open = stack[stack.length - 1];
		MessengerFragmentActivity activity = Robolectric.buildActivity(MessengerFragmentActivity.class, open).setup().get();
		Host.settle();
		List<String> texts = TestData.texts(activity.findViewById(android.R.id.list));
		assertTrue(texts.toString(), texts.contains("Hi there\n") && texts.contains("Still there?\n"));
	}

	@Test
	public void eachSmsIsTakenOnceByDeliverWhenDefaultOrByReceivedWhenNot() {
		// When not default, SMS_DELIVER starts no service and SMS_RECEIVED does. Once default,
		// SMS_RECEIVED starts none, so only one of the three broadcasts stores a message.
		assertFalse(deliver(sms(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "15551234567", "Hi")));
		assertTrue(deliver(sms(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, "15551234567", "Hi")));

		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.raltedor");
		assertFalse(deliver(sms(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, "15551234567", "Hi")));
		assertEquals(1, inbox());
	}

	@Test
	public void notificationsTurnedOffPostNothing() {
		// With pref_receive_notif off the message is still stored, but nothing is posted.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("pref_receive_notif", false).commit();

		deliver(sms(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, "15551234567", "Hi there"));

		assertEquals(1, inbox());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void notificationSoundVibrationAndLightsFollowTheSettings() {
		deliver(sms(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, "15551234567", "One"));
		Notification on = notification();
		// Defaults give this vibration pattern, the system notification sound and the theme colour
		// for the light. With all three preferences off they become null, null and 0.
		assertArrayEquals(new long[]{0, 250, 100, 500}, on.vibrate);
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, on.sound);
		assertEquals(Utils.getThemeColor(mApp), on.ledARGB);

		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("pref_vibrate", false)
				.putBoolean("pref_sound", false).putBoolean("pref_lights", false).commit();
		deliver(sms(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, "15551234567", "Two"));
		Notification off = notification();
		assertNull(off.vibrate);
		assertNull(off.sound);
		assertEquals(0, off.ledARGB);
	}

	@Test
	public void dismissingANotificationResetsThatContactsCount() throws Exception {
		deliver(sms(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, "15551234567", "One"));
		deliver(sms(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, "15551234567", "Two"));
		assertEquals(2, notification().number);

		// Sending the delete intent acts as a dismissal; the idle runs what it triggers, and the
		// next message counts from 0 again.
		notification().deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();

		deliver(sms(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, "15551234567", "Three"));
		assertEquals(0, notification().number);
	}

	@Test
	public void mmsPushIsParsedAndNotifiesItsSenderAndInvalidDataIsDropped() {
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.raltedor");

		// Bytes the parser rejects still start the service, but produce no broadcast, no
		// notification and no wake lock left held.
		assertTrue(deliver(mmsPush(new byte[]{(byte) 0x98, 0x41, 0x00})));
		assertFalse(broadcastSent("MMS_RECEIVED_ACTION"));
		assertTrue(notifications().isEmpty());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// A notification indication taken from the parser tests is broadcast and notifies with
		// fixed text.
		assertTrue(deliver(mmsPush(PduParserTest.notificationInd())));
		assertTrue(broadcastSent("MMS_RECEIVED_ACTION"));
		assertEquals("RECEIVED MMS", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void dataSmsIsBroadcast() {
		// Data SMS are handled by receivers alone; no service is run here.
		mApp.sendBroadcast(new Intent("android.intent.action.DATA_SMS_RECEIVED").putExtra("data", "+15551234567/TYPE=PLMN".getBytes()));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(broadcastSent("MMS_RECEIVED_ACTION"));
	}

	@Test
	public void dataSmsWithoutItsDataIsStillBroadcast() {
		// Only an empty pdus array and no data extra, yet the broadcast must still go out.
		mApp.sendBroadcast(new Intent("android.intent.action.DATA_SMS_RECEIVED").putExtra("pdus", new Object[0]));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(broadcastSent("MMS_RECEIVED_ACTION"));
	}

	@Test
	public void respondViaMessageTextsTheCaller() {
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.raltedor");
		Intent respond = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:5559876543"))
				.putExtra(Intent.EXTRA_TEXT, "Can't talk now");

		// The service is run directly on the respond intent. The smsto number and EXTRA_TEXT must
		// become the sent message's destination and text.
		Robolectric.buildIntentService(RespondService.class, respond).create().handleIntent();

		assertEquals("5559876543", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("Can't talk now", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void scheduledAlarmsSendOrRemind() {
		// The one-shot receiver gets a schedule id and must toast and send a text; the repeating
		// receiver only toasts here.
		mApp.sendBroadcast(new Intent(mApp, OneShotSMS.class).putExtra("schedule_id", 3));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("This is a one shot SMS", ShadowToast.getTextOfLatestToast());
		assertEquals("5550100123", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

		mApp.sendBroadcast(new Intent(mApp, RepeatingSMS.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("This is a repeating SMS", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void connectivityChangesAreTaken() {
		// A lost-connectivity broadcast must start no service.
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(shadowOf(mApp).getNextStartedService());
	}
}
