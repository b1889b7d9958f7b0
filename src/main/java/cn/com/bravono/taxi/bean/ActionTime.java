package cn.com.bravono.taxi.bean;

import java.util.Date;

import com.google.gson.annotations.SerializedName;

/**
 * One step of a booking's timeline from the proxyAction query getBookActionTimeList ("datas").
 */
public class ActionTime {

	@SerializedName("_CREATE_TIME")
	private Date createTime;

	public Date getCreateTime() {
		return createTime;
	}
}
