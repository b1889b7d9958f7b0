package cn.com.bravono.taxi.datas;

import java.util.List;

import cn.com.bravono.taxi.bean.MyAccount;

/**
 * One page of the driver's account log, with the account's total.
 */
public class AccountTotle {

	private String totle;
	private List<MyAccount> datas;

	public AccountTotle(String totle, List<MyAccount> datas) {
		this.totle = totle;
		this.datas = datas;
	}

	public String getTotlle() {
		return totle;
	}

	public List<MyAccount> getDatas() {
		return datas;
	}
}
