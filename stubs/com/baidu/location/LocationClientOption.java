// Stand-in for Baidu's location SDK options (com.baidu.location.LocationClientOption).
package com.baidu.location;

/**
 * Options of a {@link LocationClient}. The scan span is the time between reports in ms; below
 * 1000 the client reports one fix only. The client always reads the platform's GPS provider in
 * its own coordinates, so the other options are not kept.
 */
public class LocationClientOption {
	int scanSpan;

	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void disableCache(boolean disableCache) {
	}
}
