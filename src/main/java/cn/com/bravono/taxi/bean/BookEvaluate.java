package cn.com.bravono.taxi.bean;

import java.util.Date;

import com.google.gson.annotations.SerializedName;

/**
 * An evaluation row of the proxyAction queries getSuggestByBookId and getSuggestByUserId
 * ("datas"), upper-case column keys. value is 10, 100 or 150.
 */
public class BookEvaluate {

	@SerializedName("_SUGGESTER_ID")
	private Long suggesterId;
	@SerializedName("_CREATE_TIME")
	private Date createDate;
	@SerializedName("_CONTENT")
	private String content;
	@SerializedName("_EVALUATE")
	private int value;

	public Long getSuggesterId() {
		return suggesterId;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public String getContent() {
		return content;
	}

	public int getValue() {
		return value;
	}
}
