// Stand-in for Baidu's search result base (com.baidu.mapapi.search.core.SearchResult).
package com.baidu.mapapi.search.core;

/**
 * The outcome of a search: {@link #error} tells whether anything was found.
 */
public class SearchResult {
	public enum ERRORNO {
		NO_ERROR, RESULT_NOT_FOUND, AMBIGUOUS_ROURE_ADDR
	}

	public ERRORNO error;
}
