package cn.com.bravono.taxi.bean;

/**
 * A findAcctLog entry of the coin account (acctType 2).
 */
public class MyAccountPoint extends MyAccount {
}
