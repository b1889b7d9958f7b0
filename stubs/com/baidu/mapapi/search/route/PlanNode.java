// Stand-in for Baidu's route end point (com.baidu.mapapi.search.route.PlanNode).
package com.baidu.mapapi.search.route;

/**
 * A route's start or end, named by city and place; the stand-in search finds no route, so the
 * names are not kept.
 */
public class PlanNode {
	public static PlanNode withCityNameAndPlaceName(String city, String name) {
		return new PlanNode();
	}
}
