// Stand-in for Baidu's geocoding result (com.baidu.mapapi.search.geocode.GeoCodeResult).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * The outcome of an address lookup.
 */
public class GeoCodeResult extends SearchResult {
}
