package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ISmsImplBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import host.providers.ContactsProvider;
import host.providers.TelephonyProvider;

/**
 * The host's part of running the app under Robolectric: the device's contacts and telephony
 * providers, its SMS service, and letting the main thread take what background work has posted to it.
 */
public final class Host {
	private Host() {
	}

	/**
	 * Registers the device's providers and makes the device able to send SMS, as a phone is.
	 */
	public static void setUp() {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setIsSmsCapable(true);
		// The SMS service that SmsManager asks before it splits a message: one subscription, no
		// IMS, so messages are split as on a GSM phone.
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISmsImplBase() {
			@Override
			public int getPreferredSmsSubscription() {
				return 0;
			}

			@Override
			public boolean isImsSmsSupportedForSubscriber(int subId) {
				return false;
			}
		});
		// Each provider answers only for the authority set here, so setUp must run before the app
		// queries contacts or SMS.
		ProviderInfo contacts = new ProviderInfo();
		contacts.authority = ContactsProvider.AUTHORITY;
		Robolectric.buildContentProvider(ContactsProvider.class).create(contacts);
		ProviderInfo telephony = new ProviderInfo();
		telephony.authority = TelephonyProvider.AUTHORITIES;
		Robolectric.buildContentProvider(TelephonyProvider.class).create(telephony);
	}

	/**
	 * Lets time pass on the device while loaders, tasks and image loads finish on their own
	 * threads, running what they post to the main thread.
	 */
	public static void settle() {
		// Each round moves the main looper's clock 100 ms, then sleeps 20 ms of real time so
		// background threads can run. 25 rounds give 2.5 s of device time and at least 0.5 s of
		// waiting.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Keeps the interrupt for the caller and stops settling early.
				Thread.currentThread().interrupt();
				return;
			}
		}
		// Runs what was posted during the last sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
