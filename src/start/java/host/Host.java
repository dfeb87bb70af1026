package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ProviderInfo;
import android.os.Looper;

import org.robolectric.Robolectric;

import host.providers.ContactsProvider;
import host.providers.TelephonyProvider;

/**
 * The host's part of running the app under Robolectric: the device's contacts and telephony
 * providers, and letting the main thread take what background work has posted to it.
 */
public final class Host {
	private Host() {
	}

	public static void registerProviders() {
		ProviderInfo contacts = new ProviderInfo();
		contacts.authority = ContactsProvider.AUTHORITY;
		Robolectric.buildContentProvider(ContactsProvider.class).create(contacts);
		ProviderInfo telephony = new ProviderInfo();
		telephony.authority = TelephonyProvider.AUTHORITIES;
		Robolectric.buildContentProvider(TelephonyProvider.class).create(telephony);
	}

	/**
	 * Runs the main looper while loaders, tasks and image loads finish on their own threads.
	 */
	public static void settle() {
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
