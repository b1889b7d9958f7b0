// Stand-in for Baidu's route line (com.baidu.mapapi.search.core.RouteLine).
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A planned route: the points it passes, from start to end.
 */
public class RouteLine {
	private final List<LatLng> points;

	public RouteLine(List<LatLng> points) {
		this.points = new ArrayList<LatLng>(points);
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
