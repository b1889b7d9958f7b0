// Stand-in for Baidu's map icon (com.baidu.mapapi.map.BitmapDescriptor).
package com.baidu.mapapi.map;

/**
 * A marker icon, named by its drawable resource.
 */
public class BitmapDescriptor {
	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}
}
