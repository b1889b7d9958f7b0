// Stand-in for Baidu's map status change (com.baidu.mapapi.map.MapStatusUpdate).
package com.baidu.mapapi.map;

/**
 * A change of the map to a new {@link MapStatus}.
 */
public class MapStatusUpdate {
	final MapStatus status;

	MapStatusUpdate(MapStatus status) {
		this.status = status;
	}
}
