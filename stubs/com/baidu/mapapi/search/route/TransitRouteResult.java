// Stand-in for Baidu's transit route result (com.baidu.mapapi.search.route.TransitRouteResult).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * The outcome of a public transport route search.
 */
public class TransitRouteResult extends SearchResult {
}
