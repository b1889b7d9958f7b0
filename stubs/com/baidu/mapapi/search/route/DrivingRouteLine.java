// Stand-in for Baidu's driving route line (com.baidu.mapapi.search.route.DrivingRouteLine).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;

import java.util.List;

/**
 * A planned driving route.
 */
public class DrivingRouteLine extends RouteLine {
	public DrivingRouteLine(List<LatLng> points) {
		super(points);
	}
}
