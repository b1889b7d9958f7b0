package cn.com.bravono.taxi.bean;

import java.util.Date;

/**
 * One entry of the accountAction/findAcctLog reply ("datas"."logs"): date, value (as shown) and
 * desc. The subclasses name the account it belongs to.
 */
public class MyAccount {

	private Date date;
	private String value;
	private String desc;

	public Date getDate() {
		return date;
	}

	public String getValue() {
		return value;
	}

	public String getDesc() {
		return desc;
	}
}
