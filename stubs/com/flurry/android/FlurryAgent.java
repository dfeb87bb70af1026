/*
 * Stand-in for the Flurry analytics SDK, which no registry here serves: it sends nothing and only
 * logs what the app hands it.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	/**
	 * The key is ignored here; the real agent starts an analytics session with it.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session ended: " + context.getClass().getSimpleName());
	}

	public static void setLogEnabled(boolean enabled) {
		Log.i(TAG, "log enabled: " + enabled);
	}

	public static void setLogEvents(boolean logEvents) {
		Log.i(TAG, "log events: " + logEvents);
	}

	public static void setLogLevel(int level) {
		Log.i(TAG, "log level: " + level);
	}

	public static void logEvent(String eventId) {
		Log.i(TAG, "event: " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "event: " + eventId + " " + parameters);
	}
}
