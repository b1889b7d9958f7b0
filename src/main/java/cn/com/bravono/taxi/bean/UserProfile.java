package cn.com.bravono.taxi.bean;

/**
 * The driver's statistics row from the proxyAction query getStatByTaxiId ("datas"[0]); the app
 * reads none of its fields.
 */
public class UserProfile {
}
