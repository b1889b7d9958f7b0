// Stand-in for Baidu's E6 coordinate (com.baidu.mapapi.model.inner.GeoPoint).
package com.baidu.mapapi.model.inner;

/**
 * A latitude and longitude in millionths of a degree.
 */
public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(double latitudeE6, double longitudeE6) {
		this.latitudeE6 = (int) latitudeE6;
		this.longitudeE6 = (int) longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
