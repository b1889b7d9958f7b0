// Stand-in for Baidu's driving route request (com.baidu.mapapi.search.route.DrivingRoutePlanOption).
package com.baidu.mapapi.search.route;

/**
 * A driving route request: from and to; the stand-in search finds no route, so they are not kept.
 */
public class DrivingRoutePlanOption {
	public DrivingRoutePlanOption from(PlanNode from) {
		return this;
	}

	public DrivingRoutePlanOption to(PlanNode to) {
		return this;
	}
}
