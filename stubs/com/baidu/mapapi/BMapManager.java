// Stand-in for Baidu's map engine manager (com.baidu.mapapi.BMapManager); there is no engine to release.
package com.baidu.mapapi;

/**
 * Engine manager of the map SDK: nothing to release here.
 */
public class BMapManager {
	public static void destroy() {
	}
}
