// Stand-in for Baidu's map overlay (com.baidu.mapapi.map.Overlay).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

/**
 * Something put on a {@link BaiduMap}.
 */
public abstract class Overlay {
	private final BaiduMap map;

	Overlay(BaiduMap map) {
		this.map = map;
	}

	/** The points it covers. */
	public abstract List<LatLng> getPoints();

	public void remove() {
		map.remove(this);
	}
}
