// Stand-in for Baidu's map marker (com.baidu.mapapi.map.Marker).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.Collections;
import java.util.List;

/**
 * An icon at one point of the map.
 */
public class Marker extends Overlay {
	private final LatLng position;

	Marker(BaiduMap map, LatLng position) {
		super(map);
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}

	@Override
	public List<LatLng> getPoints() {
		return Collections.singletonList(position);
	}
}
