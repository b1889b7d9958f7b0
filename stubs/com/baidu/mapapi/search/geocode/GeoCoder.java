// Stand-in for Baidu's geocoder (com.baidu.mapapi.search.geocode.GeoCoder); Baidu's servers can't be had.
package com.baidu.mapapi.search.geocode;

/**
 * Address and coordinate lookups need Baidu's servers, which can't be reached here; the app asks
 * none, so this only keeps its listener.
 */
public class GeoCoder {
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}
}
