// Stand-in for Baidu's reverse geocoding result (com.baidu.mapapi.search.geocode.ReverseGeoCodeResult).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * The outcome of a coordinate lookup.
 */
public class ReverseGeoCodeResult extends SearchResult {
}
