// Stand-in for Baidu's map line (com.baidu.mapapi.map.Polyline).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A line through points of the map, such as a route.
 */
public class Polyline extends Overlay {
	private final List<LatLng> points;

	Polyline(BaiduMap map, List<LatLng> points) {
		super(map);
		this.points = new ArrayList<LatLng>(points);
	}

	@Override
	public List<LatLng> getPoints() {
		return points;
	}
}
