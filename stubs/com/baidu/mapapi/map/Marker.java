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
	private final BitmapDescriptor icon;

	Marker(BaiduMap map, LatLng position, BitmapDescriptor icon) {
		super(map);
		this.position = position;
		this.icon = icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	@Override
	public List<LatLng> getPoints() {
		return Collections.singletonList(position);
	}
}
