package cn.com.bravono.taxi.bean;

/**
 * A passenger's comment on the driver from the proxyAction query getEvaluateList ("datas"); the
 * app reads none of its fields.
 */
public class UserComment {
}
