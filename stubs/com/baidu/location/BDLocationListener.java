// Stand-in for Baidu's location SDK listener (com.baidu.location.BDLocationListener).
package com.baidu.location;

/**
 * Receives the fixes that a {@link LocationClient} reports.
 */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
