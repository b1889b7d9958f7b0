// Stand-in for Baidu's map coordinate (com.baidu.mapapi.model.LatLng).
package com.baidu.mapapi.model;

/**
 * A latitude and longitude in degrees.
 */
public class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
