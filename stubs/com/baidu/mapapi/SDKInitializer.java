// Stand-in for Baidu's map SDK initializer (com.baidu.mapapi.SDKInitializer); there is no engine to start.
package com.baidu.mapapi;

import android.content.Context;

/**
 * Start-up of the map SDK: nothing to load here.
 */
public class SDKInitializer {
	public static void initialize(Context context) {
	}
}
