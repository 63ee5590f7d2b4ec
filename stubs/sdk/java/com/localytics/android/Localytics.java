// Stand-in for the Localytics analytics SDK (com.localytics.android.Localytics): records each
// tagged event and prints it.
package com.localytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class Localytics {

	private static final List<String> sTaggedEvents = new ArrayList<>();
	private static String sAppKey;

	private Localytics() {
	}

	public static synchronized void integrate(Context context, String appKey) {
		sAppKey = appKey;
		System.out.println("Localytics: integrated with app key " + appKey);
	}

	/**
	 * Events only stay in memory and print; the SDK uploads them.
	 */
	public static synchronized void tagEvent(String event) {
		sTaggedEvents.add(event);
		System.out.println("Localytics: event " + event + " (app key " + sAppKey + ")");
	}

	public static synchronized List<String> getTaggedEvents() {
		return new ArrayList<>(sTaggedEvents);
	}
}
