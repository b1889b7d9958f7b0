// Stand-in for Baidu's location SDK fix (com.baidu.location.BDLocation), made from an Android Location.
package com.baidu.location;

import android.location.Location;
import android.os.Bundle;

/**
 * One fix, read from the platform's {@link Location} as it came (no coordinate conversion).
 */
public class BDLocation {
	/** The location type of a satellite fix. */
	public static final int TypeGpsLocation = 61;

	private final Location location;

	public BDLocation(Location location) {
		this.location = location;
	}

	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	public int getLocType() {
		return TypeGpsLocation;
	}

	/** Accuracy in metres. */
	public float getRadius() {
		return location.getAccuracy();
	}

	/** Heading in degrees clockwise from north. */
	public float getDerect() {
		return location.getBearing();
	}

	/** Speed in km/h. */
	public float getSpeed() {
		return location.getSpeed() * 3.6f;
	}

	public int getSatelliteNumber() {
		Bundle extras = location.getExtras();
		return extras == null ? 0 : extras.getInt("satellites");
	}
}
