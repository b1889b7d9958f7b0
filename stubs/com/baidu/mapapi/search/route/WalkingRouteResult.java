// Stand-in for Baidu's walking route result (com.baidu.mapapi.search.route.WalkingRouteResult).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * The outcome of a walking route search.
 */
public class WalkingRouteResult extends SearchResult {
}
