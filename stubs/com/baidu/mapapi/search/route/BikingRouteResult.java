// Stand-in for Baidu's cycling route result (com.baidu.mapapi.search.route.BikingRouteResult).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * The outcome of a cycling route search.
 */
public class BikingRouteResult extends SearchResult {
}
