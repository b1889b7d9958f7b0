package cn.com.bravono.taxi.bean;

/**
 * A findAcctLog entry of the money account (acctType 1).
 */
public class MyAccountMoney extends MyAccount {
}
