/*
 * Stand-in for the Fabric SDK, which no registry here serves: starting kits does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
	private Fabric() {
	}

	/**
	 * Returns nothing and starts no kit, unlike Fabric, whose with() returns the Fabric instance.
	 */
	public static void with(Context context, Kit... kits) {
	}
}
