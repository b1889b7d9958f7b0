// Stand-in for Baidu's geocoder (com.baidu.mapapi.search.geocode.GeoCoder); Baidu's servers can't be had.
package com.baidu.mapapi.search.geocode;

/**
 * Address and coordinate lookups need Baidu's servers, which can't be reached here; the app asks
 * none, so no listener is ever told anything.
 */
public class GeoCoder {
	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
	}

	public void destroy() {
	}
}
