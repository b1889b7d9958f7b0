// Stand-in for Baidu's offline map downloader (com.baidu.mapapi.map.offline.MKOfflineMap); Baidu's servers can't be had.
package com.baidu.mapapi.map.offline;

import java.util.ArrayList;

/**
 * Offline city maps come from Baidu's servers, which can't be reached here: no city is found and
 * no download starts.
 */
public class MKOfflineMap {
	public ArrayList<MKOLSearchRecord> searchCity(String cityName) {
		return new ArrayList<MKOLSearchRecord>();
	}

	public boolean start(int cityId) {
		return false;
	}

	public boolean pause(int cityId) {
		return false;
	}
}
