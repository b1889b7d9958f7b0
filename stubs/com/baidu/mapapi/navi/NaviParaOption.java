// Stand-in for Baidu's navigation parameters (com.baidu.mapapi.navi.NaviParaOption).
package com.baidu.mapapi.navi;

import com.baidu.mapapi.model.LatLng;

/**
 * A trip to navigate: start and end points, and the end's name.
 */
public class NaviParaOption {
	LatLng startPoint;
	LatLng endPoint;
	String endName;

	public NaviParaOption startPoint(LatLng point) {
		startPoint = point;
		return this;
	}

	public NaviParaOption endPoint(LatLng point) {
		endPoint = point;
		return this;
	}

	public NaviParaOption endName(String name) {
		endName = name;
		return this;
	}
}
