/*
 * Thin static wrapper over FirebaseAnalytics: initialize stores the shared instance from an
 * activity, and both logging methods forward events to it, so initialize must run first or they
 * hit a null field.
 */
package com.mivonex.carcamerapro.analytics;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {

	private static FirebaseAnalytics firebaseAnalytics;

	public static void initialize(Activity activity) {
		firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
	}

	public static void logEvent(String eventName, String eventKey, String eventValue) {
		Bundle bundle = new Bundle();
		if (eventKey != null)
			bundle.putString(eventKey, eventValue);
		firebaseAnalytics.logEvent(eventName, bundle);
	}

	public static void logEventWithBundle(String eventName,
										  Bundle bundle) {
		firebaseAnalytics.logEvent(eventName, bundle);
	}
}
