// Stand-in for Baidu's offline map city record (com.baidu.mapapi.map.offline.MKOLSearchRecord).
package com.baidu.mapapi.map.offline;

/**
 * A city found by {@link MKOfflineMap#searchCity}.
 */
public class MKOLSearchRecord {
	public int cityID;
}
