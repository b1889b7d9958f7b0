// Stand-in for Baidu's navigation hand-off (com.baidu.mapapi.navi.BaiduMapNavigation); no Baidu map app here.
package com.baidu.mapapi.navi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a trip to a navigator. There is no Baidu map app here, so app navigation always fails;
 * web navigation opens the trip's page of Baidu's web map in whatever shows web pages.
 */
public class BaiduMapNavigation {
	public static void openBaiduMapNavi(NaviParaOption option, Context context)
			throws BaiduMapAppNotSupportNaviException {
		throw new BaiduMapAppNotSupportNaviException("no Baidu map app installed");
	}

	public static void openWebBaiduMapNavi(NaviParaOption option, Context context) {
		Uri uri = Uri.parse("http://api.map.baidu.com/direction?origin=latlng:"
				+ option.startPoint.latitude + "," + option.startPoint.longitude
				+ "&destination=latlng:" + option.endPoint.latitude + ","
				+ option.endPoint.longitude + "|name:" + name(option.endName)
				+ "&mode=driving&output=html");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	private static String name(String name) {
		return Uri.encode(name == null ? "" : name);
	}
}
