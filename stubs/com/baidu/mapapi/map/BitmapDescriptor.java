// Stand-in for Baidu's map icon (com.baidu.mapapi.map.BitmapDescriptor).
package com.baidu.mapapi.map;

/**
 * A marker icon; the stand-in map draws none, so it keeps nothing of its image.
 */
public class BitmapDescriptor {
	BitmapDescriptor() {
	}
}
