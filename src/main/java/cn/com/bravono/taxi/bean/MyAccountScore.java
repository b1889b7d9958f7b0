package cn.com.bravono.taxi.bean;

/**
 * A findAcctLog entry of the score account (acctType 3).
 */
public class MyAccountScore extends MyAccount {
}
