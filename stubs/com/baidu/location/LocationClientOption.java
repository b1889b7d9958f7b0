// Stand-in for Baidu's location SDK options (com.baidu.location.LocationClientOption).
package com.baidu.location;

/**
 * Options of a {@link LocationClient}. The scan span is the time between reports in ms; below
 * 1000 the client reports one fix only.
 */
public class LocationClientOption {
	boolean openGps;
	String coorType = "gcj02";
	int scanSpan;
	boolean disableCache;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/** Kept only: fixes are reported in the platform's coordinates. */
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void disableCache(boolean disableCache) {
		this.disableCache = disableCache;
	}
}
