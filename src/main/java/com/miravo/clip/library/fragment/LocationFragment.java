package com.miravo.clip.library.fragment;

import android.location.Location;

import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

/** The location screen's helper the feed screen uses. */
public final class LocationFragment {

	private LocationFragment() { }

	/** Whether the last known location (automatic.latitude/longitude) is within meters of the point; false without one. */
	public static boolean distanceWithin(double meters, double latitude, double longitude) {
		try { General.Log.v(); } catch (Exception e) { }
		try {
			float[] distance = new float[1];
			// A missing or unparsable stored coordinate throws here, and the catch returns false.
			Location.distanceBetween(Double.parseDouble(LocalModel.getSharedPreference("automatic.latitude", null)),
					Double.parseDouble(LocalModel.getSharedPreference("automatic.longitude", null)), latitude, longitude, distance);
			// The distance is in meters, and the bound is inclusive.
			return distance[0] <= meters;
		} catch (Exception e) {
			return false;
		}
	}
}
