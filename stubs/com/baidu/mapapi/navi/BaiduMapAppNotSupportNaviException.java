// Stand-in for Baidu's navigation error (com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException).
package com.baidu.mapapi.navi;

/**
 * Thrown when no Baidu map app can navigate.
 */
public class BaiduMapAppNotSupportNaviException extends Exception {
	public BaiduMapAppNotSupportNaviException(String message) {
		super(message);
	}
}
