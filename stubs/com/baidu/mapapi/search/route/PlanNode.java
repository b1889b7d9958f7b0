// Stand-in for Baidu's route end point (com.baidu.mapapi.search.route.PlanNode).
package com.baidu.mapapi.search.route;

/**
 * A route's start or end, named by city and place.
 */
public class PlanNode {
	final String city;
	final String name;

	private PlanNode(String city, String name) {
		this.city = city;
		this.name = name;
	}

	public static PlanNode withCityNameAndPlaceName(String city, String name) {
		return new PlanNode(city, name);
	}
}
